package com.mellario.util;

import java.util.UUID;

/**
 * id credential for the object, should be unique in a logic boundary
 *
 */
public interface Identifyable {
    /**
     * Read-only view; MutableIdentifyable adds the setter for replacing this id.
     */
    UUID getIdentification();
}
