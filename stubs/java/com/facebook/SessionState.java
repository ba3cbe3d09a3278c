/*
 * Stand-in for the Facebook SDK 3.x SessionState, which no registry serves.
 */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED
}
