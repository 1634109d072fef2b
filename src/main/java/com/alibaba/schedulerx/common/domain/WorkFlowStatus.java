/*
 * Lists workflow states with sparse integer codes: 0 and 1 for disable and enable, 9 for removed,
 * and 10 and 11 for the two disabled variants.
 */
package com.alibaba.schedulerx.common.domain;

public enum WorkFlowStatus {

  DISABLE(0, "disable"),
  ENABLE(1, "enable"),
  REMOVED(9, "removed"),
  ACTIVE_DISABLE(10, "activeDisable"),
  PASSIVE_DISABLE(11, "passiveDisable");

  private int value;
  private String description;

  private WorkFlowStatus(int value, String description) {
    this.value = value;
    this.description = description;
  }

  public int getValue() {
    return value;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Codes 2 to 8 belong to no constant and throw IllegalArgumentException like any other unmatched
   * value.
   */
  public static WorkFlowStatus parseValue(int value) {
    WorkFlowStatus[] statusList = WorkFlowStatus.values();
    for (WorkFlowStatus s : statusList) {
      if (s.getValue() == value) {
        return s;
      }
    }
    throw new IllegalArgumentException("WorkFlowStatus value is invalid. value:" + value);
  }
}
