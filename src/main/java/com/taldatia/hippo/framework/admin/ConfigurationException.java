/*
 * Thrown by Admin when a named server, machine or service is not in the domain.
 */
package com.taldatia.hippo.framework.admin;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
