/*
 * Checks DigestHeaderGenerator against fixed credentials and a fixed client nonce, so every
 * computed response is predictable. One test answers the well-known RFC 2617 example challenge,
 * then reuses that session for a second request under the same key. The other test shows that
 * challenges the generator cannot answer throw AuthorizationException rather than yielding a
 * header.
 */
package com.ca.asm.smartpop.webdriver.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;

public class DigestHeaderGeneratorTest {

    /**
     * The third argument fixes the client nonce, which the expected response value depends on.
     */
    private final DigestHeaderGenerator gen = new DigestHeaderGenerator("Mufasa", "Circle Of Life", "0a4f113b");

    @Test
    public void answersTheRfc2617ExampleAndReusesTheSession() throws Exception {
        URI uri = new URI("/dir/index.html");
        String header = gen.generate("c1", "GET", uri, "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
                + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"");
        // The first answer carries nonce count 00000001. authenticate with the same key "c1"
        // reuses the stored challenge and raises the count to 00000002. A key with no earlier
        // challenge, "c2", gets null.
        assertTrue(header, header.contains("response=\"6629fae49393a05397450978507c4ef1\""));
        assertTrue(header, header.contains("nc=00000001"));
        assertTrue(gen.authenticate("c1", "GET", uri).contains("nc=00000002"));
        assertEquals(null, gen.authenticate("c2", "GET", uri));
    }

    @Test
    public void refusesWhatItCannotAnswer() {
        URI uri = URI.create("/");
        // A Basic challenge, the SHA-256 algorithm and a qop offering only auth-int all throw. By
        // contrast, the first test's challenge offers "auth,auth-int" and is answered.
        assertThrows(AuthorizationException.class, () -> gen.generate("c", "GET", uri, "Basic realm=\"r\""));
        assertThrows(AuthorizationException.class,
                () -> gen.generate("c", "GET", uri, "Digest realm=\"r\", nonce=\"n\", algorithm=SHA-256"));
        assertThrows(AuthorizationException.class,
                () -> gen.generate("c", "GET", uri, "Digest realm=\"r\", nonce=\"n\", qop=\"auth-int\""));
    }
}
