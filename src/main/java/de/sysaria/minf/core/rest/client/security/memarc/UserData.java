/*
 * A Lombok @Data bean; the generated getter and setter for acls pass the array through directly,
 * without copying it.
 */
package de.sysaria.minf.core.rest.client.security.memarc;

import lombok.Data;

/**
 * Answer of the Memarc API to a login: the token, its expiry in seconds since the epoch and the
 * user's data.
 */
@Data
public class UserData {
    private String token;
    private long expires;
    private String fullname;
    private String role;
    private String usergroup;
    private String[] acls;
}
