/*
 * Encodes each byte as codes from CompressionConstants: a byte found in codeTable becomes one
 * code, and any other byte becomes RAW followed by its high and low nibbles. Codes are collected
 * five at a time, packed at 6-bit steps into one 32-bit word and written as four bytes. flush pads
 * an unfinished group with NOP codes.
 */
package com.taldatia.hippo.framework.socket;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CompressionOutputStream extends FilterOutputStream
        implements CompressionConstants {

    public CompressionOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Codes of the current group; bufPos counts the filled slots and is 0 to 4 between calls.
     */
    int[] buf = new int[5];
    int bufPos = 0;

    public void write(int b) throws IOException {
        // Masking keeps the value in 0..255, so byte -1 passed from write(byte[]) becomes 255.
        b &= 0xff;
        int pos = codeTable.indexOf((char)b);
        if(pos != -1) {
            writeCode(BASE+pos);
        } else {
            writeCode(RAW);
            writeCode(b>>4);
            writeCode(b&0xf);
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for(int i=0; i<len; i++)
            write(b[off+i]);
    }

    public void flush() throws IOException {
        while(bufPos>0)
            writeCode(NOP);
        out.flush();
    }

    private void writeCode(int c) throws IOException {
        buf[bufPos++] = c;
        if(bufPos==5) {
            // buf[0] goes to bits 24 and up and buf[4] to bits 0 to 5; the word is then sent high
            // byte first.
            int pack = buf[0]<<24 | buf[1]<<18 | buf[2]<<12 | buf[3]<<6 | buf[4];
            out.write((pack >>> 24) & 0xff);
            out.write((pack >>> 16) & 0xff);
            out.write((pack >>>  8) & 0xff);
            out.write((pack >>>  0) & 0xff);
            bufPos=0;
        }
    }
}
