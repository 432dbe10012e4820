package com.inet.helpdesk.core.ticketview;

import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A tree of filter views.<br>
 * It also provides a utility to compare the changes to another {@link TicketViewState}.
 */
public class TicketViewState extends ArrayList<TicketViewState>
{

    /**
     * A node is itself the list of its child nodes. This map is filled lazily from the registered
     * categories on the first getCategory call, shared by all instances and never rebuilt.
     * Categories registered after that call are not found.
     */
    private static Map<String, TicketViewCategory> viewCategories = null;

    private final int totalTicketCount;

    private final int unreadTicketCount;

    private final String id;

    private final TicketViewState parent;

    private final String parentId;

    private final TicketViewFactory factory;

    private final int metaDataVersion;

    /**
     * Creates a plain node with a parent
     * 
     * @param id of this node
     * @param totalTicketCount the total ticket count within this view
     * @param unreadTicketCount the unread ticket count inside this view
     * @param factory the factory that creates all display properties
     * @param parent the parent node
     */
    public TicketViewState( String id, int totalTicketCount, int unreadTicketCount, TicketViewFactory factory, TicketViewState parent )
    {
        // A child takes its parent's id as parent id and inherits the parent's metaDataVersion.
        // parent must not be null.
        this( id, totalTicketCount, unreadTicketCount, factory, parent, parent.id, parent.metaDataVersion );
    }

    /**
     * Creates a plain node as the root of this tree
     * 
     * @param id of this node
     * @param totalTicketCount the total ticket count within this view
     * @param unreadTicketCount the unread ticket count inside this view
     * @param factory the factory that creates all display properties
     * @param metaDataVersion the current version of external modifiable data which might influence the display properties.
     */
    public TicketViewState( String id, int totalTicketCount, int unreadTicketCount, TicketViewFactory factory, int metaDataVersion )
    {
        // A root node has neither a real parent nor a parent id.
        this( id, totalTicketCount, unreadTicketCount, factory, null, null, metaDataVersion );
    }

    /**
     * Creates a state node with a custom parent id.<br>
     * The category of a node can be modified by the parent or the version. Therefore there is no difference between a parent from a parentId in value.
     * 
     * @param id of this node
     * @param totalTicketCount the total ticket count within this view
     * @param unreadTicketCount the unread ticket count inside this view
     * @param factory the factory that creates all display properties
     * @param parent the real parent node
     * @param parentID the virtual parent id
     * @param metaDataVersion the version of external modifiable data which might influence the display properties.
     */
    private TicketViewState( String id, int totalTicketCount, int unreadTicketCount, TicketViewFactory factory, TicketViewState parent,
                             String parentID, int metaDataVersion )
    {
        // Capacity 0 keeps leaf nodes from allocating a backing array until a child is added.
        super( 0 );
        this.id = id;
        this.parent = parent;
        this.parentId = parentID;
        this.totalTicketCount = totalTicketCount;
        this.unreadTicketCount = unreadTicketCount;
        this.factory = factory;
        this.metaDataVersion = metaDataVersion;
    }

    /**
     * @return the id of this view
     */
    public String getID()
    {
        return id;
    }

    /**
     * @return the id of the parent
     */
    public String getParentID()
    {
        return parentId;
    }

    /**
     * @return the display name
     */
    public String getDisplayName()
    {
        return factory.getDisplayName();

    }

    /**
     * @return the description of this view
     */
    public String getDescription()
    {
        return factory.getDescription();
    }

    /**
     * @return the key for a client icon
     */
    public String getIconKey()
    {
        return factory.getIconKey();
    }

    /**
     * @return the total ticket count
     */
    public int getTotalTicketCount()
    {
        return totalTicketCount;
    }

    /**
     * @return the unread ticket count
     */
    public int getUnreadTicketCount()
    {
        return unreadTicketCount;
    }

    /**
     * Get the subtype properties
     *
     * @return a map of subtype property keys and their values or null
     */
    public @Nullable Map<String, String> getSubtypeProperties()
    {
        return factory.getSubtypeProperties();
    }

    /**
     * Get the subtype id (e.g. kanbanView, standardView).
     *
     * @return the sub type id or null
     */
    public @Nullable String getViewSubtype()
    {
        return factory.getViewSubtype();
    }


    /**
     * @return the category of this node
     */
    public TicketViewCategory getCategory()
    {
        // Read the static field once so the rest of the method uses one consistent map.
        Map<String, TicketViewCategory> map = viewCategories;
        if( map == null )
        {
            map = new HashMap<>();
            List<TicketViewCategory> categories = ServerPluginManager.getInstance().get( TicketViewCategory.class );
            for( TicketViewCategory cat : categories )
            {
                map.put( cat.getKey(), cat );
            }
            viewCategories = map;
        }

        String categoryKey = factory.getCategoryKey();
        TicketViewCategory cat = map.get( categoryKey );
        if( cat != null )
        {
            return cat;
        }

        // Walk up to the topmost ancestor. Without a real parent, rootID stays the virtual parent
        // id, which is null for a root.
        TicketViewState root = parent;
        String rootID = parentId;
        while( root != null )
        {
            rootID = root.id;
            root = root.parent;
        }
        // Unknown keys get a synthetic category whose key is the root id followed by the category
        // key. For example, root "all" and key "open" give "allopen". A null root id gives
        // "nullopen". The name is the raw key, and the description comes from the parent.
        return new TicketViewCategory( rootID + categoryKey, () -> categoryKey, () -> parent != null ? parent.getDescription() : null );
    }

    /**
     * Compares this instance with another instance.
     * 
     * @param old The current state. The view correctness will be verified against.
     * @return true if this state is not equals to the <code>old</code> state.
     */
    public boolean hasChanges( @Nonnull TicketViewState old )
    {

        // Only counts, metaDataVersion and the factory's icon, name and description are compared.
        // Id, parent, children, category and subtype are ignored.
        return totalTicketCount != old.totalTicketCount //
               || unreadTicketCount != old.unreadTicketCount //
               || metaDataVersion != old.metaDataVersion //
               || !Objects.equals( getIconKey(), old.getIconKey() ) //
               || !Objects.equals( getDisplayName(), old.getDisplayName() ) //
               || !Objects.equals( getDescription(), old.getDescription() );
    }
}
