package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * {@link ConfigProperty} for managing the category table.
 * Wires dynamically generated row actions that operate within the in-memory {@link ConfigStructureSettings}
 * staging buffer.
 */
@JsonData
public class CategoryListConfigProperty extends ItemListConfigProperty
{

    /**
     * Functional interface to resolve the display name of a resource for this configuration.
     */
    public interface PathNameResolver {
        /**
         * Resolves the given resource id to a readable form.
         * 
         * @param resourceId resourceId to be translated
         * @return readable form of resource id
         */
        String getFullResourcePathName(int resourceId);
    }

    public static final String DEACTIVATED = "deactivated";

    public static final String HIDE = "hide";

    static final String DIRECT_TOGGLE = "directToggle";

    /**
     * Builds "Parent/Child" by prefixing each parent group's name until it reaches a group without
     * a parent. Example: a resource Printers below group Support gives "Support/Printers".
     * Replacing this public resolver changes every resource label built in this class.
     */
    public static PathNameResolver RESOURCE_RESOLVER = (int resourceID) -> {
        UserGroupInfo resource = HDUsersAndGroups.getResource(resourceID);
        String name = resource.getDisplayName();
        GUID parentID = resource.getParentID();
        while ( parentID != null )
        {
            resource = UserGroupManager.getInstance().getGroup( parentID );
            name = resource.getDisplayName() + "/" + name;
            parentID = resource.getParentID();
        }
        return name;
    };

    /**
     * Resolves a resource id to a hierarchical readable resource path.
     *
     * @param resourceId resource id
     * @return readable resource path in the form "parent/child"
     */
    private static String getFullPathName(int resourceId) {
        return RESOURCE_RESOLVER.getFullResourcePathName(resourceId);
    }

    /**
     * Creates an instance
     *
     * @param settings
     *            from {@link ConfigStructureProvider}
     * @param translator
     *            from {@link ConfigStructureProvider}
     */
    public CategoryListConfigProperty( ConfigStructureSettings settings, Translator translator )
    {
        // The row action needs paths taken from the list value, and getValue() cannot be called
        // before super(). So an empty action array is passed here and replaced below.
        super( 0, "Categories", "CATEGORIES", getObjectListValue( settings, translator ), null, new ConfigRowAction[0] );

        // Compute the paths of all active categories once and wire the row action
        // against the current in-memory rows.
        List<Map<String, String>> objectListValue = (List<Map<String, String>>)getValue();
        // Deactivated rows are not offered as parents, the same rule as for the allcats lists.
        Set<String> allPaths = objectListValue.stream().filter( m -> !"true".equals( m.get( DEACTIVATED ) ) )
            .map( m -> m.get( "path" ) ).collect( Collectors.toSet() );
        this.setRowActions( new ConfigRowAction[] {getRowAction( settings, translator, allPaths )} );
        this.setReloadAfterRowDeletion( true );
    }

    /**
     * Prepare the object list data for this property. If there is already edited data in the pool, it is returned
     * updated as a category tree structure. Otherwise the data is loaded directly from the database.
     *
     * @param settings
     *            current property pool used by the settings widget
     * @param translator
     *            used for translations
     * @return list of objects with the properties id and name
     */
    @SuppressWarnings("unchecked")
    static Object getObjectListValue( ConfigStructureSettings settings, Translator translator )
    {
        List<Map<String, String>> cats = (List)settings.getChangedValue( "Categories", List.class );
        if( cats != null )
        {
            // The order of these steps matters. The unsaved row is found by its unparseable id, so
            // it must be merged before ensureUniqueLogicalIds gives it a negative id. The cascade
            // and the Collectors.toMap call below need every row to have a unique numeric id;
            // toMap throws on a duplicate key.
            mergeIncompleteDraftCategory( cats, settings );
            addRemovedCategoriesFromDatabase( cats, translator );
            ensureUniqueLogicalIds( cats );
            applyRecursiveToggleStateToChildren( cats );
            // This runs only after the cascade. isDirectToggle treats a row without this key as
            // directly toggled, so filling the default earlier would stop older staging rows from
            // acting as cascade sources.
            cats.forEach(row -> row.putIfAbsent( DIRECT_TOGGLE, Boolean.FALSE.toString()));
            Map<String, Map<String, String>> draftById = cats.stream()
                    .collect( Collectors.toMap( row -> row.get( "id" ), row -> row ) );
            // Parents must come before their children here. The loop below only finds a parent in
            // idToValues once that parent has been processed, and a parent met later ends the walk
            // early with a shorter path and level.
            List<Map<String, String>> orderedCats = orderCategoryMapsByHierarchy( draftById );

            // Map for collecting results
            Map<String, Map<String, String>> idToValues = new HashMap<>();

            for( Map<String, String> m : orderedCats )
            {
                m.putIfAbsent( DEACTIVATED, Boolean.FALSE.toString() );
                m.putIfAbsent( HIDE, Boolean.FALSE.toString() );

                // Get the ID, ParentID and subject (Betreff) of the category.
                String id = m.get( "id" );
                String parentID = getParentId(m);
                String path = m.get( "Betreff" );

             // Resource id of the category, robust against empty/missing values from the cached data.
                String resID = m.get( "ResID" );
                // A blank ResID is written back as "0", so the parent walk of later child rows
                // always finds a value.
                if( resID == null || resID.isBlank() )
                {
                    resID = "0";
                    m.put( "ResID", resID );
                }
                String resIDKey;
                // ResID is either a JSON LocalizedKey such as {"key":"12","label":"..."} or a
                // plain id. Only the key decides whether a resource is set.
                if( resID.startsWith( "{" ) )
                    resIDKey = (String)new Json().fromJson( resID, Map.class ).get( "key" );
                else
                    resIDKey = resID;
                boolean isEmptyRes = "0".equals( resIDKey );
                m.put( "inheritedResource", "" + isEmptyRes );

                // If there is no own resource id of the category, the display value is empty.
                m.put( "DisplayResID", isEmptyRes ? "{\"key\":\"0\", \"label\":\"\"}" : resID );

                // Original UserInVis value of the category. (can be 'true', 'false' or ''.
                String userInVis = m.get( "UserInVis" );
                m.put( "DisplayUserInVis", userInVis );

                // inherit UserInVis value from parents
                m.put( "InheritUserInVis", Boolean.FALSE.toString() );

                // Build the path and collect inherited values from all parent categories.
                int level = 0;
                Set<String> visitedParentIds = new HashSet<>();
                // The walk stops at top level ("0" or ""), at a parent id already seen (which
                // guards against cycles), or at a parent not yet processed.
                while( !"0".equals( parentID ) && !"".equals( parentID ) && visitedParentIds.add( parentID ) )
                {
                    Map<String, String> parentMap = idToValues.get( parentID );
                    if( parentMap == null )
                        break;

                    // Path of the category: "Parent\Child"
                    path = parentMap.get( "Betreff" ) + "\\" + path;

                    // Resource id of the parent category.
                    String parentResID = parentMap.get( "ResID" );
                    // The parent's ResID was normalized to a non-blank value when the parent was
                    // processed, so startsWith can be called here.
                    String parentResIDKey = parentResID;
                    if( parentResID.startsWith( "{" ) )
                        parentResIDKey = (String)new Json().fromJson( parentResID, Map.class ).get( "key" );

                    // If the category itself does not have an own resource but a parent does,
                    // the first parent resource with an actual key/value is used as display value.
                    if( isEmptyRes && !"0".equals( parentResIDKey ) )
                    {
                        // isEmptyRes is cleared after the first match, so the nearest ancestor
                        // with a resource wins over ones further up.
                        m.put( "DisplayResID", parentResID );
                        isEmptyRes = false;
                    }

                    // A hidden parent makes the category hidden as well
                    String parentUserInVis = parentMap.get( "UserInVis" );
                    // Only an explicit "false" is replaced. An empty own value stays empty even
                    // below a hidden parent.
                    if( "false".equals( userInVis ) && "true".equals( parentUserInVis ) )
                        m.put( "DisplayUserInVis", parentUserInVis );

                    // This is set by any hidden ancestor, not only the direct parent.
                    if( "true".equals( parentUserInVis ) )
                        m.put( "InheritUserInVis", Boolean.TRUE.toString() );

                    parentID = getParentId(parentMap);
                    // Example: for Hardware\Printer\Laser the walk passes two parents, so the path
                    // is that string and level is 2.
                    level++;
                }

                // add some entries for keys used in configs
                m.put( "id", id );
                m.put( "level", "" + level ); // how deep is the category in the tree
                m.put( "path", path ); // The path of the category: "Parent\Child"

                idToValues.put( id, m ); // prepare for result
            }
            // Update allcats
            Set<String> allPaths = idToValues.values().stream().filter( m -> !"true".equals( m.get( DEACTIVATED ) ) )
                    .map( m -> m.get( "path" ) ).collect( Collectors.toSet() );
            // Parent candidates use the final paths and leave out deactivated rows. Each row drops
            // only its own path, so its descendants stay in its list. Example: paths A, A\B, A\B\X
            // give row A\B the list [A, A\B\X] in no fixed order.
            idToValues.values().forEach( m -> {
                List<String> pathsWithoutMyself = new ArrayList<>( allPaths );
                pathsWithoutMyself.removeIf( path -> path.equals( m.get( "path" ) ) );
                String idListJson = new Json().toJson( pathsWithoutMyself );
                m.put( "allcats", idListJson ); // mark the paths of all categories which can be selected as parents categories
            } );
            // idToValues is a HashMap and has lost the order, so the rows are ordered by hierarchy
            // again.
            return orderCategoryMapsByHierarchy( idToValues );
        }

        List<CategoryVO> list = CategoryManager.getInstance().getAll( false );
        List<Integer> sortedIds = orderCategoryIdsByHierarchy( list );
        Map<Integer, CategoryVO> idToCategory = new HashMap<>();
        list.forEach( c -> idToCategory.put( c.getId(), c ) );
        // buildCategoryPaths depends on the parent-first order from orderCategoryIdsByHierarchy.
        Map<Integer, String> pathsById = buildCategoryPaths( idToCategory, sortedIds );
        // Deleted categories are not offered as parent candidates.
        Set<String> allSelectableParentPaths = list.stream()
                .filter( cat -> !cat.isDeleted() )
                .map( cat -> pathsById.get( cat.getId() ) )
                .filter( Objects::nonNull )
                .collect( Collectors.toSet() );
        CategoryList cList = new CategoryList();
        cList.addAll( list );
        // Map for collecting results
        Map<String, Map<String, String>> idToValues = new HashMap<>();
        for( CategoryVO categoryVO : cList )
        {
            int id = categoryVO.getId();
            // Id 0 is also absent from sortedIds, so it never reaches the result.
            if( id == 0 )
                continue; // skip root category
            Set<String> pathsWithoutMyself = new HashSet<>( allSelectableParentPaths );
            pathsWithoutMyself.remove( pathsById.get( id ) );
            String idListJson = new Json().toJson( pathsWithoutMyself );
            HashMap<String, String> val = convertToHashmap( idToCategory, categoryVO, translator );
            // Falls back to the plain name when no path was built for this id.
            val.put( "path", pathsById.getOrDefault( id, categoryVO.getDisplayValue() ) ); // the path of the category: "Parent\Child"
            val.put( "allcats", idListJson ); // mark the paths of all categories which can be selected as parents categories
            // Keyed by the id as a string, so the lookup below with "" + i finds it.
            idToValues.put( "" + val.get( "id" ), val );
        }
        return sortedIds.stream()
                .map(i -> idToValues.get( "" + i ) )
                .filter( Objects::nonNull )
                .collect( Collectors.toList() );
    }

    /**
     * ParentID may be a JSON LocalizedKey or a plain id, and a missing value counts as top level
     * "0". An empty string is returned unchanged; callers treat it as top level too.
     */
    private static String getParentId( Map<String, String> m )
    {
        String parentID = m.get( "ParentID" );
        if( parentID == null )
            return "0";
        if( parentID.startsWith( "{" ) )
            return (String)new Json().fromJson( parentID, Map.class ).get( "key" );
        return parentID;
    }

    /**
     * A path is the parent's path plus "\" plus the category's own name. Example: parent 3
     * "Hardware" and child 7 "Printer" give "Hardware\Printer". A parent is only found if it came
     * earlier in sortedIds; otherwise the name stands alone.
     */
    private static Map<Integer, String> buildCategoryPaths( Map<Integer, CategoryVO> categories,
                                                            List<Integer> sortedIds )
    {
        Map<Integer, String> paths = new HashMap<>();
        for( Integer id : sortedIds )
        {
            CategoryVO category = categories.get( id );
            if( category == null )
                continue;
            String path = category.getDisplayValue();
            Integer parentId = category.getParentCategoryID();
            if( parentId != null && parentId > 0 )
            {
                String parentPath = paths.get( parentId );
                if( parentPath != null && !parentPath.isEmpty() )
                    path = parentPath + "\\" + path;
            }
            paths.put( id, path );
        }
        return paths;
    }

    /**
     * Gives every row a numeric id that is unique in the list. The first row with a given
     * parseable id keeps it. Rows with a missing, non-numeric or repeated id get new ids counting
     * down from one below the smallest negative id, or from -1 if there is none. Example: ids "5",
     * "-1", "-3", "", "5" become 5, -1, -3, -4, -5.
     */
    private static void ensureUniqueLogicalIds( List<Map<String, String>> categories )
    {
        int nextId = categories.stream()
                .map( row -> row.get( "id" ) )
                .map( CategoryListConfigProperty::parseCategoryId )
                .filter( id -> id != null )
                .filter( id -> id < 0 )
                .mapToInt( Integer::intValue )
                .min()
                .orElse( 0 ) - 1;
        Set<String> usedIds = new HashSet<>();
        for( Map<String, String> category : categories )
        {
            String id = category.get( "id" );
            if( parseCategoryId( id ) != null && usedIds.add( id ) )
                continue;

            do
            {
                // New ids lie below every negative id already present, so they cannot clash with a
                // later row. The loop only skips ids taken earlier in this pass.
                id = String.valueOf( nextId-- );
            }
            while( !usedIds.add( id ) );
            category.put( "id", id );
        }
    }

    /**
     * Convert to store an category in map so the settings dialog can work with it.
     * 
     * @param idToCategory all loaded categories
     * @param category the category to convert
     * @param translator translator used for translations
     * @return map with entries
     */
    private static HashMap<String, String> convertToHashmap( Map<Integer, CategoryVO> idToCategory,
                                                             CategoryVO category, Translator translator )
    {
        HashMap<String, String> result = new HashMap<>();
        result.put( "id", "" + category.getId() );
        result.put( "Betreff", category.getDisplayValue() );
        result.put( "absender", category.getAbsender() == null ? "" : category.getAbsender() );

        int parentCategoryID = category.getParentCategoryID();
        if( parentCategoryID == 0 )
            // If there is no parent category, we set the parent id to 0 and the display value to "No
            // parent"
            result.put( "ParentID",
                             new Json().toJson( new LocalizedKey( "0", translator.translate( "category.noParent" ) ) ) );
        else
            // Otherwise we store the id of the parent category and its display value as parent
            // display value.
            result.put( "ParentID", new Json().toJson(
                             new LocalizedKey( "" + parentCategoryID, CategoryManager.getInstance().get( parentCategoryID ).getDisplayValue() ) ) );

        /*
         * Resource Start
         */
        int resourceID = category.getResourceID();
        // Id 0 means no own resource. The label tells an ancestor chain without any resource
        // (empty label) apart from one where an ancestor has a resource (inherit label). The walk
        // stops at an ancestor missing from idToCategory.
        if( resourceID == 0 )
        {
            // no resource set choose display value
            int parent = parentCategoryID;
            boolean allAncestorsHaveNoResource = true;
            while( parent != 0 )
            {
                CategoryVO categoryVO = idToCategory.get( parent );
                if( categoryVO == null )
                    break;
                allAncestorsHaveNoResource = allAncestorsHaveNoResource && categoryVO.getResourceID() == 0;
                parent = categoryVO.getParentCategoryID();
            }
            if( allAncestorsHaveNoResource )
                result.put( "ResID", new Json().toJson( new LocalizedKey( "0", "" ) ) );
            else
                // If no resource is set, the effective resource is inherited from the parent categories
                result.put( "ResID", new Json()
                                                     .toJson( new LocalizedKey( "0", translator.translate( "category.inheritFromParent" ) ) ) );
        }
        else
            // Store the resource id and the display value of the resource
            result.put( "ResID",
                             new Json().toJson( new LocalizedKey( "" + resourceID, getFullPathName(resourceID ) ) ) );

        // check if there is an more resource available in the parent categories
        result.put( "DisplayResID", result.get( "ResID" ) ); // Default is the own resource
        result.put( "DisplayUserInVis", result.get( "UserInVis" ) );
        result.put( "InheritUserInVis", Boolean.FALSE.toString() ); // Default is not inherited
        // This must be set before the ancestor loop below. That loop reuses resourceID for the
        // first inherited resource, which would otherwise turn this flag false.
        result.put( "inheritedResource", resourceID == 0 ? "true" : "false" );

        int parent = category.getParentCategoryID();
        int level = 0;
        boolean isHidden = category.isHidden();
        // Walks every ancestor: counts the level, marks the visibility as inherited when any
        // ancestor is hidden, and takes the nearest ancestor's resource as DisplayResID.
        while( parent != 0 )
        {
            CategoryVO categoryVO = CategoryManager.getInstance().get( parent );
            parent = categoryVO.getParentCategoryID();
            if( categoryVO.isHidden() )
                // a hidden parent category makes the visibility inherited
                result.put( "InheritUserInVis", Boolean.TRUE.toString() );
            isHidden = isHidden || categoryVO.isHidden();
            if( resourceID == 0 )
            {
                // take the first resource from the parent categories as display value
                resourceID = categoryVO.getResourceID();
                if( resourceID != 0 )
                {
                    result.put( "DisplayResID",
                                     new Json().toJson( new LocalizedKey( "" + resourceID, getFullPathName(resourceID ) ) ) );
                }
            }
            level++;
        }
        result.put( "level", "" + level ); // store the depth of the category
        result.put( "UserInVis", "" + category.isHidden() ); // if this flag is set the category is not visible for the user
        result.put( "DisplayUserInVis", "" + isHidden ); // if this flag is set the category or one of its parents is not visible for the user
        result.put( DEACTIVATED, "" + category.isDeleted() ); // if this flag is set the category is deactivated (not allowed to be selected).
        result.put( HIDE, Boolean.FALSE.toString() ); // if this flag is set a hidden category is not visible in the tree (only used internally in the settings dialog)
        result.put( DIRECT_TOGGLE, Boolean.FALSE.toString() ); // records whether the row was toggled directly or received its state only by cascade

        TicketValueIconConfigProperty.prepareConfigValueMapForIcons( result );
        return result;
    }

    /**
     * Convert entries in savedRow(from the config widget) to a list of categories to saved them to in the database.
     *
     * @param result categories as map
     * @return Category list with all categories from savedRow
     */
    public static CategoryList convertToList( HashMap<String, String>[] result )
    {
        CategoryList map = new CategoryList();
        for( HashMap<String, String> category : result )
        {
            CategoryVO info = convertToEntry( category );
            map.add( info );
        }
        return map;
    }

    /**
     * Convert a map with information for a category to an {@link CategoryVO}.
     * 
     * @param categoryMap {@link Map} with information for category.
     * @return new {@link CategoryVO}
     */
    private static CategoryVO convertToEntry( HashMap<String, String> categoryMap )
    {
        // Values must be plain numbers here. A ParentID or ResID in JSON LocalizedKey form, or any
        // non-numeric id, makes Integer.valueOf throw NumberFormatException. A missing id becomes
        // -1, an empty ParentID a null parent, an empty ResID 0, and missing flags false.
        String id = categoryMap.get( "id" );
        if( id == null )
            id = String.valueOf( -1 );
        int idNum = Integer.valueOf( id );
        String name = categoryMap.get( "Betreff" );
        String absender = categoryMap.get( "absender" );
        String parentIDString = categoryMap.get( "ParentID" );
        Integer parentId = null;
        if( parentIDString != null && !parentIDString.isEmpty() )
            parentId = Integer.valueOf( parentIDString );
        String resIDString = categoryMap.get( "ResID" );
        if( resIDString == null || resIDString.isEmpty() )
            resIDString = "0";
        Integer resId = Integer.valueOf( resIDString );
        Boolean invisible = Boolean.valueOf( categoryMap.get( "UserInVis" ) );
        Boolean deleted = Boolean.valueOf( categoryMap.get( DEACTIVATED ) );

        return new CategoryVO( idNum, name, parentId, resId, invisible, deleted, absender );
    }

    private static ConfigRowAction getRowAction( ConfigStructureSettings settings, Translator translator,
                                                 Set<String> allcats )
    {

        int defaultIdForNew = -1; // by default as long there is no other entry in the categories, initial category id has the number -1
        List<Map<String, String>> cats = (List)settings.getChangedValue( "Categories", List.class );
        // The next new row gets one below the smallest negative staged id. Example: staged ids 4,
        // -1, -2 give -3.
        if( cats != null )
        {
            // get the next default id to create a new row
            defaultIdForNew = cats.stream().map( m -> parseCategoryId( m.get( "id" ) ) )
                    .filter( Objects::nonNull )
                    .filter( id -> id < 0 )
                    .min( Comparator.naturalOrder() )
                    .orElse( 0 ) -1;
        }
        // title of the modal window for creating or updating a new category
        ConfigAction action = new ConfigAction( "category.new", translator.translate( "AddCategory" ) );
        ConfigCategory category = new ConfigCategory( 0, "category.new", translator.translate( "Category" ), "ticket.values.categories" );
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        propertyGroups.add( new ConfigPropertyGroup( 0, "category.new.group", "" ) );
        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        List<ConfigProperty> propertyList = new ArrayList<>();
        properties.put( "category.new.group", propertyList ); // only one group

        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
        ConditionGenerator generator = new ConditionGenerator();

        // All editable fields of the dialog are enabled only while the row is not deactivated.
        conditions.add(generator.enableActionFor(
                generator.createCondition().property(DEACTIVATED).equals().value(Boolean.FALSE.toString()),
                "Betreff"));

        conditions.add(generator.enableActionFor(
                generator.createCondition().property(DEACTIVATED).equals().value(Boolean.FALSE.toString()),
                "ParentID"));

        conditions.add(generator.enableActionFor(
                generator.createCondition().property(DEACTIVATED).equals().value(Boolean.FALSE.toString()),
                "ResID"));

        conditions.add(generator.enableActionFor(
                generator.createCondition().property(DEACTIVATED).equals().value(Boolean.FALSE.toString()),
                "absender"));

        conditions.add(generator.enableActionFor(
                generator.createCondition().property(DEACTIVATED).equals().value(Boolean.FALSE.toString()),
                "UserInVis"));

        conditions.add(generator.enableActionFor(
                generator.createCondition().property(DEACTIVATED).equals().value(Boolean.FALSE.toString()),
                "TicketValueIcons"));
        
        // The own visibility flag is shown only when no ancestor is hidden. Otherwise the disabled
        // inherited flag is shown in its place.
        conditions.add( generator.visibleActionFor( generator.createCondition().property( "InheritUserInVis" ).equals().value( Boolean.FALSE.toString() ), "UserInVis" ) );
        conditions.add( generator.visibleActionFor( generator.createCondition().property( "InheritUserInVis" ).equals().value( Boolean.TRUE.toString() ), "DisplayUserInVis" ) );
        conditions.add( generator.enableActionFor( ConfigCondition.FALSE, "DisplayUserInVis" ) ); // disable DisplayUserInVis by default, so the user cant hide the category while there is an parent category which is hidden
        ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );

        // add the properties to the category dialog

        // name of the category
        propertyList.add( propWith( "SimpleText", translator.translate( "Betreff" ), "Betreff", "" ) );

        propertyList.add( propWith( "SelectFiltered", translator.translate( "ParentID" ), "ParentID", new Json().toJson( new LocalizedKey( "0", translator.translate( "category.noParent" ) ) ) ) );

        propertyList.add( propWith( "SelectFiltered", translator.translate( "ResID" ), "ResID", "0" ) );

        propertyList.add( propWith( "SimpleText", translator.translate( "absender" ), "absender", "" ) );

        BooleanConfigProperty hideCat = new BooleanConfigProperty( 0, "UserInVis", "Boolean", translator.translate( "UserInVis" ), null, null, Boolean.FALSE.toString() );
        propertyList.add( hideCat );

        BooleanConfigProperty hideDisplayCat = new BooleanConfigProperty( 0, "DisplayUserInVis", "Boolean", translator.translate( "UserInVisBecauseParent" ), null, null, Boolean.FALSE.toString() );
        propertyList.add( hideDisplayCat );

        // TicketValueIcon so that the icon can be selected in a configuration dropdown.
        ((List)propertyList).add( new TicketValueIconConfigProperty( 0, translator.translate( "KlaImage" ), 4 ) );

        // hidden properties to statically save some information about the row
        propertyList.add( propWith( "Hidden", "id", "id", "" + defaultIdForNew ) ); // store the ID of the category
        propertyList.add( propWith( "Hidden", "InheritUserInVis", "InheritUserInVis", Boolean.FALSE.toString() ) ); // was the visibility inherited
        propertyList.add( propWith( "Hidden", "allcats", "allcats", new Json().toJson( allcats ) ) ); // all possible categories which can be selected as parents categories (build during the load of all categories)

        propertyList.add( propWith( "Hidden", "path", "path", settings.getValue( "path" ) ) ); // the path of the category: "Parent\Child"
        propertyList.add( propWith( "Hidden", DEACTIVATED, DEACTIVATED, Boolean.FALSE.toString() ) ); // deactivated state of the category
        propertyList.add( propWith( "Hidden", HIDE, HIDE, Boolean.FALSE.toString() ) ); // hide the category in the tree (only used internally in the settings dialog)
        propertyList.add( propWith( "Hidden", DIRECT_TOGGLE, DIRECT_TOGGLE, Boolean.FALSE.toString() ) ); // distinguishes directly toggled rows from rows changed by recursive cascade

        return rowAction;
    }

    /**
     * Adds categories from the database that are missing in the current staging data. They are added as hidden,
     * directly toggled rows with an inverted deactivated state.
     * @param cats the staging rows
     * @param translator translator used for translations
     */
    private static void addRemovedCategoriesFromDatabase( List<Map<String, String>> cats, Translator translator )
    {
        // Only categories whose id is among the parsed staging ids count as present. Rows with
        // unparseable ids do not match any database category.
        Set<Integer> existingIds = cats.stream()
                .map( row -> parseCategoryId( row.get( "id" ) ) )
                .filter( id -> id != null )
                .collect( Collectors.toSet() );
        List<CategoryVO> allCategories = CategoryManager.getInstance()
                .getAll( false );
        allCategories.removeIf( cat -> cat.getId() == 0 ); // the root category in the database must be ignored in the list
        CategoryList allList = new CategoryList();
        allList.addAll( allCategories );
        Map<Integer, CategoryVO> idToCategory = new HashMap<>();
        allList.forEach( c -> idToCategory.put( c.getId(), c ) );
        for( CategoryVO category : allList )
        {
            if( existingIds.contains( category.getId() ) )
                continue;
            HashMap<String, String> map = convertToHashmap( idToCategory, category, translator );
            map.put( DEACTIVATED, "" + ( !category.isDeleted() ) ); // a missing row is treated as toggled, so the stored state is inverted
            map.put( HIDE, Boolean.TRUE.toString() ); // hide the old category in the tree
            map.put( DIRECT_TOGGLE, Boolean.TRUE.toString() ); // marks the row as directly toggled
            // The position does not matter, because getObjectListValue reorders by hierarchy
            // afterwards. With HIDE and DIRECT_TOGGLE both true, these rows become cascade
            // sources. For example, an active category 12 absent from staging is added
            // deactivated, so its staged descendants are deactivated too.
            cats.add( 0, map );
        }
    }

    /**
     * Merges the changed values of a new, not yet saved row into the staging rows.
     */
    private static void mergeIncompleteDraftCategory( List<Map<String, String>> categories, ConfigStructureSettings settings )
    {
        // Only the first row without a numeric id is treated as the unsaved new row. Values
        // changed in the dialog override its entries, and fields still unset get defaults.
        Map<String, String> draft = categories.stream()
                .filter( row -> row != null && parseCategoryId( row.get( "id" ) ) == null )
                .findFirst()
                .orElse( null );
        if( draft == null )
            return;

        for( String key : List.of( "Betreff", "ParentID", "ResID", "absender", "UserInVis", "TicketValueIcons" ) )
        {
            String value = settings.getChangedValue( key );
            if( value != null )
                draft.put( key, value );
        }
        draft.putIfAbsent( "ParentID", "0" );
        draft.putIfAbsent( "ResID", "0" );
        draft.putIfAbsent( "absender", "" );
        draft.putIfAbsent( "UserInVis", Boolean.FALSE.toString() );
        draft.putIfAbsent( DEACTIVATED, Boolean.FALSE.toString() );
        draft.putIfAbsent( HIDE, Boolean.FALSE.toString() );
        draft.putIfAbsent( DIRECT_TOGGLE, Boolean.FALSE.toString() );
    }

    /**
     * Returns null for missing, blank or non-numeric values, which marks the unsaved row and
     * invalid ids.
     */
    private static Integer parseCategoryId( String value )
    {
        if( value == null || value.isBlank() )
            return null;
        try
        {
            return Integer.valueOf( value );
        }
        catch( NumberFormatException ex )
        {
            return null;
        }
    }

    /**
     * Propagates the deactivated state of directly toggled rows recursively to their descendants.
     */
    private static void applyRecursiveToggleStateToChildren( List<Map<String, String>> cats )
    {
        // Rows without an id are still indexed as children of their parent, but cannot be looked
        // up and do not cascade further.
        Map<String, List<Map<String, String>>> childrenByParent = new HashMap<>();
        Map<String, Map<String, String>> categoryById = new HashMap<>();

        for( Map<String, String> row : cats )
        {
            String id = row.get( "id" );
            if( id != null && !id.isBlank() )
                categoryById.put( id, row );
            String parentId = getParentId( row );
            childrenByParent.computeIfAbsent( parentId, k -> new ArrayList<>() ).add( row );
        }

        // The sources are collected before any state changes, so rows altered by the cascade never
        // become sources themselves. Only rows with HIDE set that count as directly toggled start
        // a cascade.
        List<Map<String, String>> directToggleRows = cats.stream()
                .filter( row -> isTrue( row, HIDE ) && isDirectToggle( row ) )
                .collect( Collectors.toList() );
        for( Map<String, String> row : directToggleRows )
        {
            String id = row.get( "id" );
            if( id == null || id.isBlank() )
                continue;
            // Deactivating cascades only downward. Reactivating first reactivates the deactivated
            // ancestors in the staging rows, then the descendants. Sources are handled in list
            // order, so a later source can undo an earlier cascade on shared descendants.
            if( isTrue( row, DEACTIVATED ) )
            {
                applyStateRecursively( childrenByParent, id, true );
            }
            else
            {
                reactivateParentPath( categoryById, row );
                applyStateRecursively( childrenByParent, id, false );
            }
        }
    }

    /**
     * Walks up from the row and reactivates each deactivated ancestor, marking it as cascaded.
     * Active ancestors are passed over rather than ending the walk. The walk stops at top level,
     * at a missing parent or at a repeated id.
     */
    private static void reactivateParentPath( Map<String, Map<String, String>> categoryById, Map<String, String> row )
    {
        String parentId = getParentId( row );
        Set<String> visitedParentIds = new HashSet<>();
        while( parentId != null && !parentId.isBlank() && !"0".equals( parentId ) )
        {
            if( !visitedParentIds.add( parentId ) )
                break;

            Map<String, String> parent = categoryById.get( parentId );
            if( parent == null )
                break;

            if( isTrue( parent, DEACTIVATED ) )
            {
                parent.put( DEACTIVATED, Boolean.FALSE.toString() );
                parent.put( HIDE, Boolean.TRUE.toString() );
                parent.put( DIRECT_TOGGLE, Boolean.FALSE.toString() );
            }
            parentId = getParentId( parent );
        }
    }

    private static void applyStateRecursively( Map<String, List<Map<String, String>>> childrenByParent,
                                               String parentId, boolean deactivated )
    {
        applyStateRecursively( childrenByParent, parentId, deactivated, new HashSet<>() );
    }

    private static void applyStateRecursively( Map<String, List<Map<String, String>>> childrenByParent,
                                               String parentId, boolean deactivated, Set<String> visitedIds )
    {
        // The visited set ends the recursion on cyclic parent links.
        if( !visitedIds.add( parentId ) )
            return;

        List<Map<String, String>> children = childrenByParent.get( parentId );
        if( children == null )
            return;

        for( Map<String, String> child : children )
        {
            // Only rows whose state differs are changed and marked as cascaded, but the recursion
            // descends into every child either way.
            if( deactivated )
            {
                if( !isTrue( child, DEACTIVATED ) )
                {
                    child.put( DEACTIVATED, Boolean.TRUE.toString() );
                    child.put( HIDE, Boolean.TRUE.toString() );
                    child.put( DIRECT_TOGGLE, Boolean.FALSE.toString() );
                }
            }
            else
            {
                if( isTrue( child, DEACTIVATED ) )
                {
                    child.put( DEACTIVATED, Boolean.FALSE.toString() );
                    child.put( HIDE, Boolean.TRUE.toString() );
                    child.put( DIRECT_TOGGLE, Boolean.FALSE.toString() );
                }
            }

            String childId = child.get( "id" );
            if( childId != null && !childId.isBlank() )
                applyStateRecursively( childrenByParent, childId, deactivated, visitedIds );
        }
    }

    private static boolean isTrue( Map<String, String> row, String key )
    {
        return Boolean.parseBoolean( row.getOrDefault( key, Boolean.FALSE.toString() ) );
    }

    /**
     * A row without the key counts as directly toggled.
     */
    private static boolean isDirectToggle( Map<String, String> row )
    {
        return !row.containsKey( DIRECT_TOGGLE ) || isTrue( row, DIRECT_TOGGLE );
    }

    /**
     * Roots are rows at top level or whose parent is not in the map, so orphans are kept. Siblings
     * sort by name, then by id, and the tree is emitted depth-first with each parent before its
     * children. Rows never reached from a root, such as rows whose parents form a cycle, are
     * appended afterwards in name order, each with its still unvisited subtree.
     */
    private static List<Map<String, String>> orderCategoryMapsByHierarchy( Map<String, Map<String, String>> idToValues )
    {
        Map<String, List<Map<String, String>>> childrenByParent = new HashMap<>();
        Set<String> allIds = new HashSet<>( idToValues.keySet() );
        List<Map<String, String>> roots = new ArrayList<>();

        for( Map<String, String> category : idToValues.values() )
        {
            String parentId = getParentId( category );
            if( "0".equals( parentId ) || !allIds.contains( parentId ) )
            {
                roots.add( category );
                continue;
            }
            childrenByParent.computeIfAbsent( parentId, k -> new ArrayList<>() ).add( category );
        }

        roots.sort( CategoryListConfigProperty::compareSiblingCategoryMaps );
        childrenByParent.values().forEach( children -> children.sort( CategoryListConfigProperty::compareSiblingCategoryMaps ) );

        List<Map<String, String>> result = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        for( Map<String, String> root : roots )
            appendCategoryMapRecursively( root, childrenByParent, visited, result );

        List<Map<String, String>> leftovers = idToValues.values().stream()
                .filter( category -> !visited.contains( category.get( "id" ) ) )
                .sorted( CategoryListConfigProperty::compareSiblingCategoryMaps )
                .collect( Collectors.toList() );
        for( Map<String, String> leftover : leftovers )
            appendCategoryMapRecursively( leftover, childrenByParent, visited, result );

        return result;
    }

    /**
     * The same ordering for database categories. The root id 0 is excluded and a null parent
     * counts as top level.
     */
    private static List<Integer> orderCategoryIdsByHierarchy( List<CategoryVO> categories )
    {
        List<CategoryVO> relevant = categories.stream()
                .filter( category -> category.getId() != 0 )
                .collect( Collectors.toList() );
        Set<Integer> allIds = relevant.stream().map( FieldVO::getId ).collect( Collectors.toSet() );
        Map<Integer, List<CategoryVO>> childrenByParent = new HashMap<>();
        List<CategoryVO> roots = new ArrayList<>();

        for( CategoryVO category : relevant )
        {
            Integer parentId = category.getParentCategoryID();
            int parent = parentId == null ? 0 : parentId.intValue();
            if( parent == 0 || !allIds.contains( parent ) )
            {
                roots.add( category );
                continue;
            }
            childrenByParent.computeIfAbsent( parent, k -> new ArrayList<>() ).add( category );
        }

        roots.sort( CategoryListConfigProperty::compareSiblingCategoryVOs );
        childrenByParent.values().forEach( children -> children.sort( CategoryListConfigProperty::compareSiblingCategoryVOs ) );

        List<Integer> orderedIds = new ArrayList<>();
        Set<Integer> visited = new HashSet<>();
        for( CategoryVO root : roots )
            appendCategoryVORecursively( root, childrenByParent, visited, orderedIds );

        List<CategoryVO> leftovers = relevant.stream()
                .filter( category -> !visited.contains( category.getId() ) )
                .sorted( CategoryListConfigProperty::compareSiblingCategoryVOs )
                .collect( Collectors.toList() );
        for( CategoryVO leftover : leftovers )
            appendCategoryVORecursively( leftover, childrenByParent, visited, orderedIds );

        return orderedIds;
    }

    private static void appendCategoryMapRecursively( Map<String, String> category,
                                                      Map<String, List<Map<String, String>>> childrenByParent,
                                                      Set<String> visited,
                                                      List<Map<String, String>> result )
    {
        String id = category.get( "id" );
        // A row without an id is skipped and does not appear in the result.
        if( id == null || visited.contains( id ) )
            return;

        visited.add( id );
        result.add( category );

        List<Map<String, String>> children = childrenByParent.get( id );
        if( children == null )
            return;
        for( Map<String, String> child : children )
            appendCategoryMapRecursively( child, childrenByParent, visited, result );
    }

    private static void appendCategoryVORecursively( CategoryVO category,
                                                     Map<Integer, List<CategoryVO>> childrenByParent,
                                                     Set<Integer> visited,
                                                     List<Integer> result )
    {
        Integer id = category.getId();
        if( visited.contains( id ) )
            return;

        visited.add( id );
        result.add( id );

        List<CategoryVO> children = childrenByParent.get( id );
        if( children == null )
            return;
        for( CategoryVO child : children )
            appendCategoryVORecursively( child, childrenByParent, visited, result );
    }

    private static int compareSiblingCategoryMaps( Map<String, String> c1, Map<String, String> c2 )
    {
        int nameCompare = compareCategoryNames( c1.get( "Betreff" ), c2.get( "Betreff" ) );
        if( nameCompare != 0 )
            return nameCompare;
        // Ids must be numeric or blank. A blank id sorts as 0, and a non-numeric one makes
        // parseInt throw.
        return Integer.compare( parseInt( c1.get( "id" ) ), parseInt( c2.get( "id" ) ) );
    }

    private static int compareSiblingCategoryVOs( CategoryVO c1, CategoryVO c2 )
    {
        int nameCompare = compareCategoryNames( c1.getDisplayValue(), c2.getDisplayValue() );
        if( nameCompare != 0 )
            return nameCompare;
        return Integer.compare( c1.getId(), c2.getId() );
    }

    /**
     * Missing names compare as empty strings.
     */
    private static int compareCategoryNames( String name1, String name2 )
    {
        String left = name1 == null ? "" : name1;
        String right = name2 == null ? "" : name2;
        return CategoryVO.comparePaths( left, right );
    }

    private static int parseInt( String value )
    {
        return value == null || value.isBlank() ? 0 : Integer.parseInt( value );
    }

    /**
     * Creates a simple {@link ConfigProperty} with the minimum metadata required for the row dialog.
     */
    private static ConfigProperty propWith( String type, String displayName, String keyName, String value )
    {
        return new ConfigProperty( 0, keyName, type, displayName, value, null, null );
    }

    private static ConfigProperty propWith( String type, String displayName, String keyName, String value, String helpText )
    {
        return new ConfigProperty( 0, keyName, type, displayName, value, null, helpText );
    }

}
