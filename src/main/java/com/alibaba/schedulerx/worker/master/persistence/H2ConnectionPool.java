package com.alibaba.schedulerx.worker.master.persistence;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Pool of connections to one H2 database. A connection taken here goes back to the pool when the
 * caller closes it.
 */
public class H2ConnectionPool {

    private final JdbcConnectionPool pool;

    public H2ConnectionPool(String jdbcUrl) {
        this.pool = JdbcConnectionPool.create(jdbcUrl, "", "");
    }

    public Connection getConnection() throws SQLException {
        return pool.getConnection();
    }
}
