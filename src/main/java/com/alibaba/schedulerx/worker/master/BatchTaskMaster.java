/*
 * Runs a grid-style task master whose task persistence is replaced, after the parent constructor
 * finishes, by a shared H2 file store, and whose metrics check stops work with an IOException once
 * disk usage passes 90 percent.
 */
package com.alibaba.schedulerx.worker.master;

import akka.actor.ActorContext;

import com.alibaba.schedulerx.common.domain.JobInstanceInfo;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.master.persistence.H2FilePersistence;
import com.alibaba.schedulerx.worker.util.SystemManagementUtil;

import java.io.IOException;

public class BatchTaskMaster extends GridTaskMaster {

    private static final Logger LOGGER          = LogFactory.getLogger(BatchTaskMaster.class);

    public BatchTaskMaster(JobInstanceInfo jobInstanceInfo, ActorContext actorContext) throws Exception {
        // 显式调用父类的构造函数
        super(jobInstanceInfo, actorContext);

        // 显式设置 taskPersistence 为 H2 文件持久化.
        this.taskPersistence = H2FilePersistence.getInstance();
        // The table is set up right after the swap, so the H2 store is prepared before this master
        // goes on to use it.
        this.taskPersistence.initTable();
    }

    /**
     * disk space check
     * @throws IOException
     */
    @Override
    protected void doMetricsCheck() throws IOException {
        // The value is treated as a fraction: it is compared with 0.9 and scaled by 100 for the
        // message. For example, 0.95 fails the check and reports about 95; exactly 0.9 passes,
        // since the test is strict.
        float usedSpacePercent = SystemManagementUtil.getUserDiskSpacePercent();
        if (usedSpacePercent > 0.9F) {
            throw new IOException(
                    new StringBuilder().append("disk usage:")
                            .append(usedSpacePercent * 100)
                            .append(",beyond ")
                            .append(90.0F)
                            .append("%!")
                            .toString());
        }
    }
}
