/*
 * Produces HTTP Digest Authorization header values for one username, password and cnonce. generate
 * parses a server's Digest challenge, stores a Session under the caller's id and returns the first
 * header. authenticate reuses that stored session for later requests, raising the nonce count on
 * each call. Only MD5 and MD5-sess are accepted, with qop "auth" or none.
 */
package com.ca.asm.smartpop.webdriver.agent;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

public class DigestHeaderGenerator implements AuthorizationHeaderGenerator {

    private final String username;
    private final String password;
    private final String cnonce;
    /**
     * One session per id; a new challenge for the same id replaces the old session.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public DigestHeaderGenerator(String username, String password, String cnonce) {
        this.username = username;
        this.password = password;
        this.cnonce = cnonce;
    }

    @Override
    public String generate(String id, String method, URI uri, String challenge) throws AuthorizationException {
        // The prefix check is case-sensitive.
        if (!challenge.startsWith("Digest ")) {
            throw new AuthorizationException("Not a Digest challenge.");
        }

        // realm and nonce must be present and quoted. opaque is optional and quoted. algorithm is
        // unquoted and defaults to MD5. qop is quoted and defaults to empty.
        String realm = parse(challenge, "realm", true,  true, null);
        String nonce = parse(challenge,"nonce", true,  true, null);
        String opaque = parse(challenge,"opaque", true,  false, null);
        String algorithm = parse(challenge,"algorithm", false, false, "MD5");
        // qop="auth, auth-int" becomes {auth, auth-int}; a missing qop becomes a set holding only
        // the empty string.
        Set<String> qop = new HashSet<>(Arrays.asList(parse(
                challenge,
                "qop",
                true,
                false,
                ""
        ).replace(" ", "").split(",")));

        if (!"MD5".equals(algorithm) && !"MD5-sess".equals(algorithm)) {
            throw new AuthorizationException("Unsupported algorithm.");
        }

        // When both are offered, "auth" is used; only a challenge that offers auth-int alone is
        // refused.
        if (qop.contains("auth-int") && !qop.contains("auth")) {
            throw new AuthorizationException("QOP auth-int is not supported.");
        }

        Session session = new Session(
                username,
                password,
                realm,
                nonce,
                algorithm,
                qop.contains("auth") ? "auth" : "",
                opaque,
                cnonce
        );
        sessions.put(id, session);
        return session.authenticate(method, uri);
    }

    @Override
    public String authenticate(String id, String method, URI uri) throws AuthorizationException {
        Session session = sessions.get(id);
        if (session != null) {
            return session.authenticate(method, uri);
        } else {
            return null;
        }
    }

    /**
     * The token must follow "Digest" or a comma, plus one space, so a name inside another token's
     * value does not match. Unquoted values end before the next comma: for algorithm=MD5-sess,
     * qop="auth" the result is MD5-sess.
     */
    private String parse(String s, String token, boolean quoted, boolean required, String deflt) throws AuthorizationException {
        Pattern p = quoted ? Pattern.compile("^(Digest|(.*?,)?) " + token + "=\"(.*?)\".*$") : Pattern.compile("^(Digest|(.*?,)?) " + token + "=(.*?)(,.+)?$");
        Matcher m = p.matcher(s);
        if (!m.matches()) {
            if (required) {
                throw new AuthorizationException("Token " + token + " is missing.");
            } else {
                return deflt;
            }
        }

        String out = m.group(3);
        if (quoted) {
            out = out.replace("\\\"", "\"");
        }

        return out;
    }

    private static class Session {

        private final String cnonce;
        private final String nonce;
        private final String qop;
        /**
         * MD5 of user:realm:password; for MD5-sess, that hash is hashed again with the nonce and
         * cnonce appended.
         */
        private final String HA1;
        /**
         * Header fields that do not change between requests, built once in the constructor.
         */
        private final String partial;
        /**
         * Nonce count, raised before each header is built, so the first request sends 00000001.
         */
        private int nc = 0;

        private Session(
                String username,
                String password,
                String realm,
                String nonce,
                String algorithm,
                String qop,
                String opaque,
                String cnonce) {
            this.cnonce = cnonce;
            this.nonce = nonce;
            this.qop = qop;

            HA1 = H(
                    algorithm.endsWith("-sess") ? H(username + ":" + realm + ":" + password) + ":" + nonce + ":" + cnonce :  username + ":" + realm + ":" + password
            );

            // qop and cnonce are added only when a qop was chosen; opaque is added only when the
            // challenge held one.
            StringBuilder sb = new StringBuilder();
            append(sb, "username", username, true);
            append(sb, "realm", realm, true);
            append(sb, "nonce", nonce, true);
            append(sb, "algorithm", algorithm, true);
            if (opaque != null) {
                append(sb, "opaque", opaque, true);
            }
            if (!qop.isEmpty()) {
                append(sb, "qop", qop, false);
                append(sb, "cnonce", cnonce, true);
            }
            partial = sb.toString();
        }

        private String authenticate(String method, URI uri) {
            // Eight hex digits; for example, the third call gives "00000003".
            String ncStr = String.format("%08x", ++nc);
            String A2 = method + ":" + uri.toString();
            // Without qop, response = MD5(HA1:nonce:MD5(A2)); with qop it also includes nc, cnonce
            // and qop. A2 is the method and the full URI text.
            String response = qop.isEmpty() ?
                    KD(HA1, nonce + ":" + H(A2)) :
                    KD(HA1, nonce + ":" + ncStr + ":" + cnonce + ":" + qop + ":" + H(A2));

            StringBuilder sb = new StringBuilder(partial);
            append(sb, "uri", uri.toString(), true);
            append(sb, "response", response, true);
            if (!qop.isEmpty()) {
                append(sb, "nc", ncStr, false);
            }
            return sb.toString();
        }

        private void append(StringBuilder sb, String token, String value, boolean quoted) {
            // The first field starts the header with "Digest "; every later field is preceded by
            // ", ".
            sb.append(sb.length() == 0 ? "Digest " : ", ").append(token).append("=");
            if (quoted) {
                // Quotes inside a quoted value are escaped with a backslash.
                sb.append("\"").append(value.replace("\"", "\\\"")).append("\"");
            } else {
                sb.append(value);
            }
        }

        private String H(String data) {
            return DigestUtils.md5Hex(data);
        }

        private String KD(String secret, String data) {
            return H(secret + ":" + data);
        }
    }

}
