/*
 * Single-method callback: implementers supply onAction, which takes no arguments and returns
 * nothing.
 */
package com.cyvania.core;

public interface ActionListener {
    void onAction();
}
