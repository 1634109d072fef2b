package com.alibaba.schedulerx.worker.exception;

/**
 * Namespaces are required and none is configured.
 */
public class NamespaceNotFoundException extends Exception {

    public NamespaceNotFoundException(String message) {
        super(message);
    }
}
