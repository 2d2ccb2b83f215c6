// Stands in for the host's rendering context: the page that a macro sits on.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;

public class ConversionContext {

    private final Page entity;

    public ConversionContext(Page entity) {
        this.entity = entity;
    }

    public String getSpaceKey() {
        return entity.getSpaceKey();
    }

    public ContentEntityObject getEntity() {
        return entity;
    }
}
