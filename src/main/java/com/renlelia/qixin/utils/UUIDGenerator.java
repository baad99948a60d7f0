/*
 * Takes a random UUID from java.util.UUID and removes its four dashes.
 */
package com.renlelia.qixin.utils;

import java.util.UUID;

/**
 * Random ids for messages and packets: 32 lower-case hex digits.
 */
public class UUIDGenerator {

    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
