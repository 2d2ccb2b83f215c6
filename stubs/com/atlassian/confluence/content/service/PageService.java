// Stands in for the host's page service: finds a page among the pages that it holds.
package com.atlassian.confluence.content.service;

import com.atlassian.confluence.content.service.page.PageLocator;
import com.atlassian.confluence.pages.Page;

import java.util.Collection;

public class PageService {

    private final Collection<Page> pages;

    public PageService(Collection<Page> pages) {
        this.pages = pages;
    }

    public PageLocator getTitleAndSpaceKeyPageLocator(String spaceKey, String title) {
        return () -> {
            for (Page page : pages) {
                if (page.getSpaceKey().equals(spaceKey) && page.getTitle().equals(title)) {
                    return page;
                }
            }
            return null;
        };
    }
}
