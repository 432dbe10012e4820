/*
 * Groups tickets by category into a tree of subviews with one node per category path, where
 * categories sharing a path are merged into one node that holds all their IDs. getSubViews builds
 * the tree once from the root level through recursive calls to addSubCategories. When a node is
 * itself the parent, getSubViews hands back that node's stored children. A node's filter ID is the
 * node itself, so patchSearchCommand reads its IDs and children to build an IN condition on
 * categoryid, either for the node alone or for its whole subtree, depending on the hide-subnode
 * setting. getConditionSupplier rebuilds the same condition from the Base64 path carried in a
 * subview ID.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewSearchEvaluationContext;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;

import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CategorySubViewGrouping extends SimpleSubViewGrouping {

    @Nonnull
    public static final CategorySubViewGrouping INSTANCE = new CategorySubViewGrouping();

    public CategorySubViewGrouping() {
        super("categoryid");
    }

    @Override
    public boolean supportsHideSubnodeTickets() {
        return true;
    }

    @Override
    public @Nullable List<SubView<?>> getSubViews(@Nonnull TicketViewFactory parent, @Nonnull GUID accountID, Locale locale, @Nonnull Set<Integer> ticketIDs, @Nonnull TicketViewSearchEvaluationContext searchContext) {
        // Child nodes were built together with the top level, so a category subview parent just
        // returns its stored children without reading categories again.
        if (parent instanceof CategorySubView) {
            return ((CategorySubView)parent).subViews;
        }

        // get all categories with path
        List<CategoryVO> categoryVOs = CategoryManager.getInstance().getAll(false);
        // Sorting uses a collator for the thread's client locale rather than the locale argument,
        // so names are ordered by language rules instead of raw character codes.
        Collator collator = Collator.getInstance(ClientLocale.getThreadLocale());
        Comparator<? super SubView<?>> comparator = (a, b) -> collator.compare(a .getDisplayName(), b.getDisplayName());
        List<SubView<?>> subViews = new ArrayList<>();
        // The walk starts at parent ID 0, so only categories whose parent chain reaches 0 end up
        // in the tree. The path map is shared across the whole recursion, so a path seen anywhere
        // is merged into the same node.
        addSubCategories(Integer.valueOf(0), categoryVOs, parent, subViews, new HashMap<>(), comparator);
        return subViews;
    }

    /**
     * Moves every child of categoryID out of all and into subviews, descending depth first into
     * each child before looking for its next sibling. Each found category is removed from all, so
     * it is placed once and later scans get shorter.
     */
    private static void addSubCategories(@Nonnull Integer categoryID, List<CategoryVO> all, @Nonnull TicketViewFactory parent, @Nonnull List<SubView<?>> subviews, HashMap<String, CategorySubView> pathViewMap, @Nonnull Comparator<? super SubView<?>> comparator) {
        top:
        while(true) {
            for (Iterator<CategoryVO> iterator = all.iterator(); iterator.hasNext(); ) {
                CategoryVO categoryVO = iterator.next();
                if (categoryID.equals(categoryVO.getParentCategoryID())) {
                    iterator.remove();
                    final Integer id = categoryVO.getId();
                    // A second category with an already seen path adds its ID to the existing
                    // node, and its own children are then added below that same node.
                    CategorySubView subVid = pathViewMap.get(categoryVO.getPath());
                    if (subVid == null) {
                        ArrayList<Integer> ids = new ArrayList<>();
                        ids.add(id);
                        subVid = new CategorySubView(parent, ids, categoryVO.getPath(), categoryVO.getDisplayValue());
                        subviews.add(subVid);
                        pathViewMap.put(categoryVO.getPath(), subVid);
                    } else {
                        subVid.getChildID().add(id);
                    }
                    // Every node, however deep, is built with the same parent that getSubViews
                    // received, not with the node above it.
                    addSubCategories(id, all, parent, subVid.subViews, pathViewMap, comparator);
                    // The recursive call removed entries from the shared list, so the current
                    // iterator can no longer be used and the scan restarts from the front.
                    // Example: with children 3 and 5 of 0 and child 7 of 3, finding 3 recurses and
                    // removes 7, then the restarted scan finds 5.
                    continue top;
                }
            }
            // Reached only once no child of categoryID is left, so each level is sorted after all
            // its nodes, merged ones included, are in place.
            subviews.sort(comparator);
            return;
        }
    }

    @Override
    public void patchSearchCommand(Object id, @Nonnull SearchCommand command, @Nonnull GUID accountID, @Nonnull TicketViewSearchEvaluationContext searchContext) {
        // The filter ID of a category subview is the subview itself, so the cast gives access to
        // its IDs and children.
        CategorySubView subview = (CategorySubView)id;
        SearchCondition condition;
        if (subview.isHideSubnodeTickets()) {
            // With subnode tickets hidden, only the categories sharing this node's path match.
            condition = new SearchCondition("categoryid", SearchTermOperator.IN, subview.getChildID());
        } else {
            HashSet<Integer> ids = new HashSet<>();
            addSubIDs(subview, ids);
            condition = new SearchCondition("categoryid", SearchTermOperator.IN, ids);
        }
        command.getSearchExpression().add(condition);
    }

    /**
     * Collects the IDs of this node and of every node below it, and the set collapses duplicates.
     */
    private static void addSubIDs(CategorySubView subview, HashSet<Integer> ids) {
        ids.addAll((Collection<Integer>)subview.getChildID());
        for (SubView<?> subSubview : subview.subViews) {
            addSubIDs((CategorySubView)subSubview, ids);
        }
    }

    @Override
    protected @Nullable Supplier<SearchExpression> getConditionSupplier(@Nonnull String subID, boolean hideSubnodeTickets) {
        List<CategoryVO> categoryVOs = CategoryManager.getInstance().getAll(false);
        HashSet<Integer> ids = new HashSet<>();
        // The sub ID is the part that getID encoded from the path with URL-safe Base64 without
        // padding. Decoding gives the path back, and every category with exactly that path adds
        // its ID. If none matches, the IN condition gets an empty set.
        String path = new String(Base64.getUrlDecoder().decode(subID), StandardCharsets.UTF_8);
        for (CategoryVO categoryVO : categoryVOs) {
            if (path.equals(categoryVO.getPath())) {
                ids.add(categoryVO.getId());
            }
        }
        if (!hideSubnodeTickets) {
            // add all children
            int lasSize;
            // Adds the children of already collected IDs until a full pass adds nothing. Example:
            // the path matches 5, 7 has parent 5 and 9 has parent 7. If 9 is scanned before 7, the
            // first pass adds only 7, the second adds 9, and the third adds nothing and ends the
            // loop.
            do {
                lasSize = ids.size();
                for (Iterator<CategoryVO> iterator = categoryVOs.iterator(); iterator.hasNext(); ) {
                    CategoryVO category = iterator.next();
                    if (ids.contains(category.getParentCategoryID())) {
                        ids.add(category.getId());
                    }
                }
            } while(lasSize < ids.size());
        }

        return () -> new SearchCondition("categoryid", SearchTermOperator.IN, ids);
    }

    /**
     * One node per category path. Its value is the list of category IDs that share the path, and
     * the list grows as duplicates are merged.
     */
    static class CategorySubView extends SubView<List<Integer>> {

        @Nonnull
        private final List<SubView<?>> subViews = new ArrayList<>();
        private String path;

        /**
         * @param parent
         *            parent of this subview
         * @param childID
         *            the category IDs that share this path
         * @param path
         *            path related to this subview
         * @param displayName
         *            display name for the subview
         */
        @SuppressWarnings("null")
        public CategorySubView(@Nonnull TicketViewFactory parent, List<Integer> childID, String path, String displayName) {
            super(parent, CategorySubViewGrouping.INSTANCE, childID, displayName, null, null);
            this.path = path;
        }

        @Override
        public @Nonnull String getID() {
            // The path is encoded because it can hold any characters, and the URL-safe Base64
            // alphabet has no dot, so the dot cleanly separates the parent ID from this node's
            // part. Nested nodes share the top parent, so the ID is that parent's ID plus the
            // encoded path at any depth.
            return getParent().getID() + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(this.path.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public Object getFilterID() {
            // Returning the node itself lets patchSearchCommand reach both its IDs and its
            // children.
            return this;
        }

        @Override
        public @Nullable SubViewGroupingDefinition getSubViewGrouping() {
            return CategorySubViewGrouping.INSTANCE;
        }

        @Override
        public boolean isHideSubnodeTickets() {
            // All nodes share the parent passed to getSubViews, so that parent's setting applies
            // to every category level.
            return getParent().isHideSubnodeTickets();
        }
    }
}
