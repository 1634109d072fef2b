/*
 * Lists user states with short codes 1 to 3: enabled and two disabled variants.
 */
package com.alibaba.schedulerx.common.domain;

public enum UserStatus {
  /**
   * The (short) casts are required because Java does not narrow int literals implicitly when
   * passing constructor arguments.
   */
  ENABLE((short)1, "enable"),
  ACTIVE_DISABLE((short)2, "activeDisable"),
  PASSIVE_DISABLE((short)3, "passiveDisable");

  private short value;
  private String description;

  private UserStatus(short value, String description) {
    this.value = value;
    this.description = description;
  }

  public short getValue() {
    return value;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Any code other than 1, 2 or 3 matches no constant and throws IllegalArgumentException.
   */
  public static UserStatus parseValue(short value) {
    UserStatus[] statusList = UserStatus.values();
    for (UserStatus s : statusList) {
      if (s.getValue() == value) {
        return s;
      }
    }
    throw new IllegalArgumentException("UserStatus value is invalid. value:" + value);
  }
}
