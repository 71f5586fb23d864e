package de.sysaria.minf.core.rest.client.security;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Implementation of {@link SecurityTokenIssuer} that returns the first {@link SecurityToken} returned by a contained {@link SecurityTokenIssuer} whose pattern matches the given URL.
 * 
 */
public class SecurityTokenIssuerImpl implements SecurityTokenIssuer {
   
    /**
     * HashMap has no defined iteration order. When several patterns match, which issuer is tried
     * first is unspecified.
     */
    private Map<Pattern, SecurityTokenIssuer> issuers = new HashMap<>();
    
    @Override
    public Optional<SecurityToken> getSecurityToken(String url) {
        for (Map.Entry<Pattern, SecurityTokenIssuer> entry : issuers.entrySet()) {
            // matches() requires the whole URL to match, not just a substring.
            if(entry.getKey().matcher(url).matches()){
                Optional<SecurityToken> token = entry.getValue().getSecurityToken(url);
                // If a matching issuer yields nothing, the loop goes on to the next matching
                // pattern.
                if(token.isPresent()){
                    return token;
                }
            }
        }
        return Optional.empty();
    }
    
    /**
     * Put a {@link SecurityTokenIssuer} that will be used for the endpoints matching {@code regex}.
     * @param regex pattern the whole endpoint URL has to match
     * @param issuer issuer used for matching endpoints
     */
    public void putTokenIssuer(String regex, SecurityTokenIssuer issuer){
        // Pattern does not override equals, so adding the same regex twice adds a second entry
        // instead of replacing the first.
        issuers.put(Pattern.compile(regex), issuer);
    }
}
