/*
 * Checks NazcaAdler32 against the JDK's Adler32 over 200,000 random bytes from a fixed seed. The
 * data is fed once whole and once in 8192-byte slices, so state carried across update calls must
 * give the same sum.
 */
package com.mitavio.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;
import java.util.zip.Adler32;

import org.junit.jupiter.api.Test;

class NazcaAdler32Test {

    @Test
    void matchesJdkAdler32WholeAndInPieces() {
        byte[] data = new byte[200_000];
        new Random(7).nextBytes(data);
        Adler32 expected = new Adler32();
        expected.update(data);

        NazcaAdler32 whole = new NazcaAdler32();
        whole.update(data);
        assertEquals(expected.getValue(), whole.getSum());

        NazcaAdler32 pieces = new NazcaAdler32();
        for (int off = 0; off < data.length; off += 8192) {
            // The last slice is shorter: 200,000 = 24 × 8192 + 3,392, so min gives 3,392 there.
            pieces.update(data, off, Math.min(8192, data.length - off));
        }
        assertEquals(expected.getValue(), pieces.getSum());
    }
}
