package com.inet.helpdesk.core.ticketview;

import com.inet.plugin.DynamicExtensionManager;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link TicketViewDefinition} describes properties of
 * the ticketview ui
 */
public interface TicketViewDefinition {

    /**
     * @return the unique id of this {@link TicketViewDefinition}
     */
    @Nonnull
    String getID();

    /**
     * @return the name of this {@link TicketViewDefinition}
     */
    @Nonnull
    String getDisplayName();

    /**
     * @return a description of this {@link TicketViewDefinition}
     */
    @Nullable
    String getDescription();

    /**
     * @return the key of the Category in which this {@link TicketViewDefinition} belongs.
     */
    @Nonnull
    String getCategoryKey();

    /**
     * Get the standard icon of this view. The state icon is not included.
     *
     * @param iconKey the key in icon database
     * @param size the size of the icon
     * @return URL of the icon or null if there is no special icon
     */
    default @Nullable URL getIconURL(String iconKey, int size) {
        // The grouping is resolved by name on each call. The name equals
        // SubViewGroupingDefinition.getKey through getExtensionName.
        String subViewGroupingKey = getSubViewGroupingKey();
        if (subViewGroupingKey != null) {
            try {
                SubViewGroupingDefinition subViewGrouping = DynamicExtensionManager.getInstance().getSingleInstanceByName(SubViewGroupingDefinition.class, subViewGroupingKey, false);
                return subViewGrouping.getIconURL(iconKey, size);
            } catch (IllegalStateException e) {
                // An IllegalStateException from the lookup yields no icon instead of propagating.
                return null;
            }
        }
        return null;
    }

    /**
     * @return the key of the subview groupingdefinition, may return null, if no such grouping exists
     */
    default @Nullable String getSubViewGroupingKey() {
        return null;
    }

}
