/*
 * Checks the comments macro end to end on stub host objects. The constructor builds a page tree
 * with a restricted grandchild, a same-titled home page in a second space, and plain, reply and
 * inline comments, then signs a user in on this thread. Each test renders a fresh macro with Home
 * as the current page and inspects the HTML text. The last test also checks the plug-in
 * descriptor.
 */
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
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.bh.services.UsersExtractorService;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PagesCommentsMacroTest {

    /**
     * NO_LICENSE is matched as a fragment of the output, NO_ACCESS as the whole output.
     */
    private static final String NO_LICENSE = "needs a valid license";
    private static final String NO_ACCESS = "<b>You have no access to this page or it does not exist</b>";

    /**
     * Each Page registers itself with its parent, so these fields must be built in this order;
     * otherHome shares Home's title to test that lookups honour the space key.
     */
    private final Page home = new Page("SP", "Home", null);
    private final Page child = new Page("SP", "Child", home);
    private final Page secret = new Page("SP", "Secret", child);
    private final Page otherHome = new Page("OT", "Home", null);
    private final PermissionManager permissionManager = new PermissionManager();

    /**
     * JUnit makes a new instance for each test, so this data is rebuilt each time.
     */
    public PagesCommentsMacroTest() {
        ConfluenceUser alice = new ConfluenceUser("alice", "Alice Smith");
        AuthenticatedUserThreadLocal.set(alice);
        // Secret is restricted to another user name, so the signed-in user cannot view it.
        permissionManager.restrict(secret, Collections.singletonList("bob"));
        Comment first = comment(home, null, alice, null, "First");
        // A reply without a creator: the tests expect Anonymous as its author and First as its
        // parent.
        comment(home, first, null, null, "Second");
        comment(home, null, alice, CommentStatus.OPEN, "Open note");
        comment(home, null, alice, CommentStatus.RESOLVED, "Done note");
        comment(home, null, alice, CommentStatus.DANGLING, "Lost note");
        comment(child, null, alice, null, "Child comment");
        comment(secret, null, alice, null, "Secret comment");
        comment(otherHome, null, alice, null, "Other space comment");
    }

    private static Comment comment(Page page, Comment parent, ConfluenceUser author, CommentStatus status, String body) {
        // A fixed creation time keeps every date cell identical. The selection, anchor of plus the
        // body, is expected in the first cell of the inline tests.
        return new Comment(page, parent, author, new Date(1767355200000L), status, "anchor of " + body, body);
    }

    /**
     * A null licence means none is installed.
     */
    private String render(PluginLicense license, Map<String, String> params) throws Exception {
        PluginLicenseManager licenseManager = new PluginLicenseManager() {
            @Override
            public Option<PluginLicense> getLicense() {
                return license == null ? Option.none() : Option.some(license);
            }
        };
        return new PagesCommentsMacro(licenseManager, new PageService(Arrays.asList(home, child, secret, otherHome)),
                new UsersExtractorService(), permissionManager, new VelocityHelperService())
                .execute(params, "", new ConversionContext(home));
    }

    private String render(String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        // Option::none implements getError here, giving an installed licence with no error.
        return render(Option::none, map);
    }

    private static void assertOrder(String html, String earlier, String later) {
        // Without the contains check, a missing earlier string gives indexOf -1 and would pass.
        assertTrue(html.contains(earlier) && html.indexOf(earlier) < html.indexOf(later));
    }

    @Test
    public void licence() throws Exception {
        // No licence and an expired one both expect the message.
        assertTrue(render(null, new HashMap<>()).contains(NO_LICENSE));
        assertTrue(render(() -> Option.some(LicenseError.EXPIRED), new HashMap<>()).contains(NO_LICENSE));
        assertTrue(render().contains("<table") && !render().contains(NO_LICENSE));
    }

    @Test
    public void currentPageComments() throws Exception {
        // There is no page-title, so only Home's own non-inline comments are expected, with First
        // before Second.
        String html = render("content-body", "true", "author", "true", "date", "true", "date-format", "yyyy/MM/dd");
        assertOrder(html, "<td>First</td><td>Alice Smith</td><td>2026/01/02</td>",
                "<td>Second</td><td>Anonymous</td><td>2026/01/02</td>");
        assertFalse(html.contains("note") || html.contains("Child comment"));
    }

    @Test
    public void pageGivenBySpaceKeyAndTitle() throws Exception {
        String html = render("space-key", "SP", "page-title", "SP:Child", "content-body", "true");
        assertTrue(html.contains("Child comment") && !html.contains("First"));
        // There is no space-key here, yet the OT page is expected from the title's prefix.
        html = render("page-title", "OT:Home", "content-body", "true");
        assertTrue(html.contains("Other space comment") && !html.contains("First"));
    }

    @Test
    public void descendantsFirstAndRestrictedLeftOut() throws Exception {
        // Child's comments are expected before Home's, and nothing from the unviewable Secret
        // page.
        String html = render("include-descendents", "true", "content-body", "true", "display-page-name", "true");
        assertOrder(html, "<td>Child</td><td>Child comment</td>", "<td>Home</td><td>First</td>");
        assertFalse(html.contains("Secret"));
    }

    @Test
    public void inlineCommentsByType() throws Exception {
        String resolved = render("inline-comments", "true", "inline-comments-type", "resolved", "content-body", "true");
        // The dangling comment is expected under resolved, labelled Resolved, after the resolved
        // one.
        assertOrder(resolved, "<td>anchor of Done note</td><td>Done note</td><td>Resolved</td>",
                "<td>Lost note</td><td>Resolved</td>");
        assertFalse(resolved.contains("Open note") || resolved.contains("First"));
        String unresolved = render("inline-comments", "true", "inline-comments-type", "unresolved", "content-body", "true");
        assertTrue(unresolved.contains("<td>Open note</td><td>Unresolved</td>") && !unresolved.contains("Done note"));
        // With no type given, all three inline comments are expected in creation order.
        String all = render("inline-comments", "true", "content-body", "true");
        assertOrder(all, "Open note", "Done note");
        assertOrder(all, "Done note", "Lost note");
    }

    @Test
    public void missingOrHiddenPage() throws Exception {
        // A missing page and an unviewable one must give the same text.
        assertEquals(NO_ACCESS, render("page-title", "Nowhere"));
        assertEquals(NO_ACCESS, render("page-title", "Secret"));
    }

    @Test
    public void parentCommentAndDateFormats() throws Exception {
        // apply-confluence-date is expected to give a day, short month and year form.
        String html = render("content-body", "true", "parent-comment", "true", "date", "true", "apply-confluence-date", "true");
        assertTrue(html.contains("<td>Second</td><td>First</td><td>02 Jan 2026</td>"));
        // An empty date-format is expected to give an empty date cell.
        assertTrue(render("date", "true", "date-format", "").contains("<td></td>"));
    }

    @Test
    public void descriptorClassesLoadAndItsParametersAreThoseRead() throws Exception {
        Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/atlassian-plugin.xml"));
        NodeList elements = descriptor.getElementsByTagName("*");
        Set<String> declared = new TreeSet<>();
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            for (String attribute : new String[] {"class", "interface"}) {
                if (element.hasAttribute(attribute)) {
                    // Fails with ClassNotFoundException when a named class or interface is not on
                    // the classpath.
                    Class.forName(element.getAttribute(attribute));
                }
            }
            if (element.getTagName().equals("parameter")) {
                declared.add(element.getAttribute("name"));
            }
        }
        Set<String> read = new TreeSet<>();
        // Records each key passed to get; reads through containsKey or getOrDefault go unseen. No
        // licence is installed, so the reads on that path are what get compared.
        render(null, new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                read.add((String) key);
                return super.get(key);
            }
        });
        // Sorted sets ignore order, but a parameter that is declared and unread, or read and
        // undeclared, fails.
        assertEquals(read, declared);
    }
}
