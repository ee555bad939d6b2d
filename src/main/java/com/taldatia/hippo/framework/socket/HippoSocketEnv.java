/*
 * Holds socket settings read once, from socket.properties found through the thread's context class
 * loader, when the single instance is first created. MTUSIZE sets mtuSize and turns on
 * shouldSetMtuSize, and ZIPPED_TRANSFER controls zippedTransfer. A missing file or missing keys
 * leave the defaults: an MTU of 1000 that is not applied, and unzipped transfer.
 */
package com.taldatia.hippo.framework.socket;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class HippoSocketEnv {
    private static final String SOCKETCONFIG_FILENAME = "socket.properties";
    private static final String SECTION_MTUSIZE = "MTUSIZE";
    private static final String SECTION_ZIPPED_TRANSFER = "ZIPPED_TRANSFER";

    private static HippoSocketEnv instance = null;

    private static final int DEFAULT_MTUSIZE = 1000;

    /**
     * Public and mutable, so callers can change it after loading; isShouldSetMtuSize returns the
     * current value.
     */
    public boolean shouldSetMtuSize = false;

    private int mtuSize = DEFAULT_MTUSIZE;


    private boolean zippedTransfer = false;


    protected HippoSocketEnv() {
        init();
    }

    private void init() {
        try{
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            URL url = cl.getResource(SOCKETCONFIG_FILENAME);
            if(url != null){
                InputStream mtuIn = url.openStream();
                try{
                    Properties prop = new Properties();
                    prop.load(mtuIn);
                    String mtuSizeStr = prop.getProperty(SECTION_MTUSIZE);
                    if(mtuSizeStr != null && !mtuSizeStr.trim().equals("")){
                        try{
                            // parseInt fails before the assignment, so a value like "abc" leaves
                            // mtuSize at 1000 and the flag off.
                            mtuSize = Integer.parseInt(mtuSizeStr.trim());
                            shouldSetMtuSize = true;
                        }catch(Exception nfex){
                            shouldSetMtuSize = false;
                        }
                    }
                    String zippedTransferStr = prop.getProperty(SECTION_ZIPPED_TRANSFER);
                    if(zippedTransferStr != null && !zippedTransferStr.trim().equals("")){
                        // The value is compared untrimmed, so "true " with a trailing space counts
                        // as false, as does any value other than true.
                        zippedTransfer = zippedTransferStr.equalsIgnoreCase("true");
                    }
                }finally{
                    mtuIn.close();
                }
            }
        }catch(Exception ex){
            // Load errors are printed and swallowed, so the instance keeps whatever values were
            // set before the failure.
            ex.printStackTrace();
            System.err.print(ex.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent first calls create and load only one instance.
     */
    public static synchronized HippoSocketEnv getInstance() {
        if (instance == null) {
            instance = new HippoSocketEnv();
        }
        return instance;
    }

    public boolean isShouldSetMtuSize() {
        return shouldSetMtuSize;
    }

    public int getMtuSize() {
        return mtuSize;
    }

    public boolean isZippedTransfer() {
        return zippedTransfer;
    }
}
