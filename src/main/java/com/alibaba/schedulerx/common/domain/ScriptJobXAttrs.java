/*
 * Adds three string fields, file format, command and arch, to the attributes inherited from
 * JobExecutorXAttrs; each setter stores its value unchecked.
 */
package com.alibaba.schedulerx.common.domain;

public class ScriptJobXAttrs extends JobExecutorXAttrs {

    private String fileFormat;
    private String command;
    private String arch;

    public String getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(final String fileFormat) {
        this.fileFormat = fileFormat;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(final String command) {
        this.command = command;
    }

    public String getArch() {
        return arch;
    }

    public void setArch(final String arch) {
        this.arch = arch;
    }
}
