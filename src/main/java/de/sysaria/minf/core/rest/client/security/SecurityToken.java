package de.sysaria.minf.core.rest.client.security;

/**
 * Interface for a security token that can be used on a service.
 * 
 * Note that a SecurityToken may only be valid for a specific endpoint.
 */
public interface SecurityToken {
    /**
     * These flags say whether the name/value pair is sent as a request header or as a query
     * parameter.
     */
    boolean isHeaderToken();
    boolean isParamToken();
    String getName();
    String getValue();
}
