package de.sysaria.minf.core.rest.client.security;

import java.time.Instant;

/**
 * Interface for SecurityTokens that can know when  they expire. 
 * 
 * The default implementation of {@link ExpiringSecurityToken#isExpired()} 
 * checks if current time is after token expiry. If no expiry is set the token is assumed to be valid
 * until the application terminates.
 * 
 */
public interface ExpiringSecurityToken extends SecurityToken {
    /**
     * The time the token expires.
     * @return the expiry time or {@code null} if the token has no expiry
     */
    Instant getExpiry();
    
    /**
     * Default implementation of token expiry check.
     * 
     * @return {@code false} if {@link ExpiringSecurityToken#getExpiry()} is {@code null}
     *     otherwise {@code !getExpiry().isAfter(Instant.now())}
     */
    default boolean isExpired(){
        // A missing expiry means the token never expires. Because isAfter is strict, a token whose
        // expiry equals the current instant already counts as expired.
        if(getExpiry()==null)
            return false;
        else
            return !getExpiry().isAfter(Instant.now());
    }
}
