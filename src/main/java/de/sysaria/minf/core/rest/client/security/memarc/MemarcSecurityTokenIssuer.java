/*
 * Supplies a single Memarc API key that is shared by every URL, because getSecurityToken ignores
 * its argument and keeps one cached token in currentToken. On a cache miss or after expiry it runs
 * a three-step login. It GETs an RSA public key, encrypts the configured credentials with it, and
 * POSTs them to obtain a header token named X-API-Key. apiServer, username, password and
 * objectMapper must be set through the Lombok-generated setters before the first call. apiServer
 * must end with a path separator, because endpoint paths are appended to it directly.
 */
package de.sysaria.minf.core.rest.client.security.memarc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.sysaria.minf.core.rest.client.security.SecurityToken;
import de.sysaria.minf.core.rest.client.security.SecurityTokenException;
import de.sysaria.minf.core.rest.client.security.SecurityTokenImpl;
import de.sysaria.minf.core.rest.client.security.SecurityTokenIssuer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a Security token issuer using the Memarc API.
 * 
 * Security tokens are reused until
 * {@link de.sysaria.minf.core.rest.client.security.ExpiringSecurityToken#isExpired()} returns {@code true}.
 * 
 */
@Data
public class MemarcSecurityTokenIssuer implements SecurityTokenIssuer {

    private static final Logger log = LoggerFactory.getLogger(MemarcSecurityTokenIssuer.class);

    private String apiServer;
    private String username;
    private String password;
    private ObjectMapper objectMapper;
    private SecurityTokenImpl currentToken;

    /**
     * Returns the cached token while its expiry lies in the future, and fetches a new one
     * otherwise. Any failure yields Optional.empty() instead of an exception.
     */
    @Override
    public Optional<SecurityToken> getSecurityToken(String url) {
        // isExpired is true once now is at or past the expiry, so a token is replaced exactly when
        // its expiry instant is reached.
        if (currentToken!=null && !currentToken.isExpired()) {
            if (log.isDebugEnabled()) {
                log.debug("Reusing existing token");
                logCurrentToken();
            }
            return Optional.of(currentToken);
        } else {
            return fetchSecurityToken();
        }

    }

    /**
     * Fetch a new security token from Memarc.
     *
     * @return Optional<SecurityToken>
     */
    private Optional<SecurityToken> fetchSecurityToken() {
        // Every exception from the three steps ends in the catch below. Because currentToken is
        // assigned only after the login succeeds, a failed refresh leaves the previous token in
        // place.
        try {
            RSAResponse response = getRSAKeyFromAPI();

            LoginPayload loginPayload = buildLoginPayloadFromData(response);

            UserData userData = postLoginDataToAPI(loginPayload);

            currentToken = new SecurityTokenImpl();
            currentToken.setValue(userData.getToken());
            currentToken.setName("X-API-Key");
            currentToken.setTokenType(SecurityTokenImpl.TokenTypes.HEADER);
            // The API reports expiry as epoch seconds. For example, 1700000000 maps to
            // 2023-11-14T22:13:20Z.
            currentToken.setExpiry(Instant.ofEpochSecond(userData.getExpires()));
            if (log.isDebugEnabled()) {
                log.debug("Fetched new token");
                logCurrentToken();
            }
            return Optional.of(currentToken);
        } catch (Exception e) {
            log.error("Failed to obtain valid Memarc security token", e);
            return Optional.empty();
        }
    }

    private void logCurrentToken() {
        log.debug("Using token {}", currentToken.getName());
        log.debug("Token expires {}", currentToken.getExpiry()==null?"NEVER":currentToken.getExpiry());
        if (currentToken.getExpiry()!=null) {
            // A positive duration is expected here, since this is only called for a fresh or
            // unexpired token.
            log.debug("Token valid for {}", Duration.between(Instant.now(), currentToken.getExpiry()));
        }
    }

    /**
     * Post the LoginPayload data to the Memarc API and return the API data
     * provided by Memarc.
     */
    private UserData postLoginDataToAPI(LoginPayload loginPayload)
            throws Exception {
        // The server expects the key identifier from the RSA step together with the encrypted
        // blob, so it can match the ciphertext to its private key.
        ObjectNode o = objectMapper.createObjectNode();
        o.put("key", loginPayload.getKey());
        o.put("data", loginPayload.getData());

        String rawData = postDataToURL(apiServer + "session/login-token", o.toString());
        JsonNode jsonNode = objectMapper.readTree(rawData);
        UserData userData = new UserData();
        // Every field, acls included, must be present in the response. JsonNode.get returns null
        // for a missing field, the following call then throws, and fetchSecurityToken turns that
        // into Optional.empty().
        userData.setToken(jsonNode.get("token").asText());
        userData.setExpires(jsonNode.get("expires").asLong());
        userData.setFullname(jsonNode.get("fullname").asText());
        userData.setRole(jsonNode.get("role").asText());
        userData.setUsergroup(jsonNode.get("usergroup").asText());
        if (jsonNode.get("acls").isArray()) {
            List<String> entries = new ArrayList<>();
            Iterator<JsonNode> elements = jsonNode.get("acls").elements();
            while (elements.hasNext()) {
                entries.add(elements.next().asText());
            }
            userData.setAcls(entries.toArray(new String[entries.size()]));
        }
        return userData;
    }

    /**
     * Encrypt the credentials with the public key of the given RSAResponse,
     * Base64-encode the result and return it along with the key of the
     * RSAResponse inside a LoginPayload object.
     */
    private LoginPayload buildLoginPayloadFromData(RSAResponse rsaData) throws Exception {

        LoginPayload loginPayload = new LoginPayload();

        PublicKey publicKey = rsaData.getPublicKey();
        ObjectNode o = objectMapper.createObjectNode();
        o.put("userName", username);
        o.put("password", password);

        // Credentials are encrypted as a small JSON object with userName and password.
        byte[] payload = o.toString().getBytes(StandardCharsets.UTF_8);

        // The parameter spec sets SHA-256 for both the OAEP digest and MGF1, so the server must
        // decrypt with these exact parameters. The plaintext must fit the OAEP limit. For a
        // 2048-bit key that is 256 − 2·32 − 2 = 190 bytes, and longer credentials make doFinal
        // throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams);

        byte[] encryptedBytes = cipher.doFinal(payload);
        // The Base64 output contains only ASCII characters, so converting it to a String is
        // independent of charset.
        loginPayload.setData(new String(Base64.getEncoder().encode(encryptedBytes)));
        loginPayload.setKey(rsaData.getKey());
        return loginPayload;
    }

    /**
     * Retrieve the RSA public key and its accompanying key from the Memarc API.
     */
    private RSAResponse getRSAKeyFromAPI() throws Exception {
        String rawData = getDataFromURL(apiServer + "session/rsa");
        JsonNode jsonNode = objectMapper.readTree(rawData);
        RSAResponse data = new RSAResponse();
        data.setKey(jsonNode.get("key").asText());
        // The public key arrives as text, and RSAResponse is what later turns it into the
        // PublicKey used for encryption.
        data.setPublicKey(jsonNode.get("publicKey").asText());
        return data;
    }

    /**
     * Get data in the form of a string from the provided URL.
     */
    private String getDataFromURL(String url) throws IOException, SecurityTokenException {
        URL theUrl = new URL(url);
        HttpURLConnection con = (HttpURLConnection) theUrl.openConnection();
        con.setRequestMethod("GET");
        return getHTTPResponse(con);
    }

    /**
     * Post Data in the form of a string to the URL provided.
     */
    private String postDataToURL(String url, String data) throws Exception {
        URL theUrl = new URL(url);
        HttpURLConnection con = (HttpURLConnection) theUrl.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // The request body must be written and the stream closed before getResponseCode is called,
        // because that call sends the request.
        OutputStream os = con.getOutputStream();
        os.write(data.getBytes());
        os.flush();
        os.close();
        return getHTTPResponse(con);
    }

    /**
     * Extract the content from the HttpURLConnection without disconnecting it.
     *
     * @throws SecurityTokenException if the response code is not 200
     */
    private String getHTTPResponse(HttpURLConnection con) throws SecurityTokenException, IOException {
        // Any status other than 200, including other 2xx codes, aborts the login.
        int status = con.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new SecurityTokenException("Security token retrieval failed, HTTP response code: " + status);
        }
        StringBuilder content = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
            String inputLine;
            // readLine drops line terminators, so a multi-line body is concatenated into one line.
            // This is harmless for JSON.
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
        }
        return content.toString();
    }

}
