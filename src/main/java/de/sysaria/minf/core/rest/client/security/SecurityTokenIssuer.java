package de.sysaria.minf.core.rest.client.security;

import java.util.Optional;

/**
 * Interface for security token endpoints.
 * 
 */
public interface SecurityTokenIssuer {
    /***
     * Return a {@link SecurityToken} for the identified service endpoint.
     * Implementations are free to reuse existing tokens or to issue a new token for every call.
     * 
     * If the returned token is an {@link ExpiringSecurityToken}, {@link ExpiringSecurityToken#isExpired()}
     * should return {@code true} if the token is invalid.
     * This can be important if "reusing" tokens.
     * 
     * @param url the endpoint for which to issue the {@link SecurityToken}.
     * @return a valid {@link SecurityToken} wrapped in an {@link Optional} or {@link Optional#empty()} if no SecurityToken was found.
     */
    Optional<SecurityToken> getSecurityToken(String url);
}
