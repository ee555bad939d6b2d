package com.taldatia.hippo.framework.admin;

import java.io.Serializable;

/**
   The arguments of the constructor a service is created with.
   */
public class ConstructorInfo implements Serializable {
    public Object[] params;
    public String[] signature;
}
