// Stands in for the host's page locator.
package com.atlassian.confluence.content.service.page;

import com.atlassian.confluence.pages.Page;

public interface PageLocator {

    Page getPage();
}
