/*
 * Drives the measurement side of Integralcore against TestServer and checks what reaches the
 * server. It covers the query parameters of a send, which view constructors send, how failed sends
 * wait in a queue and go out later, that a send doesn't block behind another one, and that a uuid
 * is kept in a file. Sends run on AsyncTask's serial executor, so tests either wait for the
 * callback body through a blocking queue or call drainTasks before looking at the server's
 * requests.
 */
package jp.co.renrevia.integralcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renrevia.integralcore.dtos.IntegralcoreMeasureDto;
import jp.co.renrevia.integralcore.interfaces.IntegralcoreFunction;
import jp.co.renrevia.integralcore.views.IntegralcoreMeasureView;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    @ClassRule
    public static final TestServer server = new TestServer();

    @Before
    public void clearServer() {
        server.requests.clear();
        // Echoing customIdentify into the body lets a test tell which send a delivered body
        // belongs to.
        server.responder = request -> new TestServer.Answer(200, "{\"kept\":\"" + request.query.get("customIdentify") + "\"}");
    }

    /**
     * A blocking queue is used because the callback runs on a worker thread while the test polls
     * with a timeout.
     */
    private final BlockingQueue<Object> bodies = new LinkedBlockingQueue<>();
    private final IntegralcoreFunction<Object, Object> callback = body -> {
        bodies.add(body);
        return body;
    };

    private static IntegralcoreFunction<IntegralcoreMeasureDto, IntegralcoreMeasureDto> identify(String customIdentify) {
        return dto -> {
            dto.customIdentify = customIdentify;
            return dto;
        };
    }

    private List<String> sentIdentifies() {
        List<String> identifies = new ArrayList<>();
        for (TestServer.Request request : server.requests) {
            identifies.add(request.query.get("customIdentify"));
        }
        return identifies;
    }

    /** Waits until every task handed to AsyncTask's serial executor before it has run. */
    static void drainTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this latch opens only after
        // the earlier tasks finish; the 20-second wait keeps a stuck task from hanging the test.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void doInitReadsTheAssetsConfig() throws Exception {
        // Resetting the static flag by reflection makes doInit read the config again, whatever
        // earlier tests in the same process did.
        Field initialized = Integralcore.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Context context = RuntimeEnvironment.getApplication();

        assertFalse(Integralcore.doInit(null));
        assertTrue(Integralcore.doInit(context));

        Integralcore.send(context);
        drainTasks();
        assertEquals(1, server.requests.size());
        assertEquals("/measure", server.requests.get(0).path);
        // The site hash comes from the config under src/test/assets.
        assertEquals("test-site-hash", server.requests.get(0).query.get("siteHash"));
    }

    @Test
    public void sendAppliesTheFunctionAndHandsTheBodyToTheCallback() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        Integralcore.send(activity, identify("campaign-7"), callback);

        assertEquals("{\"kept\":\"campaign-7\"}", bodies.poll(20, TimeUnit.SECONDS));
        TestServer.Request request = server.requests.get(0);
        assertEquals("GET", request.method);
        assertEquals("test-site-hash", request.query.get("siteHash"));
        assertEquals(activity.getPackageName(), request.query.get("packageName"));
        // The page identify is the simple class name of the activity passed in.
        assertEquals("Activity", request.query.get("pageIdentify"));
        assertEquals("1", request.query.get("requestType"));
        assertEquals("35", request.query.get("sdk"));
    }

    @Test
    public void onlyTheOneAndTwoArgumentViewsSend() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        new IntegralcoreMeasureView(activity);
        new IntegralcoreMeasureView(activity, Robolectric.buildAttributeSet().build());
        // The three- and four-argument constructors send nothing, so only two requests arrive.
        new IntegralcoreMeasureView(activity, null, 0);
        new IntegralcoreMeasureView(activity, null, 0, 0);
        drainTasks();

        assertEquals(2, server.requests.size());
        assertEquals("Activity", server.requests.get(1).query.get("pageIdentify"));
    }

    @Test
    public void failedMeasurementsWaitInTheQueueUpToItsLength() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.responder = request -> new TestServer.Answer(500, "down");
        for (int i = 0; i < 4; i++) {
            Integralcore.send(context, identify("q" + i), callback);
        }
        drainTasks();
        // With every answer a 500, no callback runs, but at least one attempt reached the server.
        assertFalse(server.requests.isEmpty());
        assertTrue(bodies.isEmpty());

        // Back to 200 answers and an empty request list, so the next send can flush the queue.
        clearServer();
        Integralcore.send(context, identify("q4"), callback);
        drainTasks();

        // queue-length is 3: q3 and q4 found the queue full, the others went out with the next send.
        assertEquals(List.of("q0", "q1", "q2"), sentIdentifies());
        assertEquals(3, bodies.size());
        bodies.clear();
        // The queue is empty now, so q5 goes out and its own body comes back.
        Integralcore.send(context, identify("q5"), callback);
        assertEquals("{\"kept\":\"q5\"}", bodies.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void sendDoesNotWaitForAnotherSendThatWaitsForTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The first request is held at the server: arrived marks that it got there, and release
        // lets it answer.
        server.responder = request -> {
            arrived.countDown();
            release.await(10, TimeUnit.SECONDS);
            return new TestServer.Answer(200, "{}");
        };
        Integralcore.send(context);
        assertTrue(arrived.await(20, TimeUnit.SECONDS));

        // Only the call to send is timed, not the request it starts.
        long start = System.nanoTime();
        Integralcore.send(context);
        long waitedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // Releasing first lets the held request finish, so drainTasks can see the second one made.
        release.countDown();
        drainTasks();

        // read-timeout is 2000 ms: a send that waited for the first one's lock took that long.
        assertTrue("send waited " + waitedMillis + " ms", waitedMillis < 1000);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void theUuidIsKeptAndStandsInForTheIuid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        Integralcore.send(context);
        Integralcore.send(context);
        drainTasks();

        // The same uuid goes out with every send and is also sent as iuid once kept, and the file
        // holds exactly that uuid.
        String uuid = server.requests.get(0).query.get("uuid");
        assertNotNull(uuid);
        assertEquals(uuid, server.requests.get(1).query.get("uuid"));
        assertEquals(uuid, server.requests.get(1).query.get("iuid"));
        File file = new File(context.getFilesDir(), "integralcore/uuid.txt");
        assertEquals(uuid, new String(Files.readAllBytes(file.toPath())));
    }
}
