// Stands in for the host's inline comment status.
package com.atlassian.confluence.pages;

public enum CommentStatus {
    OPEN, RESOLVED, DANGLING;

    public boolean isResolved() {
        return this == RESOLVED;
    }

    public boolean isDangling() {
        return this == DANGLING;
    }
}
