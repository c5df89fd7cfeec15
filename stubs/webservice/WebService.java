/*
 * Replacement for the app's web service, an outside server, running on this machine at the port
 * that the `webservice` string names. It takes POST /androidtransaction and /androidsubscription
 * with the form fields purchase_token, subject_id and plan_id, records each subscription (with
 * its path under "path"), and answers with the subject's path on the website, /subject/ and the
 * subject id; 400 when a field is missing or empty.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebService {
    public static final int PORT = 8765;
    private static final String[] FIELDS = {"purchase_token", "subject_id", "plan_id"};
    private static final List<Map<String, String>> subscriptions =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static HttpServer server;

    /** Starts the server once; later calls find it running. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/androidtransaction", WebService::handle);
            server.createContext("/androidsubscription", WebService::handle);
            server.start();
        }
    }

    public static List<Map<String, String>> getSubscriptions() {
        return subscriptions;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            if (nameAndValue.length == 2) {
                form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        int status = 200;
        for (String field : FIELDS) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                status = 400;
            }
        }
        String answer = "missing field";
        if (status == 200) {
            form.put("path", exchange.getRequestURI().getPath());
            subscriptions.add(form);
            answer = "/subject/" + URLEncoder.encode(form.get("subject_id"), StandardCharsets.UTF_8);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
