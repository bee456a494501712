/*
 * Checked exception for app errors, optionally carrying a message.
 */
package com.cyvania.core.exception;

public class AppException extends Exception {
    public AppException() {
        super();
    }

    public AppException(String message) {
        super(message);
    }
}
