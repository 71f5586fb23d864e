/*
 * A Lombok @Data bean for the RSA answer. Because a setPublicKey method already exists, Lombok
 * generates no setter taking a PublicKey, so the key can only be set from text.
 */
package de.sysaria.minf.core.rest.client.security.memarc;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import lombok.Data;

/**
 * Answer of the Memarc API to {@code session/rsa}: an RSA public key and its accompanying key.
 */
@Data
public class RSAResponse {
    private String key;
    private PublicKey publicKey;

    /**
     * Set the public key from the API's text.
     *
     * @param publicKey Base64 of the X.509 encoded RSA public key, PEM header and footer lines tolerated
     */
    public void setPublicKey(String publicKey) throws GeneralSecurityException {
        // The first replace strips dash-delimited marker lines such as BEGIN and END, and the
        // second removes all whitespace, including line breaks, leaving bare Base64. Invalid
        // Base64 throws IllegalArgumentException, while a malformed key throws a
        // GeneralSecurityException.
        String base64 = publicKey.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
        this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }
}
