// Stands in for the host's page rendering: builds the pages and comments of a space file, signs a
// user in and renders the macro on one page with the given parameters, as the host would.
package com.bh.spacecomments;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentStatus;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.bh.services.UsersExtractorService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PagesCommentsExample {

    // Arguments: SPACE-FILE USER SPACE-KEY PAGE-TITLE [name=value ...]
    public static void main(String[] args) throws Exception {
        Map<String, Page> pages = new LinkedHashMap<>();
        Map<String, Comment> comments = new HashMap<>();
        PermissionManager permissionManager = new PermissionManager();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] field = line.split("\\|", -1);
            if (field[0].equals("page")) {
                // A parent listed later in the file, or not at all, leaves the page top-level; the
                // host's page tree has no such order rule.
                Page page = new Page(field[1], field[2], pages.get(field[1] + "|" + field[3]));
                pages.put(field[1] + "|" + field[2], page);
                if (!field[4].isEmpty()) {
                    permissionManager.restrict(page, Arrays.asList(field[4].split(",")));
                }
            } else {
                ConfluenceUser author = field[5].isEmpty() ? null : new ConfluenceUser(field[5], field[6]);
                CommentStatus status = field[8].isEmpty() ? null : CommentStatus.valueOf(field[8].toUpperCase());
                // A parent comment listed later in the file leaves the reply without a parent.
                comments.put(field[3], new Comment(pages.get(field[1] + "|" + field[2]), comments.get(field[4]), author,
                        new SimpleDateFormat("yyyy-MM-dd").parse(field[7]), status, field[9], field[10]));
            }
        }
        // The signed-in user's full name is just its user name, unlike host accounts.
        AuthenticatedUserThreadLocal.set(new ConfluenceUser(args[1], args[1]));
        Map<String, String> params = new HashMap<>();
        for (String pair : Arrays.copyOfRange(args, 4, args.length)) {
            params.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
        }
        // A page that the file does not hold is one that the page service cannot find.
        Page page = pages.getOrDefault(args[2] + "|" + args[3], new Page(args[2], args[3], null));
        PagesCommentsMacro macro = new PagesCommentsMacro(new PluginLicenseManager(), new PageService(pages.values()),
                new UsersExtractorService(), permissionManager, new VelocityHelperService());
        System.out.println(macro.execute(params, "", new ConversionContext(page)));
    }
}
