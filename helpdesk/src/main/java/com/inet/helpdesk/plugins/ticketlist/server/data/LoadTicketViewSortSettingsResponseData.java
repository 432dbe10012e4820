package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Response data for loading the ticket view sort settings.
 */
@JsonData
@SuppressWarnings("unused")
public class LoadTicketViewSortSettingsResponseData
{
    /**
     * Set from the constructor argument sortDescriptions, not from a parameter of the same name.
     * No method in this class reads any of these fields; they only hold the values passed in.
     */
    private ArrayList<SortDescription> ticketViewSortDescriptions;

    /**
     * HashMap keeps no insertion order, so the order of its entries is not defined.
     */
    private HashMap<String, TicketViewDescription> ticketViewDescriptions;

    private boolean canManageTemplates;

    private boolean hasAccessUsersAndGroups;

    private ArrayList<SubViewGroupingDescription> subGroupOptionsdescriptions;

    private TicketViewGroupDescription myViewsDescription;

    private TicketViewGroupDescription globalViewsDescription;

    private ArrayList<PossibleParent> possibleParents;

    /**
     * These three fields stay null when one of the shorter constructors is used, so readers must
     * allow for null.
     */
    private List<TicketListColumnDescription> availableColumns;

    private Map<String, List<KanbanAvailableContentDescription>> kanbanAvailableContents;

    private List<KanbanHighlightFieldDescription> kanbanHighlightFields;

    /**
     * Constructor
     * @param ticketViewDescriptions          Ticketviews
     * @param sortDescriptions                Sort descriptions
     * @param canManageTemplates              true, if templates can be managed
     * @param hasAccessUsersAndGroups         true, if users and groups can be accessed
     * @param subGroupOptionsdescriptions     the Ticketviews sub-groupdescriptions
     * @param myViewsDescription              the PersonalViews Group description
     * @param globalViewsDescription          the GlobalViews Group description
     * @param possibleParents                 the possible parents
     */
    public LoadTicketViewSortSettingsResponseData( HashMap<String, TicketViewDescription> ticketViewDescriptions,
                                                   ArrayList<SortDescription> sortDescriptions, boolean canManageTemplates,
                                                   boolean hasAccessUsersAndGroups,
                                                   ArrayList<SubViewGroupingDescription> subGroupOptionsdescriptions,
                                                   TicketViewGroupDescription myViewsDescription,
                                                   TicketViewGroupDescription globalViewsDescription,
                                                   final ArrayList<PossibleParent> possibleParents )
    {
        // Delegates with null for availableColumns, kanbanAvailableContents and
        // kanbanHighlightFields, so a response built here carries none of the three.
        this( ticketViewDescriptions, sortDescriptions, canManageTemplates, hasAccessUsersAndGroups,
              subGroupOptionsdescriptions, myViewsDescription, globalViewsDescription, possibleParents, null, null,
              null );
    }

    /**
     * Constructor
     * @param ticketViewDescriptions          Ticketviews
     * @param sortDescriptions                Sort descriptions
     * @param canManageTemplates              true, if templates can be managed
     * @param hasAccessUsersAndGroups         true, if users and groups can be accessed
     * @param subGroupOptionsdescriptions     the Ticketviews sub-groupdescriptions
     * @param myViewsDescription              the PersonalViews Group description
     * @param globalViewsDescription          the GlobalViews Group description
     * @param possibleParents                 the possible parents
     * @param availableColumns                The columns avalable for the list
     */
    public LoadTicketViewSortSettingsResponseData( HashMap<String, TicketViewDescription> ticketViewDescriptions,
                                                   ArrayList<SortDescription> sortDescriptions, boolean canManageTemplates,
                                                   boolean hasAccessUsersAndGroups,
                                                   ArrayList<SubViewGroupingDescription> subGroupOptionsdescriptions,
                                                   TicketViewGroupDescription myViewsDescription,
                                                   TicketViewGroupDescription globalViewsDescription,
                                                   final ArrayList<PossibleParent> possibleParents,
                                                   final List<TicketListColumnDescription> availableColumns )
    {
        // Same chain: only the two Kanban fields are left null here.
        this( ticketViewDescriptions, sortDescriptions, canManageTemplates, hasAccessUsersAndGroups,
              subGroupOptionsdescriptions, myViewsDescription, globalViewsDescription, possibleParents, availableColumns,
              null, null );
    }

    /**
     * Constructor
     * @param ticketViewDescriptions          Ticketviews
     * @param sortDescriptions                Sort descriptions
     * @param canManageTemplates              true, if templates can be managed
     * @param hasAccessUsersAndGroups         true, if users and groups can be accessed
     * @param subGroupOptionsdescriptions     the Ticketviews sub-groupdescriptions
     * @param myViewsDescription              the PersonalViews Group description
     * @param globalViewsDescription          the GlobalViews Group description
     * @param possibleParents                 the possible parents
     * @param availableColumns                The columns avalable for the list
     * @param kanbanAvailableContents A Map which maps the available columns to their values for the key field.
     */
    public LoadTicketViewSortSettingsResponseData( HashMap<String, TicketViewDescription> ticketViewDescriptions,
                                                   ArrayList<SortDescription> sortDescriptions, boolean canManageTemplates,
                                                   boolean hasAccessUsersAndGroups,
                                                   ArrayList<SubViewGroupingDescription> subGroupOptionsdescriptions,
                                                   TicketViewGroupDescription myViewsDescription,
                                                   TicketViewGroupDescription globalViewsDescription,
                                                   final ArrayList<PossibleParent> possibleParents,
                                                   final List<TicketListColumnDescription> availableColumns,
                                                   final Map<String, List<KanbanAvailableContentDescription>> kanbanAvailableContents )
    {
        // Only kanbanHighlightFields is left null here.
        this( ticketViewDescriptions, sortDescriptions, canManageTemplates, hasAccessUsersAndGroups,
              subGroupOptionsdescriptions, myViewsDescription, globalViewsDescription, possibleParents, availableColumns,
              kanbanAvailableContents, null );
    }

    /**
     * Constructor
     * @param ticketViewDescriptions          Ticketviews
     * @param sortDescriptions                Sort descriptions
     * @param canManageTemplates              true, if templates can be managed
     * @param hasAccessUsersAndGroups         true, if users and groups can be accessed
     * @param subGroupOptionsdescriptions     the Ticketviews sub-groupdescriptions
     * @param myViewsDescription              the PersonalViews Group description
     * @param globalViewsDescription          the GlobalViews Group description
     * @param possibleParents                 the possible parents
     * @param availableColumns                The columns avalable for the list
     * @param kanbanAvailableContents A Map which maps the available columns to their values for the key field.
     * @param kanbanHighlightFields   Available Kanban Highlight Fields, for leveling tickets inside in a column
     */
    public LoadTicketViewSortSettingsResponseData( HashMap<String, TicketViewDescription> ticketViewDescriptions,
                                                   ArrayList<SortDescription> sortDescriptions, boolean canManageTemplates,
                                                   boolean hasAccessUsersAndGroups,
                                                   ArrayList<SubViewGroupingDescription> subGroupOptionsdescriptions,
                                                   TicketViewGroupDescription myViewsDescription,
                                                   TicketViewGroupDescription globalViewsDescription,
                                                   final ArrayList<PossibleParent> possibleParents,
                                                   final List<TicketListColumnDescription> availableColumns,
                                                   final Map<String, List<KanbanAvailableContentDescription>> kanbanAvailableContents,
                                                   final List<KanbanHighlightFieldDescription> kanbanHighlightFields )
    {
        // All constructors end here. Every argument is kept by reference, with no copy and no null
        // check, so later changes to the caller's collections show up in this response.
        this.ticketViewDescriptions = ticketViewDescriptions;
        // The sort list is stored under ticketViewSortDescriptions; renaming either side must keep
        // this pairing.
        this.ticketViewSortDescriptions = sortDescriptions;
        this.canManageTemplates = canManageTemplates;
        this.hasAccessUsersAndGroups = hasAccessUsersAndGroups;
        this.subGroupOptionsdescriptions = subGroupOptionsdescriptions;
        this.myViewsDescription = myViewsDescription;
        this.globalViewsDescription = globalViewsDescription;
        this.possibleParents = possibleParents;
        this.availableColumns = availableColumns;
        // Stored as given; nothing checks that its keys match entries in availableColumns.
        this.kanbanAvailableContents = kanbanAvailableContents;
        this.kanbanHighlightFields = kanbanHighlightFields;
    }

    /**
     * A possible content for a kanban column.
     */
    @JsonData
    public static class KanbanAvailableContentDescription
    {
        private String value;

        private String label;

        private String description;

        private String iconUrl;

        private String groupLabel;

        private String color;

        /**
         * Leaves every field null. The public constructor is the only other way to set them,
         * because there are no setters.
         */
        @SuppressWarnings("unused")
        private KanbanAvailableContentDescription()
        {
            // Deserialization constructor
        }

        /**
         * @param value The unique value for the field this is used inside the ticket.
         * @param label The name of this element.
         * @param description A optional description to describe this element. May be null.
         * @param iconUrl The Url of the icon this is null or empty, no icon is shown.
         * @param groupLabel The group/key label this element is shown in.
         * @param color A background color for the content.
         */
        public KanbanAvailableContentDescription( String value, String label, String description, String iconUrl, String groupLabel, String color )
        {
            // No argument is checked; null or empty strings are stored as given.
            this.value = value;
            this.label = label;
            this.description = description;
            this.iconUrl = iconUrl;
            this.groupLabel = groupLabel;
            this.color = color;
        }

        /**
         * @return the label
         */
        public String getLabel()
        {
            // Only label and groupLabel have getters; value, description, iconUrl and color are
            // held in the fields alone.
            return label;
        }

        /**
         * @return the groupLabel
         */
        public String getGroupLabel()
        {
            return groupLabel;
        }
    }

    /**
     * A field, which can be used to level tickets in the Kanban view.
     */
    @JsonData
    public static class KanbanHighlightFieldDescription
    {
        private String key;

        private String label;

        private String group;

        private String type;

        private String iconKey;

        private List<KanbanHighlightOptionDescription> options;

        @SuppressWarnings("unused")
        private KanbanHighlightFieldDescription()
        {
            // Deserialization constructor
        }

        /**
         * @param key       the unique key of this field
         * @param label     the lable of this field
         * @param group     the label for the group this field belongs to (General, Custom, ...)
         * @param type      the type of this field
         * @param iconKey   the iconKey of this field
         * @param options   the options used if this is a select-box
         */
        public KanbanHighlightFieldDescription( String key, String label, String group, String type, String iconKey,
                                                List<KanbanHighlightOptionDescription> options )
        {
            // Only Object's constructor runs here; it has no effect on the fields.
            super();
            this.key = key;
            this.label = label;
            this.group = group;
            this.type = type;
            this.iconKey = iconKey;
            // options is kept by reference and may be null; nothing ties it to type being a
            // select-box.
            this.options = options;
        }

        /**
         * @return the label
         */
        public String getLabel()
        {
            return label;
        }

        /**
         * @return the group
         */
        public String getGroup()
        {
            return group;
        }
    }

    /**
     * A description of a option used by a field which is a select-box
     */
    @JsonData
    public static class KanbanHighlightOptionDescription
    {
        private String value;

        private String label;

        private String iconUrl;

        @SuppressWarnings("unused")
        private KanbanHighlightOptionDescription()
        {
            // Deserialization constructor
        }

        /**
         * @param value the value of this option
         * @param label the displayed label of this option
         */
        public KanbanHighlightOptionDescription( String value, String label )
        {
            // Delegates with a null iconUrl, so options built this way carry no icon.
            this( value, label, null );
        }

        /**
         * @param value   the value of this option
         * @param label   the displayed label of this option
         * @param iconUrl the Url to a icon of this option
         */
        public KanbanHighlightOptionDescription( String value, String label, String iconUrl )
        {
            this.value = value;
            this.label = label;
            this.iconUrl = iconUrl;
        }
    }

}
