/*
 * Checks a full proposed set of categories against the persisted set and returns it in an order
 * where each parent comes before its children, or throws ValidationException naming the failing
 * rule and category. validateAndOrder runs the checks in a fixed sequence: unique ids,
 * completeness and root, references and names, cycles, sibling names. Each check relies on the
 * ones before it. Categories hang off a pseudo-root with id 0, and a null parent id counts as that
 * root. getDescendantIds is a separate helper that walks the same parent links downward.
 */
package com.inet.helpdesk.core.ticketmanager.fields.category;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Central rules for persisted category hierarchies.
 */
public final class CategoryHierarchy
{
    /**
     * Each constant names one rule; the exception carries the constant so callers can react
     * without parsing the message.
     */
    public enum Violation
    {
        /** More than one proposed category uses the same id. */
        DUPLICATE_ID,
        /** A persisted category is missing from the proposal. */
        MISSING_CATEGORY,
        /** A non-root proposed category does not exist in the persistent state, or a category is null. */
        UNKNOWN_CATEGORY,
        /** A proposed category points to a parent that is not present. */
        UNKNOWN_PARENT,
        /** An active category is attached below an inactive parent. */
        INACTIVE_PARENT,
        /** A persisted inactive category was changed. */
        INACTIVE_CATEGORY_CHANGED,
        /** Following parent links would lead back to the same category. */
        CYCLE,
        /** Two active categories below one parent use the same effective name. */
        DUPLICATE_SIBLING_NAME,
        /** A non-root category has an empty or too long effective name. */
        INVALID_NAME,
        /** The root is missing or differs from the persisted root. */
        ROOT_CHANGED
    }

    /** Invalid category write that identifies the offending category. */
    public static final class ValidationException extends IllegalArgumentException
    {
        private static final long serialVersionUID = 1L;

        private final Violation violation;

        private final int categoryId;

        /**
         * The path fields are filled only for some violations (inactive change, inactive parent,
         * duplicate sibling name) and are null otherwise.
         */
        private final String categoryPath;

        private final String parentPath;

        private final String conflictingCategoryPath;

        ValidationException( Violation violation, int categoryId )
        {
            this( violation, categoryId, null, null );
        }

        ValidationException( Violation violation, int categoryId, String categoryPath, String parentPath )
        {
            this( violation, categoryId, categoryPath, parentPath, null );
        }

        ValidationException( Violation violation, int categoryId, String categoryPath, String parentPath,
                String conflictingCategoryPath )
        {
            // The message is the violation constant followed by the id, e.g. "CYCLE for category
            // 7"; paths are not included.
            super( violation + " for category " + categoryId );
            this.violation = violation;
            this.categoryId = categoryId;
            this.categoryPath = categoryPath;
            this.parentPath = parentPath;
            this.conflictingCategoryPath = conflictingCategoryPath;
        }

        public Violation getViolation()
        {
            return violation;
        }

        public int getCategoryId()
        {
            return categoryId;
        }

        public String getCategoryPath()
        {
            return categoryPath;
        }

        public String getParentPath()
        {
            return parentPath;
        }

        public String getConflictingCategoryPath()
        {
            return conflictingCategoryPath;
        }
    }

    /**
     * Static helpers only; no instances.
     */
    private CategoryHierarchy()
    {
    }

    /**
     * Validates a proposed category collection and returns it in dependency order.
     *
     * @param proposed the complete desired state including inactive categories
     * @param persisted the complete current state including inactive categories
     * @return the proposed categories with the pseudo-root first and parents before children
     */
    public static @Nonnull List<CategoryVO> validateAndOrder( @Nonnull Collection<CategoryVO> proposed,
            @Nonnull Collection<CategoryVO> persisted )
    {
        // Ids must be unique in both sets before anything else, since every later step looks
        // categories up by id. The proposed map keeps input order, which decides the order of
        // unrelated categories in the result.
        LinkedHashMap<Integer,CategoryVO> proposedById = toUniqueMap( proposed );
        Map<Integer,CategoryVO> persistedById = toUniqueMap( persisted );
        validateCompletenessAndRoot( proposedById, persistedById );
        validateReferencesAndNames( proposedById, persistedById );
        // Cycles are checked only after every parent is known to exist, and before ordering,
        // because addWithParents would recurse forever on a cycle.
        validateCycles( proposedById );
        validateSiblingNames( proposedById );

        List<CategoryVO> ordered = new ArrayList<>( proposedById.size() );
        Set<Integer> added = new HashSet<>();
        // The root is known to be present here because validateCompletenessAndRoot has passed.
        CategoryVO root = proposedById.get( Integer.valueOf( 0 ) );
        ordered.add( root );
        added.add( Integer.valueOf( 0 ) );
        // Walking in input order and pulling in parents first means a child listed before its
        // parent still lands after it.
        for( CategoryVO category : proposedById.values() )
        {
            addWithParents( category, proposedById, added, ordered );
        }
        return ordered;
    }

    /**
     * Returns all descendants of the given category in depth-first order.
     */
    public static @Nonnull Set<Integer> getDescendantIds( @Nonnull Collection<CategoryVO> categories, int ancestorId )
    {
        Map<Integer,List<Integer>> childrenByParent = new HashMap<>();
        for( CategoryVO category : categories )
        {
            // Root categories with a null parent are grouped under 0, so the root itself ends up
            // listed as its own child.
            Integer parentId = normalizedParentId( category );
            childrenByParent.computeIfAbsent( parentId, ignored -> new ArrayList<>() ).add( Integer.valueOf( category.getId() ) );
        }
        Set<Integer> descendants = new LinkedHashSet<>();
        addDescendants( ancestorId, childrenByParent, descendants );
        // Removes the ancestor in case it was reached through a loop or is the root filed under
        // itself.
        descendants.remove( Integer.valueOf( ancestorId ) );
        return descendants;
    }

    private static LinkedHashMap<Integer,CategoryVO> toUniqueMap( Collection<CategoryVO> categories )
    {
        LinkedHashMap<Integer,CategoryVO> result = new LinkedHashMap<>();
        for( CategoryVO category : categories )
        {
            // A null entry is reported as UNKNOWN_CATEGORY with id 0, since it has no id of its
            // own.
            if( category == null )
            {
                throw new ValidationException( Violation.UNKNOWN_CATEGORY, 0 );
            }
            Integer id = Integer.valueOf( category.getId() );
            // putIfAbsent returns the earlier entry, so the second category with an id is the one
            // reported.
            if( result.putIfAbsent( id, category ) != null )
            {
                throw new ValidationException( Violation.DUPLICATE_ID, category.getId() );
            }
        }
        return result;
    }

    private static void validateCompletenessAndRoot( Map<Integer,CategoryVO> proposedById, Map<Integer,CategoryVO> persistedById )
    {
        CategoryVO persistedRoot = persistedById.get( Integer.valueOf( 0 ) );
        CategoryVO proposedRoot = proposedById.get( Integer.valueOf( 0 ) );
        // The proposed root must equal the persisted one by CategoryVO.equals, so the root can
        // never be edited through this path.
        if( persistedRoot == null || proposedRoot == null || !persistedRoot.equals( proposedRoot ) )
        {
            throw new ValidationException( Violation.ROOT_CHANGED, 0 );
        }
        // The proposal must contain every persisted category and no unknown non-root category.
        for( Integer persistedId : persistedById.keySet() )
        {
            if( !proposedById.containsKey( persistedId ) )
            {
                throw new ValidationException( Violation.MISSING_CATEGORY, persistedId.intValue() );
            }
        }
        for( Integer proposedId : proposedById.keySet() )
        {
            // Only positive ids must already be persisted; ids of zero or below are not rejected
            // here even when they have no persisted counterpart.
            if( proposedId.intValue() > 0 && !persistedById.containsKey( proposedId ) )
            {
                throw new ValidationException( Violation.UNKNOWN_CATEGORY, proposedId.intValue() );
            }
        }
    }

    /**
     * Skips the root. For each category it checks the inactive-edit rule, then the name, then the
     * parent, and stops at the first failure.
     */
    private static void validateReferencesAndNames( Map<Integer,CategoryVO> proposedById, Map<Integer,CategoryVO> persistedById )
    {
        for( CategoryVO category : proposedById.values() )
        {
            if( category.getId() == 0 )
            {
                continue;
            }
            CategoryVO old = persistedById.get( Integer.valueOf( category.getId() ) );
            // This applies only when the category stays inactive; reactivating it (old deleted,
            // proposed active) is not blocked here.
            if( old != null && old.isDeleted() && category.isDeleted() && !sameInactiveValue( old, category ) )
            {
                throw new ValidationException( Violation.INACTIVE_CATEGORY_CHANGED, category.getId(),
                        buildPath( category, proposedById ), null );
            }
            // The name is checked only for categories with no persisted counterpart or whose
            // normalized name changed, so an unchanged stored name is never rejected.
            if( old == null
                    || !java.util.Objects.equals( CategoryName.normalizeForStorage( old.getDisplayValue() ),
                            CategoryName.normalizeForStorage( category.getDisplayValue() ) ) )
            {
                String name = category.getDisplayValue();
                String normalizedName = CategoryName.normalizeForStorage( name );
                // The limit applies after normalization: 49 characters pass, 50 fail.
                if( normalizedName.isEmpty() || normalizedName.length() > 49 )
                {
                    throw new ValidationException( Violation.INVALID_NAME, category.getId() );
                }
            }

            Integer parentId = normalizedParentId( category );
            CategoryVO parent = proposedById.get( parentId );
            // Runs after the completeness check, so a missing parent means the id is absent from
            // the proposal entirely.
            if( parent == null )
            {
                throw new ValidationException( Violation.UNKNOWN_PARENT, category.getId() );
            }
            // An inactive category may sit under an active parent, but not the other way round.
            if( !category.isDeleted() && parent.isDeleted() )
            {
                throw new ValidationException( Violation.INACTIVE_PARENT, category.getId(),
                        buildPath( category, proposedById ), buildPath( parent, proposedById ) );
            }
        }
    }

    /**
     * Depth-first walk up the parent links. complete holds ids already shown to reach the root, so
     * each chain is followed at most once over the whole run.
     */
    private static void validateCycles( Map<Integer,CategoryVO> proposedById )
    {
        Set<Integer> complete = new HashSet<>();
        Set<Integer> visiting = new HashSet<>();
        for( CategoryVO category : proposedById.values() )
        {
            visitForCycle( category.getId(), proposedById, visiting, complete );
        }
    }

    /**
     * visiting holds the ids on the current upward chain. Meeting one of them again is a cycle.
     * Example: 1 with parent 2 and 2 with parent 1 fails when 1 is reached a second time.
     */
    private static void visitForCycle( int categoryId, Map<Integer,CategoryVO> proposedById, Set<Integer> visiting,
            Set<Integer> complete )
    {
        Integer id = Integer.valueOf( categoryId );
        if( complete.contains( id ) )
        {
            return;
        }
        if( !visiting.add( id ) )
        {
            throw new ValidationException( Violation.CYCLE, categoryId );
        }
        CategoryVO category = proposedById.get( id );
        // The walk stops at the root, because the root's parent normalizes to 0 and would
        // otherwise count as a loop to itself.
        if( category != null && category.getId() != 0 )
        {
            visitForCycle( normalizedParentId( category ), proposedById, visiting, complete );
        }
        visiting.remove( id );
        complete.add( id );
    }

    /**
     * Inactive categories and the root are left out, so an inactive category may share a name with
     * an active sibling.
     */
    private static void validateSiblingNames( Map<Integer,CategoryVO> proposedById )
    {
        Map<Integer,List<CategoryVO>> siblingsByParent = new HashMap<>();
        for( CategoryVO category : proposedById.values() )
        {
            if( category.getId() == 0 || category.isDeleted() )
            {
                continue;
            }
            siblingsByParent.computeIfAbsent( normalizedParentId( category ), ignored -> new ArrayList<>() ).add( category );
        }
        for( List<CategoryVO> siblings : siblingsByParent.values() )
        {
            Map<String,CategoryVO> categoryByName = new HashMap<>();
            for( CategoryVO category : siblings )
            {
                String nameKey = CategoryName.comparisonKey( category.getDisplayValue() );
                // comparisonKey decides which names clash. The category met first in input order
                // is reported as the conflicting one, and the later one as the offender.
                CategoryVO conflicting = categoryByName.putIfAbsent( nameKey, category );
                if( conflicting != null )
                {
                    throw new ValidationException( Violation.DUPLICATE_SIBLING_NAME, category.getId(),
                            buildPath( category, proposedById ), null, buildPath( conflicting, proposedById ) );
                }
            }
        }
    }

    /**
     * Compares parent, resource, hidden and deleted flags, sender and normalized name; any
     * difference counts as changing an inactive category.
     */
    private static boolean sameInactiveValue( CategoryVO old, CategoryVO proposed )
    {
        return java.util.Objects.equals( old.getParentCategoryID(), proposed.getParentCategoryID() )
                && old.getResourceID() == proposed.getResourceID()
                && old.isHidden() == proposed.isHidden()
                && old.isDeleted() == proposed.isDeleted()
                && sameOptionalText( old.getAbsender(), proposed.getAbsender() )
                && java.util.Objects.equals( CategoryName.normalizeForStorage( old.getDisplayValue() ),
                        CategoryName.normalizeForStorage( proposed.getDisplayValue() ) );
    }

    /**
     * Null and the empty string count as equal, so "" versus null passes while "a" versus null
     * does not.
     */
    private static boolean sameOptionalText( String first, String second )
    {
        return java.util.Objects.equals( first, second )
                || ( first != null && first.isEmpty() && second == null )
                || ( first == null && second != null && second.isEmpty() );
    }

    /**
     * Builds a readable path from the top down without the root, e.g. "Hardware / Printer" for
     * Printer under Hardware. Empty names are skipped.
     */
    private static String buildPath( CategoryVO category, Map<Integer,CategoryVO> proposedById )
    {
        List<String> names = new ArrayList<>();
        Set<Integer> visited = new HashSet<>();
        CategoryVO current = category;
        // The visited set stops the walk on loops, because paths can be built before
        // validateCycles has run.
        while( current != null && current.getId() != 0 && visited.add( Integer.valueOf( current.getId() ) ) )
        {
            String name = current.getDisplayValue();
            if( name != null && !name.isEmpty() )
            {
                names.add( name );
            }
            current = proposedById.get( normalizedParentId( current ) );
        }
        // Names are collected child-first while walking up, so they are reversed to put the
        // top-level name first.
        java.util.Collections.reverse( names );
        return String.join( " / ", names );
    }

    /**
     * Appends the category after all its ancestors, recursing upward first. The added set keeps
     * each category to one entry.
     */
    private static void addWithParents( CategoryVO category, Map<Integer,CategoryVO> proposedById, Set<Integer> added,
            List<CategoryVO> ordered )
    {
        Integer id = Integer.valueOf( category.getId() );
        if( added.contains( id ) )
        {
            return;
        }
        // The root is never reached through this recursion, because it is marked as added before
        // the loop starts.
        CategoryVO parent = proposedById.get( normalizedParentId( category ) );
        if( parent != null )
        {
            addWithParents( parent, proposedById, added, ordered );
        }
        // The added check is repeated after the recursion, since the ancestor walk may already
        // have added this id.
        if( added.add( id ) )
        {
            ordered.add( category );
        }
    }

    /**
     * Recursion is guarded by descendants.add, so a loop in the links ends instead of recursing
     * without end.
     */
    private static void addDescendants( int parentId, Map<Integer,List<Integer>> childrenByParent, Set<Integer> descendants )
    {
        for( Integer childId : childrenByParent.getOrDefault( Integer.valueOf( parentId ), java.util.Collections.emptyList() ) )
        {
            if( descendants.add( childId ) )
            {
                addDescendants( childId.intValue(), childrenByParent, descendants );
            }
        }
    }

    /**
     * Maps a missing parent to the pseudo-root id 0, so top-level categories and the root share
     * one parent key.
     */
    private static Integer normalizedParentId( CategoryVO category )
    {
        Integer parentId = category.getParentCategoryID();
        return parentId == null ? Integer.valueOf( 0 ) : parentId;
    }
}
