/*
 * Stand-in for the Memarc API, a sign-in server that can't be had here. It is no part of the
 * library: it serves, under /api/ on this machine's loopback, the two calls that
 * MemarcSecurityTokenIssuer makes, for the users of a JSON file.
 *
 * Usage: MemarcApiStub <port> <users file> <token lifetime in seconds>
 */
package memarc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class MemarcApiStub {

    private interface Call {
        JsonNode answer(HttpExchange exchange) throws Exception;
    }

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final JsonNode users;
    private final long lifetime;
    /** Private keys of the RSA key pairs handed out, by key id; each serves one login. */
    private final Map<String, PrivateKey> privateKeys = new ConcurrentHashMap<>();
    /** Tokens issued so far, with their expiry in seconds since the epoch. */
    private final Map<String, Long> issuedTokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public MemarcApiStub(int port, File usersFile, long lifetime) throws IOException {
        this.users = objectMapper.readTree(usersFile);
        this.lifetime = lifetime;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serve("session/rsa", this::rsa);
        serve("session/login-token", this::login);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MemarcApiStub stub = new MemarcApiStub(Integer.parseInt(args[0]), new File(args[1]), Long.parseLong(args[2]));
        System.out.println("Memarc API stand-in at http://localhost:" + stub.getPort() + "/api/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public Map<String, Long> getIssuedTokens() {
        return issuedTokens;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Answer 200 with the call's JSON, or 401 when the call fails or answers {@code null}.
     */
    private void serve(String path, Call call) {
        server.createContext("/api/" + path, exchange -> {
            JsonNode answer;
            try {
                answer = call.answer(exchange);
            } catch (Exception e) {
                answer = null;
            }
            if (answer == null) {
                exchange.sendResponseHeaders(401, -1);
            } else {
                byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
    }

    private JsonNode rsa(HttpExchange exchange) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        String key = UUID.randomUUID().toString();
        privateKeys.put(key, keyPair.getPrivate());
        return objectMapper.createObjectNode()
                .put("key", key)
                .put("publicKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
    }

    private JsonNode login(HttpExchange exchange) throws Exception {
        JsonNode request = objectMapper.readTree(exchange.getRequestBody());
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // An unknown key id gives a null key, which init refuses.
        cipher.init(Cipher.DECRYPT_MODE, privateKeys.remove(request.get("key").asText()),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        JsonNode credentials = objectMapper.readTree(cipher.doFinal(Base64.getDecoder().decode(request.get("data").asText())));
        for (JsonNode user : users) {
            if (user.get("userName").equals(credentials.get("userName")) && user.get("password").equals(credentials.get("password"))) {
                String token = UUID.randomUUID().toString();
                long expires = Instant.now().getEpochSecond() + lifetime;
                issuedTokens.put(token, expires);
                ObjectNode answer = user.deepCopy();
                answer.remove(List.of("userName", "password"));
                return answer.put("token", token).put("expires", expires);
            }
        }
        return null;
    }
}
