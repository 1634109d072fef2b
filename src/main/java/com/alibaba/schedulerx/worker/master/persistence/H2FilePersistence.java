/*
 * Eagerly built singleton that backs the H2 task store with an H2 file database, passing its
 * connection pool to a TaskDao for H2Persistence to use.
 */
package com.alibaba.schedulerx.worker.master.persistence;

public class H2FilePersistence extends H2Persistence {

    private static H2FilePersistence instance = new H2FilePersistence();

    private H2FilePersistence() {
        h2CP = new H2ConnectionPool("jdbc:h2:file:retry:~/.h2/schedulerx2;LOG=1;CACHE_SIZE=10240;AUTO_SERVER=TRUE;AUTO_RECONNECT=TRUE;MODE=MySQL;DB_CLOSE_ON_EXIT=FALSE;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=false");
        taskDao = new TaskDao(h2CP);
    }

    public static H2FilePersistence getInstance() {
        return instance;
    }
}
