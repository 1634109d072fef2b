/*
 * Pins down rules of the common domain types and utilities: execute-mode lookup, group parent
 * chains in GroupManager, instance and sharding status codes, version comparison and task progress
 * counting. The tests are independent except the group test, which writes the worker config and
 * fills the GroupManager.INSTANCE singleton, so its groups remain registered for later tests in
 * the same JVM.
 */
package com.alibaba.schedulerx.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

import com.alibaba.schedulerx.common.domain.CommonResultCode;
import com.alibaba.schedulerx.common.domain.ExecuteMode;
import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.ShardingTaskStatus;
import com.alibaba.schedulerx.common.domain.TaskProgressCounter;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.common.exception.SchedulerxIllegalRequestException;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.VersionUtilV2;
import com.alibaba.schedulerx.worker.StandIn;
import com.alibaba.schedulerx.worker.discovery.GroupManager;

/**
 * The rules of the common code that every job rests on.
 */
public class CommonRulesTest {

    @Test
    public void executeModeIsFoundByKeyInAnyCase() {
        // Lookup ignores case, so "stream" and "PARALLEL" both resolve.
        assertSame(ExecuteMode.STREAM, ExecuteMode.getByKey("stream"));
        assertSame(ExecuteMode.PARALLEL, ExecuteMode.getByKey("PARALLEL"));
        // An unknown or empty key yields null rather than an exception.
        assertNull(ExecuteMode.getByKey("nope"));
        assertNull(ExecuteMode.getByKey(""));
    }

    @Test
    public void aGroupAppendedUnderAnAppendedChildGroupKeepsItsParentGroup() throws Exception {
        Properties advancedSecondGroup = new Properties();
        advancedSecondGroup.setProperty("group.second-group.version", "2");
        // Only second-group is configured with version 2; third-group gets no version of its own.
        StandIn standIn = new StandIn(advancedSecondGroup);
        try {
            ConfigUtil.getWorkerConfig().setProperty("domainName", standIn.domain());
            GroupManager groups = GroupManager.INSTANCE;
            groups.putGroupId2AppKeyMap(StandIn.GROUP, StandIn.APP_KEY);
            groups.putGroupId2AppKeyMap("second-group", "second-key");
            groups.putGroupId2AppKeyMap("third-group", "third-key");
            groups.appendGroupId("second-group", StandIn.GROUP);
            // This builds the chain GROUP, then second-group, then third-group, and the parent
            // reported must be the nearest link, not the root.
            groups.appendGroupId("third-group", "second-group");
            assertEquals("second-group", groups.getParentAppGroup("third-group").getGroupId());
            // The asserted rule is that third-group counts as advanced through its parent's
            // version.
            assertTrue(groups.isAdvancedVersion("third-group"));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running.
            standIn.server.stop();
        }
    }

    @Test
    public void unknownStatusValueIsAnInvalidParameter() {
        assertTrue(InstanceStatus.SUCCESS.isFinish());
        assertFalse(InstanceStatus.RUNNING.isFinish());
        try {
            // Value 6 must be rejected with INVALID_PARAMETERS and a message ending in the value.
            InstanceStatus.parseValue(6);
            fail();
        } catch (SchedulerxIllegalRequestException e) {
            assertSame(CommonResultCode.INVALID_PARAMETERS, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().endsWith("InstanceStatus value is invalid. value:6"));
        }
        assertEquals("4", new ShardingTaskStatus(1L, "w", TaskStatus.SUCCESS.getValue()).getStatusType().getCode());
    }

    @Test
    public void versionsCompareByNumericParts() {
        // Parts compare as numbers, so 10 beats 9 even though "10" sorts before "9" as text.
        assertTrue(VersionUtilV2.isBiggerOrEqual("1.10.0", "1.9.9"));
        // The "v" prefix and "-SNAPSHOT" suffix are ignored, and "1.2" equals "1.2.0".
        assertTrue(VersionUtilV2.isBiggerOrEqual("v1.2-SNAPSHOT", "1.2.0"));
        assertFalse(VersionUtilV2.isBiggerOrEqual("1.2", "1.2.1"));
        assertFalse(VersionUtilV2.isBiggerOrEqual("", "1.0"));
    }

    @Test
    public void progressMovesBetweenStagesWithoutGoingNegative() {
        TaskProgressCounter counter = new TaskProgressCounter("t");
        counter.incrementPulled(3);
        counter.incrementRunning(5);
        assertEquals(3, counter.getPulled());
        assertEquals(5, counter.getRunning());
        // Success and failure each take one from running: 5 - 1 - 1 = 3, while pulled stays at 3.
        counter.incrementSuccess();
        counter.incrementFailed();
        assertEquals(3, counter.getRunning());
        assertEquals(1, counter.getSuccess());
        assertEquals(1, counter.getFailed());
    }
}
