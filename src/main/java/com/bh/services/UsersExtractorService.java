package com.bh.services;

import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.user.ConfluenceUser;

/**
 * Custom service used by the comments template to fill the author column.
 */
public class UsersExtractorService {

    // The creator's full name, or "Anonymous" for a comment that has no creator.
    public String getAuthorFullName(Comment comment) {
        ConfluenceUser creator = comment.getCreator();
        return creator != null ? creator.getFullName() : "Anonymous";
    }
}
