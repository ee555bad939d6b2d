/*
 * RMI remote contract exposing only a read-write port number, with each call able to throw
 * RemoteException.
 */
package com.taldatia.hippo.framework.service;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface DefaultServiceIFC extends Remote {
    public int getRmiPort() throws RemoteException;

    public void setRmiPort(int port) throws RemoteException;
}
