package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.schedulerx.stub.server.ServerStandIn;
import com.sun.net.httpserver.HttpServer;

/**
 * Shell and HTTP jobs submitted from the stand-in: a shell job ends by its exit code with its
 * parameters or sharding values as arguments, its output in the client log, and is killed with its
 * children; an HTTP job to a server of this test is judged by its response parse mode.
 */
public class ShellHttpJobTest {
    /**
     * The worker's client log, under schedulerx.log.dir if that property is set, else under
     * logs/schedulerx in the home directory.
     */
    private static final File CLIENT_LOG = new File(System.getProperty("schedulerx.log.dir",
        System.getProperty("user.home") + "/logs/schedulerx"), "schedulerx-client.log");
    /**
     * Written by the HTTP server's thread and read by the test thread, hence a concurrent map.
     */
    private static final Map<String, String> RECEIVED = new ConcurrentHashMap<String, String>();
    /**
     * The log's length before any job of this run; awaitLogLine skips everything before this
     * offset.
     */
    private static long logStart;
    private static StandIn standIn;
    private static HttpServer http;

    @BeforeClass
    public static void start() throws Exception {
        logStart = CLIENT_LOG.length();
        // Port 0 lets the system choose a free port, which httpJob reads back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The \A delimiter makes the whole body one token; an empty body has no token and is
            // stored as an empty string.
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            RECEIVED.put("body", body.hasNext() ? body.next() : "");
            for (String header : new String[] {"Content-Type", "schedulerx-jobName", "schedulerx-user"}) {
                // String.valueOf stores a missing header as the text "null" rather than a null
                // value, which the concurrent map would reject.
                RECEIVED.put(header, String.valueOf(exchange.getRequestHeaders().getFirst(header)));
            }
            try {
                // /slow holds its answer 3 seconds, longer than the 1-second timeout of the late
                // job.
                Thread.sleep("/slow".equals(path) ? 3000 : 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] answer = ("/text".equals(path) ? "done" : "{\"code\":\"ok\"}").getBytes(StandardCharsets.UTF_8);
            // /missing answers 404 but still sends the JSON body.
            exchange.sendResponseHeaders("/missing".equals(path) ? 404 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        http.start();
        standIn = new StandIn();
        standIn.newWorker().init();
        assertTrue(standIn.awaitHeartbeat(StandIn.GROUP, 15000));
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.server.stop();
        http.stop(0);
    }

    @Test
    public void shellJobRunsItsScriptWithTheJobParametersAndLogsItsOutput() throws Exception {
        // $0 and $1 receive p1 and p2, so the log must show "hi p1 p2".
        long id = standIn.submit("type=shell content='echo hi $0 $1' params='p1 p2'");
        assertEquals("SUCCESS", standIn.awaitEnd(id, 10000).status);
        // A non-sharded job logs under the unique id id_id_0.
        assertNotNull(awaitLogLine(id + "_" + id + "_0", "hi p1 p2"));
    }

    @Test
    public void shellJobFailsOnANonZeroExitWithItsLastLineAndShardsGetTheirValues() throws Exception {
        // $0 gets the instance parameter i1, not the job parameter j1, and the last output line
        // becomes the result.
        long failed = standIn.submit("type=shell content='echo last $0; exit 3' instParams=i1 params=j1");
        ServerStandIn.InstanceEntry entry = standIn.awaitEnd(failed, 10000);
        assertEquals("FAILED", entry.status);
        assertEquals("last i1", entry.result);

        // '0=x,1=y' makes two shards; each gets its index and value as $0 and $1, logged under
        // task ids 0 and 1.
        long sharded = standIn.submit("type=shell mode=sharding content='echo shard $0 $1' params='0=x,1=y'");
        assertEquals("SUCCESS", standIn.awaitEnd(sharded, 10000).status);
        assertNotNull(awaitLogLine(sharded + "_" + sharded + "_0", "shard 0 x"));
        assertNotNull(awaitLogLine(sharded + "_" + sharded + "_1", "shard 1 y"));
    }

    @Test
    public void failedShardsAreRetriedWhenTheJobAllowsTaskRetries() throws Exception {
        File marks = Files.createTempDirectory("shards").toFile();
        // Each shard leaves a mark file and exits 1 on its first run, then succeeds on the retry
        // that taskMaxAttempt=1 allows.
        long id = standIn.submit("type=shell mode=sharding params='0=x,1=y' xattr.taskMaxAttempt=1 content='[ -e "
            + marks + "/$0 ] || { touch " + marks + "/$0; exit 1; }; echo retried $0'");
        assertEquals("SUCCESS", standIn.awaitEnd(id, 10000).status);
    }

    @Test
    public void killedShellJobTakesTheChildrenOfItsScriptAlong() throws Exception {
        // The script backgrounds a sleep, prints its pid and waits for it.
        long id = standIn.submit("type=shell content='sleep 30 & echo child $!; wait'");
        String line = awaitLogLine(id + "_" + id + "_0", "child ");
        assertNotNull(line);
        // The pid lies between "child " and the last "||" of the log line; it names the /proc
        // entry to watch.
        File child = new File("/proc/" + line.substring(line.indexOf("child ") + 6, line.lastIndexOf("||")) + "/stat");
        assertTrue(alive(child));

        // After the kill, the instance must end FAILED and the child must vanish or become a
        // zombie within 5 seconds.
        standIn.server.execute("kill " + id);
        assertEquals("FAILED", standIn.awaitEnd(id, 10000).status);
        long end = System.currentTimeMillis() + 5000;
        while (alive(child) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse("the script's child outlived the kill", alive(child));
    }

    @Test
    public void httpJobSucceedsWhenTheAnswerMatchesItsParseMode() throws Exception {
        // Each parse mode is paired with the attributes it checks: 2 with respKey and respValue, 1
        // with respCode, 3 with respStr.
        long json = standIn.submit(httpJob("/json", "'respParseMode':2,'respKey':'code','respValue':'ok'"));
        long code = standIn.submit(httpJob("/missing", "'respParseMode':1,'respCode':404"));
        long text = standIn.submit(httpJob("/text", "'respParseMode':3,'respStr':'done'"));
        ServerStandIn.InstanceEntry jsonEntry = standIn.awaitEnd(json, 10000);
        assertEquals("SUCCESS", jsonEntry.status);
        // The result holds the response body.
        assertEquals("{\"code\":\"ok\"}", jsonEntry.result);
        assertEquals("SUCCESS", standIn.awaitEnd(code, 10000).status);
        ServerStandIn.InstanceEntry textEntry = standIn.awaitEnd(text, 10000);
        assertEquals("SUCCESS", textEntry.status);
        assertEquals("done", textEntry.result);
    }

    @Test
    public void httpJobFailsWhenTheAnswerDiffersOrComesLate() throws Exception {
        long json = standIn.submit(httpJob("/json", "'respParseMode':2,'respKey':'code','respValue':'bad'"));
        // /missing sends the matching JSON with status 404, so the matching key and value alone do
        // not make it succeed.
        long notOk = standIn.submit(httpJob("/missing", "'respParseMode':2,'respKey':'code','respValue':'ok'"));
        long code = standIn.submit(httpJob("/json", "'respParseMode':1,'respCode':404"));
        long text = standIn.submit(httpJob("/text", "'respParseMode':3,'respStr':'other'"));
        // A timeout of 1 against /slow's 3-second delay must fail with a timeout message.
        long late = standIn.submit(httpJob("/slow", "'timeout':1,'respParseMode':1,'respCode':200"));
        // An unknown type has no processor, which gives the result asserted below.
        long noType = standIn.submit("type=nosuchtype content=x");
        for (long id : new long[] {json, notOk, code, text}) {
            assertEquals("instance " + id, "FAILED", standIn.awaitEnd(id, 10000).status);
        }
        ServerStandIn.InstanceEntry lateEntry = standIn.awaitEnd(late, 10000);
        assertEquals("FAILED", lateEntry.status);
        assertTrue(lateEntry.result, lateEntry.result.startsWith("http execute timeout"));
        ServerStandIn.InstanceEntry noTypeEntry = standIn.awaitEnd(noType, 10000);
        assertEquals("FAILED", noTypeEntry.status);
        assertEquals("jobProcessor is null!", noTypeEntry.result);
    }

    @Test
    public void httpPostSendsTheInstanceParametersInItsContentTypeAndTheJobNameAndUser() throws Exception {
        // The body must be instParams, with params not sent; the non-ASCII job name arrives
        // percent-encoded in UTF-8 in the jobName header.
        long id = standIn.submit("name=名字 user=u1 instParams='{\"a\":1}' params=ignored "
            + httpJob("/json", "'method':'post','contentType':'application/json','respParseMode':1,'respCode':200"));
        assertEquals("SUCCESS", standIn.awaitEnd(id, 10000).status);
        assertEquals("{\"a\":1}", RECEIVED.get("body"));
        assertTrue(RECEIVED.get("Content-Type"), RECEIVED.get("Content-Type").startsWith("application/json"));
        assertEquals("%E5%90%8D%E5%AD%97", RECEIVED.get("schedulerx-jobName"));
        assertEquals("u1", RECEIVED.get("schedulerx-user"));
    }

    private static String httpJob(String path, String attributes) {
        // Single quotes in attributes become double quotes, so the content is JSON within the
        // single-quoted option value.
        return "type=http content='{\"url\":\"http://127.0.0.1:" + http.getAddress().getPort() + path + "\","
            + attributes.replace('\'', '"') + "}'";
    }

    // The client log line that the job with this unique id wrote in this run, starting with text.
    private static String awaitLogLine(String uniqueId, String text) throws Exception {
        // Rereads the whole log every 100 ms for up to 5 seconds. A line matches when "|", the
        // unique id, "||" and then the text appear in a row, for example "|42_42_0||hi p1 p2".
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            byte[] log = Files.readAllBytes(CLIENT_LOG.toPath());
            for (String line : new String(log, (int) logStart, log.length - (int) logStart, StandardCharsets.UTF_8).split("\n")) {
                if (line.contains("|" + uniqueId + "||" + text)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    // False once the process is gone or a zombie, from its /proc/<pid>/stat.
    private static boolean alive(File stat) throws Exception {
        try {
            String fields = new String(Files.readAllBytes(stat.toPath()), StandardCharsets.UTF_8);
            // The state letter follows the ") " that closes the command name; lastIndexOf copes
            // with a name that itself contains ')'.
            return !fields.substring(fields.lastIndexOf(')') + 2).startsWith("Z");
        } catch (NoSuchFileException e) {
            // A missing stat file means the process is gone.
            return false;
        }
    }
}
