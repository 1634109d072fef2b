/*
 * Stores the master's task records in one H2 table named task, keyed uniquely by job instance id
 * and task id. It offers inserts, status and worker updates, counts, paged reads and deletes over
 * that table. Each method takes a connection from the shared H2ConnectionPool, runs one prepared
 * statement or one JDBC batch, and hands everything to releaseConnection in a finally block, so
 * nothing is held between calls. The other statements need the table that createTable makes. Rows
 * start as PULLED through insert or RUNNING through batchInsert, change through the update
 * methods, and leave through deleteByJobInstanceId or batchDeleteTasks.
 */
package com.alibaba.schedulerx.worker.master.persistence;

import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.domain.TaskStatistics;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

public class TaskDao {
    /**
     * Source of every connection this class uses; each method takes its own connection and closes
     * it before returning.
     */
    private H2ConnectionPool h2CP;

    public TaskDao(H2ConnectionPool h2CP) {
        this.h2CP = h2CP;
    }

    /**
     * Removes the task table together with all its rows; IF EXISTS keeps the call from failing
     * when the table is absent.
     */
    public void dropTable() throws Exception {
        String sql = "DROP TABLE IF EXISTS task";
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            ps = conn.prepareStatement(sql);
            ps.executeUpdate();
        } finally {
            releaseConnection(conn, ps, null);
        }
    }

    /**
     * IF NOT EXISTS lets this run on every start without error. The unique key on
     * (job_instance_id, task_id) makes a second insert of the same pair fail, and the two other
     * keys index the per-instance and per-status filters used below.
     */
    public void createTable() throws Exception {
        String sql = "CREATE TABLE IF NOT EXISTS task (" +
                "job_id bigint(20) unsigned NOT NULL," +
                "job_instance_id bigint(20) unsigned NOT NULL," +
                "task_id bigint(20) unsigned NOT NULL," +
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
            ps = conn.prepareStatement(sql);
            ps.executeUpdate();
        } finally {
            releaseConnection(conn, ps, null);
        }
    }

    /**
     * Adds one task in PULLED state with both timestamps set to now, while worker_id and
     * worker_addr take their empty-string defaults. It returns the row count, 1 on success. A
     * repeated (jobInstanceId, taskId) pair raises SQLException through the unique key, and
     * taskBody must be non-null because toByteArray is called on it.
     */
    public int insert(long jobId, long jobInstanceId, long taskId, String taskName, ByteString taskBody) throws SQLException {
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();

            ps = conn.prepareStatement("insert into task(job_id,job_instance_id,task_id,task_name,status,gmt_create,gmt_modified,task_body) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            ps.setLong(1, jobId);
            ps.setLong(2, jobInstanceId);
            ps.setLong(3, taskId);
            ps.setString(4, taskName);
            ps.setInt(5, TaskStatus.PULLED.getValue());
            ps.setTimestamp(6, new Timestamp(DateTime.now().getMillis()));
            ps.setTimestamp(7, new Timestamp(DateTime.now().getMillis()));
            ps.setBytes(8, taskBody.toByteArray());
            result = ps.executeUpdate();
        } finally {
            releaseConnection(conn, ps, null);
        }
        return result;
    }

    /**
     * Inserts every request as a RUNNING task already assigned to the given worker, all through
     * one reused statement sent as a single batch. The per-row counts are summed, so three
     * requests that each report 1 give 3.
     */
    public int batchInsert(List<Worker.MasterStartContainerRequest> containers, String workerId, String workerAddr) throws SQLException {
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            ps = conn.prepareStatement("insert into task(job_id,job_instance_id,task_id,task_name,status,gmt_create,gmt_modified,task_body,worker_id,worker_addr) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            for (Worker.MasterStartContainerRequest snapshot : containers) {
                ps.setLong(1, snapshot.getJobId());
                ps.setLong(2, snapshot.getJobInstanceId());
                ps.setLong(3, snapshot.getTaskId());
                ps.setString(4, snapshot.getTaskName());
                ps.setInt(5, TaskStatus.RUNNING.getValue());
                ps.setTimestamp(6, new Timestamp(DateTime.now().getMillis()));
                ps.setTimestamp(7, new Timestamp(DateTime.now().getMillis()));
                ps.setBytes(8, snapshot.getTask().toByteArray());
                ps.setString(9, workerId);
                ps.setString(10, workerAddr);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            for (int count : counts) {
                result += count;
            }
        } finally {
            releaseConnection(conn, ps, null);
        }
        return result;
    }

    /**
     * Fills TaskStatistics from two queries on one connection: the number of distinct job
     * instances and the total number of tasks.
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
            // The first result set and statement are closed here because ps and rs are reassigned
            // next, and releaseConnection only receives the last pair.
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
     * Sets status and worker_addr for one task and stamps gmt_modified, leaving worker_id as it
     * was. It returns 0 when no row has that (jobInstanceId, taskId) pair.
     */
    public int updateStatus(long jobInstanceId, long taskId, int status, String workerAddr) throws SQLException {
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
        } finally {
            releaseConnection(conn, ps, null);
        }
        return result;
    }

    /**
     * Assigns a status and a worker to each listed task of one instance and returns the total
     * number of rows changed, summed from the batch counts. gmt_modified is left as it was.
     */
    public int updateStatus(long jobInstanceId, List<Long> taskIds, int status, String workerId, String workerAddr) throws SQLException {
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();

            String sql = "update task set status=?, worker_id=?, worker_addr=? WHERE job_instance_id=? and task_id =?";
            // When the target is INIT, only rows whose current status is 3 change. Rows in any
            // other state keep their status and add 0 to the result.
            if(status == TaskStatus.INIT.getValue())
                sql += " and status = 3";
            ps = conn.prepareStatement(sql);
            // Each id binds the same five parameters and is queued with addBatch, so the whole
            // list reaches the database in one executeBatch call.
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
        } finally {
            releaseConnection(conn, ps, null);
        }
        return result;
    }

    public int batchUpdateStatus(long jobInstanceId, List<Long> taskIdList, int status) throws SQLException {
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            // The status, the instance id and the joined ids are written straight into the SQL
            // text. For example, instance 10, status 2 and ids [4, 7] give "update task set
            // status=2 where job_instance_id=10 and task_id in (4,7)". gmt_modified is not set
            // here.
            String sql = "update task set status=" + status + " where job_instance_id=" + jobInstanceId + " and task_id in (" + StringUtils.join(taskIdList, ",") + ")";
            ps = conn.prepareStatement(sql);
            result = ps.executeUpdate();
        } finally {
            releaseConnection(conn, ps, null);
        }
        return result;
    }

    /**
     * Returns each job instance id in the table once, or an empty list when the table is empty.
     */
    public List<Long> getDistinctInstanceIds() throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Long> result = new ArrayList<Long>();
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
     * Sets the status of an instance's tasks in one statement, stamps gmt_modified, and returns
     * how many rows changed.
     */
    public int batchUpdateStatus(long jobInstanceId, int status, String workerId, String workerAddr) throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            String sql;

            // A non-null workerId limits the update to tasks held by that worker id and address.
            // With null, every task of the instance is updated and workerAddr is ignored.
            if(workerId != null)
                sql = "update task set status=?,gmt_modified=? where job_instance_id=? and worker_id=? and worker_addr=?";
            else
                sql = "update task set status=?,gmt_modified=? where job_instance_id=?";

            // Resetting to INIT only touches rows currently at status 3, in both the worker-scoped
            // form and the instance-wide form.
            if (status == TaskStatus.INIT.getValue()) {
                sql = sql + " and status = 3";
            }
            ps = conn.prepareStatement(sql);
            ps.setInt(1, status);
            ps.setTimestamp(2, new Timestamp(DateTime.now().getMillis()));
            ps.setLong(3, jobInstanceId);
            // Parameters 4 and 5 exist only in the worker-scoped SQL, so they are bound under the
            // same test that chose it.
            if(workerId != null) {
                ps.setString(4, workerId);
                ps.setString(5, workerAddr);
            }

            return ps.executeUpdate();
        } finally {
            releaseConnection(conn, ps, null);
        }
    }

    /**
     * Moves one task to another worker without changing its status and stamps gmt_modified. It
     * returns 0 when the pair is not found.
     */
    public int updateWorker(long jobInstanceId, long taskId, String workerId, String workerAddr) throws SQLException {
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
        } finally {
            releaseConnection(conn, ps, null);
        }
        return result;
    }

    /**
     * Returns up to pageSize tasks of one instance that are in the given status, each mapped by
     * convert2TaskSnapshot. The query has no ORDER BY, so the database decides which matching rows
     * fill the page.
     */
    public List<TaskSnapshot> queryTaskList(long jobInstanceId, int status, int pageSize) throws SQLException {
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
        } finally {
            releaseConnection(conn, ps, rs);
        }
        return taskSnapshots;
    }

    /**
     * Lists each status found among the instance's tasks once. For example, tasks at 2, 2 and 5
     * give 2 and 5 in an unspecified order. The list is empty when the instance has no tasks.
     */
    public List<Integer> queryStatus(long jobInstanceId) throws SQLException {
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
        } finally {
            releaseConnection(conn, ps, rs);
        }
        return statusList;
    }

    /**
     * count(*) always yields one row, so a result of 0 means the instance has no tasks.
     */
    public long queryTaskCount(long jobInstanceId) throws SQLException {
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
        } finally {
            releaseConnection(conn, ps, rs);
        }
        return count;
    }

    /**
     * Removes every task of the instance and returns how many were deleted.
     */
    public int deleteByJobInstanceId(long jobInstanceId) throws SQLException {
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            ps = conn.prepareStatement("delete from task where job_instance_id=?");
            ps.setLong(1, jobInstanceId);
            result = ps.executeUpdate();
        } finally {
            releaseConnection(conn, ps, null);
        }
        return result;
    }

    /**
     * Deletes the listed tasks of one instance in one JDBC batch and returns the summed counts.
     * Ids with no row add 0.
     */
    public int batchDeleteTasks(long jobInstanceId, List<Long> taskIds) throws SQLException {
        int result = 0;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = h2CP.getConnection();
            String sql = "delete from task where job_instance_id=? and task_id=?";
            ps = conn.prepareStatement(sql);
            for (Long taskId : taskIds) {
                ps.setLong(1, jobInstanceId);
                ps.setLong(2, taskId);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            for (int count : counts) {
                result += count;
            }
        } finally {
            releaseConnection(conn, ps, null);
        }
        return result;
    }

    /**
     * Closes in reverse order of creation: result set, then statement, then connection. Any
     * argument may be null. If one close throws, the closes after it do not run.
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
     * Copies the current row into a TaskSnapshot by column name. worker_id and worker_addr are not
     * read, and a SQL NULL task_body comes back as a null array.
     */
    private TaskSnapshot convert2TaskSnapshot(ResultSet rs) throws SQLException {
        TaskSnapshot taskSnapshot = new TaskSnapshot();
        taskSnapshot.setJob_id(rs.getLong("job_id"));
        taskSnapshot.setJob_instance_id(rs.getLong("job_instance_id"));
        taskSnapshot.setTask_id(rs.getLong("task_id"));
        taskSnapshot.setTask_name(rs.getString("task_name"));
        taskSnapshot.setStatus(rs.getInt("status"));
        taskSnapshot.setProgress(rs.getFloat("progress"));
        taskSnapshot.setGmt_create(rs.getTimestamp("gmt_create"));
        taskSnapshot.setGmt_modified(rs.getTimestamp("gmt_modified"));
        taskSnapshot.setTask_body(rs.getBytes("task_body"));
        return taskSnapshot;
    }
}
