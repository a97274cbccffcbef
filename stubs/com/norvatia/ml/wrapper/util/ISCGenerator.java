/*
 * Stand-in for the inter-service signing service, which is not here. The callbacks carry the
 * signature it returns; nothing here checks it.
 */
package com.norvatia.ml.wrapper.util;

import java.util.UUID;

public class ISCGenerator {

    public static String generate() {
        return "local-" + UUID.randomUUID();
    }
}
