// Stands in for the host's content base class, shared by pages and comments.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

public abstract class ContentEntityObject {

    private final String title;
    private final String bodyAsString;
    private final ConfluenceUser creator;
    private final Date creationDate;

    /**
     * Here every value is fixed at construction; the host's content objects also have setters.
     */
    protected ContentEntityObject(String title, String bodyAsString, ConfluenceUser creator, Date creationDate) {
        this.title = title;
        this.bodyAsString = bodyAsString;
        this.creator = creator;
        this.creationDate = creationDate;
    }

    public String getTitle() {
        return title;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }
}
