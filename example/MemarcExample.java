/*
 * Reads the API base URL, username and password from the command line and configures a
 * MemarcSecurityTokenIssuer with them and a fresh ObjectMapper. It registers that issuer for every
 * URL under the base URL, asks the registry for tokens for two of those URLs, and prints each
 * token's name, value and expiry, or a fallback text.
 */
import com.fasterxml.jackson.databind.ObjectMapper;

import de.sysaria.minf.core.rest.client.security.ExpiringSecurityToken;
import de.sysaria.minf.core.rest.client.security.SecurityTokenIssuerImpl;
import de.sysaria.minf.core.rest.client.security.memarc.MemarcSecurityTokenIssuer;

import java.util.regex.Pattern;

/**
 * Example caller: registers a {@link MemarcSecurityTokenIssuer} for the API's URLs and prints the
 * tokens of two of them.
 *
 * Usage: MemarcExample <API base URL ending in a slash> <username> <password>
 */
public class MemarcExample {
    public static void main(String[] args) {
        MemarcSecurityTokenIssuer memarc = new MemarcSecurityTokenIssuer();
        memarc.setApiServer(args[0]);
        memarc.setUsername(args[1]);
        memarc.setPassword(args[2]);
        memarc.setObjectMapper(new ObjectMapper());

        SecurityTokenIssuerImpl issuers = new SecurityTokenIssuerImpl();
        // Pattern.quote makes dots and other regex characters in the base URL match literally, and
        // the trailing .* admits any path after it.
        issuers.putTokenIssuer(Pattern.quote(args[0]) + ".*", memarc);
        for (String url : new String[] {args[0] + "documents", args[0] + "users"}) {
            System.out.println(url + ": " + issuers.getSecurityToken(url)
                    .map(token -> token.getName() + " = " + token.getValue()
                            + ", expires " + ((ExpiringSecurityToken) token).getExpiry())
                    .orElse("no token found"));
        }
    }
}
