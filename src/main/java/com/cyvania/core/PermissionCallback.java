/*
 * Receives the outcome from requestPermissionsWithRationale's early checks.
 */
package com.cyvania.core;

public interface PermissionCallback {
    void onPermissionsGranted();
    void onPermissionsDenied();
}
