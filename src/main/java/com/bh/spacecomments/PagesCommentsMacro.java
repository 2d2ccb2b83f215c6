/*
 * Renders a Confluence macro that lists the comments of one page, optionally including those of
 * its descendant pages, through a Velocity template. On each call, execute first picks the
 * template path from the plugin license state. It then copies the macro parameters, with defaults,
 * into the Velocity context and works out the space key and page title from the parameters or the
 * page being rendered. If the page is found and the current user may view it, execute sorts its
 * comments into inline and non-inline lists, split further by resolution state, in page-only and
 * page-plus-descendants variants. Otherwise it returns a fixed HTML message. The static TEMPLATE
 * field is written at the start of every execute call and read at its end.
 */
package com.bh.spacecomments;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.bh.services.UsersExtractorService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides the static template path, all state lives in final service references that are set once
 * in the constructor and only read afterwards.
 */
public class PagesCommentsMacro implements Macro {

    private final Logger LOG = LoggerFactory.getLogger(PagesCommentsMacro.class);

    /**
     * Static, so every instance of the macro shares it; execute always assigns it before it is
     * read, so no value from an earlier call is used.
     */
    private static String TEMPLATE;

    private final PluginLicenseManager pluginLicenseManager;

    private final PageService pageService;

    private final UsersExtractorService usersExtractorService;

    private final PermissionManager permissionManager;

    private final VelocityHelperService velocityHelperService;



    // Constructor Injections
    public PagesCommentsMacro(PluginLicenseManager pluginLicenseManager,
                              PageService pageService,
                              UsersExtractorService usersExtractorService,
                              PermissionManager permissionManager,
                              VelocityHelperService velocityHelperService) {

        // Each service is stored unchanged; none of them is checked for null here, so a missing
        // one only fails when execute first uses it.
        this.pluginLicenseManager = pluginLicenseManager;
        this.pageService = pageService;
        this.usersExtractorService = usersExtractorService;
        this.permissionManager = permissionManager;
        this.velocityHelperService = velocityHelperService;
    }



    /**
     * Returns either the rendered template HTML or a plain HTML message when the page cannot be
     * shown.
     */
    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext)
            throws MacroExecutionException, NullPointerException {


        // Everything the template reads is added to this map under a fixed key; renaming a key
        // here requires the same change in the templates.
        Map<String, Object> context = MacroUtils.defaultVelocityContext();

        // checks if the plugin license is valid or not. If not, then no-license.vm template is called to tell user to insert a valid license
        if (pluginLicenseManager.getLicense().isDefined()) {
            // A license that is present but carries an error is treated like a missing one. Either
            // way execute still runs to the end and renders the no-license template with the full
            // context.
            final PluginLicense license = pluginLicenseManager.getLicense().get();
            if (license.getError().isDefined()) {
                TEMPLATE = "templates/no-license.vm";
            } else {
                TEMPLATE = "templates/macros/page_comments_with_replies-simple.vm";
            }
        } else {
            TEMPLATE = "templates/no-license.vm";
        }


        //  Retrieve from user input in macro all needed values and check if enabled
        String spaceKeyParam = params.get("space-key");
        String pageNameParam = params.get("page-title");
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
        // parameter (null) or any other text switches the option off.
        Boolean dateParam = Boolean.parseBoolean(params.get("date"));
        Boolean commentAuthor = Boolean.parseBoolean(params.get("author"));
        Boolean descendents = Boolean.parseBoolean(params.get("include-descendents"));
        Boolean includePageName = Boolean.parseBoolean(params.get("display-page-name"));
        Boolean includeContentBody = Boolean.parseBoolean(params.get("content-body"));
        Boolean parentComment = Boolean.parseBoolean(params.get("parent-comment"));

        Boolean isInline = Boolean.parseBoolean(params.get("inline-comments"));
        // A missing type becomes the empty string, so the template never receives null for this
        // key.
        String resolvedOrUnresolved = Optional.ofNullable(params.get("inline-comments-type")).orElse("");

        // Date format
        String dateFormat = Optional.ofNullable(params.get("date-format")).orElse("yyyy-MM-dd");
        // The template always receives 0 here; nothing in this method changes it.
        context.put("bodyLengthInt", 0);

        // size of container or columns
        String commentedContentColumnWidthFromParams = Optional.ofNullable(params.get("commented-content-column-width")).orElse("50");
        // Widths are passed on as raw strings defaulting to "50"; they are neither parsed nor
        // range-checked here, so any text the user enters reaches the template unchanged.
        String authorColumnWidthFromParams = Optional.ofNullable(params.get("author-column-width")).orElse("50");
        String commentColumnWidthFromParams = Optional.ofNullable(params.get("comment-column-width")).orElse("50");
        String isResolvedColumnWidthFromParams = Optional.ofNullable(params.get("is-resolved-column-width")).orElse("50");
        String pageNameColumnWidthFromParams = Optional.ofNullable(params.get("page-name-column-width")).orElse("50");
        String dateColumnWidthFromParams = Optional.ofNullable(params.get("date-column-width")).orElse("50");

        // These diagnostic values are logged at warn level, so they appear on every render under
        // default log settings.
        LOG.warn("[BHT] commentedContentColumnWidthFromParams : " + commentedContentColumnWidthFromParams);
        LOG.warn("[BHT] authorColumnWidthFromParams : " + authorColumnWidthFromParams);
        LOG.warn("[BHT] commentColumnWidthFromParams : " + commentColumnWidthFromParams);
        LOG.warn("[BHT] isResolvedColumnWidthFromParams : " + isResolvedColumnWidthFromParams);
        LOG.warn("[BHT] pageNameColumnWidthFromParams : " + pageNameColumnWidthFromParams);
        LOG.warn("[BHT] dateColumnWidthFromParams : " + dateColumnWidthFromParams);

        LOG.warn("[BHT] resolvedOrUnresolved : " + resolvedOrUnresolved);


        context.put("commentedContentColumnWidthFromParams", commentedContentColumnWidthFromParams);
        context.put("authorColumnWidthFromParams", authorColumnWidthFromParams);
        context.put("commentColumnWidthFromParams", commentColumnWidthFromParams);
        context.put("isResolvedColumnWidthFromParams", isResolvedColumnWidthFromParams);
        context.put("pageNameColumnWidthFromParams", pageNameColumnWidthFromParams);
        context.put("dateColumnWidthFromParams", dateColumnWidthFromParams);

        context.put("Date", dateParam);
        context.put("CommentAuthor", commentAuthor);
        context.put("Descendents", descendents);
        context.put("IncludePageName", includePageName);
        context.put("IncludeContentBody", includeContentBody);
        context.put("IsInline", isInline);
        context.put("ResolvedOrUnresolved", resolvedOrUnresolved);
        context.put("DateFormat", dateFormat);
        context.put("ParentComment", parentComment);

        // Custom service used by the template
        context.put("usersExtractorService", usersExtractorService);

        // The default only replaces a missing parameter, so an explicitly empty date-format
        // reaches this check and leaves Formatter out of the context. A pattern containing a
        // letter SimpleDateFormat does not know makes the constructor throw
        // IllegalArgumentException out of execute.
        if (dateFormat != null && !dateFormat.isEmpty()) {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
            context.put("Formatter", formatter);

        }

        // dd MMM yyyy

        boolean confDate = Boolean.parseBoolean(params.get("apply-confluence-date"));
        // The confFormatter key exists only when apply-confluence-date is "true"; the template
        // must cope with it being absent.
        if (confDate) {
            SimpleDateFormat confFormatter = new SimpleDateFormat("dd MMM yyyy");
            context.put("confFormatter", confFormatter);
        }

        String spaceKey;
        String pageTitle;



        // We check if the user input a space key. If not, the current space where the macro is located will become the context
        if (spaceKeyParam != null) {
            spaceKey = spaceKeyParam;
        } else {
            // Without a space-key parameter, the space of the content being rendered is used.
            spaceKey = conversionContext.getSpaceKey();
        }

        // If the page title is available and contains ":", everything up to the first ":" is the space key.
        // If no page title given, we'll get current page title
        if (pageNameParam != null) {
            if (pageNameParam.contains(":")) {
                // Only the first colon is cut: "KEY:Title" gives "Title", and "a:b:c" gives "b:c".
                // The prefix is used as the space key unless a space key was given.
                if (spaceKeyParam == null) {
                    spaceKey = pageNameParam.substring(0, pageNameParam.indexOf(":"));
                }
                pageTitle = pageNameParam.substring(pageNameParam.indexOf(":") + 1);
            } else {
                pageTitle = pageNameParam;
            }
        } else {
            // Without a page-title parameter, the title of the entity being rendered is used, so
            // the macro lists that page's own comments.
            pageTitle = conversionContext.getEntity().getTitle();
        }


        // We take the space and title and load the page
        final Page currentPage = pageService.getTitleAndSpaceKeyPageLocator(spaceKey, pageTitle).getPage();

        // If the page exists and this user has access to it
        if (currentPage != null
                && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, currentPage)) {

            // Initialize all the lists holding all the comments to be passed to the template
            List<Comment> allComments;
            List<Comment> currentPageALLComments;

            // get current Page for comments
            final List<Page> descendentsFromSpecifiedPage = currentPage.getDescendants();
            // This list holds both inline and non-inline comments of the page itself. Each of the
            // four loops below scans it once, so one comment can appear in several lists; for
            // example, an unresolved inline comment is in both the all-inline and the unresolved
            // lists.
            currentPageALLComments = currentPage.getComments();



            // Non-inline comments of specified page
            final List<Comment> currentPageSimpleNOTInlineComments = new ArrayList<>();
            for (Comment comment : currentPageALLComments) {
                if (!comment.isInlineComment()) {
                    currentPageSimpleNOTInlineComments.add(comment);
                }
            }
            LOG.warn("[BHT] currentPageSimpleNOTInlineComments");
            LOG.warn(currentPageSimpleNOTInlineComments.toString());

            context.put("CurrentPageSimpleNOTInlineComments", currentPageSimpleNOTInlineComments);

            final List<Comment> currentPageAllInlineComments = new ArrayList<>();
            for (Comment comment : currentPageALLComments) {
                if (comment.isInlineComment()) {
                    currentPageAllInlineComments.add(comment);
                }
            }
            // Inline comments of specified page
            context.put("CurrentPageAllInlineComments", currentPageAllInlineComments);


            // Unresolved means inline with a status that is neither resolved nor dangling.
            final List<Comment> currentPageInlineUnresolvedComments = new ArrayList<>();
            for (Comment comment : currentPageALLComments) {
                if (comment.isInlineComment()
                && !comment.getStatus().isResolved()
                && !comment.getStatus().isDangling()) {
                    currentPageInlineUnresolvedComments.add(comment);
                }
            }
            context.put("CurrentPageInlineUnresolvedComments", currentPageInlineUnresolvedComments);


            final List<Comment> currentPageInlineResolvedComments = new ArrayList<>();
            // Because && binds tighter than ||, this reads (inline and resolved) or (inline and
            // dangling). Together with the unresolved test above, every inline comment lands in
            // exactly one of the two lists.
            for (Comment comment : currentPageALLComments) {
                if (comment.isInlineComment()
                        && comment.getStatus().isResolved()
                        || (comment.isInlineComment()
                        && comment.getStatus().isDangling())
                ) {
                    currentPageInlineResolvedComments.add(comment);
                }
            }
            context.put("CurrentPageInlineResolvedComments", currentPageInlineResolvedComments);




            // Get all comments of the descendents of the specified page the user is allowed to view
            allComments = new ArrayList<>();
            // VIEW permission is checked per descendant, so pages the user cannot see add no
            // comments. The specified page's own comments are not collected here; they are
            // appended to each combined list below.
            for (Page page : descendentsFromSpecifiedPage) {
                // Checks if user has view permissions on the page before loading comments
                if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                    allComments.addAll(page.getComments());
                }

            }





            // All comments of specified page including descendants
            final List<Comment> allSimpleNOTInlineComments = new ArrayList<>();
            // Descendant comments come first and the page's own are appended after them. For
            // example, 2 descendant comments and 3 page comments give a list of 5 with the page's
            // 3 at the end.
            for (Comment comment : allComments) {
                if (!comment.isInlineComment()) {
                    allSimpleNOTInlineComments.add(comment);
                }
            }
            allSimpleNOTInlineComments.addAll(currentPageSimpleNOTInlineComments);
            context.put("AllSimpleNOTInlineComments", allSimpleNOTInlineComments);

            final List<Comment> allInlineComments = new ArrayList<>();
            for (Comment comment : allComments) {
                if (comment.isInlineComment()) {
                    allInlineComments.add(comment);
                }
            }
            // Same ordering as above: inline comments from viewable descendants first, then the
            // page's own inline comments.
            allInlineComments.addAll(currentPageAllInlineComments);
            context.put("AllInlineComments", allInlineComments);

            final List<Comment> allInlineUnresolvedComments = new ArrayList<>();
            for (Comment comment : allComments) {
                if (comment.isInlineComment()
                && !comment.getStatus().isResolved()
                && !comment.getStatus().isDangling()) {
                    allInlineUnresolvedComments.add(comment);
                }
            }
            // The unresolved test repeats the page-only rule, so a comment's classification is the
            // same in both list variants.
            allInlineUnresolvedComments.addAll(currentPageInlineUnresolvedComments);
            context.put("AllInlineUnresolvedComments", allInlineUnresolvedComments);

            final List<Comment> allInlineResolvedComments = new ArrayList<>();
            for (Comment comment : allComments) {
                if (comment.isInlineComment()
                && comment.getStatus().isResolved()
                || (comment.isInlineComment()
                && comment.getStatus().isDangling())
                ) {
                    allInlineResolvedComments.add(comment);
                }
            }
            // Dangling inline comments from descendants are grouped with the resolved ones here,
            // matching the page-only list.
            allInlineResolvedComments.addAll(currentPageInlineResolvedComments);
            context.put("AllInlineResolvedComments", allInlineResolvedComments);



            // Others are used for template

            context.put("usersExtractorService", usersExtractorService);

            // Renders whichever template was chosen at the start of the call. The licensed and
            // unlicensed templates receive the same context.
            return velocityHelperService.getRenderedTemplate(TEMPLATE, context);
        } else {
            // The same message covers both a page that was not found and a user without VIEW
            // permission, so the output does not reveal which one applied.
            return "<b>You have no access to this page or it does not exist</b>";
        }
    }

    @Override
    public BodyType getBodyType() {
        // The macro takes no body, so the body argument of execute is never used.
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        // Block output means the rendered table is placed as its own block, not inline within a
        // paragraph.
        return OutputType.BLOCK;
    }
}
