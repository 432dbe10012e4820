package com.inet.helpdesk.core.ticketview;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.net.URL;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link TicketViewFactory} creates special search expressions that are
 * optionally combined with the SearchExpression given by a user.
 * Different ticket views differ in the expression they create.
 */
public interface TicketViewFactory extends TicketViewDefinition, TicketViewSearchCommandFactory {

    /**
     * Maximal number of active nodes to produce a result within a reasonable amount of time.
     */
    int NODE_LIMIT = 20000;

    /**
     * Set this to true if the factory supports that tickets can only be in one node. If the factory is not active or
     * should not do it this methods returns false.
     *
     * @return true if the factory use tickets only in one node at a time
     */
    default boolean isHideSubnodeTickets() {
        return false;
    }

    /**
     * @return the icon key or null
     */
    default String getIconKey() {
        return null;
    }

    /**
     * @return true if the tokenize field for the grouping values should be shown
     */
    default boolean isTokenizeGroupingValues() {
        return false;
    }

    /**
     * Get the name of this factory.
     *
     * @return the display name
     */
    @Nonnull
    @Override
    default String getDisplayName() {
        // Message key derived from the ID. For example, "globalticketsearch" looks up
        // "view.globalticketsearch".
        return Tickets.MSG.getMsg( "view." + getID() );
    }

    /**
     * Get the description for this factory.
     *
     * @return the description of null for no description
     */
    @Override
    default String getDescription() {
        // For example, "globalticketsearch" looks up "view.description.globalticketsearch".
        return Tickets.MSG.getMsg( "view.description." + getID() );
    }

    /**
     * @return the grouping definition for this factory or null if there is none
     */
    default @Nullable SubViewGroupingDefinition getSubViewGrouping() {
        return null;
    }

    /**
     * Get the standard icon of this view. The state icon is not included.
     * 
     * @param iconKey the key in icon database
     * @param size the size of the icon
     * @return URL of the icon or null if there is no special icon
     */
    @Override
    default URL getIconURL( String iconKey, int size ) {
        // This overrides the key-based lookup of TicketViewDefinition and uses only
        // getSubViewGrouping. A factory that returns just a grouping key gets no icon here.
        SubViewGroupingDefinition subViewGrouping = getSubViewGrouping();
        if( subViewGrouping == null ) {
            return null;
        }
        return subViewGrouping.getIconURL( iconKey, size );
    }

    /**
     * The meta data version can be used to identify what version of the factory was used to create this. It combines
     * the flags of this factory with the meta data version of the grouping definition.
     *
     * @return the to save version
     */
    default int getMetaDataVersion() {
        // Flag offsets are added to the grouping's version. For example, tokenize and hide both on
        // with grouping version 3 gives 1237 + 2042 + 3 = 3282. Changing an offset changes every
        // stored version.
        int base = isTokenizeGroupingValues() ? 1237 : 0;
        base += isHideSubnodeTickets() ? 2042 : 0;
        SubViewGroupingDefinition subViewGrouping = getSubViewGrouping();
        if( subViewGrouping != null ) {
            return subViewGrouping.getMetaDataVersion() + base;
        }
        return base;
    }

    /**
     * @return the subtype properties of this view or null
     */
    default @Nullable Map<String, String> getSubtypeProperties() {
        return null;
    }

    /**
     * @return the view subtype or null
     */
    default @Nullable String getViewSubtype() {
        return null;
    }


}
