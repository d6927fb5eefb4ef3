// Stand-in for Capacitor's bridge (com.getcapacitor), which can't run in this build: see README.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
