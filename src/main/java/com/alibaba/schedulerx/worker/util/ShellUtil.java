package com.alibaba.schedulerx.worker.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Processes of shell jobs: start, find the pid, kill with all descendants.
 */
public class ShellUtil {

    public static ProcessBuilder createProcessBuilder(String[] command) {
        return new ProcessBuilder(command);
    }

    /**
     * The pid of the process, or -1 when it is not known (no process, or a platform without one).
     */
    public static long getPidOfProcess(Process process) {
        if (process == null) {
            return -1;
        }
        try {
            // Process.pid() exists from Java 9.
            Method pidMethod = Process.class.getMethod("pid");
            return ((Number) pidMethod.invoke(process)).longValue();
        } catch (NoSuchMethodException e) {
            // Java 8: the UNIX implementation keeps it in a private field.
            try {
                Field pidField = process.getClass().getDeclaredField("pid");
                pidField.setAccessible(true);
                return pidField.getLong(process);
            } catch (Exception ex) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Kills the process and every process below it with SIGKILL, so that children of the script
     * do not outlive it and hold its output open.
     */
    public static void killProcess(long pid) throws IOException, InterruptedException {
        Map<Long, List<Long>> children = new HashMap<Long, List<Long>>();
        Process ps = new ProcessBuilder("ps", "-e", "-o", "pid=", "-o", "ppid=").redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(ps.getInputStream(), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 2) {
                    try {
                        long child = Long.parseLong(fields[0]);
                        long parent = Long.parseLong(fields[1]);
                        List<Long> list = children.get(parent);
                        if (list == null) {
                            list = new ArrayList<Long>();
                            children.put(parent, list);
                        }
                        list.add(child);
                    } catch (NumberFormatException e) {
                        // not a process line
                    }
                }
            }
        } finally {
            reader.close();
        }
        ps.waitFor();

        // The parent comes first, so that it cannot start new children while they are killed.
        List<Long> pids = new ArrayList<Long>();
        pids.add(pid);
        for (int i = 0; i < pids.size(); i++) {
            List<Long> list = children.get(pids.get(i));
            if (list != null) {
                pids.addAll(list);
            }
        }
        List<String> command = new ArrayList<String>();
        command.add("kill");
        command.add("-9");
        for (Long p : pids) {
            command.add(String.valueOf(p));
        }
        new ProcessBuilder(command).redirectErrorStream(true).start().waitFor();
    }
}
