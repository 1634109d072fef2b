package com.alibaba.schedulerx.worker.master.persistence;

/**
 * H2 task table kept in memory, for grid jobs; it lives as long as the JVM.
 */
public class H2MemoryPersistence extends H2Persistence {

    private static H2MemoryPersistence instance = new H2MemoryPersistence();

    private H2MemoryPersistence() {
        h2CP = new H2ConnectionPool("jdbc:h2:mem:schedulerx2;MODE=MySQL;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=false");
        taskDao = new TaskDao(h2CP);
    }

    public static H2MemoryPersistence getInstance() {
        return instance;
    }
}
