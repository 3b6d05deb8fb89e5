/*
 * Checks email format with Android's built-in pattern; null gives false rather than an exception.
 */
package com.belvito.loadweb.utils;

import android.util.Patterns;

public class Util {
    /** True only for a well-formed email address. */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
