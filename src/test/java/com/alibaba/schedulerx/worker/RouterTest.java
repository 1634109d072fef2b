/*
 * Calls four routers directly, with no workers or server. The tests cover round robin across three
 * workers, the lowest-load choice from reported available sizes, the worker-load router under
 * concurrent reports and clears, and the percent router splitting tasks by label. Each route call
 * passes a loop index as its fifth argument and a master address last.
 */
package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.schedulerx.worker.route.LoadLowestRouter;
import com.alibaba.schedulerx.worker.route.PercentRouter;
import com.alibaba.schedulerx.worker.route.RoundRobinRouter;
import com.alibaba.schedulerx.worker.route.WorkerLoadRouter;

/**
 * The rules of the routers that send the tasks of a map job to workers.
 */
public class RouterTest {

    /**
     * Tallies picks per worker; a null pick would be counted under the null key, which HashMap
     * allows.
     */
    private static Map<String, Integer> count(List<String> picks) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (String pick : picks) {
            counts.put(pick, counts.containsKey(pick) ? counts.get(pick) + 1 : 1);
        }
        return counts;
    }

    @Test
    public void roundRobinGivesEachWorkerItsTurnAndNothingWithoutWorkers() {
        RoundRobinRouter router = new RoundRobinRouter();
        List<String> workers = Arrays.asList("a@h:1", "b@h:2", "c@h:3");
        String[] picks = new String[300];
        for (int loop = 0; loop < picks.length; loop++) {
            // Over 300 calls on 3 workers, turn-taking gives each worker about 100 picks.
            picks[loop] = router.route(1, 1, workers, null, loop, "a@h:1");
        }
        Map<String, Integer> counts = count(Arrays.asList(picks));
        for (String worker : workers) {
            // Each count must be 100, within a delta of 2.
            assertEquals(100, counts.get(worker), 2);
        }
        // With no workers, the router returns null instead of picking.
        assertNull(router.route(1, 1, Collections.<String>emptyList(), null, 0, "a@h:1"));
    }

    @Test
    public void loadLowestFirstTakesAWorkerWithoutReportThenTheMostFreeSlotsFirstOfEquals() {
        LoadLowestRouter router = new LoadLowestRouter();
        List<String> workers = Arrays.asList("a@h:1", "b@h:2", "c@h:3");
        router.setAvailableSize("a@h:1", 2);
        router.setAvailableSize("c@h:3", 5);
        // b has no report, so it is chosen before a with 2 and c with 5 free slots.
        assertEquals("b@h:2", router.route(1, 1, workers, null, 0, "a@h:1"));
        router.setAvailableSize("b@h:2", 5);
        // b and c both report 5, and b, earlier in the list, wins the tie.
        assertEquals("b@h:2", router.route(1, 1, workers, null, 1, "a@h:1"));
        router.setAvailableSize("b@h:2", 1);
        // b drops to 1, leaving c with 5 as the freest.
        assertEquals("c@h:3", router.route(1, 1, workers, null, 2, "a@h:1"));
    }

    @Test
    public void workerLoadRouteGoesOnWhileLoadsAreReportedAndClearedOnAnotherThread() throws Exception {
        final WorkerLoadRouter router = new WorkerLoadRouter();
        // This thread reports and clears loads in a tight loop while the main thread routes 200000
        // times; route must never return null for a non-empty list, whatever state the loads are
        // in.
        Thread reports = new Thread() {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    router.setAvailableSize("a@h:1", 1);
                    router.setAvailableSize("b@h:2", 2);
                    router.clear();
                }
            }
        };
        reports.start();
        try {
            for (int loop = 0; loop < 200000; loop++) {
                assertNotNull(router.route(1, 1, Arrays.asList("a@h:1", "b@h:2"), null, loop, "m@h:3"));
            }
        } finally {
            // Interrupt, then join, so the reporting thread has ended before the next test.
            reports.interrupt();
            reports.join();
        }
    }

    @Test
    public void percentRouterSplitsByTagShareAndTheRestGoesToTheUntagged() {
        PercentRouter router = new PercentRouter();
        // Sends 30 percent to label gray; the rest go to the target list keyed "[]", which holds
        // the untagged worker here.
        router.init("[{\"targetType\":\"label\",\"target\":\"gray\",\"percentage\":30}]");
        Map<String, List<String>> targets = new HashMap<String, List<String>>();
        targets.put("gray", Collections.singletonList("g@h:1"));
        targets.put("[]", Collections.singletonList("d@h:2"));
        String[] picks = new String[100];
        for (int i = 0; i < picks.length; i++) {
            picks[i] = router.route(7, 7, null, targets, i, "m@h:3");
        }
        Map<String, Integer> counts = count(Arrays.asList(picks));
        // Over sequence numbers 0 to 99, the split must be exactly 30 and 70, not approximately.
        assertEquals(Integer.valueOf(30), counts.get("g@h:1"));
        assertEquals(Integer.valueOf(70), counts.get("d@h:2"));
        // With no targets at all, the router returns null.
        assertNull(router.route(7, 7, null, new HashMap<String, List<String>>(), 0, "m@h:3"));
    }
}
