package com.belnevo.musix;

/**
 * ResourceHelper under the name part of the code uses: it inherits every static lookup, the
 * fields and ChangeListener, so both names reach the one implementation.
 */
public class ResourceIds extends ResourceHelper {

    private ResourceIds() {
    }
}
