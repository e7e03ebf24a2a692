package com.mitavio.launcher;

/**
 * Computes Adler32 checksum for a stream of data. An Adler32 checksum is not as
 * reliable as a CRC32 checksum, but a lot faster to compute.
 *
 * The specification says:
 *
 * Adler-32 is composed of two sums accumulated per byte: s1 is the sum of all
 * bytes, s2 is the sum of all s1 values.
 *
 * Both sums are done modulo 65521. s1 is initialized to 1, s2 to zero. The
 * Adler-32 checksum is stored as s2*65536 + s1 in most-significant-byte first
 * (network) order.
 *
 * The sum s1 is initialized to 1 instead of zero to make the length of the
 * sequence part of s2, so that the length does not have to be checked
 * separately.
 */
public final class NazcaAdler32 {

    /**
     * The sum of all bytes, s1. Is modulo 65521.
     */
    private long s1;

    /**
     * The sum of all s1 values s2. Is modulo 65521.
     */
    private long s2;

    /**
     * Creates and initializes the Adler32 checksum.
     */
    public NazcaAdler32() {
        // Empty input therefore sums to 1 (s1 = 1, s2 = 0).
        init();
    }

    /**
     * Initializes the Adler32 checksum.
     */
    public void init() {
        s1 = 1L;
        s2 = 0L;
    }

    /**
     * Initializes the Adler32 checksum with a given value. This can be used to
     * convert from a 32 bit checksum to the internal representation.
     *
     * @param val a given Adler 32 checksum
     */
    public void init(int val) {
        // This is the inverse of getSum: the low 16 bits become s1 and the high 16 bits become s2.
        // The unsigned shift keeps s2 non-negative.
        s1 = val & 0xFFFF;
        s2 = val >>> 16;
    }

    /**
     * Updates the checksum with a single byte of data.
     *
     * @param v the byte value which is cast to an <code>int</code> and should
     * be in the range 0 - 255.
     */
    public void update(int v) {
        // One subtraction is enough only because s1 < 65521 and v is 0..255, so s1 + v < 2 *
        // 65521. The same bound holds for s2 + s1 below.
        s1 += v;
        if (s1 >= 65521) {
            s1 -= 65521;
        }
        s2 += s1;
        if (s2 >= 65521) {
            s2 -= 65521;
        }
    }

    /**
     * Updates the checksum with an array of bytes of data.
     *
     * @param buf the buffer containing the data.
     */
    public void update(byte[] buf) {
        update(buf, 0, buf.length);
    }

    /**
     * Updates the checksum with an array of bytes of data.
     *
     * @param buf the buffer containing the data.
     * @param off the starting offset of the buffer to use.
     * @param len the number of bytes in the array to use.
     */
    public void update(byte[] buf, int off, int len) {
        int b;

        // Each byte is masked to 0..255 before update(int), which keeps the range that update
        // relies on.
        while (len-- > 0) {
            b = buf[off++] & 0xff; // don't sign-expand!

            update(b);
        }
    }

    /**
     * Read the updated value of the checksum.
     *
     * @return the new Adler32 checksum.
     */
    public long getSum() {
        // Packs s2 into the high 16 bits and s1 into the low 16 bits. For example, the single byte
        // 'a' (97) gives s1 = 98 and s2 = 98, so the sum is 98 * 65536 + 98 = 6422626.
        return s1 + (s2 << 16);
    }
}
