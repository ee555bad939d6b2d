/*
 * Mode codes and a character table kept as shared constants for the socket compression code.
 */
package com.taldatia.hippo.framework.socket;

public interface CompressionConstants {
    static final int NOP   = 0;
    static final int RAW   = 1;
    static final int BASE  = 2;
    static final String codeTable =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ ,.!?\"\'()";
}
