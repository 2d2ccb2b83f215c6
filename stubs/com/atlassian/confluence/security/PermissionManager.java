// Stands in for the host's permission manager: a page restricted to named users is visible to
// them alone, never to an anonymous user; any other page is visible to everyone.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PermissionManager {

    private final Map<Object, Collection<String>> viewers = new HashMap<>();

    public void restrict(Object target, Collection<String> userNames) {
        viewers.put(target, userNames);
    }

    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
        Collection<String> allowed = viewers.get(target);
        return allowed == null || user != null && allowed.contains(user.getName());
    }
}
