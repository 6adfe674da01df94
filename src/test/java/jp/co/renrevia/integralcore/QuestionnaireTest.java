/*
 * Checks the questionnaire side of Integralcore against TestServer. A send posts the answers and
 * fills the caller's DTO from the answer, while a fetch first asks for a checksum and then for the
 * data. A checksum saved by a send lets a later fetch skip the first request. Error answers,
 * bodies that are not JSON and an unreachable server all end in the callback's DTO, and each call
 * ends in exactly one callback.
 */
package jp.co.renrevia.integralcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renrevia.integralcore.dtos.QuestionnaireDto;
import jp.co.renrevia.integralcore.interfaces.IntegralcoreFunction;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {
    @ClassRule
    public static final TestServer server = new TestServer();
    /**
     * An error body in the form the SDK reads into errors: an array of objects with errorType and
     * message.
     */
    private static final String ERRORS = "{\"errors\":[{\"errorType\":\"notFound\",\"message\":\"unknown\"}]}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<QuestionnaireDto> results = new LinkedBlockingQueue<>();
    private final IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> callback = dto -> {
        results.add(dto);
        return dto;
    };

    @Before
    public void clearServer() {
        server.requests.clear();
    }

    private QuestionnaireDto result() throws InterruptedException {
        QuestionnaireDto dto = results.poll(20, TimeUnit.SECONDS);
        // Checks that no second callback had arrived by the time the first was taken.
        assertEquals(0, results.size());
        return dto;
    }

    private static TestServer.Answer ok(String json) {
        return new TestServer.Answer(200, json);
    }

    /**
     * Sets the checksum on the DTO a fetch starts from.
     */
    private static IntegralcoreFunction<QuestionnaireDto, QuestionnaireDto> checkSum(String dmgrCheckSum) {
        return dto -> {
            dto.dmgrCheckSum = dmgrCheckSum;
            return dto;
        };
    }

    @Test
    public void sendPostsTheAnswersAndSavesTheChecksum() throws Exception {
        // Building the answer from the posted fields shows where each value came from: the uuid
        // comes back as userCookieId, and the checksum is sum- plus the partnerCookieId.
        server.responder = request -> {
            JSONObject body = new JSONObject(request.body);
            return ok("{\"data\":{\"postCode\":\"" + body.getString("postCode") + "\",\"postDatetime\":\"2026-12-15 10:00:00\","
                    + "\"userCookieId\":\"" + body.getString("uuid") + "\"},\"request\":{\"ish\":\"" + body.getString("ish")
                    + "\",\"requestType\":2,\"dmgrCheckSum\":\"sum-" + body.getString("partnerCookieId") + "\"}}");
        };
        QuestionnaireDto dto = new QuestionnaireDto();
        dto.postCode = "1000001";
        dto.genderCode = 2;

        Integralcore.sendQuestionnaireDto(context, dto, callback, "member-42");

        // The callback gets the same DTO object that was sent, now filled from the server's
        // answer.
        assertSame(dto, result());
        TestServer.Request request = server.requests.get(0);
        assertEquals("POST", request.method);
        assertEquals("/dmgr", request.path);
        JSONObject body = new JSONObject(request.body);
        assertEquals("member-42", body.getString("partnerCookieId"));
        assertEquals(2, body.getInt("genderCode"));
        assertEquals(2, body.getInt("requestType"));
        // statusCode holds the HTTP status of the answer.
        assertEquals(Integer.valueOf(200), dto.statusCode);
        assertEquals("2026-12-15 10:00:00", dto.postDatetime);
        assertEquals(body.getString("uuid"), dto.userCookieId);
        assertEquals("test-site-hash", dto.ish);
        assertEquals("sum-member-42", dto.dmgrCheckSum);
        assertNull(dto.errors);
        // The checksum is kept in a file under filesDir, which a later fetch without a checksum
        // reads.
        File saved = new File(context.getFilesDir(), "integralcore/dmgrCheckSum.txt");
        assertEquals("sum-member-42", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void fetchAsksForTheChecksumThenTheData() throws Exception {
        // requestType 6 answers only the checksum, and any other request gets the data with the
        // site hash it was asked with.
        server.responder = request -> "6".equals(request.query.get("requestType"))
                ? ok("{\"data\":{\"dmgrCheckSum\":\"sum-9\"}}")
                : ok("{\"data\":{\"postCode\":\"1000001\",\"genderCode\":2},\"request\":{\"ish\":\""
                        + request.query.get("ish") + "\",\"requestType\":5}}");

        Integralcore.fetchQuestionnaireDto(context, callback, "member-42");

        QuestionnaireDto dto = result();
        assertEquals("1000001", dto.postCode);
        assertEquals(Integer.valueOf(2), dto.genderCode);
        assertEquals("test-site-hash", dto.ish);
        assertEquals(Integer.valueOf(200), dto.statusCode);
        // The first request, type 6, gets the checksum, and the second, type 5, sends it with the
        // member id.
        assertEquals(2, server.requests.size());
        assertEquals("test-site-hash", server.requests.get(0).query.get("ish"));
        TestServer.Request fetch = server.requests.get(1);
        assertEquals("5", fetch.query.get("requestType"));
        assertEquals("sum-9", fetch.query.get("dmgrCheckSum"));
        assertEquals("member-42", fetch.query.get("partnerCookieId"));
    }

    @Test
    public void fetchTakesTheSavedChecksumAndMakesNoRequestWithoutOne() throws Exception {
        // An answer without a checksum ends the fetch after the type 6 request. The callback then
        // gets a DTO with no status or checksum, even though the server answered 200.
        server.responder = request -> ok("{\"data\":{}}");
        Integralcore.fetchQuestionnaireDto(context, callback);
        QuestionnaireDto none = result();
        assertNull(none.dmgrCheckSum);
        assertNull(none.statusCode);
        assertEquals(1, server.requests.size());
        assertEquals("6", server.requests.get(0).query.get("requestType"));

        // POST answers give the checksum to save, and GET answers give the data.
        server.responder = request -> "POST".equals(request.method)
                ? ok("{\"request\":{\"dmgrCheckSum\":\"sum-saved\"}}")
                : ok("{\"data\":{\"postCode\":\"1000001\"}}");
        Integralcore.sendQuestionnaireDto(context, new QuestionnaireDto(), callback);
        result();
        server.requests.clear();
        // With no checksum given, the fetch takes the saved one and goes straight to requestType
        // 5.
        Integralcore.fetchQuestionnaireDto(context, callback);

        assertEquals("1000001", result().postCode);
        assertEquals(1, server.requests.size());
        assertEquals("5", server.requests.get(0).query.get("requestType"));
        assertEquals("sum-saved", server.requests.get(0).query.get("dmgrCheckSum"));
    }

    @Test
    public void errorAnswersReachTheCallbackDto() throws Exception {
        server.responder = request -> new TestServer.Answer(404, ERRORS);
        Integralcore.fetchQuestionnaireDto(context, checkSum("unknown"), callback, null);
        QuestionnaireDto fetched = result();
        assertEquals(Integer.valueOf(404), fetched.statusCode);
        // The error objects of the body reach errors as maps.
        assertEquals("notFound", fetched.errors.get(0).get("errorType"));
        Integralcore.sendQuestionnaireDto(context, new QuestionnaireDto(), callback);
        QuestionnaireDto sent = result();
        assertEquals(Integer.valueOf(404), sent.statusCode);
        assertEquals("notFound", sent.errors.get(0).get("errorType"));

        // A 200 answer that is not JSON keeps its status but gets the same errors as a connection
        // failure.
        server.responder = request -> ok("<html>maintenance</html>");
        Integralcore.fetchQuestionnaireDto(context, checkSum("sum-1"), callback, null);
        QuestionnaireDto notJson = result();
        assertEquals(Integer.valueOf(200), notJson.statusCode);
        assertEquals(connectionError(), notJson.errors);

        // With the server stopped the send can't connect, so statusCode is -1 and errors is the
        // connection error.
        server.stop();
        try {
            Integralcore.sendQuestionnaireDto(context, new QuestionnaireDto(), callback);
            QuestionnaireDto unreachable = result();
            assertEquals(Integer.valueOf(-1), unreachable.statusCode);
            assertEquals(connectionError(), unreachable.errors);
        } finally {
            // Restarting lets later tests in the class, and the class rule's stop, find a running
            // server.
            server.start();
        }
    }

    /**
     * Built with setSdkConnectionError, so the tests compare against whatever that method sets.
     */
    private static Object connectionError() {
        QuestionnaireDto dto = new QuestionnaireDto();
        dto.setSdkConnectionError();
        return dto.errors;
    }
}
