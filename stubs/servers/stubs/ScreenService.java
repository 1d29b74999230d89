/*
 * Stand-in for the screen service, the server that commands the displays; it cannot be had here and is not
 * rebuilt. A plain HTTPS server on localhost that serves what the app asks of it:
 *   GET  /device/<id>/?appversion=...   the greeting: the screen URL https://<its host>/screen/<id>/
 *   GET  /device/<id>/?upgrade=<file>   that file from the folder given at start, or 404
 *   POST /device/<id>/ (JSON array)     the remote log: prints the entries
 *   POST /device/<id>/ (form)           screencapture=<base64 PNG>: saves it as capture-N.png, prints its size
 *   GET  /screen/<id>/                  a small page
 *   POST /screen/<id>/?appversion=...   the device state: prints it and answers with the content of the file
 *                                       "reply" in the folder (ServerState JSON or XML), or {} when there is none
 * The key for localhost is made with keytool in that folder when it starts (kept for later starts), and this JVM
 * is told to trust it through javax.net.ssl.trustStore.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ScreenService {
    private static final String PASSWORD = "stand-in";

    /** A request as it arrived: method, host it was sent to, path with query, and body. */
    public static class Request {
        public final String method;
        public final String host;
        public final String uri;
        public final String body;

        Request(String method, String host, String uri, String body) {
            this.method = method;
            this.host = host;
            this.uri = uri;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + uri + (body.isEmpty() ? "" : " " + body);
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final File folder;
    private final HttpsServer server;
    private int captures = 0;

    public ScreenService(int port, File folder) throws Exception {
        this.folder = folder;
        File keyStore = new File(folder, "localhost.p12");
        if (!keyStore.exists()) makeKey(keyStore);
        System.setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("[screen service] listening on https://localhost:" + getPort() + "/, folder " + folder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void makeKey(File keyStore) throws Exception {
        keyStore.getParentFile().mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "365", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.getAbsolutePath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String[] parts = path.split("/");
        String host = exchange.getRequestHeaders().getFirst("Host");
        Request request = new Request(method, host, exchange.getRequestURI().toString(), body);

        int status = 200;
        byte[] answer;
        if (parts.length != 3 || !path.endsWith("/")) {
            status = 404;
            answer = "Not found".getBytes(StandardCharsets.UTF_8);
        } else if (parts[1].equals("device") && method.equals("GET")) {
            String upgrade = parameter(query, "upgrade");
            if (upgrade != null) {
                File file = new File(folder, new File(upgrade).getName());
                status = file.isFile() ? 200 : 404;
                answer = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                System.out.println("[screen service] upgrade " + upgrade + ": " + status);
            } else {
                answer = ("https://" + host + "/screen/" + parts[2] + "/").getBytes(StandardCharsets.UTF_8);
                System.out.println("[screen service] greeting from " + parts[2]);
            }
        } else if (parts[1].equals("device") && contentType.startsWith("application/json")) {
            System.out.println("[screen service] log of " + parts[2] + ": " + body);
            answer = "OK".getBytes(StandardCharsets.UTF_8);
        } else if (parts[1].equals("device")) {
            byte[] png = Base64.getMimeDecoder().decode(String.valueOf(parameter(body, "screencapture")));
            File file;
            synchronized (this) {
                file = new File(folder, "capture-" + (++captures) + ".png");
            }
            Files.write(file.toPath(), png);
            System.out.println("[screen service] screen capture of " + parts[2] + ": " + png.length + " bytes, " + file);
            answer = "OK".getBytes(StandardCharsets.UTF_8);
        } else if (parts[1].equals("screen") && method.equals("GET")) {
            answer = ("<!DOCTYPE html><html><body><h1>Screen " + parts[2] + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
        } else if (parts[1].equals("screen")) {
            System.out.println("[screen service] state of " + parts[2] + ": " + body);
            File reply = new File(folder, "reply");
            answer = reply.isFile() ? Files.readAllBytes(reply.toPath()) : "{}".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            answer = "Not found".getBytes(StandardCharsets.UTF_8);
        }

        requests.add(request);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The decoded value of name in a form-encoded text, or null. */
    static String parameter(String form, String name) {
        if (form == null) return null;
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
