package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stores the settings for ticketlistserver
 */

@JsonData
@SuppressWarnings("serial")
public class PageSettings
{

    /**
     * Default "none"; merge replaces it with other's value, null included.
     */
    private String stepsFilter = "none";

    /**
     * Starts null; merge copies other's value, null included.
     */
    private String extension_timeline_highlight = null;

    /**
     * specify which step details should be shown in the TicketViews, by default the description and the email addresses are shown
     */
    private List<String> extension_timeline_visibleStepDetails = new ArrayList<String>()
    {

        {
            add( "description" );
            add( "emailSenderAddress" );
            add( "emailReceiverAddresses" );
        }
    };

    /**
     * should line breaks be removed to wrap the text or not
     */
    private boolean extension_timeline_wrapdetails = false;

    /**
     * the layout type of the attachments panel as string
     */
    private String extension_attachments_layout = "tiles";

    /**
     * the sorting option of the attachments panel as string, a leading "-" inverts the order
     */
    private String extension_attachments_sorting = "-lastModified";

    /**
     * whether we show embedded attachments in the attachments panel or not
     */
    private boolean extension_attachments_showembedded = false;

    /**
     * whether we show duplicate attachments in the attachments panel or not
     */
    private boolean extension_attachments_showduplicates = false;

    /**
     * should all extensions or just text from extensions be shown
     */
    private boolean showExtensions = true;

    /**
     * should duplicate content like forwarded messages or older messages in a conversation should be hidden
     */
    private boolean hideDuplicateContent = true;

    /**
     * the width of the extension panel in pecent (0-100))
     */
    private int extensionsPanelWidth = 30;

    /**
     * the height of the editor panel in pecent (0-100))
     */
    private int editorPanelHeight = 65;

    /**
     * show time relative to now instead of using a full date
     */
    private boolean relativeTime = true;

    /**
     * side bar settings
     */
    private SidebarSettings sidebarsettings = new SidebarSettings();

    // where for key: extension id, value: is collapsed
    private HashMap<String, Boolean> collapsedExtensions = new HashMap<>();

    /**
     * Double-brace initialization builds an anonymous ArrayList subclass for each instance. The
     * class-level serial warning suppression covers these subclasses, and each holds a reference
     * to its PageSettings.
     */
    private ArrayList<TicketFieldVisibility> hiddenTicketFields = new ArrayList<TicketFieldVisibility>()
    {
        { // Default values
            add( new TicketFieldVisibility( Tickets.FIELD_OWNER_GUID.getKey(), false ) );
            add( new TicketFieldVisibility( Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(), false ) );
            add( new TicketFieldVisibility( Tickets.ATTRIBUTE_LAST_CHANGED.getKey(), true ) );
            add( new TicketFieldVisibility( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID.getKey(), true ) );
            add( new TicketFieldVisibility( Tickets.ATTRIBUTE_LAST_EDITOR_GUID.getKey(), true ) );
            add( new TicketFieldVisibility( "ticketid", true ) );
            add( new TicketFieldVisibility( "ticketid-reference", true ) );
            add( new TicketFieldVisibility( Tickets.ATTRIBUTE_ATTACHMENTS.getKey(), true ) );
            add( new TicketFieldVisibility( Tickets.ATTRIBUTE_STATUS_ID.getKey(), true ) );
            add( new TicketFieldVisibility( Tickets.FIELD_SUBJECT.getKey(), false ) );
            add( new TicketFieldVisibility( Tickets.FIELD_PRIORITY_ID.getKey(), false ) );
            add( new TicketFieldVisibility( Tickets.FIELD_CATEGORY_ID.getKey(), false ) );
            add( new TicketFieldVisibility( Tickets.FIELD_RESOURCE_GUID.getKey(), false ) );
            add( new TicketFieldVisibility( Tickets.FIELD_CLASSIFICATION_ID.getKey(), false ) );
            add( new TicketFieldVisibility( Tickets.FIELD_ITIL_ID.getKey(), false ) );
            add( new TicketFieldVisibility( "itillinkcount", true ) );

            add( new TicketFieldVisibility( "custom1", false ) );
            add( new TicketFieldVisibility( "custom2", false ) );
            add( new TicketFieldVisibility( "custom3", false ) );
            add( new TicketFieldVisibility( "custom4", false ) );
            add( new TicketFieldVisibility( "custom5", false ) );
            add( new TicketFieldVisibility( "custom6", false ) );
            add( new TicketFieldVisibility( "custom7", false ) );

            add( new TicketFieldVisibility( Tickets.FIELD_IDENTIFIER.getKey(), false ) );

            add( new TicketFieldVisibility( Tickets.FIELD_AUTO_CC.getKey(), true ) );

            add( new TicketFieldVisibility( Tickets.ATTRIBUTE_SUM_TIME.getKey(), false ) );
            add( new TicketFieldVisibility( Tickets.FIELD_TARGET_TIME.getKey(), false ) );
            add( new TicketFieldVisibility( Tickets.FIELD_DEADLINE.getKey(), false ) );
            add( new TicketFieldVisibility( Tickets.ATTRIBUTE_WIEDERVORLAGEDATE.getKey(), false ) );
            add( new TicketFieldVisibility( Tickets.ATTRIBUTE_TERMINVEREINBARUNG.getKey(), false ) );

            add( new TicketFieldVisibility( "processid", false ) );
            add( new TicketFieldVisibility( "processtask", false ) );

            add( new TicketFieldVisibility( "preview", true ) );
        }

    };

    private ArrayList<TicketFieldVisibility> hiddenTicketOwnerFields = new ArrayList<TicketFieldVisibility>()
    {

        {
            // Owner field keys carry the prefix "ticketowner.", as in "ticketowner.department",
            // which keeps them apart from the keys in the ticket field list.
            add( new TicketFieldVisibility( "ticketowner." + UsersAndGroups.FIELD_FIRSTNAME.getKey(), false ) );
            add( new TicketFieldVisibility( "ticketowner." + UsersAndGroups.FIELD_LASTNAME.getKey(), false ) );
            add( new TicketFieldVisibility( "ticketowner." + UsersAndGroups.FIELD_TELEPHONE.getKey(), true ) );
            add( new TicketFieldVisibility( "ticketowner." + UsersAndGroups.FIELD_EMAIL.getKey(), true ) );
            add( new TicketFieldVisibility( "ticketowner." + HDUsersAndGroups.FIELD_CLASS_ID.getKey(), false ) );
            add( new TicketFieldVisibility( "ticketowner." + HDUsersAndGroups.FIELD_LOCATION_ID.getKey(), false ) );
            // The ".info" suffix adds a second entry for the location field with its own flag.
            add( new TicketFieldVisibility( "ticketowner." + HDUsersAndGroups.FIELD_LOCATION_ID.getKey() + ".info", true ) );
            add( new TicketFieldVisibility( "ticketowner.department", false ) );
            add( new TicketFieldVisibility( "ticketowner." + HDUsersAndGroups.FIELD_COST_CENTRE.getKey(), false ) );
            add( new TicketFieldVisibility( "ticketowner." + HDUsersAndGroups.FIELD_COMPUTER_NAME.getKey(), false ) );
            add( new TicketFieldVisibility( "ticketowner." + "custom1", false ) );
            add( new TicketFieldVisibility( "ticketowner." + "custom2", false ) );
            add( new TicketFieldVisibility( "ticketowner." + "custom3", false ) );
            add( new TicketFieldVisibility( "ticketowner." + "custom4", true ) );
            add( new TicketFieldVisibility( "ticketowner." + "custom5", true ) );
            add( new TicketFieldVisibility( "ticketowner." + "custom6", true ) );
        }

    };

    /**
     * @return the hiddenTicketFields
     */
    public ArrayList<TicketFieldVisibility> getHiddenTicketFields()
    {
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
     * @return the hiddenTicketOwnerFields
     */
    public ArrayList<TicketFieldVisibility> getHiddenTicketOwnerFields()
    {
        return hiddenTicketOwnerFields;
    }

    /**
     * @param hiddenTicketOwnerFields the hiddenTicketOwnerFields to set
     */
    public void setHiddenTicketOwnerFields( ArrayList<TicketFieldVisibility> hiddenTicketOwnerFields )
    {
        this.hiddenTicketOwnerFields = hiddenTicketOwnerFields;
    }

    /**
     * Get the filter to be used to select steps to be shown
     *
     * @return the step filter, "none" by default
     */
    public String getStepFilter()
    {
        return stepsFilter;
    }

    /**
     * @return the hideDuplicateContent
     */
    public boolean isHideDuplicateContent()
    {
        return hideDuplicateContent;
    }

    /**
     * Merge this and other PageSettings
     * <ul>
     *         <li>everything will be overwritten from other</li>
     *         <li>hidden ticket fields and hidden ticket owner fields of this that are missing in other are added
     *         to the merged lists</li>
     *     </ul>
     *
     * @param other for merging
     */
    public void merge( PageSettings other )
    {
        // other must not be null. Every field is taken from other, so a new field must be added
        // here or it keeps this object's value. Collections and sidebar settings are shared with
        // other, not copied.
        collapsedExtensions = other.collapsedExtensions;

        extension_attachments_layout = other.extension_attachments_layout;
        extension_attachments_showduplicates = other.extension_attachments_showduplicates;
        extension_attachments_showembedded = other.extension_attachments_showembedded;
        extension_attachments_sorting = other.extension_attachments_sorting;
        extension_timeline_highlight = other.extension_timeline_highlight;
        // No range check: width and height are copied as is, even outside 0 to 100.
        extensionsPanelWidth = other.extensionsPanelWidth;
        editorPanelHeight    = other.editorPanelHeight;

        extension_timeline_visibleStepDetails = other.extension_timeline_visibleStepDetails;
        extension_timeline_wrapdetails = other.extension_timeline_wrapdetails;

        // Same union as for the new ticket dialog: other's entries come first, missing old ones
        // are appended, and other's list is changed in place.
        ArrayList<TicketFieldVisibility> oldHiddenField = hiddenTicketFields;
        hiddenTicketFields = other.hiddenTicketFields;

        // A null on either side skips the union and leaves other's list, possibly null.
        if( oldHiddenField != null && hiddenTicketFields != null )
        {
            for( TicketFieldVisibility tfv : oldHiddenField )
            {
                // Presence is decided by TicketFieldVisibility.equals.
                if( !hiddenTicketFields.contains( tfv ) )
                {
                    hiddenTicketFields.add( tfv );
                }
            }
        }

        // The variable is reused. Owner fields get their own union, independent of the ticket
        // field list.
        oldHiddenField = hiddenTicketOwnerFields;
        hiddenTicketOwnerFields = other.hiddenTicketOwnerFields;

        if( oldHiddenField != null && hiddenTicketOwnerFields != null )
        {
            for( TicketFieldVisibility tfv : oldHiddenField )
            {
                if( !hiddenTicketOwnerFields.contains( tfv ) )
                {
                    hiddenTicketOwnerFields.add( tfv );
                }
            }
        }

        showExtensions = other.showExtensions;

        hideDuplicateContent = other.hideDuplicateContent;

        // Shared reference: later changes to other's sidebar settings affect this object.
        sidebarsettings = other.sidebarsettings;

        stepsFilter = other.stepsFilter;

        relativeTime = other.relativeTime;

    }
}
