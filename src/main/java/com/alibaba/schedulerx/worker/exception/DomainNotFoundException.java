package com.alibaba.schedulerx.worker.exception;

/**
 * No console domain is configured or can be found.
 */
public class DomainNotFoundException extends Exception {

    public DomainNotFoundException(String message) {
        super(message);
    }
}
