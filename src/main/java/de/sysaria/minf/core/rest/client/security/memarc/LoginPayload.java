/*
 * A Lombok @Data bean without logic: both strings are stored exactly as set, with no encryption or
 * checking here.
 */
package de.sysaria.minf.core.rest.client.security.memarc;

import lombok.Data;

/**
 * Body of the Memarc API's {@code session/login-token}: the key of an {@link RSAResponse} and
 * the credentials encrypted with its public key.
 */
@Data
public class LoginPayload {
    private String key;
    private String data;
}
