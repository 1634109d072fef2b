package com.alibaba.schedulerx.worker.discovery;

/**
 * The machine-info answer that tells the unit and site of a host.
 */
public class ArmoryResult {
    private boolean success;
    private MachineInfo data;

    public boolean isSuccess() {
        return success;
    }

    public MachineInfo getData() {
        return data;
    }

    public static class MachineInfo {
        private String unit;
        private String site;

        public String getUnit() {
            return unit;
        }

        public String getSite() {
            return site;
        }
    }
}
