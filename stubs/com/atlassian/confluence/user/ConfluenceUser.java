// Stands in for the host's user.
package com.atlassian.confluence.user;

/**
 * A class, unlike the host's interface.
 */
public class ConfluenceUser {

    private final String name;
    private final String fullName;

    public ConfluenceUser(String name, String fullName) {
        this.name = name;
        this.fullName = fullName;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }
}
