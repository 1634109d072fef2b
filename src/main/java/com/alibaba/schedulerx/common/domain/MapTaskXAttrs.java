package com.alibaba.schedulerx.common.domain;

/**
 * The extended attributes of a map job, sent as JSON under "xattrs".
 */
public class MapTaskXAttrs {
}
