package com.alibaba.schedulerx.worker.processor;

import java.util.Map;

/**
 * Subtasks implementing this supply labels used to gather their execution status.
 */
public interface BizSubTask {

    /**
     * get subtask label,gather task execution status
     *
     * @return labelMap
     */
    Map<String,String> labelMap();
}
