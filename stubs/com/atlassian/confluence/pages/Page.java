// Stands in for the host's page: a titled page in a space, with its child pages and comments.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayList;
import java.util.List;

public class Page extends ContentEntityObject {

    private final String spaceKey;
    private final List<Page> children = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();

    public Page(String spaceKey, String title, Page parent) {
        // Stub pages have no body, creator or creation date, unlike host pages, which carry all
        // three.
        super(title, null, null, null);
        this.spaceKey = spaceKey;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public List<Page> getDescendants() {
        List<Page> descendants = new ArrayList<>();
        for (Page child : children) {
            descendants.add(child);
            descendants.addAll(child.getDescendants());
        }
        return descendants;
    }
}
