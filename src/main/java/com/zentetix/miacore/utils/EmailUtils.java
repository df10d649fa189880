/*
 * Checks addresses against Android's built-in e-mail pattern; null is rejected before matching.
 */
package com.zentetix.miacore.utils;

import android.util.Patterns;

/**
 * E-mail address checks.
 */
public class EmailUtils {

    public static boolean isValidAddress(String address) {
        return address != null && Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }
}
