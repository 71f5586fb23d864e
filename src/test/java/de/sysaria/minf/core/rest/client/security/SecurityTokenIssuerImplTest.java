/*
 * Checks how SecurityTokenIssuerImpl chooses an issuer by regex over the URL: a pattern must match
 * the whole URL, not just part of it, and a matching issuer that answers empty must not end the
 * search.
 */
package de.sysaria.minf.core.rest.client.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SecurityTokenIssuerImplTest {

    private final SecurityTokenIssuerImpl issuers = new SecurityTokenIssuerImpl();
    private final SecurityToken tokenA = new SecurityTokenImpl();
    private final SecurityToken tokenB = new SecurityTokenImpl();

    @Test
    void theIssuerWhoseRegexMatchesTheWholeUrlAnswers() {
        issuers.putTokenIssuer("https://a\\.example/.*", url -> Optional.of(tokenA));
        issuers.putTokenIssuer("https://b\\.example/.*", url -> Optional.of(tokenB));

        assertSame(tokenB, issuers.getSecurityToken("https://b.example/docs").orElseThrow());
        // The a.example pattern occurs inside this URL but does not match it from its start, so no
        // issuer may answer.
        assertEquals(Optional.empty(), issuers.getSecurityToken("http://proxy/?to=https://a.example/docs"));
        assertEquals(Optional.empty(), issuers.getSecurityToken("https://c.example/docs"));
    }

    @Test
    void anIssuerThatAnswersEmptyLetsTheNextMatchingOneAnswer() {
        // Whichever of the two registrations is asked first answers empty, the other one answers.
        AtomicInteger asked = new AtomicInteger();
        SecurityTokenIssuer secondAskedAnswers = url -> asked.getAndIncrement() == 0 ? Optional.empty() : Optional.of(tokenA);
        issuers.putTokenIssuer("https://.*", secondAskedAnswers);
        issuers.putTokenIssuer(".*\\.example/.*", secondAskedAnswers);

        // Both patterns match this URL, so a token here proves that the registry went on to a
        // second matching issuer after the first answered empty.
        assertSame(tokenA, issuers.getSecurityToken("https://a.example/docs").orElseThrow());
    }
}
