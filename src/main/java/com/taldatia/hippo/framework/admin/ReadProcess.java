/*
 * Copies a child process's error stream to System.err and its output stream to System.out, one
 * line at a time, prefixed with the process's toString(). When run() is called, it starts a helper
 * thread for the error stream and reads the output stream on the current thread, so both pipes are
 * drained at the same time.
 */
package com.taldatia.hippo.framework.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Echoes the output and error streams of a child process onto this
 * process's standard output and standard error, each line prefixed with
 * the process description.
 */

class ReadProcess extends Thread {

    Process _process = null;

    public ReadProcess(Process process) {
        _process = process;
    }

    public Process getProcess(){
        return _process;
    }

    public void run() {

        // The error stream is read on its own thread. If the child filled one pipe while only the
        // other was being read to its end, the child could block.
        Runnable r = new Runnable() {
            public void run() {
                try {
                    InputStream err;
                    {
                        err = _process.getErrorStream();
                        InputStreamReader errput = new InputStreamReader(err);
                        BufferedReader br1 = new BufferedReader(errput);

                        String line1 = null;
                        while ((line1 = br1.readLine()) != null) {
                            // Each copied line starts with the process's toString() followed by
                            // "error > ".
                            System.err.println(_process.toString() + "error > " + line1);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };

        Thread t = new Thread(r);
        t.start();

        InputStream input;

        try {
            input = _process.getInputStream();
            InputStreamReader output = new InputStreamReader(input);
            BufferedReader br = new BufferedReader(output);
            String line = null;

            // readLine returns null only once the child closes its output stream, so the loop ends
            // when that stream ends.
            while ((line = br.readLine()) != null) {
                System.out.println(_process.toString() + "output > " + line);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
