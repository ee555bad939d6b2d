package com.taldatia.hippo.framework.socket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what CompressionOutputStream writes: five 6-bit codes packed in
 * each 4 bytes, a code being NOP, RAW followed by two 4-bit halves, or
 * BASE plus the index of a character in codeTable.
 */
public class CompressionInputStream extends FilterInputStream
        implements CompressionConstants {

    public CompressionInputStream(InputStream in) {
        super(in);
    }

    int[] buf = new int[5];
    /**
     * A position of 5 means the group is used up, so the next readCode reads four fresh bytes.
     */
    int bufPos = 5;

    public int read() throws IOException {
        int code;
        do {
            code = readCode();
            if (code < 0) {
                return -1;
            }
        } while (code == NOP);
        // Only NOP, RAW and BASE codes are expected, so a code below BASE that is not NOP is RAW.
        if (code >= BASE) {
            return codeTable.charAt(code - BASE);
        }
        int high = readCode();
        int low = readCode();
        if (high < 0 || low < 0) {
            return -1;
        }
        // The two halves make one byte, e.g. halves 0x4 and 0x1 give 0x41.
        return (high << 4) | low;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return 0;
        }
        int c = read();
        if (c == -1) {
            return -1;
        }
        b[off] = (byte) c;
        int i = 1;
        // read on only while whole codes are buffered, so as not to block
        while (i < len && ((bufPos < 5 && buf[bufPos] != NOP)
                || (bufPos == 5 && in.available() >= 4))) {
            c = read();
            if (c == -1) {
                break;
            }
            b[off + i++] = (byte) c;
        }
        return i;
    }

    public int available() throws IOException {
        return 0;
    }

    private int readCode() throws IOException {
        if (bufPos == 5) {
            int b1 = in.read();
            int b2 = in.read();
            int b3 = in.read();
            int b4 = in.read();
            // If any read hits end of stream the OR is negative; a partial group is dropped.
            if ((b1 | b2 | b3 | b4) < 0) {
                return -1;
            }
            // Five 6-bit codes fill the low 30 bits; the top two bits of b1 carry no code.
            int pack = (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
            buf[0] = (pack >>> 24) & 0x3f;
            buf[1] = (pack >>> 18) & 0x3f;
            buf[2] = (pack >>> 12) & 0x3f;
            buf[3] = (pack >>> 6) & 0x3f;
            buf[4] = pack & 0x3f;
            bufPos = 0;
        }
        return buf[bufPos++];
    }
}
