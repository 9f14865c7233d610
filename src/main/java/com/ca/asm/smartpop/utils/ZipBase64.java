package com.ca.asm.smartpop.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.InflaterInputStream;

/**
 * Text that was zlib-deflated, then Base64-encoded.
 */
public final class ZipBase64 {

    private ZipBase64() {
    }

    /**
     * Line breaks in the Base64 text are skipped.
     */
    public static InputStream decodeWithInflate(String text) {
        return new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text)));
    }
}
