/*
 * Stand-in for the app's backend (the /410 API and the other hosts the app calls), which cannot be
 * had here. It listens on 127.0.0.1 (or -Dstandin.ip), ports 80 (http) and 443 (https), and answers every host name
 * the app uses: a hosts file and a certificate for those names are made by the build
 * (build/standin.sh), and the JVM is pointed at them with -Djdk.net.hosts.file and
 * -Djavax.net.ssl.trustStore. The app's own code reaches it unchanged.
 *
 * One instance runs per JVM: tests and the start command call start(), and it stops when the JVM
 * ends. main() runs it on its own.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private static StandInServer running;

    /** Loopback address to listen on (-Dstandin.ip, as given to build/standin.sh). */
    static final String IP = System.getProperty("standin.ip", "127.0.0.1");

    private final HttpServer http;
    private final HttpsServer https;
    public final Backend backend;
    /** "METHOD host path" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer(Backend backend) throws Exception {
        this.backend = backend;
        http = HttpServer.create(new InetSocketAddress(IP, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(IP, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
        }
    }

    /** Starts the server once for this JVM and returns it. */
    public static synchronized StandInServer start() {
        if (running == null) {
            try {
                running = new StandInServer(Backend.fromSeed());
                running.http.start();
                running.https.start();
                final StandInServer started = running;
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    if (running == started) started.stop();
                }));
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return running;
    }

    /** Stops listening; the next start() begins again from the seed. */
    public void stop() {
        http.stop(0);
        https.stop(0);
        synchronized (StandInServer.class) {
            if (running == this) running = null;
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("[standin] listening on " + IP + ":80 and :443");
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("standin.keystore", "target/standin/keystore.p12");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            Request request = new Request(exchange);
            requests.add(request.method + " " + request.host + request.path);
            byte[] stored = backend.files.get(request.path);
            if (stored != null) type = "image/jpeg";
            else if ((stored = backend.stories.media(request.path)) != null) type = "image/png";
            String body = stored != null ? null : backend.answer(request);
            if (stored == null && body == null) {
                status = 404;
                body = "{\"success\":0,\"message\":\"not found\"}";
            }
            reply = stored != null ? stored : body.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            Backend.log("error: " + e);
            status = 500;
            reply = "{\"success\":0,\"message\":\"server error\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** One request: its host, path and parameters from the query and a form or multipart body, and its files. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        /** The file parts of a multipart body, by part name. */
        public final Map<String, byte[]> files = new HashMap<>();

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "");
            path = exchange.getRequestURI().getRawPath();
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } else if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(readAll(exchange.getRequestBody()), type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            }
        }

        /** Text parts become parameters, parts with a file name files; bytes kept as sent (ISO-8859-1 maps each byte to one char). */
        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String headers = part.substring(0, split);
                String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!name.find()) continue;
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (headers.contains("filename=")) files.put(name.group(1), bytes);
                else params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        private void parse(String encoded) throws IOException {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
