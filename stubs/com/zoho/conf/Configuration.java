/*
 * Stand-in for the outside configuration library, which no registry serves. It reads each key
 * from the Java system properties.
 */
package com.zoho.conf;

public class Configuration {

    public static boolean getBoolean(String key, String defaultValue) {
        return Boolean.parseBoolean(System.getProperty(key, defaultValue));
    }
}
