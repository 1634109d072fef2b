/*
 * Serializable Lombok data holder for two switches; skip-busy defaults on, no-machine alarm off.
 */
package com.alibaba.schedulerx.common.domain;

import lombok.Data;

import java.io.Serializable;

@Data
public class AppGroupAlarmModel implements Serializable {
    private static final long serialVersionUID = 5661422733297783452L;

    private boolean noMachineAlarmSwitch;
    private boolean skipBusySwitch = true;
}
