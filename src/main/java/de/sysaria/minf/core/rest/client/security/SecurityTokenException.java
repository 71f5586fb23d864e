/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package de.sysaria.minf.core.rest.client.security;

/**
 * Thrown when a {@link SecurityToken} can not be obtained.
 */
public class SecurityTokenException extends Exception {
    public SecurityTokenException(String message) {
        super(message);
    }
}
