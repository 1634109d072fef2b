/*
 * Names three image pull policies as enum constants: IfNotPresent, Always and Never.
 */
package com.alibaba.schedulerx.worker.enums;

public enum ImagePullPolicyEnum {

    IfNotPresent,

    Always,

    Never;
}
