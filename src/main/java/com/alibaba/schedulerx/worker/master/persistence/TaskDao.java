/*
 * Stores and manages task records for job instances in one SQL table named task, with its drop and
 * create, single and batched inserts, updates to status and worker, queries and deletes. Rows are
 * keyed by job_instance_id plus task_id. Every method borrows a connection from h2CP and runs a
 * PreparedStatement on it. Each closes what it opened through releaseConnection in a finally
 * block, so no connection is kept between calls. Several multi-row writes turn autocommit off and
 * commit once, so their rows land together. Rows read back become TaskSnapshot objects through
 * convert2TaskSnapshot, and createTable has to have run before the other statements can find the
 * table.
 */
package com.alibaba.schedulerx.worker.master.persistence;

import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.protocol.Worker;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import org.apache.commons.lang.StringUtils;
import com.alibaba.schedulerx.worker.domain.TaskStatistics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class TaskDao {

    /**
     * Source of the connection each method opens and closes; it is the only state this DAO keeps.
     */
    private H2ConnectionPool h2CP;

    public TaskDao(H2ConnectionPool h2CP) {
        this.h2CP = h2CP;
    }

    /**
     * Removes the task table and all its rows; IF EXISTS turns a call before createTable, or a
     * repeated call, into a no-op instead of an error.
     */
    public void dropTable() throws Exception {
        String sql = "DROP TABLE IF EXISTS task";

        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            ps =conn.prepareStatement(sql);
            ps.executeUpdate();
        } finally {
            releaseConnection(conn, ps, null);
        }
    }

    /**
     * Creates the table only when it is absent, so calling it at every start leaves existing rows
     * untouched. The unique key on (job_instance_id, task_id) makes a second insert of the same
     * task within one instance fail with an SQLException. The two indexes serve the lookups by
     * instance and by status made elsewhere in this class.
     */
    public void createTable() throws Exception {
        String sql = "CREATE TABLE IF NOT EXISTS task (" +
                "job_id bigint(20) unsigned NOT NULL," +
                "job_instance_id bigint(20) unsigned NOT NULL," +
                "task_id bigint(20) unsigned NOT NULL," +
                "batch_no bigint(20) unsigned DEFAULT NULL," +
                "task_name varchar(100) NOT NULL DEFAULT ''," +
                "status int(11) NOT NULL," +
                "progress float NOT NULL DEFAULT '0'," +
                "gmt_create datetime NOT NULL," +
                "gmt_modified datetime NOT NULL," +
                "worker_addr varchar(30) NOT NULL DEFAULT ''," +
                "worker_id varchar(30) NOT NULL DEFAULT ''," +
                "task_body blob DEFAULT NULL," +
                "UNIQUE KEY uk_instance_and_task (job_instance_id,task_id)," +
                "KEY idx_job_instance_id (job_instance_id)," +
                "KEY idx_status (status)" +
                ")";

        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            ps =conn.prepareStatement(sql);
            ps.executeUpdate();
        } finally {
            releaseConnection(conn, ps, null);
        }
    }

    /**
     * 插入一条task
     */
    public int insert(long jobId, long jobInstanceId, long taskId, String taskName, ByteString taskBody) throws SQLException {
        // Inserts one task with status PULLED. progress and the worker columns take their column
        // defaults. The result is the driver's row count, 1 on success, and a duplicate key error
        // propagates after the resources are closed.
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            ps = conn.prepareStatement(
                    "insert into task(job_id,job_instance_id,task_id,batch_no,task_name,status,gmt_create,gmt_modified,task_body) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            int i = 1;
            ps.setLong(i++, jobId);
            ps.setLong(i++, jobInstanceId);
            ps.setLong(i++, taskId);
            // batch_no is fixed at 0 here, whereas batchInsert stores the request's serial number,
            // so exist(id, 0L) matches tasks written by this method.
            ps.setLong(i++, 0L);
            ps.setString(i++, taskName);
            ps.setInt(i++, TaskStatus.PULLED.getValue());
            // gmt_create and gmt_modified come from two separate clock reads, so they can differ
            // by a millisecond.
            ps.setTimestamp(i++, new Timestamp(DateTime.now().getMillis()));
            ps.setTimestamp(i++, new Timestamp(DateTime.now().getMillis()));
            // taskBody must be non-null, since toByteArray is called on it.
            ps.setBytes(i++, taskBody.toByteArray());

            result = ps.executeUpdate();
            return result;
        } finally {
            releaseConnection(conn, ps, null);
        }
    }

    /**
     * 批量插入task
     */
    public int batchInsert(List<Worker.MasterStartContainerRequest> containers, String workerId, String workerAddr) throws SQLException {
        // Inserts every container as a RUNNING task owned by the given worker id and address, all
        // in one transaction.
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            // Autocommit is off so the whole batch commits once below, instead of row by row.
            conn.setAutoCommit(false);
            ps = conn.prepareStatement(
                    "insert into task(job_id,job_instance_id,task_id,batch_no,task_name,status,gmt_create,gmt_modified,task_body,worker_id,worker_addr) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            for (Worker.MasterStartContainerRequest snapshot : containers) {
                int i = 1;
                ps.setLong(i++, snapshot.getJobId());
                ps.setLong(i++, snapshot.getJobInstanceId());
                ps.setLong(i++, snapshot.getTaskId());
                // The request's serial number becomes batch_no, which exist can later look up.
                ps.setLong(i++, snapshot.getSerialNum());
                ps.setString(i++, snapshot.getTaskName());
                ps.setInt(i++, TaskStatus.RUNNING.getValue());
                ps.setTimestamp(i++, new Timestamp(DateTime.now().getMillis()));
                ps.setTimestamp(i++, new Timestamp(DateTime.now().getMillis()));
                ps.setBytes(i++, snapshot.getTask().toByteArray());
                ps.setString(i++, workerId);
                ps.setString(i++, workerAddr);
                ps.addBatch();
            }
            // Each entry of counts is the affected row count of one queued insert, and they are
            // summed into the result; for example three containers give [1,1,1] and a return of 3.
            int[] counts = ps.executeBatch();
            conn.commit();
            // Restores autocommit so later statements on this connection commit one by one again.
            conn.setAutoCommit(true);
            for (int count : counts) {
                result += count;
            }
        } finally {
            releaseConnection(conn, ps, null);
        }
        return result;
    }

    /**
     * Runs two count queries on one connection. For instance 7 with tasks 1 and 2 plus instance 9
     * with task 1, it reports 2 distinct instances and 3 tasks.
     */
    public TaskStatistics getTaskStatistics() throws SQLException {
        TaskStatistics result = new TaskStatistics();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = h2CP.getConnection();
            ps = conn.prepareStatement("select count(distinct job_instance_id) from task");
            rs = ps.executeQuery();
            if (rs.next()) {
                result.setDistinctInstanceCount(rs.getLong(1));
            }
            // The first result set and statement are closed here because the variables are reused,
            // and the finally block only releases the second pair.
            rs.close();
            ps.close();
            ps = conn.prepareStatement("select count(*) from task");
            rs = ps.executeQuery();
            if (rs.next()) {
                result.setTaskCount(rs.getLong(1));
            }
        } finally {
            releaseConnection(conn, ps, rs);
        }
        return result;
    }

    /**
     * 修改task状态
     */
    public int updateStatus(long jobInstanceId, long taskId, int status, String workerAddr) throws SQLException {
        // Sets status and worker_addr of one task and refreshes gmt_modified; worker_id is left
        // unchanged. It returns 0 when no row has that instance and task id.
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            ps = conn.prepareStatement("update task set status=?,worker_addr=?,gmt_modified=? where job_instance_id=? and task_id=?");
            ps.setInt(1, status);
            ps.setString(2, workerAddr);
            ps.setTimestamp(3, new Timestamp(DateTime.now().getMillis()));
            ps.setLong(4, jobInstanceId);
            ps.setLong(5, taskId);
            result = ps.executeUpdate();
            return result;
        } finally {
            releaseConnection(conn, ps, null);
        }
    }

    /**
     * 批量更新任务
     */
    public int updateStatus(long jobInstanceId, List<Long> taskIds, int status, String workerId, String workerAddr) throws SQLException {
        // Queues one UPDATE per task id and runs them as a batch under the connection's current
        // autocommit. It also rewrites worker_id and worker_addr but leaves gmt_modified
        // untouched.
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            String sql = "update task set status=?, worker_id=?, worker_addr=? WHERE job_instance_id=? and task_id =?";
            // With INIT as the target status, rows whose current status is not 3 are skipped. For
            // ids [1,2], where only task 1 has status 3, counts are [1,0] and the result is 1.
            if (status == TaskStatus.INIT.getValue()) {
                // 只有status为3的task才会被重置为INIT
                sql += " and status = 3";
            }
            ps = conn.prepareStatement(sql);
            for (Long taskId : taskIds) {
                ps.setInt(1, status);
                ps.setString(2, workerId);
                ps.setString(3, workerAddr);
                ps.setLong(4, jobInstanceId);
                ps.setLong(5, taskId);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            for (int count : counts) {
                result += count;
            }
            return result;
        } finally {
            releaseConnection(conn, ps, null);
        }
    }

    /**
     * 批量更新任务(指定taskId)
     */
    public int batchUpdateStatus(long jobInstanceId, List<Long> taskIdList, int status) throws SQLException {
        // Runs a single UPDATE whose IN list joins the ids with commas. Instance 8, ids [4,5] and
        // status 2 produce "update task set status=2 where job_instance_id=8 and task_id in
        // (4,5)". gmt_modified and the worker columns are not touched.
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            conn.setAutoCommit(false);
            String sql = "update task set status=" + status + " where job_instance_id=" + jobInstanceId + " and task_id in (" + StringUtils.join(taskIdList, ",") + ")";
            ps = conn.prepareStatement(sql);
            result = ps.executeUpdate();
            conn.commit();
            conn.setAutoCommit(true);
            return result;
        } finally {
            releaseConnection(conn, ps, null);
        }
    }

    /**
     * 获取所有不重复的jobInstanceId
     */
    public List<Long> getDistinctInstanceIds() throws SQLException {
        // Lists each instance id that still has tasks, in whatever order the database returns
        // since there is no ORDER BY; an empty table yields an empty list.
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Long> result = new ArrayList<>();
        try {
            conn = h2CP.getConnection();
            ps = conn.prepareStatement("select distinct job_instance_id from task");
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } finally {
            releaseConnection(conn, ps, rs);
        }
        return result;
    }

    /**
     * 修改task状态
     */
    public int batchUpdateStatus(long jobInstanceId, int status, String workerId, String workerAddr) throws SQLException {
        // Sets the status of every task of an instance in one transaction. A non-null workerId
        // narrows it to tasks whose worker_id and worker_addr both match; a null workerId covers
        // the whole instance.
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            conn.setAutoCommit(false);
            String sql;
            if (workerId != null) {
                sql = "update task set status=?,gmt_modified=? where job_instance_id=? and worker_id=? and worker_addr=?";
            } else {
                sql = "update task set status=?,gmt_modified=? where job_instance_id=?";
            }

            // The status-3 guard is appended after either WHERE shape, so an INIT reset spares
            // rows in any other status in both cases.
            if (status == TaskStatus.INIT.getValue()) {
                sql += " and status = 3";
            }

            ps = conn.prepareStatement(sql);
            ps.setInt(1, status);
            ps.setTimestamp(2, new Timestamp(DateTime.now().getMillis()));
            ps.setLong(3, jobInstanceId);
            // Parameters 4 and 5 are bound only when the worker branch above added their
            // placeholders, so the two checks must stay in step.
            if (workerId != null) {
                ps.setString(4, workerId);
                ps.setString(5, workerAddr);
            }
            int result = ps.executeUpdate();
            conn.commit();
            conn.setAutoCommit(true);
            return result;
        } finally {
            releaseConnection(conn, ps, null);
        }
    }

    /**
     * 更新task的workerId、workerAddr
     */
    public int updateWorker(long jobInstanceId, long taskId, String workerId, String workerAddr) throws SQLException {
        // Reassigns one task to a worker without changing its status and refreshes gmt_modified;
        // it returns 0 when the task does not exist.
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            ps = conn.prepareStatement("update task set worker_id=?,worker_addr=?,gmt_modified=? where job_instance_id=? and task_id=?");
            ps.setString(1, workerId);
            ps.setString(2, workerAddr);
            ps.setTimestamp(3, new Timestamp(DateTime.now().getMillis()));
            ps.setLong(4, jobInstanceId);
            ps.setLong(5, taskId);
            result = ps.executeUpdate();
            return result;
        } finally {
            releaseConnection(conn, ps, null);
        }
    }

    /**
     * 查询指定状态的task
     */
    public List<TaskSnapshot> queryTaskList(long jobInstanceId, int status, int pageSize) throws SQLException {
        // Returns at most pageSize tasks of an instance in the given status. Having no ORDER BY,
        // it leaves the choice of rows to the database. Reading changes nothing, so repeated calls
        // can return the same rows until their status is updated.
        List<TaskSnapshot> taskSnapshots = Lists.newArrayList();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = h2CP.getConnection();
            ps = conn.prepareStatement("select * from task where job_instance_id=? and status=? limit ?");
            ps.setLong(1, jobInstanceId);
            ps.setInt(2, status);
            ps.setInt(3, pageSize);
            rs = ps.executeQuery();
            while (rs.next()) {
                TaskSnapshot taskSnapshot = convert2TaskSnapshot(rs);
                taskSnapshots.add(taskSnapshot);
            }
            return taskSnapshots;
        } finally {
            releaseConnection(conn, ps, rs);
        }
    }

    /**
     * 获取指定instance的task状态列表
     */
    public List<Integer> queryStatus(long jobInstanceId) throws SQLException {
        // Returns each status found among the instance's tasks once; statuses [a,a,b] give two
        // entries, and an instance with no tasks gives an empty list.
        List<Integer> statusList = Lists.newArrayList();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = h2CP.getConnection();
            ps = conn.prepareStatement("select distinct(status) from task where job_instance_id=?");
            ps.setLong(1, jobInstanceId);
            rs = ps.executeQuery();
            while (rs.next()) {
                statusList.add(rs.getInt(1));
            }
            return statusList;
        } finally {
            releaseConnection(conn, ps, rs);
        }
    }

    /**
     * 查询task数量
     */
    public long queryTaskCount(long jobInstanceId) throws SQLException {
        // Counts the instance's task rows; it stays 0 when the instance has none.
        long count = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = h2CP.getConnection();
            ps = conn.prepareStatement("select count(*) from task where job_instance_id=?");
            ps.setLong(1, jobInstanceId);
            rs = ps.executeQuery();
            if (rs.next()) {
                count = rs.getLong(1);
            }
            return count;
        } finally {
            releaseConnection(conn, ps, rs);
        }
    }

    /**
     * 判断特定jobInstanceId和batchNo的记录是否存在
     */
    public boolean exist(Long jobInstanceId, Long batchNo) throws SQLException {
        // A null batchNo checks only the instance; otherwise batch_no must match too. A null
        // jobInstanceId fails on unboxing in setLong.
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String param = "job_instance_id=?";
            if (batchNo != null) {
                param += " and batch_no=?";
            }
            conn = h2CP.getConnection();
            ps = conn.prepareStatement("select EXISTS (select 1 from task where " + param + ")");
            int i = 1;
            ps.setLong(i++, jobInstanceId);
            if (batchNo != null) {
                ps.setLong(i++, batchNo);
            }
            rs = ps.executeQuery();
            // EXISTS yields exactly one row, so this returns on the first pass; false below covers
            // a result with no row.
            while (rs.next()) {
                return rs.getBoolean(1);
            }
            return false;
        } finally {
            releaseConnection(conn, ps, rs);
        }
    }

    /**
     * 删除指定job_instance_id的task记录
     */
    public int deleteByJobInstanceId(long jobInstanceId) throws SQLException {
        // Removes every task of the instance and returns how many rows went.
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            ps = conn.prepareStatement("delete from task where job_instance_id=?");
            ps.setLong(1, jobInstanceId);
            result = ps.executeUpdate();
            return result;
        } finally {
            releaseConnection(conn, ps, null);
        }
    }

    /**
     * 删除task
     */
    public int batchDeleteTasks(long jobInstanceId, List<Long> taskIds) throws SQLException {
        // Deletes the listed tasks in one transaction, one batched statement per id; ids with no
        // row add 0 to the summed result.
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            conn.setAutoCommit(false);
            String sql = "delete from task where job_instance_id=? and task_id=?";
            ps = conn.prepareStatement(sql);
            for (Long taskId : taskIds) {
                ps.setLong(1, jobInstanceId);
                ps.setLong(2, taskId);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            conn.commit();
            conn.setAutoCommit(true);

            for (int count : counts) {
                result += count;
            }
            return result;
        } finally {
            releaseConnection(conn, ps, null);
        }
    }

    /**
     * 删除指定instance下指定worker的task
     */
    public int batchDeleteTasks(long jobInstanceId, String workerId, String workerAddr) throws SQLException {
        // Removes, in one transaction, the instance's tasks whose worker_id and worker_addr both
        // match the given pair.
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            conn.setAutoCommit(false);
            ps = conn.prepareStatement("delete from task where job_instance_id=? and worker_id=? and worker_addr=?");
            ps.setLong(1, jobInstanceId);
            ps.setString(2, workerId);
            ps.setString(3, workerAddr);
            result = ps.executeUpdate();

            conn.commit();
            conn.setAutoCommit(true);
            return result;
        } finally {
            releaseConnection(conn, ps, null);
        }
    }

    /**
     * Each argument may be null, which covers a failure before that resource was created and
     * callers that have no result set. It closes the result set, then the statement, then the
     * connection.
     */
    private void releaseConnection(Connection conn, PreparedStatement ps, ResultSet rs) throws SQLException {
        if (rs != null) {
            rs.close();
        }
        if (ps != null) {
            ps.close();
        }
        if (conn != null) {
            conn.close();
        }
    }

    /**
     * Maps the current row by column name. A NULL batch_no reads as 0 through getLong, and
     * worker_id and worker_addr are not copied into the snapshot.
     */
    private TaskSnapshot convert2TaskSnapshot(ResultSet rs) throws SQLException {
        TaskSnapshot taskSnapshot = new TaskSnapshot();
        taskSnapshot.setJob_id(rs.getLong("job_id"));
        taskSnapshot.setJob_instance_id(rs.getLong("job_instance_id"));
        taskSnapshot.setTask_id(rs.getLong("task_id"));
        taskSnapshot.setBatch_no(rs.getLong("batch_no"));
        taskSnapshot.setTask_name(rs.getString("task_name"));
        taskSnapshot.setStatus(rs.getInt("status"));
        taskSnapshot.setProgress(rs.getFloat("progress"));
        taskSnapshot.setGmt_create(rs.getTimestamp("gmt_create"));
        taskSnapshot.setGmt_modified(rs.getTimestamp("gmt_modified"));
        taskSnapshot.setTask_body(rs.getBytes("task_body"));
        return taskSnapshot;
    }
}
