package com.norvatia.ml.wrapper.conf;

/**
 * The service's settings, read from Java system properties.
 */
public class ConfManager {

    /**
     * @return the resource folder: the "ml.resources" property, "resources" by default
     */
    public static String getResourceDirPath() {
        return System.getProperty("ml.resources", "resources");
    }
}
