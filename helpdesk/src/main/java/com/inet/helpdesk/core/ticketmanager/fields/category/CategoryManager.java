package com.inet.helpdesk.core.ticketmanager.fields.category;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Singleton manager for the category tree. The entry with ID 0 is the root: addDefaultData adds
 * it, and it can be neither removed nor updated. Stored names are trimmed and 1 to
 * CATEGORY_MAX_LENGTH characters long. Among active siblings, names must stay unique when compared
 * without regard to case or accents.
 */
public class CategoryManager extends GenericFieldsManager<CategoryVO> {
    /**
     * Maximum length of a single category name.
     */
    private static final int CATEGORY_MAX_LENGTH = CategoryVO.CATEGORY_MAX_LENGTH;

    private static CategoryManager manager = new CategoryManager();

    /**
     * Setting for taking over the resource of a category.
     */
    public static final ConfigValue<RESOURCE_TAKEOVER> RESOURCE_TAKEOVER_SETTING =
        new ConfigValue<RESOURCE_TAKEOVER>(HDConfigKeys.CATEGORY_RESOURCE_TAKEOVER) {
            @Override
            protected RESOURCE_TAKEOVER convert(@Nonnull String strValue) throws IllegalArgumentException {
                // valueOf matches the constant names exactly, so the configured value must use the
                // lower-case spelling. Any other text throws IllegalArgumentException.
                return RESOURCE_TAKEOVER.valueOf(strValue);
            }
        };

    /** Enum for resource takeover setting values. */
    public enum RESOURCE_TAKEOVER {
        /** Never take over the resource id from the category. */
        never,
        /** Take over the resource id from the category for a new ticket that has no resource set. */
        newticketnotset,
        /** Take over the resource on demand. */
        ondemand,
        /** Take over the resource and ask when a resource is already set on the ticket. */
        askifnotempty,
        /** Take over the resource always when the category is changed. */
        always;
    }

    private CategoryManager() {
        super(CategoryVO.class, "tblBetreffs");
    }

    /**
     * @return the instance
     */
    public static CategoryManager getInstance() {
        return manager;
    }

    /**
     * @see com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager#getIcon(int, int)
     */
    @Override
    public URL getIcon(int id, int size) {
        // Uses the same key 4 that getFieldTypeKeyForIcon returns, so change both together.
        return ServerPluginManager.getInstance().getSingleInstance(ImagesConnector.class)
                .getDataImage(4, String.valueOf(id), size);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @javax.annotation.Nullable
    protected Integer getFieldTypeKeyForIcon() {
        return 4;
    }

    /**
     * @see com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager#addDefaultData(java.util.Map)
     */
    @Override
    protected void addDefaultData(Map<Integer, CategoryVO> map) {
        // Root placeholder with ID 0 and an empty name. A parent ID of null or 0 refers to it.
        map.put(0, new CategoryVO(0, "", null, 0, false, false, null));
    }

    /**
     * Get category by its full path name. Include all categories.
     * <p>
     * Note: Active categories are preferred; if none matches, a deleted category with the same path is returned.
     *
     * @param path a {@link java.lang.String} object
     * @return a {@link com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO} object
     */
    public CategoryVO getCategoryByPath( String path ) {
        return getCategoryByPath(path, false);
    }

    /**
     * Get category by its full path name.
     * <p>
     * Note: When validOnly is true, deleted categories are not returned.
     *
     * @param path a {@link java.lang.String} object
     * @param validOnly only not deleted categories
     * @return a {@link com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO} object
     */
    public CategoryVO getCategoryByPath( String path, boolean validOnly ) {
        // A null path skips both searches, logs the warning and returns null.
        if( path != null ) {
            String normalizedPath = CategoryName.normalizePath(path);
            String pathKey = CategoryName.pathComparisonKey(path);
            // Active categories are searched first, so an active match always wins over a deleted
            // category with an equivalent path.
            Optional<CategoryVO> res = findCategoryByPath(getAll(true), normalizedPath, pathKey);
            if( res.isPresent() ) {
                return res.get();
            }

            if (!validOnly){
                // Search also the deleted entries.
                res = findCategoryByPath(getAll(false), normalizedPath, pathKey);
                if( res.isPresent() ) {
                    return res.get();
                }
            }
        }

        HDLogger.warn("No Category can be found for path: " + path);
        return null;
    }

    /**
     * An exact match of the trimmed path beats a match that only ignores case and accents.
     * Example: for "Sales\Cafe", a category "Sales\Cafe" is preferred over "sales\Café" even if
     * the latter comes first in the list.
     */
    private static Optional<CategoryVO> findCategoryByPath(List<CategoryVO> categories, String normalizedPath,
            String pathKey) {
        Optional<CategoryVO> exact = categories.stream()
                .filter(c -> CategoryName.normalizePath(c.getPath()).equals(normalizedPath))
                .findFirst();
        if (exact.isPresent()) {
            return exact;
        }

        // Fall back to a match that ignores case and accents.
        return categories.stream()
                .filter(c -> CategoryName.pathComparisonKey(c.getPath()).equals(pathKey))
                .findFirst();
    }

    /**
     * Get the category by its ID and return its path. Check technically valid categoryID.
     * <p>
     * Note: The path is also returned if the category is deleted.
     *
     * @param categoryID the category id
     * @return the path
     * @throws ServerDataException if no category exists for the categoryID
     */
    public String findCategoryPathOrThrow( @Nullable Integer categoryID ) throws ServerDataException {
        // A missing ID is not an error; it maps to the empty path.
        if( categoryID == null) {
            return "";
        }

        CategoryVO category = get(categoryID);
        if( category == null ) {
            String msg = String.format("category with ID = \"%d\" does not exist", categoryID);
            throw new ServerDataException(new IllegalArgumentException(msg));
        }
        return category.getPath();
    }

    /**
     * Find or create a category. Include all categories.
     * <p>
     * <p>Example:
     * <p>Expected value: Business\Accounting\Cashiers
     * <br>If a category of the path doesn't exist it will be created, else the id will be returned
     *
     * @param categoryPath the full path of the category
     * @return the id of this category
     * @throws java.sql.SQLException is thrown if the category couldn't be added
     */
    public Integer findOrCreateCategory(String categoryPath) throws SQLException {
        return findOrCreateCategory(categoryPath, false);
    }

    /**
     * Find or create a category.
     * <p>
     * A new category will be created in the database.
     *
     * <p>Example:
     * <p>Expected value: Business\Accounting\Cashiers
     * <br>If a category of the path doesn't exist it will be created, else the id will be returned
     *
     * @param categoryPath the full path of the category
     * @param createAsDeleted if the entry should create as deleted
     * @return the id of the category
     * @throws SQLException is thrown if the category couldn't be added
     */
    public Integer findOrCreateCategory(String categoryPath, boolean createAsDeleted)
                                                        throws SQLException {
        return findOrCreateCategory(categoryPath, createAsDeleted, false);
    }

    /**
     * Find or create a category.
     * <p>
     * A new category will be created in the database.
     * <p>
     * Note: When validOnly is true, deleted categories are not found and a new category is created instead.
     *
     * <p>Example:
     * <p>Expected value: Business\Accounting\Cashiers
     * <br>If a category of the path doesn't exist it will be created, else the id will be returned
     *
     * @param categoryPath the full path of the category
     * @param createAsDeleted if the entry should create as deleted
     * @param validOnly only not deleted categories
     * @return the id of the category
     * @throws SQLException is thrown if the category couldn't be added
     */
    public Integer findOrCreateCategory(String categoryPath, boolean createAsDeleted, boolean validOnly)
                                                                            throws SQLException {
        // Returns null when the path has no non-blank component, for example a path made only of
        // separators and spaces.
        List<String> splittedCategoryPath = splitIntoCategoryNames( categoryPath );
        if( splittedCategoryPath.isEmpty() ) {
            return null;
        }

        Integer categoryID = null;
        String currentPath = "";
        // Each prefix is looked up by its full path, so existing levels are reused and only the
        // missing levels are created below them. Example: with only "Business" present,
        // "Business\Accounting\Cashiers" creates Accounting under Business and Cashiers under
        // Accounting, then returns the ID of Cashiers.
        for( String categoryName : splittedCategoryPath ) {
            currentPath = currentPath.isEmpty() ? categoryName : currentPath + "\\" + categoryName;
            CategoryVO createdCategory = findOrCreateCategory( categoryName, currentPath, categoryID,
                                                                 createAsDeleted, validOnly);
            categoryID = createdCategory.getId();
        }

        return categoryID;
    }

    /**
     * Create a new category or return the existing category with the given path.
     * <p>
     * Note: When validOnly is true, deleted categories are not found.
     *
     * @param categoryName the category name
     * @param categoryPath the full path of the category
     * @param parentCategoryID the parent id
     * @param createAsDeleted if the entry should create as deleted
     * @param validOnly only not deleted categories
     * @return the found or new category
     * @throws SQLException is thrown when the category couldn't be added to the database
     */
    private CategoryVO findOrCreateCategory( String categoryName, String categoryPath,
                                             @Nullable Integer parentCategoryID,
                                             boolean createAsDeleted, boolean validOnly)
                                                    throws SQLException {
        // With validOnly false, a deleted category can be found here and is then reused as the
        // parent of the next level.
        CategoryVO category = getCategoryByPath(categoryPath, validOnly);
        if( category != null ) {
            return category;
        }

        // create new category
        parentCategoryID = parentCategoryID == null ? Integer.valueOf(0) : parentCategoryID;
        // ID -1 marks a category that does not exist yet. A null parent becomes the root 0.
        CategoryVO vo = new CategoryVO(-1, categoryName, parentCategoryID, 0, false, createAsDeleted, null);
        add(vo);
        return vo;
    }

    /**
     * Convert the given category in to a List of the single category names.
     *
     * @param value a {@link java.lang.String} object
     * @return a {@link java.util.ArrayList} object
     * @see java.lang.String#split(String)
     */
    private static List<String> splitIntoCategoryNames( String value ) {
        List<String> categoryNames = new ArrayList<>();
        // The separator is a single backslash, escaped once for Java and once for the regex.
        // Components are trimmed and blank ones dropped. Names longer than CATEGORY_MAX_LENGTH
        // (49) are cut to 49 characters instead of being rejected.
        for( String token : value.split("\\\\") ) {
            token = CategoryName.normalizeForStorage(token);
            if( !token.isEmpty() ) {
                if (token.length() > CATEGORY_MAX_LENGTH) {
                    // truncate to the maximum name length
                    token = token.substring(0, CATEGORY_MAX_LENGTH);
                }
                categoryNames.add(token);
            }
        }
        return categoryNames;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setDataFromResult(ResultSet rs, CategoryVO instance)
                                throws SQLException, IllegalAccessException {
        super.setDataFromResult(rs, instance);
        // The fields were just replaced from the row, so any cached path built from the old name
        // or parent is stale.
        instance.resetPath();
    }

    /**
     * Get a map which contains the category Id as key and category Name(full path) as value
     *
     * @param onlyActiveEntries true, if only not deleted entries will be in the map. false, if all entries in the map.
     * @return a {@link java.util.Map} object
     */
    public Map<Integer, String> getAllPathNames(boolean onlyActiveEntries) {
        List<CategoryVO> all = CategoryManager.getInstance().getAll(onlyActiveEntries);
        return all.stream()
                .collect(Collectors.toMap(c -> c.getId(), c -> c.getPath()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CategoryVO remove(int id) throws SQLException {
        // ID 0 is the root placeholder from addDefaultData.
        if( id == 0 ) {
            throw new IllegalArgumentException("cannot delete root category");
        }

        return super.remove(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int add(CategoryVO vo) throws SQLException {
        // Trimming must come first. A name of only spaces then becomes empty and is rejected, and
        // the sibling check compares the stored form.
        vo.normalizeNameForStorage();
        validateNormalizedName(vo);
        ensureActiveSiblingNameAvailable(vo);
        return super.add(vo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(CategoryVO vo) throws SQLException {
        if( vo.getId() == 0 ) {
            throw new IllegalArgumentException("cannot update root category");
        }

        vo.normalizeNameForStorage();
        validateNormalizedName(vo);
        ensureActiveSiblingNameAvailable(vo);
        CategoryVO old = get(vo.getId());
        // Computed before super.update, because afterwards get may already return the new values.
        // Renames and moves change the path of every descendant; other field changes do not.
        boolean descendantPathsAffected = old != null
                && (!Objects.equals(old.getDisplayValue(), vo.getDisplayValue())
                || !Objects.equals(old.getParentCategoryID(), vo.getParentCategoryID()));
        super.update(vo);
        if (descendantPathsAffected) {
            // The cached paths of the category and its descendants are outdated.
            CategoryVO updated = get(vo.getId());
            if (updated != null) {
                updated.resetPath();
            }
            resetDescendantPaths(vo.getId());
        }
    }

    /**
     * Persists a complete category hierarchy proposal in one atomic batch. Changed
     * categories are first moved to temporary names, then new categories are added
     * and existing ones are updated to their final values.
     *
     * @param proposed final category forest, possibly containing negative IDs for new categories
     * @return mapping from proposal IDs to persisted IDs, including
     *         the root category ID zero
     * @throws SQLException on any database error
     */
    public Map<Integer, Integer> applyHierarchyChanges(Collection<CategoryVO> proposed)
            throws SQLException {
        // The steps must run in this order. Parking the changed rows first lets them swap or reuse
        // each other's names. In ordered, a parent must come before its children; otherwise
        // resolvePersistedId throws IllegalStateException.
        return executeAtomicBatch(() -> {
            List<CategoryVO> persisted = getAll(false);
            List<CategoryVO> ordered =
                    CategoryHierarchy.validateAndOrder(proposed, persisted);
            // Snapshot of the state at the start of the batch.
            Map<Integer, CategoryVO> persistedSnapshot = persisted.stream().collect(Collectors.toMap(
                    CategoryVO::getId, CategoryManager::copy));
            Map<Integer, Integer> persistedIds = new LinkedHashMap<>();
            // The root maps to itself so that top-level categories resolve their parent.
            persistedIds.put(0, 0);

            // A changed category may take over the name of another changed category.
            // Parking every changed row on a generated name avoids sibling name conflicts.
            stageHierarchyChanges(ordered, persistedSnapshot);

            // Add new categories; negative IDs are mapped to the generated IDs.
            for (CategoryVO category : ordered) {
                int logicalId = category.getId();
                // Existing IDs keep their value; only negative proposal IDs get a generated ID.
                if (logicalId >= 0) {
                    persistedIds.put(logicalId, logicalId);
                    continue;
                }

                int parentId = resolvePersistedId(category.getParentCategoryID(), persistedIds);
                CategoryVO inserted = new CategoryVO(-1, category.getDisplayValue(), parentId,
                        category.getResourceID(), category.isHidden(), category.isDeleted(),
                        category.getAbsender());
                // add trims and validates the name and rejects an equivalent active sibling. The
                // changed rows are already parked, so they cannot clash here.
                int generatedId = add(inserted);
                persistedIds.put(logicalId, generatedId);
            }

            for (CategoryVO category : ordered) {
                // New categories were inserted with their final values above, and the root is
                // never updated.
                if (category.getId() <= 0) {
                    continue;
                }
                int parentId = resolvePersistedId(category.getParentCategoryID(), persistedIds);
                CategoryVO finalValue = new CategoryVO(category.getId(), category.getDisplayValue(),
                        parentId, category.getResourceID(), category.isHidden(),
                        category.isDeleted(), category.getAbsender());
                // Parked rows always differ by their temporary name, so they are always written
                // back. Unchanged rows cause no update.
                if (!samePersistedValue(finalValue, get(category.getId()))) {
                    update(finalValue);
                }
            }
            // Names and parents may have changed in several steps, so every cached path is
            // discarded.
            getAll(false).forEach(CategoryVO::resetPath);

            return persistedIds;
        });
    }


    /**
     * Move existing categories that are renamed, moved or deactivated to unique
     * temporary names.
     */
    private void stageHierarchyChanges(List<CategoryVO> ordered,
                                       Map<Integer, CategoryVO> persistedSnapshot)
            throws SQLException {
        // Temporary names must differ from every current and every proposed name. They are
        // compared with the same case- and accent-insensitive rule used for siblings.
        List<String> unavailableNames = persistedSnapshot.values().stream()
                .map(CategoryVO::getDisplayValue)
                .collect(Collectors.toCollection(ArrayList::new));
        ordered.stream().map(CategoryVO::getDisplayValue).forEach(unavailableNames::add);

        for (CategoryVO category : ordered) {
            if (category.getId() <= 0) {
                continue;
            }

            // Only existing rows that are renamed, moved or deactivated are parked. Rows missing
            // from the snapshot are left alone.
            CategoryVO old = persistedSnapshot.get(category.getId());
            boolean isBeingDeactivated = old != null && !old.isDeleted()
                    && category.isDeleted();
            if (old == null || (!isBeingDeactivated
                    && Objects.equals(old.getDisplayValue(), category.getDisplayValue())
                    && Objects.equals(old.getParentCategoryID(), category.getParentCategoryID()))) {
                continue;
            }

            String temporaryName;
            // The name has at most 48 characters: 5 for "_tmp_", up to 10 digits of a positive int
            // ID, 1 underscore and 32 hex digits. It therefore passes the 49-character limit.
            do {
                temporaryName = "_tmp_" + category.getId() + "_"
                        + UUID.randomUUID().toString().replace("-", "");
            } while (containsEquivalentName(unavailableNames, temporaryName));
            unavailableNames.add(temporaryName);

            // Only the name changes here. Parent, flags and absender keep their old values until
            // the final update.
            update(new CategoryVO(old.getId(), temporaryName, old.getParentCategoryID(),
                    old.getResourceID(), old.isHidden(), old.isDeleted(), old.getAbsender()));
        }
    }

    private static boolean containsEquivalentName(List<String> unavailableNames, String candidate) {
        for (String unavailableName : unavailableNames) {
            if (CategoryName.equivalent(unavailableName, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean samePersistedValue(CategoryVO first, CategoryVO second) {
        // Compares only stored fields; the cached path is ignored.
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return first.getId() == second.getId()
                && Objects.equals(first.getParentCategoryID(), second.getParentCategoryID())
                && first.getResourceID() == second.getResourceID()
                && first.isHidden() == second.isHidden()
                && first.isDeleted() == second.isDeleted()
                && Objects.equals(first.getDisplayValue(), second.getDisplayValue())
                && sameOptionalText(first.getAbsender(), second.getAbsender());
    }

    /**
     * Null and empty absender count as equal here, so that difference alone causes no update.
     */
    private static boolean sameOptionalText(String first, String second) {
        return Objects.equals(first, second)
                || (first != null && first.isEmpty() && second == null)
                || (first == null && second != null && second.isEmpty());
    }

    /**
     * Ensures that no active sibling of a not deleted category has an equivalent name.
     */
    private void ensureActiveSiblingNameAvailable(CategoryVO candidate) {
        // Deleted categories are exempt. Any number of deleted siblings may share a name, and a
        // category can be stored as deleted while an active sibling has its name.
        if (candidate.isDeleted()) {
            return;
        }

        // A null parent counts as the root 0, the same as the stored default.
        int parentId = candidate.getParentCategoryID() == null
                ? 0
                : candidate.getParentCategoryID().intValue();

        for (CategoryVO existing : getAll(true)) {
            // Skipping the candidate's own ID lets an update keep its current name.
            if (existing.getId() == candidate.getId()) {
                continue;
            }

            int existingParentId = existing.getParentCategoryID() == null
                    ? 0
                    : existing.getParentCategoryID().intValue();

            if (!existing.isDeleted()
                    && existingParentId == parentId
                    && CategoryName.equivalent(existing.getDisplayValue(), candidate.getDisplayValue())) {
                throw new IllegalArgumentException("Not allowed to add or update a category "
                        + "whose active sibling has the same name.");
            }
        }
    }

    /**
     * A category name must not be empty and must not exceed the maximum length
     * after whitespace trimming.
     */
    private static void validateNormalizedName(CategoryVO category) {
        String name = category.getDisplayValue();
        // Expects a name already trimmed by normalizeNameForStorage. getDisplayValue maps null to
        // "", so a null name is rejected as empty.
        if (name.isEmpty() || name.length() > CATEGORY_MAX_LENGTH) {
            throw new IllegalArgumentException(
                    "Category name must contain between 1 and " + CATEGORY_MAX_LENGTH + " characters.");
        }
    }

    private static int resolvePersistedId(Integer logicalId, Map<Integer, Integer> persistedIds) {
        // A null parent resolves to the root ID 0.
        int normalizedId = logicalId == null ? 0 : logicalId.intValue();
        Integer persistedId = persistedIds.get(normalizedId);
        if (persistedId == null) {
            throw new IllegalStateException("Parent category " + normalizedId
                    + " has not been persisted yet");
        }
        return persistedId;
    }

    private static CategoryVO copy(CategoryVO category) {
        return new CategoryVO(category.getId(), category.getDisplayValue(),
                category.getParentCategoryID(), category.getResourceID(), category.isHidden(),
                category.isDeleted(), category.getAbsender());
    }

    /**
     * Discards the cached paths of all descendants of the given category.
     */
    void resetDescendantPaths(int parentCategoryId) {
        // Walks every category, including deleted ones, because they cache paths too.
        for (CategoryVO category : getAll(false)) {
            if (isDescendantOf(category, parentCategoryId)) {
                category.resetPath();
            }
        }
    }

    private boolean isDescendantOf(CategoryVO category, int ancestorCategoryId) {
        Set<Integer> visitedIds = new HashSet<>();
        Integer parentId = category.getParentCategoryID();
        // visitedIds stops the walk on a parent cycle, and an ID of 0 or less ends it at the root.
        // A parent that cannot be found ends it with false.
        while (parentId != null && parentId.intValue() > 0 && visitedIds.add(parentId)) {
            if (parentId.intValue() == ancestorCategoryId) {
                return true;
            }
            CategoryVO parent = get(parentId);
            if (parent == null) {
                return false;
            }
            parentId = parent.getParentCategoryID();
        }
        return false;
    }
}
