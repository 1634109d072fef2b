package com.alibaba.schedulerx.common.domain;

/**
 * A person to alert about a job or an app group; the requests send a list of them as JSON.
 */
public class ContactInfo {
}
