package com.alibaba.schedulerx.worker.exception;

/**
 * The console refused the worker's credentials.
 */
public class AuthenticateException extends Exception {

    public AuthenticateException(String message) {
        super(message);
    }
}
