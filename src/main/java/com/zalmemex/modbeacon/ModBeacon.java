/*
 * Shared constants for the mod: its id, a mutable version string that starts as "unknown", and its
 * logger.
 */
package com.zalmemex.modbeacon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModBeacon {
    public static final String MOD_ID = "modbeacon";
    public static String VERSION = "unknown";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
}
