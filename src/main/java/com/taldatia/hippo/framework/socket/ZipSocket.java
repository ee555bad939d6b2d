/*
 * Wraps a plain socket so its input and output pass through CompressionInputStream and
 * CompressionOutputStream. Each wrapper is created on first request and kept, so every caller
 * shares one stream per direction. close flushes the output wrapper before closing, so buffered
 * codes reach the peer.
 */
package com.taldatia.hippo.framework.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A socket whose streams compress what they carry.
 */
public class ZipSocket extends Socket
{
    private InputStream in;
    private OutputStream out;

    public ZipSocket()
    {
        super();
    }

    /**
     * Synchronized so two threads cannot each build a wrapper; two wrappers would each hold their
     * own partial-code buffer.
     */
    public synchronized InputStream getInputStream() throws IOException
    {
        if (in == null) {
            in = new CompressionInputStream(super.getInputStream());
        }
        return in;
    }

    public synchronized OutputStream getOutputStream() throws IOException
    {
        if (out == null) {
            out = new CompressionOutputStream(super.getOutputStream());
        }
        return out;
    }

    public synchronized void close() throws IOException
    {
        // The finally block closes the socket even if the flush throws.
        try {
            if (out != null) {
                out.flush();
            }
        } finally {
            super.close();
        }
    }
}
