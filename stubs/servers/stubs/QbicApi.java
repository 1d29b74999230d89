/*
 * Stand-in for the QBic REST API, which a QBic display serves on its loopback port 8080; there is no such device
 * here and it is not rebuilt. A plain HTTP server on 127.0.0.1:8080 with what the app asks of it:
 *   GET  /v1/led                 the ids of its LEDs under "results"
 *   POST /v1/led/<id>            stores and prints the colour
 *   GET  /v1/info/               its info (model, MACs, ...) under "results"
 *   GET  /v1/prop/<name>         the stored value as {"value": ...}, or 404 when none was stored
 *   POST /v1/prop/<name>         stores the value
 *   POST /v1/reboot              prints it and counts it
 *   POST /v1/task/update_app     success where the named file exists, else a failure with a result_code
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QbicApi {
    public static final String[] LEDS = {"front", "side"};

    public final Map<String, JsonObject> colours = new ConcurrentHashMap<>();
    public final Map<String, JsonElement> properties = new ConcurrentHashMap<>();
    public volatile int reboots = 0;
    private final JsonObject info = new JsonObject();
    private final HttpServer server;
    private final Gson gson = new Gson();

    public QbicApi() throws IOException {
        info.addProperty("model_id", "TD-1070");
        info.addProperty("serial_number", "QB0000001");
        info.addProperty("eth_mac", "00:11:22:33:44:55");
        info.addProperty("wifi_mac", "00:11:22:33:44:66");
        info.addProperty("fw_version", "1.0");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8080), 0);
        server.createContext("/v1/", this::handle);
        server.start();
        System.out.println("[qbic api] listening on http://127.0.0.1:8080/v1/");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer = new JsonObject();
        int status = 200;

        if (path.equals("led") && method.equals("GET")) {
            answer.add("results", gson.toJsonTree(LEDS));
        } else if (path.startsWith("led/") && method.equals("POST")) {
            colours.put(path.substring(4), gson.fromJson(body, JsonObject.class));
            System.out.println("[qbic api] " + path + ": " + body);
            answer.addProperty("result", "success");
        } else if (path.equals("info/")) {
            answer.add("results", info);
        } else if (path.startsWith("prop/") && method.equals("POST")) {
            properties.put(path.substring(5), gson.fromJson(body, JsonObject.class).get("value"));
            System.out.println("[qbic api] " + path + " = " + body);
            answer.addProperty("result", "success");
        } else if (path.startsWith("prop/") && properties.containsKey(path.substring(5))) {
            answer.add("value", properties.get(path.substring(5)));
        } else if (path.equals("reboot") && method.equals("POST")) {
            reboots++;
            System.out.println("[qbic api] reboot");
            answer.addProperty("result", "success");
        } else if (path.equals("task/update_app") && method.equals("POST")) {
            File apk = new File(gson.fromJson(body, JsonObject.class).get("filepath").getAsString());
            System.out.println("[qbic api] update_app " + apk);
            answer.addProperty("name", apk.getName());
            answer.addProperty("result", apk.isFile() ? "success" : "failed");
            if (!apk.isFile()) {
                answer.addProperty("result_code", "FILE_NOT_FOUND");
                answer.addProperty("detail", "No file " + apk);
            }
        } else {
            status = 404;
            answer.addProperty("result", "not found");
        }

        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
