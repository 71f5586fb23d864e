/*
 * A Lombok @Data bean that holds a token's name, value, expiry and type. Each of the two type
 * checks compares tokenType with one constant, so a token whose type is null is neither a header
 * token nor a parameter token.
 */
package de.sysaria.minf.core.rest.client.security;

import java.time.Instant;

import lombok.Data;

/**
 * {@link ExpiringSecurityToken} sent either as a request header or as a query parameter,
 * as its {@link TokenTypes} says.
 */
@Data
public class SecurityTokenImpl implements ExpiringSecurityToken {

    /**
     * Where the name/value pair of a token is sent.
     */
    public enum TokenTypes {
        HEADER, PARAM
    }

    private String name;
    private String value;
    private Instant expiry;
    private TokenTypes tokenType;

    @Override
    public boolean isHeaderToken() {
        return tokenType == TokenTypes.HEADER;
    }

    @Override
    public boolean isParamToken() {
        return tokenType == TokenTypes.PARAM;
    }
}
