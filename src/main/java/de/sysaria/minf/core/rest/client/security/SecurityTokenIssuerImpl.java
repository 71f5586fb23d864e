package de.sysaria.minf.core.rest.client.security;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Implementation of {@link SecurityTokenIssuer} that returns the first {@link SecurityToken} returned by a contained {@link SecurityTokenIssuer} whose pattern matches the given URL.
 * 
 */
public class SecurityTokenIssuerImpl implements SecurityTokenIssuer {
   
    /**
     * LinkedHashMap keeps the order of registration. When several patterns match, the issuer
     * registered first is tried first.
     */
    private Map<Pattern, SecurityTokenIssuer> issuers = new LinkedHashMap<>();
    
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
        // Pattern does not override equals, so the entry of an already registered regex is looked
        // up by its source and replaced, keeping its place in the order.
        Pattern pattern = issuers.keySet().stream().filter(p -> p.pattern().equals(regex)).findFirst().orElse(Pattern.compile(regex));
        issuers.put(pattern, issuer);
    }
}
