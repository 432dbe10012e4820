/*
 * Serves the knowledge base's lookup lists for a numeric data type code. handleRequest picks one
 * of the static builders (languages, categories, locations or publish states); each builds a list
 * of Entry objects, and the categories form a tree. The list is then pruned in place by a
 * case-insensitive name filter. It is flattened depth-first into DataEntry rows that record each
 * row's tree depth, and one page is cut out by the requested offset and chunk size. The public
 * static builders are also used to fill the article edit form, so a change to their order or
 * content shows up in both places.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.field.SelectOption;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.DataEntry;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.DataRequestData;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.DataResponseData;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Handling request data of type DATATYPES (for category languages and so on)
 */
public class DataHandler
        extends AbstractKnowledgeBaseHandler<DataRequestData, DataResponseData>
{
    private static final String COMMAND = "web_knowledgebase_getdata";

    @Override
    public String getMethodName()
    {
        return COMMAND;
    }

    @Override
    protected DataResponseData handleRequest( HttpServletRequest request, HttpServletResponse response, DataRequestData input, UserAccount currentUser ) throws ClientMessageException, ServerDataException
    {
        int dataType = input.getDataType();
        int chunkSize = input.getChunkSize();
        int currentSize = input.getCurrentSize();
        String filter = input.getFilter();

        ArrayList<Entry> data = new ArrayList<>();
        // Type codes must equal the first argument each builder passes to Entry, e.g. 4 for
        // categories. Unknown codes hit the default branch, which leaves the list empty and the
        // total count 0.
        switch( dataType )
        {
            case 18: // languages
                data.addAll( getLanguageEntries() );
                break;
            case 4: // categories
                data.addAll( getCategoryEntries() );
                break;
            case 5: // locations
                data.addAll( getLocationEntries() );
                break;
            case 19: // publish states
                data.addAll( getPublishStateEntries() );
                break;
            default:
                break;
        }
        // Filtering runs on the tree before flattening, so a matching child keeps its non-matching
        // ancestors in the output.
        filterEntries( data, filter );

        ArrayList<DataEntry> result = new ArrayList<>();
        // Flattening starts at depth 0. Paging below works on the flat rows, so one page may hold
        // only part of a category subtree.
        convertToDataEntries( result, data, 0 );

        // totalCount is the size after filtering, which tells the client how many rows exist in
        // all.
        int totalCount = result.size();
        int fromIndex = currentSize;
        // Example: with 25 rows, currentSize 20 and chunkSize 10, toIndex is min(30, 25) = 25, so
        // rows 20 to 24 are returned with totalCount 25. currentSize must lie between 0 and the
        // row count, and chunkSize must not be negative. Otherwise subList throws
        // IndexOutOfBoundsException or IllegalArgumentException.
        int toIndex = Math.min( currentSize + chunkSize, result.size() );

        DataResponseData responseData = new DataResponseData();
        // The page is a subList view backed by result, not a separate list.
        responseData.setResourceList( result.subList( fromIndex, toIndex), totalCount );


        return responseData;
    }

    /**
     * Appends entries in pre-order, so each parent is directly followed by its whole subtree, one
     * level deeper per generation. For example, root A with child B and grandchild C yields A at
     * 0, B at 1 and C at 2.
     */
    private void convertToDataEntries( ArrayList<DataEntry> result, ArrayList<Entry> data, int level )
    {
        for( Entry e : data )
        {
            DataEntry de = createDataEntry( e, level );

            result.add( de );

            ArrayList<Entry> children = e.getChildren();
            if( children != null && children.size() > 0 )
            {
                convertToDataEntries( result, children, level + 1 );
            }
        }
    }

    private DataEntry createDataEntry( Entry e, int level )
    {
        String value = getValue( e );
        String label = e.getDisplayName();
        // The icon URL is built from the server root, the entry's type id and its value; e.g. type
        // 4 and value "12" give root + "images/data/4/12".
        String icon = SessionStore.getRootURL() + "images/data/" + e.getTypeId() + "/" + value;
        return new DataEntry( value, label, icon, level );
    }

    /**
     * Filter the given entries by their display name. An entry is kept if it matches or any of its children match.
     *
     * @param data
     *        the complete entry tree list
     * @param filter
     *        the filter string
     */
    private void filterEntries( ArrayList<Entry> data, String filter )
    {
        // A null or blank filter keeps every entry.
        if( filter == null || filter.trim().length() == 0 )
        {
            return;
        }
        // The filter is trimmed and lowercased once here. matches lowercases only the display
        // name, so the recursive calls rely on getting this already normalized string.
        filter = filter.trim().toLowerCase();
        Iterator<Entry> iterator = data.iterator();
        while( iterator.hasNext() )
        {
            Entry e = iterator.next();
            // A matching entry is kept with all its children unfiltered; e.g. filter "net" keeps
            // "Network" and everything under it.
            if( matches( e, filter ) )
            {
                continue;
            }
            ArrayList<Entry> children = e.getChildren();
            if( children != null && children.size() > 0 )
            {
                // Prunes the child list in place, and the parent survives if any child is left.
                // For filter "net", "Hardware" stays with only its "Network card" child.
                filterEntries( children, filter );
                if( children.size() > 0 )
                {
                    continue;
                }
            }
            // Removing through the iterator lets the list shrink while it is being walked, without
            // a ConcurrentModificationException.
            iterator.remove();
        }
    }

    /**
     * Plain substring test; an entry with a null display name never matches.
     */
    private boolean matches( Entry e, String filter )
    {
        String displayName = e.getDisplayName();
        if( displayName != null )
        {
            displayName = displayName.toLowerCase();
            if( displayName.indexOf(filter) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the entry's string key and falls back to the numeric id as text, e.g. id 7 with no
     * string key gives "7".
     */
    private String getValue( Entry e )
    {
        String data = e.getStringKey();
        if( data != null )
        {
            return data;
        }
        return String.valueOf( e.getId() );
    }

    /**
     * Get all languages that are given in hd user fields
     *
     * @return an array list containing all languages as Entry objects
     */
    public static ArrayList<Entry> getLanguageEntries()
    {
        // Built from the language field's map data in the map's iteration order. The Entry id is
        // the key's hashCode, the key text is passed as the third argument and the map value as
        // the display name.
        return HDUsersAndGroups.FIELD_LANGUAGE.getSearchTag().getMapData().entrySet()
                .stream().filter( e -> {
                    Comparable<?> languageKey = e.getKey();
                    String language = languageKey == null ? null : languageKey.toString();
                    // Keys that are null, empty or equal to "xx" are left out.
                    return language != null && !language.equals("xx") && !language.isEmpty();
                } )
                .map( e -> new Entry( 18, e.getKey().hashCode(), e.getKey().toString(), e.getValue() ) )
                .collect( Collectors.toCollection( ArrayList::new ) );
    }

    /**
     * Get all categories as a tree
     *
     * @return an array list containing all root categories as Entry objects
     */
    public static ArrayList<Entry> getCategoryEntries()
    {
        ArrayList<Entry> result = new ArrayList<>();
        List<CategoryVO> all = CategoryManager.getInstance().getAll( true );
        // Sorting uses CategoryVO's natural order. A category is nested only if its parent is
        // already placed; if the parent comes later in this order or is absent, the category
        // becomes a root.
        Collections.sort( all );
        all.forEach( cat -> {
            Entry entry = new Entry( 4, cat.getId(), cat.getDisplayValue() );
            Entry parent = findParent( result, cat.getParentCategoryID() );
            if( parent != null )
            {
                parent.addChild( entry );
            }
            else
            {
                result.add( entry );
            }
        } );
        return result;
    }

    /**
     * Helper to find the parent entry for a category entry using recursion
     *
     * @param result
     * @param parentCategoryID
     * @return the parent entry for the category
     */
    private static Entry findParent( List<Entry> result, Integer parentCategoryID )
    {
        // Null or 0 means no parent, so the caller adds the category as a root.
        if( parentCategoryID == null || parentCategoryID == 0 )
        {
            return null;
        }
        // Depth-first search over the tree built so far; the first entry with a matching id wins.
        for( Entry e : result )
        {
            if( e.getId() == parentCategoryID )
            {
                return e;
            }
            Entry p = findParent( e.getChildren(), parentCategoryID );
            if( p != null )
            {
                return p;
            }
        }
        return null;
    }

    /**
     * Get all locations that are given in user fields and sort them
     *
     * @return an array list containing all locations as Entry objects
     */
    public static ArrayList<Entry> getLocationEntries()
    {
        // This is the same code 5 that handleRequest maps to locations.
        int typeLocationId = 5;
        List<SelectOption> mapData = HDUsersAndGroups.FIELD_LOCATION_ID.getSelectOptions( false );
        // Sorted by label with a collator for the client's thread locale. Equal labels are ordered
        // by their value strings, which gives a fixed order.
        Collections.sort( mapData, ( a, b ) -> {
            int diff = Collator.getInstance( ClientLocale.getThreadLocale() ).compare( a.getLabel(), b.getLabel() );
            if(diff != 0)
                return diff;

            return a.getValue().compareTo( b.getValue() );
        } );
        // Each option value is parsed as the Entry id, so values must be integer strings or
        // Integer.valueOf throws NumberFormatException.
        return mapData.stream().map( e -> new Entry(typeLocationId, Integer.valueOf (e.getValue() ), e.getLabel() ) )
                .collect( Collectors.toCollection( ArrayList::new ) );
    }

    /**
     * Get all publish states that are allowed for the current user
     *
     * @return an array list containing all publish states as Entry objects
     */
    public static ArrayList<Entry> getPublishStateEntries()
    {
        // Each state is offered only when its permission check passes, in the fixed order in
        // review, supporter, location, all. A user with none of these permissions gets an empty
        // list.
        ArrayList<Entry> data = new ArrayList<>();
        if( SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_EDIT_DELETE ) )
        {
            // The id is the enum ordinal and the enum name is passed next to it; GetArticleFields
            // sends the same name as the publish state value.
            data.add( new Entry( 19, PublishState.INREVIEW.ordinal(),
                    PublishState.INREVIEW.name(),
                    KnowledgeBaseServerPlugin.CLIENT_MSG.getMsg( "knowledgebase.PublishState." + PublishState.INREVIEW.name() ) ) );
        }
        if( SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_SUPPORTER ) )
        {
            data.add( new Entry( 19, PublishState.SUPPORTER.ordinal(),
                    PublishState.SUPPORTER.name(),
                    KnowledgeBaseServerPlugin.CLIENT_MSG.getMsg( "knowledgebase.PublishState." + PublishState.SUPPORTER.name() ) ) );
        }
        if( SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_ALL_LOCATIONS ) )
        {
            // The location state takes the location field's own label instead of a message text.
            data.add( new Entry( 19, PublishState.LOCATION.ordinal(),
                    PublishState.LOCATION.name(), HDUsersAndGroups.FIELD_LOCATION_ID.getLabel() ) );
        }
        if( SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE ) )
        {
            data.add( new Entry( 19, PublishState.ALL.ordinal(),
                    PublishState.ALL.name(),
                    KnowledgeBaseServerPlugin.CLIENT_MSG.getMsg( "knowledgebase.PublishState." + PublishState.ALL.name() ) ) );
        }
        return data;
    }

}
