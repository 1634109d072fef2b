package com.alibaba.schedulerx.worker.security;

import org.apache.commons.configuration.Configuration;
import com.alibaba.schedulerx.worker.exception.AuthenticateException;

import java.util.List;

/**
 * Basic authentication interface for SchedulerX2.0.
 *
 */
public interface Authenticator {

    /**
     * Implementations reject the namespace and groups by throwing AuthenticateException;
     * returning normally means accepted.
     */
    public void authenticate(Configuration config, String namespace, String namespaceSource, List<String> groupIds)
        throws AuthenticateException;
}
