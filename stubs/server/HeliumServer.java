// Stand-in for the Helium server (config, placements, auctions, trackers): a JDK HttpServer on 127.0.0.1
// answering a request for path P with the file stubs/data/helium + P + ".json" (404 when there is none).
// The config's "partners" object is AES-encrypted on the fly with the app signature into "partners_hash"
// and "iv", the form HeliumConfig and AdDecryptor read. Every request is recorded for tests.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class HeliumServer {

    /** A request the server received. */
    public static class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    private final int port;
    private final String appSignature;
    private HttpServer server;

    /** @param port 0 for any free port */
    public HeliumServer(int port, String appSignature) {
        this.port = port;
        this.appSignature = appSignature;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        requests.add(new Request(exchange.getRequestMethod(), path, body.toString("UTF-8")));

        File file = new File("stubs/data/helium" + path + ".json");
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String answer = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (path.startsWith("/v1/config/")) {
            answer = encryptPartners(answer);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String encryptPartners(String config) throws IOException {
        try {
            JSONObject json = new JSONObject(config);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(appSignature.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv));
            byte[] partners = cipher.doFinal(json.remove("partners").toString().getBytes(StandardCharsets.UTF_8));
            json.put("partners_hash", Base64.getEncoder().encodeToString(partners));
            json.put("iv", Base64.getEncoder().encodeToString(iv));
            return json.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
