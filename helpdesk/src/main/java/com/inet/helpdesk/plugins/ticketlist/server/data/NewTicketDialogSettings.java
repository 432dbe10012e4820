/*
 * Holds the new-ticket dialog settings sent as JSON: a list of ticket field visibility entries and
 * a flag for suggesting knowledge-base articles. The public constructor seeds that list with
 * defaults that depend on whether the user is a supporter, while the private constructor leaves it
 * null for deserialization. merge lets another settings object override this one but keeps field
 * entries that only this one had.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.util.ArrayList;

/**
 * Settings for creating new tickets for a user in a browser.
 */
@SuppressWarnings("serial")
@JsonData
public class NewTicketDialogSettings
{

    private ArrayList<TicketFieldVisibility> hiddenTicketFields;

    /**
     * The initializer also runs for the private constructor, so a deserialized object starts with
     * true until a value is set.
     */
    private boolean suggestKbArticles = true;

    /**
     * After this constructor alone, hiddenTicketFields is still null, which merge handles by not
     * adding old entries.
     */
    private NewTicketDialogSettings()
    {
        //for deserialization only
    }

    /**
     * Creates a default initialized Settings object
     * @param isSupporter if it is a supporter
     */
    public NewTicketDialogSettings( boolean isSupporter )
    {
        if( isSupporter )
        {
            // An anonymous ArrayList subclass filled by an instance initializer; the class-level
            // serial suppression covers its missing serialVersionUID. This supporter list has 19
            // entries.
            hiddenTicketFields = new ArrayList<TicketFieldVisibility>()
            {
                {
                    add( new TicketFieldVisibility( Tickets.FIELD_RESOURCE_GUID.getKey(), false ) );
                    add( new TicketFieldVisibility( Tickets.FIELD_PRIORITY_ID.getKey(), false ) );
                    add( new TicketFieldVisibility( Tickets.FIELD_CATEGORY_ID.getKey(), false ) );
                    add( new TicketFieldVisibility( Tickets.FIELD_DEADLINE.getKey(), false ) );
                    add( new TicketFieldVisibility( Tickets.FIELD_CLASSIFICATION_ID.getKey(), false ) );
                    add( new TicketFieldVisibility( Tickets.FIELD_IDENTIFIER.getKey(), false ) );
                    add( new TicketFieldVisibility( Tickets.FIELD_ITIL_ID.getKey(), false ) );

                    // For supporters the seven custom fields get true as their second argument,
                    // where the non-supporter list gives them false.
                    add( new TicketFieldVisibility( "custom1", true ) );
                    add( new TicketFieldVisibility( "custom2", true ) );
                    add( new TicketFieldVisibility( "custom3", true ) );
                    add( new TicketFieldVisibility( "custom4", true ) );
                    add( new TicketFieldVisibility( "custom5", true ) );
                    add( new TicketFieldVisibility( "custom6", true ) );
                    add( new TicketFieldVisibility( "custom7", true ) );

                    add( new TicketFieldVisibility( Tickets.FIELD_TARGET_TIME.getKey(), true ) );

                    add( new TicketFieldVisibility( "processid", false ) );
                    add( new TicketFieldVisibility( "processtask", false ) );

                    // Only the supporter list has an auto CC entry.
                    add( new TicketFieldVisibility( Tickets.FIELD_AUTO_CC.getKey(), true ) );

                    add( new TicketFieldVisibility( "ticketrating", true ) );
                }
            };

        }
        else
        {
            // The non-supporter list has 18 entries: the same standard fields, but custom1 to
            // custom7 and the target time get false and there is no auto CC entry.
            hiddenTicketFields = new ArrayList<TicketFieldVisibility>()
            {
                {
                    add( new TicketFieldVisibility( Tickets.FIELD_RESOURCE_GUID.getKey(), false ) );
                    add( new TicketFieldVisibility( Tickets.FIELD_PRIORITY_ID.getKey(), false ) );
                    add( new TicketFieldVisibility( Tickets.FIELD_CATEGORY_ID.getKey(), false ) );
                    add( new TicketFieldVisibility( Tickets.FIELD_DEADLINE.getKey(), false ) );
                    add( new TicketFieldVisibility( Tickets.FIELD_CLASSIFICATION_ID.getKey(), false ) );
                    add( new TicketFieldVisibility( Tickets.FIELD_IDENTIFIER.getKey(), false ) );
                    add( new TicketFieldVisibility( Tickets.FIELD_ITIL_ID.getKey(), false ) );

                    add( new TicketFieldVisibility( "custom1", false ) );
                    add( new TicketFieldVisibility( "custom2", false ) );
                    add( new TicketFieldVisibility( "custom3", false ) );
                    add( new TicketFieldVisibility( "custom4", false ) );
                    add( new TicketFieldVisibility( "custom5", false ) );
                    add( new TicketFieldVisibility( "custom6", false ) );
                    add( new TicketFieldVisibility( "custom7", false ) );

                    add( new TicketFieldVisibility( Tickets.FIELD_TARGET_TIME.getKey(), false ) );

                    add( new TicketFieldVisibility( "processid", false ) );
                    add( new TicketFieldVisibility( "processtask", false ) );

                    add( new TicketFieldVisibility( "ticketrating", true ) );
                }
            };
        }
    }

    /**
     * @return the hiddenTicketFields
     */
    public ArrayList<TicketFieldVisibility> getHiddenTicketFields()
    {
        // Returns the stored list itself, so changes made by a caller change this object.
        return hiddenTicketFields;
    }

    /**
     * @param hiddenTicketFields the hiddenTicketFields to set
     */
    public void setHiddenTicketFields( ArrayList<TicketFieldVisibility> hiddenTicketFields )
    {
        this.hiddenTicketFields = hiddenTicketFields;
    }

    /**
     * @param suggestKbArticles the suggestKbArticles to set
     */
    public void setSuggestKbArticles( boolean suggestKbArticles )
    {
        this.suggestKbArticles = suggestKbArticles;
    }

    /**
     * @return the suggestKbArticles
     */
    public boolean isSuggestKbArticles()
    {
        return suggestKbArticles;
    }

    /**
     * Merge this and other Settings
     * <ul>
     * <li>everything will be overwritten from other</li>
     * <li>hidden ticket fields of this that are missing in other are added to the merged list</li>
     * </ul>
     * @param other for merging
     */
    public void merge( NewTicketDialogSettings other )
    {
        // Keep this object's list so its entries can be added after other's list is taken over.
        ArrayList<TicketFieldVisibility> oldHiddenField = hiddenTicketFields;
        // This object now shares other's list, so the adds below also change the list that other
        // holds.
        hiddenTicketFields = other.hiddenTicketFields;

        // If either list is null, nothing is added and the result is simply other's list, which
        // may be null.
        if( oldHiddenField != null && hiddenTicketFields != null )
        {
            for( TicketFieldVisibility tfv : oldHiddenField )
            {
                // The check uses TicketFieldVisibility equality. For example, old [A, B] merged
                // with other [B, C] gives [B, C, A]: B is already present and A is appended at the
                // end.
                if( !hiddenTicketFields.contains( tfv ) )
                {
                    hiddenTicketFields.add( tfv );
                }
            }
        }

        // This flag is always taken from other, with no check on this object's value.
        suggestKbArticles = other.suggestKbArticles;
    }
}
