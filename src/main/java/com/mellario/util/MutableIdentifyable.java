/*
 * Extends the UUID identity contract so the identifier can be replaced after creation.
 */
package com.mellario.util;

import java.util.UUID;

public interface MutableIdentifyable extends Identifyable {

    void setIdentification(UUID uuid);
}
