/*
 * Reads only the first line of a text file given by path, and logs any failure instead of throwing
 * it.
 */
package com.alibaba.schedulerx.worker.util;

import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

import java.io.BufferedReader;
import java.io.FileReader;

public class FileUtils {
    private static final Logger LOGGER = LogFactory.getLogger(FileUtils.class);

    public static String readLine(String path) {
        String line = null;
        try {
            BufferedReader bf = new BufferedReader(new FileReader(path));
            line = bf.readLine();
            bf.close();
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        // Null when the file is empty or could not be read.
        return line;
    }
}
