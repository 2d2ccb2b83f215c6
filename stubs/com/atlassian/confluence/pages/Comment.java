// Stands in for the host's comment: on a page, maybe answering another comment; inline when it
// has a status, anchored to a selection of the page's text.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.content.ContentProperties;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

public class Comment extends ContentEntityObject {

    private final ContentEntityObject container;
    private final Comment parent;
    private final CommentStatus status;
    private final ContentProperties properties = new ContentProperties();

    public Comment(Page container, Comment parent, ConfluenceUser creator, Date creationDate,
                   CommentStatus status, String selection, String body) {
        super(null, body, creator, creationDate);
        this.container = container;
        this.parent = parent;
        this.status = status;
        properties.setStringProperty("inline-original-selection", selection);
        container.getComments().add(this);
    }

    public boolean isInlineComment() {
        return status != null;
    }

    public CommentStatus getStatus() {
        return status;
    }

    public Comment getParent() {
        return parent;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public ContentProperties getProperties() {
        return properties;
    }
}
