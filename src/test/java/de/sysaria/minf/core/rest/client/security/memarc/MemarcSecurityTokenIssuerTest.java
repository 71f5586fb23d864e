/*
 * Runs the Memarc issuer against a MemarcApiStub that is started once on a free loopback port and
 * stopped after all tests. One test checks the first token's header form, its expiry, its reuse
 * while valid and its renewal once expired. The other checks that a wrong password or an
 * unreachable server gives an empty answer rather than an exception.
 */
package de.sysaria.minf.core.rest.client.security.memarc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.sysaria.minf.core.rest.client.security.ExpiringSecurityToken;
import de.sysaria.minf.core.rest.client.security.SecurityToken;
import de.sysaria.minf.core.rest.client.security.SecurityTokenIssuerImpl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Instant;
import java.util.Optional;

import memarc.MemarcApiStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MemarcSecurityTokenIssuerTest {

    private static MemarcApiStub stub;
    private static String apiServer;

    @BeforeAll
    static void startStub() throws IOException {
        // Port 0 lets the system choose a free port, which is read back through getPort. The users
        // file must hold alice with the password secret, or the first test cannot log in.
        stub = new MemarcApiStub(0, new File("stubs/users.json"), 3600);
        apiServer = "http://localhost:" + stub.getPort() + "/api/";
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    private static MemarcSecurityTokenIssuer issuer(String apiServer, String password) {
        MemarcSecurityTokenIssuer issuer = new MemarcSecurityTokenIssuer();
        issuer.setApiServer(apiServer);
        issuer.setUsername("alice");
        issuer.setPassword(password);
        issuer.setObjectMapper(new ObjectMapper());
        return issuer;
    }

    @Test
    void logsInAndReusesTheTokenUntilItExpires() {
        MemarcSecurityTokenIssuer memarc = issuer(apiServer, "secret");
        SecurityTokenIssuerImpl issuers = new SecurityTokenIssuerImpl();
        issuers.putTokenIssuer(apiServer + ".*", memarc);

        ExpiringSecurityToken token = (ExpiringSecurityToken) issuers.getSecurityToken(apiServer + "documents").orElseThrow();
        assertTrue(token.isHeaderToken());
        assertEquals("X-API-Key", token.getName());
        // The stub maps each issued token to its expiry in epoch seconds, so this ties the token's
        // Instant to the stub's own record.
        assertEquals(Instant.ofEpochSecond(stub.getIssuedTokens().get(token.getValue())), token.getExpiry());

        assertSame(token, issuers.getSecurityToken(apiServer + "users").orElseThrow());
        // A single token recorded by the stub proves that the second request reused the cached
        // token instead of logging in again.
        assertEquals(1, stub.getIssuedTokens().size());

        // Backdating the cached token's expiry forces the next request to log in again, which must
        // yield a new token that the stub has also recorded.
        memarc.getCurrentToken().setExpiry(Instant.now().minusSeconds(1));
        SecurityToken renewed = issuers.getSecurityToken(apiServer + "documents").orElseThrow();
        assertNotEquals(token.getValue(), renewed.getValue());
        assertTrue(stub.getIssuedTokens().containsKey(renewed.getValue()));
    }

    @Test
    void aFailedLoginGivesNoToken() throws IOException {
        assertEquals(Optional.empty(), issuer(apiServer, "wrong").getSecurityToken(apiServer));

        int freePort;
        // Binding a socket to port 0 and closing it at once gives a port that was free a moment
        // ago, so connecting to it is expected to fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = socket.getLocalPort();
        }
        String nothingListens = "http://localhost:" + freePort + "/api/";
        assertEquals(Optional.empty(), issuer(nothingListens, "secret").getSecurityToken(nothingListens));
    }
}
