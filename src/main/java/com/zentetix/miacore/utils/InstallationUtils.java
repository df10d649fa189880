package com.zentetix.miacore.utils;

import java.util.UUID;

/**
 * Identifiers of this installation's run.
 */
public class InstallationUtils {

    private static final String SESSION_ID = UUID.randomUUID().toString();

    /**
     * A random id made once per process: every API call of one app run shares it.
     */
    public static String getSessionId() {
        return SESSION_ID;
    }
}
