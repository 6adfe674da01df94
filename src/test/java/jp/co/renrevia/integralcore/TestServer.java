/*
 * Runs an HTTP server on loopback for the tests. Each exchange is recorded as a Request, handed to
 * the current responder, and its Answer is written back. Tests read requests from their own thread
 * while the server's threads add to it, so the list is copy-on-write and the responder volatile.
 * start and stop can be called again within a class, as QuestionnaireTest does to make the server
 * unreachable.
 */
package jp.co.renrevia.integralcore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;

/**
 * The HTTP server of the tests, on the port that src/test/assets/integralcore.json names. It keeps
 * every request, and each test decides its answers through responder. As a class rule, it runs
 * while the test class runs.
 */
class TestServer extends ExternalResource {
    static final int PORT = 18765;

    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final String body;

        Request(String method, String path, String rawQuery, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    // Query values are kept as they arrive, without URL decoding.
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
    }

    static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    interface Responder {
        Answer answer(Request request) throws Exception;
    }

    final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a responder set by the test thread is seen by the server's handler thread.
     */
    volatile Responder responder = request -> new Answer(200, "{}");
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body.toString(StandardCharsets.UTF_8));
            // Recorded before answering, so a request still counts when its answer is an error.
            requests.add(request);
            Answer answer;
            try {
                answer = responder.answer(request);
            } catch (Exception e) {
                // A responder that throws gives a 500 whose body is the exception's text.
                answer = new Answer(500, e.toString());
            }
            byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
            // An empty body makes the length 0, which HttpServer sends as chunked.
            exchange.sendResponseHeaders(answer.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    void stop() {
        server.stop(0);
    }
}
