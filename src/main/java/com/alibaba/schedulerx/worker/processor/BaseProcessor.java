package com.alibaba.schedulerx.worker.processor;

/**
 * Marker of every job processor. JobProcessor adds process; JobProcessorEx adds the pre, post and
 * kill hooks.
 */
public interface BaseProcessor {
}
