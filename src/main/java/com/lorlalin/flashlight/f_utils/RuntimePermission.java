package com.lorlalin.flashlight.f_utils;

/**
 * Text helpers for the runtime permission dialogs.
 */
public class RuntimePermission {

    private static final String SEPARATOR = " , ";

    /**
     * Turns the " , "-joined permission labels into the list shown after the rationale: the
     * trailing separator is dropped, so "Camera , Storage , " gives "Camera , Storage".
     */
    public static String getRationalText(String message) {
        if (message.endsWith(SEPARATOR)) {
            return message.substring(0, message.length() - SEPARATOR.length());
        }
        return message;
    }
}
