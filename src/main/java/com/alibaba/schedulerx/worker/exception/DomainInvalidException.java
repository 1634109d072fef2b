package com.alibaba.schedulerx.worker.exception;

/**
 * The console domain is given in a form the worker can't use.
 */
public class DomainInvalidException extends Exception {

    public DomainInvalidException(String message) {
        super(message);
    }
}
