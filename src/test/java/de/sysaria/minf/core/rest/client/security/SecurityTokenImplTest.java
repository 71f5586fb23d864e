/*
 * Checks SecurityTokenImpl's expiry and type rules. A fresh token with no expiry counts as not
 * expired, an expiry one second in the past counts as expired, and one a minute ahead again counts
 * as not expired. Each token type makes exactly one of the two type checks true.
 */
package de.sysaria.minf.core.rest.client.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class SecurityTokenImplTest {

    private final SecurityTokenImpl token = new SecurityTokenImpl();

    @Test
    void expiresOnlyOnceItsExpiryHasPassed() {
        assertFalse(token.isExpired());
        token.setExpiry(Instant.now().minusSeconds(1));
        assertTrue(token.isExpired());
        token.setExpiry(Instant.now().plusSeconds(60));
        assertFalse(token.isExpired());
    }

    @Test
    void theTokenTypeSaysWhetherItIsAHeaderOrAParameter() {
        token.setTokenType(SecurityTokenImpl.TokenTypes.HEADER);
        assertTrue(token.isHeaderToken());
        assertFalse(token.isParamToken());
        token.setTokenType(SecurityTokenImpl.TokenTypes.PARAM);
        assertFalse(token.isHeaderToken());
        assertTrue(token.isParamToken());
    }
}
