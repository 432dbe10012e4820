/*
 * Builds the configuration form, validation, summary and runtime instance for a task planner
 * action that adds an auto text to a ticket. getInformation assembles the form fields, and the
 * offered auto texts come from getAutoTextValues, which consults isSystemTask to choose between
 * system-task auto texts and all auto texts. validate requires the "AutoText" and "Ticket ID"
 * properties before createInstanceFrom hands the property map and id to AddTextToRequestAction.
 * getSummary renders the configured label and the inquiry/latest choice, and isAvailable reports
 * true only for a current user who is a supporter.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the {@link AddTextToRequestAction}.
 *
 */
public class AddTextToRequestActionFactory extends ResultActionFactory<AddTextToRequestAction>
{
    /** Name of the extension */
    public static final String EXTENSION_NAME = "taskplanner.helpdesk.addtexttorequestaction";

    /**
     * Creates a new instance.
     */
    public AddTextToRequestActionFactory()
    {
        super( EXTENSION_NAME );
    }

    /**
     * Get list of supported flavors.
     *
     * @param  resultActionDescription Action description in which the flavor is used
     * @return the flavor we use
     */
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition resultActionDescription )
    {
        // Arrays.asList returns a fixed-size list, so callers cannot add further flavors to it.
        return Arrays.asList( ResultFlavor.NONE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultActionInfo getInformation( @Nullable GUID actionGuid )
    {
        final String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextCategory" );
        final String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextCategoryDesc" );
        final URL icon = getClass().getResource(
                                                 "/com/inet/helpdesk/plugins/taskplanner/structure/addtext_32.png" );
        final String helpID = "taskplanner.action.addtexttorequest";

        // The list depends on the action id: for a system task only the auto texts meant for
        // system tasks are offered.
        final List<AutoTextVO> autoTextCategories = getAutoTextValues( actionGuid );

        final List<Field> fields = new ArrayList<>();

        final TextField ticketId = new TextField( "Ticket ID",
                                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketIDLabel" ) );
        // The placeholders offered for the ticket ID are chosen from the action id.
        HDPlaceholders.setPlaceholderDynamicallyForTextFieldInAction( actionGuid, ticketId );
        fields.add( ticketId );

        // Each label serves as both key and display text, so the stored "AutoText" property is the
        // label itself; getSummary later looks it up by that label via hasAutoTextLabel.
        final ArrayList<LocalizedKey> autoTexts = autoTextCategories.stream()
                                                                    .map( e -> new LocalizedKey( e.getLabel(),
                                                                                                 e.getLabel() ) )
                                                                    .collect( Collectors.toCollection( ArrayList::new ) );
        final String lableAlways = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextCategoryAutoTextLabelAlways" );
        final SelectField autoTextId = new SelectField( "AutoText",
                                                        lableAlways,
                                                        autoTexts );
        fields.add( autoTextId );

        // Prefix field for the added text
        final TextField autoTextPrefix = new TextField( "AutoTextPrefix",
                                                        HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextPrefixLabel" ) );
        autoTextPrefix.setValue( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextPrefixLabel.default" ) );

        // With at least one auto text, the first one is preselected; with none, a notice label is
        // shown and the input fields are hidden.
        if( autoTextCategories.size() > 0 )
        {
            autoTextId.setValue( autoTextCategories.get( 0 ).getLabel() );
        }
        else
        {
            final LabelField labelNoAutoText = new LabelField( "AddAutoTextCategory.NoAutotext",
                                                               "",
                                                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextCategory.NoAutotext.text" ) );
            fields.add( labelNoAutoText );

            // Hide ticket Id field and auto text select field if no auto text available
            final ArrayList<FieldCondition> conditions = new ArrayList<>();
            // The visibility condition compares the prefix with a freshly generated GUID string, a
            // value the prefix will not hold in practice, so any field carrying this condition
            // stays hidden.
            conditions.add( FieldCondition.visible( autoTextPrefix, FieldCondition.OP.equals, GUID.generateNew().toString() ) );

            // Both fields share the same condition list instance.
            ticketId.setConditions( conditions );
            autoTextId.setConditions( conditions );
        }
        // The prefix is added after the optional notice label, so the form order is ticket ID,
        // auto text, the notice when no auto text exists, prefix, then inquiry/latest.
        fields.add( autoTextPrefix );

        final String inquiryOrLatestLabel = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextInquiryOrLatestLabel" );

        final ArrayList<LocalizedKey> InquiryOrLatest = new ArrayList<>();
        InquiryOrLatest.add( new LocalizedKey( "inquiry",
                                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextInquiryOrLatest.inquiry" ) ) );
        InquiryOrLatest.add( new LocalizedKey( "latest",
                                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextInquiryOrLatest.latest" ) ) );

        final SelectField inquiryOrLatestSelectfield = new SelectField( "InquiryOrLatest",
                                                                        inquiryOrLatestLabel,
                                                                        InquiryOrLatest );
        // "inquiry" is preselected, matching the default getSummary assumes when the property is
        // missing.
        inquiryOrLatestSelectfield.setValue( "inquiry" );

        fields.add( inquiryOrLatestSelectfield );

        return new ResultActionInfo( getExtensionName(), name, description, icon, helpID, fields );
    }

    /**
     * Get list of configured autotext categories
     *
     * @param actionId the ID of the task, may be null
     * @return list of autotextcategories
     */
    protected List<AutoTextVO> getAutoTextValues( @Nullable GUID actionId )
    {
        AutoTextManager autoTextManager = AutoTextManager.getInstance();
        // A null id or an unknown task counts as not a system task, so the full auto text list is
        // returned.
        if( isSystemTask( actionId ) )
        {
            return autoTextManager.getAutoTextsForTaskPlannerSystemTasks( null, null );
        }
        return autoTextManager.getAllAutoTexts();
    }

    /**
     * Tells whether the task with the specified ID is a system task.
     *
     * @param actionId the ID of the task, may be null
     * @return true if the task exists and is a system task
     */
    protected boolean isSystemTask( @Nullable GUID actionId )
    {
        // A null id yields false without asking the task planner.
        if( actionId == null )
        {
            return false;
        }

        try
        {
            TaskPlanner taskPlanner = TaskPlanner.getInstance();
            TaskDefinition task = taskPlanner.getTaskDefinition( actionId );
            // An id with no task definition gives null here and therefore false.
            return task != null && task.isSystemTask();
        }
        catch( IllegalStateException e )
        {
            // task planner not available, treat as no system task
        }
        // Reached after an IllegalStateException from the task planner, so an unavailable planner
        // is treated like a non-system task.
        return false;
    }

    @Override
    protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID id )
        throws ValidationException
    {
        // The auto text is checked first, so when both properties are missing only the auto text
        // error is reported.
        Map<String, String> properties = definition.getProperties();
        // isBlank rejects a value made only of whitespace, e.g. "  ".
        if( properties.get( "AutoText" ) == null
            || properties.get( "AutoText" ).isBlank() )
        {
            throw new ValidationException( new String[] { HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextCategoryAutoTextMissing" ) } );
        }
        // Unlike the auto text check this uses isEmpty, so a ticket ID of "  " passes validation.
        if( properties.get( "Ticket ID" ) != null && !properties.get( "Ticket ID" ).isEmpty() )
        {
            // ticket Id exists, no problem
        }
        else
        {
            throw new ValidationException( new String[] { HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicketEmpty" ) } );
        }

    }

    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition description )
    {
        final ArrayList<SummaryEntry> entries = new ArrayList<>();
        // Without a configured auto text the summary holds just one entry asking for the setting,
        // and the inquiry/latest choice is not shown.
        if( description.getProperty( "AutoText" ) == null )
        {
            entries.add( new SummaryEntry( "",
                                           HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAutoTextNeedAutoTextSetting" ) ) );
            return new SummaryInfo( entries );
        }

        final String configuredAutoTextLabel = description.getProperty( "AutoText" );
        // If the stored label no longer matches any auto text, the "CategoryNoLonger" message is
        // shown in place of the label.
        String autoTextLabelDescription = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "CategoryNoLonger" );
        if( AutoTextManager.getInstance().hasAutoTextLabel( configuredAutoTextLabel ) )
        {
            autoTextLabelDescription = configuredAutoTextLabel;
        }

        String valuePattern = "";

        // A missing property or "inquiry" is summarised as "inquiry", as the action defaults to it;
        // any other value as "latest".
        final boolean isInquiry = "inquiry".equals( description.getProperties().getOrDefault( "InquiryOrLatest", "inquiry" ) );
        if( isInquiry )
        {
            valuePattern = "AddAutoTextCategorySummaryInfoValue.inquiry";
        }
        else
        {
            valuePattern = "AddAutoTextCategorySummaryInfoValue.latest";
        }

        // The chosen message key is formatted with the label text, or the "no longer" message, as
        // its argument.
        final String body = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( valuePattern, autoTextLabelDescription );
        entries.add( new SummaryEntry( "", body ) );

        return new SummaryInfo( entries );
    }

    @Override
    protected AddTextToRequestAction createInstanceFrom( @Nonnull ResultActionDefinition definition, @Nullable GUID id )
    {
        // The action receives the raw property map, keyed by the field names "Ticket ID",
        // "AutoText", "AutoTextPrefix" and "InquiryOrLatest", together with the id.
        return new AddTextToRequestAction( definition.getProperties(), id );
    }

    public boolean isAvailable()
    {
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        // A missing current user account gives false, the same as a user who is not a supporter.
        if( user == null || HDUsersAndGroups.isSupporter( user ) == false )
        {
            return false;
        }
        return true;
    }

}
