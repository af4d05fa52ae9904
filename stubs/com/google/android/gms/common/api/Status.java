// Stand-in for Play Games services, which no registry serves here: see README.md.
package com.google.android.gms.common.api;

public class Status {
    private final String statusMessage;

    public Status(String statusMessage) { this.statusMessage = statusMessage; }

    public String getStatusMessage() { return statusMessage; }
}
