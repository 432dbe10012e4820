/*
 * Manages help desk forms and the folder tree that holds them, and turns a submitted form into
 * ticket work. Every read and write goes through the FormsPersistence, and most administrative
 * calls first demand the template-definition configuration permission. Folder sharings decide who
 * may open or submit a form. applyForm checks the form and the caller's access. It then walks the
 * sections in order and gathers ticket field values into MutableTicketData, and builds an HTML
 * table of labelled values as the step text. Depending on the form's submit type it then notifies
 * the task planner, applies the apply-form action to an existing ticket, or creates a new ticket.
 * A caller with no account runs the submission as a temporary user, which is deleted afterwards,
 * and changes that can affect the start page refresh its modules.
 */
package com.inet.helpdesk.plugins.forms.server.internal;

import com.inet.editor.HtmlConverter;
import com.inet.error.BaseErrorCode;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldType;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketActionChecker;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.WithTicketGUID;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.ReaStepFieldFormId;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.TaskPlannerNotifier;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSubmitAction;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.startpagemodules.FormStartPageModuleProvider;
import com.inet.helpdesk.shared.model.Status;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of the forms manager
 */
public class FormsManagerImpl implements FormsManager
{
    /**
     * Inline CSS for the label cell of each two-column row that applyForm writes into the result
     * table. The top alignment and word breaking apply to long labels, and the 50% maximum width
     * leaves the other half of the row to the value cell.
     */
    private static final String TICKET_CONTENT_RESULT_TABLE_TD_STYLE =
        "    vertical-align: top;\n" +
        "    word-wrap: break-word;\n" +
        "    word-break: break-word;\n" +
        "    min-width: 120px;\n" +
        "    max-width: 50%;";

    /**
     * Backing store for all forms and folders. This class keeps no form data of its own, and
     * hardReset only reinitializes this store.
     */
    private FormsPersistence persistence;

    /**
     * Refreshed after form and folder changes, so start-page entries follow the stored forms.
     * createForm refreshes it only for forms flagged to show on the start page, while update,
     * delete and folder changes always refresh it.
     */
    private FormStartPageModuleProvider startPageModuleProvider = new FormStartPageModuleProvider( this );

    /**
     * Extension arguments to pass config data to the raw actions.
     */
    @SuppressWarnings("deprecation")
    public static final ExtensionArguments.ExtArg<FormExtensionData> EXTARG_FORM_DATA = new ExtensionArguments.NonJsonizableExtArg<FormExtensionData>( "ticketforms.formdata", FormExtensionData.class )
    {
        // Copies the form data for copied argument sets. null stays null.
        @Nullable
        @Override
        public FormExtensionData copyValue( @Nullable FormExtensionData value )
        {
            if( value == null )
                return null;
            // the nested extension arguments need to be copied as well
            ExtensionArguments arguments = value.getArguments();
            // Only the nested ExtensionArguments are deep-copied through copyOf. The text, action,
            // form, changed resource, ticket-list flag and ticket text are handed to the
            // constructor exactly as the getters return them.
            return new FormExtensionData( value.getText(), value.getAction(), value.getForm(),
                                          arguments == null ? null : ExtensionArguments.copyOf( arguments ),
                                          value.getChangedResource(), value.isFromTicketList(),
                                          value.getTicketText() );
        }
    };

    /**
     * Create the forms manager
     *
     * @param formularPersistence The persistence to persist and load the data with
     */
    public FormsManagerImpl( FormsPersistence formularPersistence )
    {
        // Set once here. The manager never swaps in another persistence; hardReset only calls init
        // on it.
        this.persistence = formularPersistence;
    }

    /**
     * An unknown id returns null without any permission check. For a found form, checkAccess runs
     * with the template permission allowed as a bypass, so template administrators can read every
     * form. Everyone else needs a matching folder sharing, or sharings of null, otherwise an
     * AccessDeniedException is thrown.
     */
    @Override
    public HDForm getForm( GUID formID )
    {
        Objects.requireNonNull( formID );
        HDForm form = persistence.getForm( formID );
        if( form == null )
            return null;

        checkAccess( form, true );
        return form;
    }

    /**
     * Check the form exists amd get it.
     *
     * @param formID The form id
     * @return The form
     */
    @Nonnull
    private HDForm getFormCheckExists( GUID formID )
    {
        // Going through getForm means the access check runs before existence is reported. A form
        // that does not exist becomes an IllegalArgumentException with a localized message.
        HDForm form = getForm( formID );
        if( form == null )
            throw new IllegalArgumentException(
                FormsServerPlugin.MSG.getMsg( "error.formdoesnotexist", formID ) );
        return form;
    }

    /**
     * The order matters: permission first, then optional validation, then the parent folder must
     * exist, then the name must be unique in that folder, and only then is the form persisted. The
     * returned id is the one the given form already carries; no new id is generated here.
     */
    @Override
    public GUID createForm( HDForm formular, boolean validate )
    {
        checkPermissionVorlagen();
        if( validate )
            formular.validate();

        FormDir folder = getFolder( formular.getParentFolderId() );
        checkExists( folder );
        checkFormNameDoesNotExist( folder, formular.getName() );

        persistence.addForm( formular );
        if( formular.isShowOnStartPage() )
            startPageModuleProvider.updateModules();
        FormEventLog.FormAdded.log( formular );
        return formular.getId();
    }

    /**
     * Names are compared with equals, so the match is exact and case-sensitive. The list comes
     * from listFormsInFolder, which itself requires the template permission.
     */
    private void checkFormNameDoesNotExist( FormDir folder, @Nonnull String name )
    {
        if( listFormsInFolder( folder.getFolderID() ).stream().anyMatch(f -> f.getName().equals( name )) )
            throw new ClientMessageException( FormsServerPlugin.MSG.getMsg( "error.formNameAlreadyExists", name ) );
    }

    /**
     * Validation is optional, as in createForm. The form must already exist and be accessible,
     * because getFormCheckExists throws otherwise.
     */
    @Override
    public void updateForm( HDForm formular, boolean validate )
    {
        checkPermissionVorlagen();
        if( validate )
            formular.validate();

        HDForm oldForm = getFormCheckExists( formular.getId() );

        // Uniqueness is checked only when the name or the parent folder changes, so saving an
        // unchanged form does not collide with itself. Example: renaming "Order" to "Return" in
        // the same folder fails if "Return" already exists there, while saving "Order" unchanged
        // skips the check.
        if( !oldForm.getName().equals( formular.getName() ) || !oldForm.getParentFolderId().equals( formular.getParentFolderId() ) )
            checkFormNameDoesNotExist( getFolder( formular.getParentFolderId() ), formular.getName() );

        persistence.updateForm( formular );
        startPageModuleProvider.updateModules();
        FormEventLog.FormChanged.log( formular );
    }

    /**
     * The form is loaded before it is deleted. This load fails for unknown ids, runs the access
     * check, and supplies the object that the event log records.
     */
    @Override
    public void deleteForm( GUID formID )
    {
        checkPermissionVorlagen();

        HDForm form = getFormCheckExists( formID );
        persistence.deleteForm( formID );
        startPageModuleProvider.updateModules();
        FormEventLog.FormDeleted.log( form );
    }

    /**
     * Returns the id of the ticket created or changed. It returns -1 for task-planner forms, and
     * also for create forms when no section carries a create action. fieldData maps field keys to
     * submitted strings, and the whole map is also given to ticket field edit definitions and to
     * the task planner.
     */
    @Override
    public int applyForm( Map<String, String> fieldData, GUID formID, @Nullable GUID ticketID, int submittingSectionIndex, @Nullable ExtensionArguments argumentsParameter, @Nullable ProcessingTime processingTime, boolean fromTicketList )
    {
        HDForm form = getFormCheckExists( formID );
        // An inactive form is rejected before any access or validation work is done.
        if( !form.isActivated() )
            throw new ClientMessageException( FormsServerPlugin.MSG_CLIENT.getMsg( "ticketForms.formNotActivated" ) );

        // Unlike getForm, the template permission is no bypass here. Even administrators must be
        // covered by the folder sharings, unless those sharings are null.
        checkAccess( form, false );

        // The form is validated again at submit time. Any failure becomes a ClientMessageException
        // with the generic "has errors" message, and the original exception is kept as the cause.
        try
        {
            //make sure the form is valid
            form.validate();
        }
        catch( Exception ex )
        {
            throw new ClientMessageException( FormsServerPlugin.MSG.getMsg( "validation.hasErrors" ), ex );
        }

        // A fresh argument set is created when none is passed, because the create and apply paths
        // later put entries into it.
        ExtensionArguments arguments = argumentsParameter == null
                                       ? ExtensionArguments.create()
                                       : argumentsParameter;

        // Collects the submit actions of all sections in section order. executeCreateTicket only
        // asks whether any of them has type 1.
        List<FormSubmitAction> actions = new ArrayList<>();
        MutableTicketData data = new MutableTicketData();
        // The text starts empty with the HTML flag set. The first field that goes into the text
        // opens the HTML table.
        MutableReaStepText text = MutableReaStepText.of( "", true );
        ReaStepTextVO changedTicketTextInCaseTicketModification = null;
        // A field key can occur in several sections. Only its first occurrence adds a row to the
        // text.
        Set<String> fieldKeysAlreadyAddedAsText = new HashSet<>();

        for( FormSection s : form.getSections() )
        {
            for( FormField f : s.getFields() )
            {
                // Fields with no entry in fieldData add neither ticket data nor text. An empty
                // string still reaches the text part below.
                Object value = fieldData.get( f.getKey() );
                if( value == null)
                    continue;

                String fieldValueString = value.toString();

                FieldType<?> fieldType = f.getFieldType();

                // First collect the ticket data from the filled ticket fields
                if( FormField.FormFieldType.Ticket.equals( f.getFormFieldType() ) && !StringFunctions.isEmpty( fieldValueString ) )
                {
                    // all fields except the special ticket text field update the ticket data
                    if( !f.getKey().equals( "special_ticket_text" ) )
                    {
                        // Ticket fields with a non-empty value update the ticket data through
                        // their edit definition, which reads from the whole fieldData map. A
                        // ticket field without an edit definition aborts the submission with the
                        // field key as the message.
                        FieldEditDefinition editDefinition = Tickets.getFieldDefinitionByKey( f.getKey() ).getEditDefinition();
                        if( editDefinition == null )
                            throw new IllegalStateException( f.getKey() );
                        editDefinition.updateTicketData( data, fieldData );
                    }
                    else
                    {
                        // The special ticket text arrives as a JSON ReaStepTextVO. HTML content
                        // gets its attachment paths corrected for the server and is prepared for
                        // saving, while plain text is kept as it is. The result is only handed to
                        // the apply-action path, and a later occurrence overwrites an earlier one.
                        ReaStepTextVO fieldText = new Json().fromJson( fieldValueString, ReaStepTextVO.class );
                        if( fieldText.hasHtmlContent() )
                            changedTicketTextInCaseTicketModification = ReaStepTextVO.of( TicketTextFunctions.prepareHtmlTextForSaving(
                                TicketTextFunctions.correctAttachmentPathesForServer( fieldText.getText() ) ), true );
                        else
                            changedTicketTextInCaseTicketModification = fieldText;
                    }
                }
                // Now Collect the Data for the ticket TEXT!
                if( !( FormField.FormFieldType.Ticket.equals( f.getFormFieldType() ) || FormField.FormFieldType.Standard.equals( f.getFormFieldType() ) ) )
                {
                    // Only Ticket and Standard field types are supported. Any other type aborts
                    // the whole submission, even if earlier fields were already processed.
                    throw new UnsupportedOperationException( f.getFormFieldType().toString() );
                }

                if( f.isApplyToTicketText() && !fieldKeysAlreadyAddedAsText.contains( f.getKey() ) )
                {
                    // The key is recorded before the value is formatted, so a later duplicate is
                    // skipped even when this one rendered as empty.
                    fieldKeysAlreadyAddedAsText.add( f.getKey() );
                    // The five select-like data types, including ticket owner, may send their
                    // value as a JSON SelectOption.
                    if( !StringFunctions.isEmpty( fieldValueString ) &&
                        ( f.getFieldDataType().equals( "select" ) || f.getFieldDataType().equals( "selecteditable" ) || f.getFieldDataType().equals( "selectmulti" ) || f.getFieldDataType().equals( "selectmultieditable" ) || f.getFieldDataType().equals( "ticketowner" ) ) )
                    {
                        // select and ticket owner values may be sent as JSON coded options, so extract the real value
                        try
                        {
                            // A decoded option is replaced by its value, and a null decode result
                            // gives a null value. A string that does not decode as a SelectOption
                            // keeps its raw text and is only logged at debug level.
                            SelectOption op = (SelectOption)new Json().fromJson( fieldValueString, SelectOption.class, Json.NULL_MAP );
                            if( op != null )
                            {
                                fieldValueString = op.getValue();
                            }
                            else
                            {
                                fieldValueString = null;
                            }
                        }
                        catch( JsonException | ClassCastException dx )
                        {
                            FormsServerPlugin.LOGGER.debug( dx );
                        }
                    }

                    // The first row opens html, body and table, so all rows that follow land in
                    // one table.
                    if( text.getText().isEmpty() )
                    {
                        // open the html body and the result table
                        text.setText( "<html><body><table>" );
                    }
                    // Starts empty, so an htmltext field with an empty value still produces a row
                    // with an empty cell.
                    String nextPart = "";
                    if( f.getFieldDataType().equals( "htmltext" ) )
                    {
                        if( !StringFunctions.isEmpty( fieldValueString ) )
                        {
                            // HTML content is corrected, prepared for saving and then converted to
                            // inlined HTML. Plain content is HTML-escaped instead.
                            ReaStepTextVO fieldText = new Json().fromJson( fieldValueString, ReaStepTextVO.class );
                            if( fieldText.hasHtmlContent() )
                            {
                                nextPart = TicketTextFunctions.prepareHtmlTextForSaving(
                                    TicketTextFunctions.correctAttachmentPathesForServer( fieldText.getText() ) );
                                nextPart = HtmlConverter.html2inlinedHtml( nextPart, false, true, null );
                            }
                            else
                            {
                                nextPart = encodeHtml( fieldText.getText() );
                            }
                        }
                    }
                    else if( f.getFormFieldType() == FormField.FormFieldType.Ticket )
                    {
                        // Ticket fields are shown through their ticket field definition, read from
                        // a temporary ticket built on the data collected so far. That data already
                        // holds this field's own value when the value was non-empty.
                        TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey( f.getKey() );
                        nextPart = encodeHtml( definition.getDisplayValue( TicketVOSingle.create( -2, new MutableTicketAttributes(), data ) ) );
                    }
                    else
                    {
                        // Standard fields are parsed with the field type's valueOf and rendered
                        // with its getDisplayValue. A null display value becomes "", and the
                        // result is escaped.
                        nextPart = encodeHtml( getFieldDisplayValue( fieldType, fieldValueString ) );
                    }
                    // encodeHtml passes null through, for example for an htmltext field whose
                    // decoded text is null, so this keeps "null" from being appended.
                    if( nextPart == null )
                        nextPart = "";

                    //include the field label in the text if configured
                    String label = f.getLabel();
                    String part2 = null;
                    // When the label is not included, or the label is empty, the value fills a
                    // single cell that spans both columns.
                    if( f.isIncludeLabelInInquiry() )
                    {
                        if( StringFunctions.isEmpty( label ) )
                        {
                            part2 = "<tr><td colspan=\"2\">" + nextPart + "</td></tr>";
                        }
                        else
                        {
                            // A colon is added unless one is already there. "Name" becomes
                            // "Name:", and "Name:" stays as it is.
                            String labelWithColon = label;
                            if( !label.endsWith( ":" ) )
                            {
                                labelWithColon = label + ":";
                            }
                            if( f.getFieldDataType().equals( "htmltext" ) )
                            {
                                // For htmltext the label and the content each get their own
                                // full-width row, rather than a label cell next to a value cell.
                                part2 = "<tr><td colspan=\"2\">" + labelWithColon + "</td></tr>" + "<tr><td colspan=\"2\">" + nextPart + "</td></tr>";

                            }
                            else if( f.getFieldDataType().equals( "attachmentsadd" ) )
                            {
                                // Attachment fields show the localized attachment-count text
                                // followed by the label in parentheses. This row uses the raw
                                // label, not the label with the added colon.
                                part2 = "<tr><td style=\"" + TICKET_CONTENT_RESULT_TABLE_TD_STYLE + "\">" + FormsServerPlugin.MSG.getMsg( "form.numberofattachments" )
                                    + " (" + label + "):</td>" + "<td>" + nextPart + "</td></tr>";
                            }
                            else
                            {
                                // Default layout: a styled label cell followed by a value cell.
                                part2 = "<tr><td style=\"" + TICKET_CONTENT_RESULT_TABLE_TD_STYLE + "\">" + labelWithColon + "</td>" + "<td>" + nextPart + "</td></tr>";
                            }
                        }
                    }
                    else
                    {
                        part2 = "<tr><td colspan=\"2\">" + nextPart + "</td></tr>";
                    }
                    // Rows are appended in field order within each section, and the sections in
                    // form order.
                    text.setText( text.getText() + part2 );
                }
            }
            // A section's actions are collected after its fields, whether or not any of those
            // fields had a value.
            actions.addAll( s.getActions() );
        }

        // The tags are closed only if they were opened, so a form with no text fields leaves the
        // text empty.
        if( !text.getText().isEmpty() )
        {
            // close the open tags from above
            text.setText( text.getText() + "</table></body></html>" );
        }

        if( text.isHtml() )
        {
            // The assembled table as a whole goes through prepareHtmlTextForSaving, on top of the
            // per-field preparation done above.
            text.setText( TicketTextFunctions.prepareHtmlTextForSaving( text.getText() ) );
        }

        // The lambda below needs an effectively final variable, and the loop reassigns the
        // original one.
        ReaStepTextVO changedTicketTextX = changedTicketTextInCaseTicketModification;
        // The whole submission runs in the submitter's context. For an anonymous caller that
        // context is a temporary account that exists only for this call.
        Integer ticketId = performOperationSwitchToTempFormUserIfAnonymous( () ->
        {
            int returnValue;
            // submit type 3: notify the task planner
            if( form.getSubmitType() == 3 )
            {
                // Submit type 3 requires the task planner plugin. It receives a copy of the raw
                // field data, and no ticket is touched, hence -1.
                TaskPlannerNotifier notifier = TaskPlannerNotifier.getInstance();
                if( notifier == null )
                    throw new IllegalStateException( "Task Planner plugin not active" );
                notifier.notifyTaskPlanner( formID, new HashMap<>( fieldData ) );
                returnValue = -1;
            }
            // submit type 2: apply an action to an existing ticket
            else if( form.getSubmitType() == 2 )
            {
                // Type 2 changes the ticket identified by ticketID, using the action of the
                // submitting section.
                returnValue = executeApplyAction( ticketID, form, submittingSectionIndex, data, text, arguments, processingTime, fromTicketList, changedTicketTextX );
            }
            else
            {
                // Every other submit type goes to the create path, which creates a ticket only
                // when a type 1 action exists.
                returnValue = executeCreateTicket( form, arguments, actions, text, data, fromTicketList );
            }

            return returnValue;
        } );
        // The execution is logged with the resulting id, including -1 when no ticket was involved.
        FormTicketEventLog.FormExecuted.log( form, ticketId );
        return ticketId;
    }

    /**
     * Check if the ticket owner specified in the data is valid.
     *
     * @param data    The data vo template
     * @param form    The form which is applied
     * @param ticketId ticketId
     * @throws AccessDeniedException if the user isn't allowed to set Ticket Owner
     */
    private void checkIfTicketOwnerIsValid( MutableTicketData data, HDForm form, @Nullable TicketVO ticketId )
    {
        // Nothing to check when the form did not set an owner. Users-and-groups managers may set
        // any owner.
        if( !data.containsKey( Tickets.FIELD_OWNER_GUID ) )
            return;

        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
        {
            // An anonymous caller can never set an owner, so this throws immediately.
            GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
            if( currentUserAccountID == null )
                throw new AccessDeniedException();

            GUID ticketOwner = data.get( Tickets.FIELD_OWNER_GUID );
            // if current user sets himself as ticket owner, he is allowed to
            if( ticketOwner.equals( currentUserAccountID ) )
                return;

            // A form whose owner field has a custom default equal to the chosen owner allows that
            // owner for anyone. The default is stored as a JSON SelectOption, and its value is
            // compared with the owner GUID as a string. A field with a null default does not
            // count.
            if( form.getSections().stream().anyMatch( s -> s.getFields().stream().anyMatch( f -> {
                if( f.getKey().equals( Tickets.FIELD_OWNER_GUID.getKey() ) && f.isCustomDefaultValue() )
                {
                    if( f.getDefaultValue() == null )
                        return false;
                    String defaultValue = f.getDefaultValue();
                    SelectOption fromJson = new Json().fromJson( defaultValue, SelectOption.class, Json.NULL_MAP );
                    defaultValue = fromJson.getValue();
                    return Objects.equals( defaultValue, ticketOwner.toString() );
                }
                return false;
            } ) ) )
                return;

            // the ticket already has this owner
            if( ticketId != null && Objects.equals( ticketId.getOwnerID(), ticketOwner ) )
                return;

            // else we do not allow setting the ticket owner
            throw new AccessDeniedException();
        }
    }

    /**
     * Runs the task as the current user. If there is none, it creates a temporary account whose
     * last name is a localized display text and runs the task in that account's scope. In the
     * temporary path every exception, runtime ones included, comes back wrapped in a
     * RuntimeException. The temporary account is deleted whether the task succeeds or fails.
     */
    private <T> T performOperationSwitchToTempFormUserIfAnonymous( Callable<T> task )
    {
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if( currentUser == null )
        {
            MutableUserData userData = MutableUserData.of( UsersAndGroups.FIELD_LASTNAME,
                                                         FormsServerPlugin.MSG.getMsg( "form.nouser.displayname" ) );

            UserAccount account = UserManager.getInstance().createUserAccount( UserAccountType.Temp, userData );
            // Try-with-resources closes this scope before finally runs, so the deletion happens
            // outside the temporary user's scope.
            try( UserAccountScope scope = UserAccountScope.create( account.getID() ) )
            {
                return task.call();
            }
            catch( Exception e )
            {
                throw new RuntimeException( e );
            }
            finally
            {
                //here we have the privilege scope to allow to delete the temp user again
                try( UserAccountScope p = UserAccountScope.createPrivileged() )
                {
                    // Deleting the account needs the privileged scope, which is opened just for
                    // this call.
                    UserManager.getInstance().deleteUserAccount( account.getID() );
                }
            }
        }
        // Logged-in path: runtime exceptions pass through unchanged, and checked ones are wrapped
        // with a user-friendly message and the original cause.
        try
        {
            return task.call();
        }
        catch( Exception e )
        {
            if( e instanceof RuntimeException )
                throw (RuntimeException)e;

            throw new RuntimeException( StringFunctions.getUserFriendlyErrorMessage( e ), e );
        }
    }

    private int executeCreateTicket( HDForm form, ExtensionArguments arguments, List<FormSubmitAction> actions, MutableReaStepText text, MutableTicketData data, boolean isFromTicketList )
    {
        // A new ticket has no current owner to compare with, so only the self, form-default and
        // manager rules can allow an owner.
        checkIfTicketOwnerIsValid( data, form, null );

        // Stays -1 when no section carries a create action. The lambda below sets it because a
        // lambda cannot assign a local variable.
        AtomicInteger result = new AtomicInteger( -1 );

        // submit action type 1: create a ticket
        if( actions.stream().anyMatch( ( action ) -> action.getType() == 1 ) )
        {
            // A ticket created from a form is dispatched at once when a resource is available.
            arguments.put( ExtensionArguments.EXTARG_DISPATCH_NOW, ExtensionArguments.DispatchNow.IF_RESOURCE_AVAILABLE );

            // performOperationSwitchToTempFormUserIfAnonymous guarantees a current user here, and
            // requireNonNull turns a missing one into a failure. Only non-temporary users become
            // the fallback owner when the form set none.
            UserAccount current = Objects.requireNonNull( UserManager.getInstance().getCurrentUserAccount() );
            // temporary users should never be set to the ticket owner, if no ownr is set by the forms
            if( current.getAccountType() != UserAccountType.Temp )
            {
                if( data.get( Tickets.FIELD_OWNER_GUID ) == null )
                {
                    data.put( Tickets.FIELD_OWNER_GUID, UserManager.getInstance().getCurrentUserAccountID() );
                }
            }

            // Every reastep written in this block carries the form id as additional data. The
            // ticket is created in a privileged scope, and the two resources close in reverse
            // order.
            try( WithAdditionalReaStepData r = WithAdditionalReaStepData.create( MutableReaStepData.ofSingle( ReaStepFieldFormId.INSTANCE, form.getId() ) );
                    // the ticket is created within a privileged scope
                    UserAccountScope pr = UserAccountScope.createPrivileged() )
            {
                TicketManager.getManipulator().performManipulation( ( model ) -> {
                    // The created ticket's first added reastep is cast to OperationNewReaStep. Its
                    // id becomes the group reastep of that step itself and of the apply-form step
                    // below, so both steps belong to one group.
                    OperationChangedTicket ticket = getTicketInnerOperations().createTicket( data, text.toVO(), arguments, model );

                    // the group id is the id of the first reastep (which is the initial create ticket reastep)
                    Integer groupStep = ((OperationNewReaStep) ticket.getAddedReaSteps().get( 0 )).getReaStepId();
                    ((OperationNewReaStep) ticket.getAddedReaSteps().get( 0 )).getFields().put(
                        ReaStepVO.FIELD_GROUP_REASTEP, groupStep );

                    // The new ticket id is published through the AtomicInteger. It is set before
                    // the apply-form step runs.
                    result.set( ticket.getTicketId() );

                    // action -41: apply form
                    ActionVO applyForm = (ActionVO) ActionManager.getInstance().get( -41 );
                    ExtensionArguments applyFormArgs = ExtensionArguments.create();
                    // The apply-form step gets an empty text, no action and no nested arguments.
                    // It carries the form and the ticket-list flag to the raw action.
                    applyFormArgs.put( EXTARG_FORM_DATA, new FormExtensionData(
                        MutableReaStepText.empty(), null, form, null, null, isFromTicketList, null ) );

                    MutableReaStepData applyActionData = new MutableReaStepData();
                    applyActionData.put( ReaStepVO.FIELD_GROUP_REASTEP, groupStep );

                    getTicketInnerOperations().applyActionWithChecks(
                        ticket, applyActionData, ReaStepTextVO.empty(), applyForm, applyFormArgs, false );

                    // Steps with action id 4 or -41 are attributed to the account captured before
                    // the privileged scope was opened, which is the submitter or the temporary
                    // user.
                    ticket.getAddedReaSteps().forEach( ( reaStep ) ->
                    {
                        if( reaStep.getAttributes().get( ReaStepVO.ATTRIBUTE_ACTION_ID ) == 4
                            || reaStep.getAttributes().get(ReaStepVO.ATTRIBUTE_ACTION_ID) == -41 ) {
                            reaStep.getAttributes().put( ReaStepVO.ATTRIBUTE_USER_ID, current.getID() );
                        }
                    } );
                } );
            }
        }
        return result.get();
    }

    /**
     * Returns the inner ticket operations
     */
    @SuppressWarnings( "DesignForExtension" )
    protected TicketSubOperations getTicketInnerOperations()
    {
        // executeCreateTicket makes all its ticket operations through this method. Subclasses can
        // override it to supply other operations.
        return TicketManager.extending().getTicketInnerOperations();
    }

    private Integer executeApplyAction( GUID ticketID, HDForm form, int submittingSectionIndex, MutableTicketData data, MutableReaStepText text, @Nonnull ExtensionArguments arguments, @Nullable ProcessingTime processingTime, boolean fromTicketList, @Nullable ReaStepTextVO ticketText )
    {
        // The index must point to an existing section, and that section must have at least one
        // action. Otherwise the list access throws.
        FormSection submittingSection = form.getSections().get( submittingSectionIndex );

        if( submittingSection.getActions().get( 0 ).getType() != 2 )
            throw new IllegalArgumentException( "Section " + submittingSectionIndex + " does not submit with type Apply_Action" );

        // Only the section's first action counts. A null id or -41 leaves action null, which means
        // applying the form without any further action.
        Integer actionId = submittingSection.getActions().get( 0 ).getActionId(); // Falls Id Null => ApplyForm!!!
        ActionVO action = null;
        if( actionId != null )
        {
            action = (ActionVO) ActionManager.getInstance().get( actionId );
            if( action == null )
            {
                throw new IllegalStateException( "Action not found with ID: " + actionId );
            }
            // action -41: apply form
            if( action.getId() == -41 )
            {
                action = null;
            }
        }

        // The ticket is located by its GUID through the search index, and exactly one match is
        // required.
        Set<Integer> tickets = getTicketsWithGUID( ticketID );

        if( tickets.size() == 1 )
        {
            Integer ticketId = tickets.iterator().next();

            // The existing ticket is passed in so that a form keeping the ticket's current owner
            // is allowed.
            checkIfTicketOwnerIsValid( data, form, TicketManager.getReaderForSystem().getTicket( ticketId ) );

            GUID changedResource = null;

            // For actions 6 and 8 a submitted resource is taken out of the ticket data and carried
            // separately as changedResource. The ticket data then no longer sets it.
            if( data.containsKey( Tickets.FIELD_RESOURCE_GUID ) && action != null && ( action.getId() == 6 || action.getId() == 8 ) )
            {
                changedResource = data.get( Tickets.FIELD_RESOURCE_GUID );
                data.remove( Tickets.FIELD_RESOURCE_GUID );
            }

            ExtensionArguments args;
            // Without an action, a copy of the caller's arguments gets the form data added
            // directly. With an action, a fresh set is used, and the caller's arguments travel
            // nested inside the FormExtensionData.
            if( action == null )
            {
                args = ExtensionArguments.copyOf( arguments );
                args.put( EXTARG_FORM_DATA, new FormExtensionData( text, action, form, null, changedResource, fromTicketList, ticketText ) );
            }
            else
            {
                args = ExtensionArguments.create();
                args.put( EXTARG_FORM_DATA, new FormExtensionData( text, action, form, arguments, changedResource, fromTicketList, ticketText ) );
            }
            // The collected ticket data travels in the arguments in both cases, not as a separate
            // parameter.
            args.put( ExtensionArguments.EXTARG_TICKET_DATA, data );

            // applyAction runs while WithTicketGUID is active for the submitted ticket GUID.
            try( WithTicketGUID ticketGUID = WithTicketGUID.create( ticketID ) )
            {
                MutableReaStepData reaStepData = new MutableReaStepData();
                if( processingTime != null )
                {
                    reaStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );
                }

                // The applied action is always -41. The section's own action, if any, only reaches
                // the raw action through EXTARG_FORM_DATA.
                TicketManager.getManipulator().applyAction( ticketId, reaStepData, ReaStepTextVO.empty(), (ActionVO) ActionManager.getInstance().get( -41 ),
                                                            args );
            }

            // Returns the same single id that was looked up above.
            return tickets.stream().toList().get( 0 );
        }
        else if( tickets.size() == 0 )
        {
            // No match gives a localized error. Two or more matches give the plain message in the
            // next branch.
            throw new UnsupportedOperationException( FormsServerPlugin.MSG.getMsg( "form.ticketguid.error", ticketID.toString() ) );
        }
        else
        {
            throw new UnsupportedOperationException( "More than one Ticket found for GUID: " + ticketID.toString() );
        }
    }

    /**
     * Encodes plain text for use inside HTML content.
     *
     * @param text the plain text, can be null
     * @return the encoded text or null
     */
    private static String encodeHtml( @Nullable String text )
    {
        // Replaces the five HTML special characters, e.g. a<b & "c" becomes a&lt;b &amp;
        // &quot;c&quot;; null stays null.
        if( text == null )
            return null;
        // The input length is a lower bound for the result, since escaping only makes text longer.
        StringBuilder builder = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            switch( c )
            {
                case '&':
                    builder.append( "&amp;" );
                    break;
                case '<':
                    builder.append( "&lt;" );
                    break;
                case '>':
                    builder.append( "&gt;" );
                    break;
                case '"':
                    builder.append( "&quot;" );
                    break;
                case '\'':
                    builder.append( "&#39;" );
                    break;
                default:
                    builder.append( c );
            }
        }
        return builder.toString();
    }

    private <VALUE> String getFieldDisplayValue( FieldType<VALUE> field, String valueAsString )
    {
        // The type variable ties valueOf's result to getDisplayValue's parameter. A null display
        // value becomes "".
        String displayValue = field.getDisplayValue( field.valueOf( valueAsString ) );
        return displayValue == null ? "" : displayValue;
    }

    @Override
    public FormDir getFolderStructure()
    {
        // Returns the root of the folder tree, and requires the template permission.
        checkPermissionVorlagen();
        return persistence.getRootFolder();
    }

    @Override
    public FormDir getFolder( GUID folderID )
    {
        // Can return null for an unknown id. Callers that need the folder pass it to checkExists.
        Objects.requireNonNull( folderID );
        checkPermissionVorlagen();

        return persistence.getFolder( folderID );
    }

    @Override
    public GUID createFolder( FormDir dir )
    {
        checkPermissionVorlagen();
        // The parent must exist, and no direct child of it may already have the same name (exact
        // match). The new id comes from the persistence.
        FormDir parentDir = persistence.getFolder( dir.getParentId() );
        checkExists( parentDir );
        if( parentDir.getChildren().stream().anyMatch(child -> child.getName().equals( dir.getName() )) )
            throw new IllegalArgumentException(
                FormsServerPlugin.MSG.getMsg( "error.folderAlreadyExists", dir.getName() ) );

        return persistence.createFolder( dir );
    }

    @Override
    public void moveFolder( GUID folderId, GUID newParent, String newName )
    {
        checkPermissionVorlagen();

        FormDir folder = getFolder( folderId );
        checkExists( folder );
        // A folder with no parent is the root, and the root cannot be moved.
        if( folder.getParentId() == null )
            throw new IllegalArgumentException(
                FormsServerPlugin.MSG.getMsg( "error.cannotMoveRoot", folder.getFolderID() ) );

        FormDir newParentDir = getFolder( newParent );
        checkExists( newParentDir );
        // find returning non-null means the target lies within the folder's own tree. Moving there
        // would detach a branch of the tree.
        if( folder.find( newParent ) != null )
            throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.cannotMoveToSubTree" ) );
        if( checkFolderNameExists( newParentDir, newName ) )
            throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.folderAlreadyExists", newName ) );

        // The folder keeps its sharings when it is moved or renamed.
        persistence.updateFolder( folderId, newParent, newName, folder.getSharings() );
    }

    private void checkExists( FormDir folder )
    {
        // A null folder becomes an IllegalArgumentException with a localized message.
        if( folder == null )
            throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.folderDoesNotExist" ) );
    }

    private void checkAccess( @Nonnull HDForm form, boolean templatePermissionAllowed )
    {
        // Sharings are read from the form's parent folder. A null list leaves the form open to
        // anyone, and an empty list denies everyone except the template administrators who reach
        // the bypass. Non-user entries are matched against the user's groups, and an anonymous
        // caller gets UserLoginRequired.
        if( templatePermissionAllowed && SystemPermissionChecker.checkAccess( HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION ) )
            return;

        FormDir folder = persistence.getFolder( form.getParentFolderId() );

        if( folder == null )
            throw new IllegalStateException();

        List<UsersOrGroupsSelection.SelectedMember> sharings = folder.getSharings();

        if( sharings == null )
            return; // no sharing information, do not use permission check

        // empty means not shared with anyone
        if( sharings.isEmpty() )
            throw new AccessDeniedException( BaseErrorCode.AccessDeniedOrFileNotExists, form.getId() );

        GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
        if( accountID != null )
        {
            for( UsersOrGroupsSelection.SelectedMember selectedMember : sharings )
            {
                if( selectedMember.getType() == Type.user )
                {
                    if( selectedMember.getId().equals( accountID ) )
                        return;
                }
                else
                {
                    Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser( accountID );
                    if( groupsForUser.stream().anyMatch( g -> g.getID().equals( selectedMember.getId() ) ) )
                        return;
                }
            }

            throw new AccessDeniedException( BaseErrorCode.AccessDeniedOrFileNotExists, form.getId() );
        }
        throw new AccessDeniedException( BaseErrorCode.UserLoginRequired, form.getId() );
    }

    private void checkPermissionVorlagen()
    {
        // Guards every administrative read and write in this class. It throws an
        // AccessDeniedException naming the permission.
        if( !SystemPermissionChecker.checkAccess( HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION ) )
            throw new AccessDeniedException( HdPermissions.TEMPLATE_DEFINITION );
    }

    @Override
    public void deleteFolder( GUID folderID )
    {
        checkPermissionVorlagen();

        FormDir folder = persistence.getFolder( folderID );
        checkExists( folder );

        // The root folder cannot be deleted; this reuses the cannot-move-root message.
        if( folder.getFolderID().equals( getRootFolderID() ) )
            throw new IllegalArgumentException(
                FormsServerPlugin.MSG.getMsg( "error.cannotMoveRoot", getRootFolderID() ) );

        // delete the forms of the folder and all its sub folders first
        deleteForms( folder );
        persistence.deleteFolder( folderID );
        startPageModuleProvider.updateModules();

    }

    private void deleteForms( FormDir folder )
    {
        // Depth-first: this folder's forms go first, then each child folder is handled
        // recursively.
        for( HDForm form : persistence.getFormsInFolder( folder.getFolderID() ) )
        {
            deleteForm( form.getId() );
        }
        for( FormDir formDir : folder.getChildren() )
        {
            deleteForms( formDir );
        }
    }

    @Override
    public List<HDForm> listFormsInFolder( GUID folderID )
    {
        checkPermissionVorlagen();
        // Returns every form in the folder, with no per-folder sharing filter applied.
        return persistence.getFormsInFolder( folderID );
    }

    @Nonnull
    @Override
    public GUID getRootFolderID()
    {
        // Unlike getFolderStructure, this requires no permission.
        return persistence.getRootFolder().getFolderID();
    }

    @Override
    public List<HDForm> getAllForms()
    {
        checkPermissionVorlagen();
        // All forms across all folders, behind the template permission.
        return persistence.getAllForms();
    }

    @Override
    public void moveForm( GUID formId, GUID folder )
    {
        checkPermissionVorlagen();

        HDForm form = getFormCheckExists( formId );
        // Builds a copy with the same id and every attribute carried over except the parent
        // folder. Because the folder changes, updateForm checks name uniqueness in the target
        // folder.
        HDForm updated = new HDForm( form.getName(), formId, folder, form.getTitle(), form.getSections(), form.isActivated(), form.getIcon(), form.getSubmitType(), form.isShowOnStartPage(), form.getStartPageLinkName(), form.getStartPageLinkDescription(), form.isUseFormLogo(), form.getMaxAttachmentSizeMb() );
        updateForm( updated, false );
    }

    @Override
    public void copyFolder( GUID folderGuid, @Nonnull GUID newParentFolderId )
    {
        checkPermissionVorlagen();

        FormDir folder = getFolder( folderGuid );
        // Both the source folder and the target parent must exist before anything is created.
        checkExists( folder );
        FormDir newParent = getFolder( newParentFolderId );
        checkExists( newParent );

        copyRecursive( folder, newParent );
    }

    private boolean checkFolderNameExists( FormDir folder, String name )
    {
        // Only direct children are checked, and names must match exactly.
        return folder.getChildren().stream().anyMatch(d -> d.getName().equals( name ));
    }

    private void copyRecursive( FormDir folder, FormDir newParent )
    {
        String name = folder.getName();
        // Adds suffixes until the name is free. Example: "Reports" becomes "Reports (Copy)", and
        // if that is also taken, "Reports (Copy) (Copy)".
        while( checkFolderNameExists( newParent, name ) )
        {
            name = name + " (Copy)";
        }
        // The copy keeps the source folder's sharings. createFolder checks the permission and the
        // parent again for every folder.
        GUID newFolderId = createFolder( new FormDir( name, newParent.getFolderID(), folder.getSharings() ) );

        listFormsInFolder( folder.getFolderID() ).forEach(form -> {
            // Each form copy gets a new GUID and is created without validation. The sections are
            // passed along as the original form returns them.
            createForm(
                new HDForm( form.getName(), GUID.generateNew(), newFolderId, form.getTitle(), form.getSections(), form.isActivated(), form.getIcon(), form.getSubmitType(), form.isShowOnStartPage(), form.getStartPageLinkName(), form.getStartPageLinkDescription(), form.isUseFormLogo(), form.getMaxAttachmentSizeMb() ), false );
        });

        folder.getChildren().forEach(childDir -> {
            // The new folder is read again for each child, so name checks see the children that
            // were copied before it.
            copyRecursive( childDir, getFolder( newFolderId ) );
        });
    }

    @Override
    public void updateFolder( GUID folderGuid, String name, List<UsersOrGroupsSelection.SelectedMember> sharings )
    {
        // A null name is rejected before the permission check.
        Objects.requireNonNull( name );
        checkPermissionVorlagen();

        FormDir folder = getFolder( folderGuid );
        checkExists( folder );

        // The rename check runs only when the name actually changes. The root cannot be renamed,
        // which reuses the cannot-move-root message.
        if( !folder.getName().equals( name ) )
        {
            if( folder.getParentId() == null )
                throw new IllegalArgumentException(
                    FormsServerPlugin.MSG.getMsg( "error.cannotMoveRoot", folder.getFolderID() ) );

            if( checkFolderNameExists( getFolder( folder.getParentId() ), name ) )
                throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.folderAlreadyExists", name ) );
        }

        // The parent is kept, and the sharings are replaced by the given list. A null list removes
        // all sharing restrictions in checkAccess.
        persistence.updateFolder( folderGuid, folder.getParentId(), name, sharings );
        startPageModuleProvider.updateModules();
    }

    @Override
    public void checkCanApplyForm( GUID formID )
    {
        // Same as the two-argument check without a ticket, for forms that create tickets.
        checkCanApplyForm( formID, null );
    }

    @Override
    public void checkCanApplyForm( GUID formID, @Nullable GUID ticketGUID )
    {
        Objects.requireNonNull( formID );
        // The form must exist, and the caller must be covered by its folder's sharings, with no
        // template-permission bypass.
        HDForm form = getFormCheckExists( formID );
        checkAccess( form, false );

        // For an anonymous caller the full check is first run once as a temporary user. The checks
        // below then run as well.
        if( UserManager.getInstance().getCurrentUserAccount() == null )
        {
            performOperationSwitchToTempFormUserIfAnonymous( () ->
                                                             {
                                                                 checkCanApplyForm( formID, ticketGUID );
                                                                 return null;
                                                             } );
        }
        TicketActionChecker ticketActionChecker = TicketManager.getTicketActionChecker();

        // submit type 2: apply an action to an existing ticket
        if( form.getSubmitType() == 2 )
        {
            // Type 2 needs a ticket GUID that resolves to exactly one ticket. A null GUID counts
            // as zero matches.
            Set<Integer> ticketsWithGUID = ticketGUID == null ? new HashSet<>() : getTicketsWithGUID( ticketGUID );

            if( ticketsWithGUID.size() != 1 )
                throw new AccessDeniedException(
                    ActionCheckError.createForAccessDenied(
                        Tickets.MSG.getMsg( "actionchecker.ticketNotIdentifiable" ) ).getErrorMessage(),
                    BaseErrorCode.AccessDeniedOrFileNotExists );
            int ticketId = (ticketsWithGUID.toArray( new Integer[0] ))[0];
            boolean foundOne = false;
            // The sections are scanned in order, and only the first action of each one counts. The
            // first possible type 2 action makes the check pass. A null action id stands for apply
            // form (-41), which only requires the ticket not to be closed or deleted. Other
            // actions must pass checkActionIndirectlyAllowed.
            for( FormSection s : form.getSections() )
            {
                if( s.getActions().size() > 0 )
                {
                    FormSubmitAction formSubmitAction = s.getActions().get( 0 );
                    if( formSubmitAction.getType() == 2 )
                    {
                        Integer formAction = formSubmitAction.getActionId();
                        if( formAction == null )
                        {
                            // action -41: apply form
                            formAction = -41;
                        }

                        // check within a privileged scope whether the action is possible on the ticket
                        try( UserAccountScope pri = UserAccountScope.createPrivileged() )
                        {
                            if( formAction == -41 )
                            {
                                TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketId );
                                if( !Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
                                {
                                    foundOne = true;
                                    break;
                                }
                            }
                            else
                            {
                                ActionVO formActionVO = (ActionVO) ActionManager.getInstance().get( formAction );
                                if( !ticketActionChecker.checkActionIndirectlyAllowed( formActionVO, ticketId ) )
                                    continue;

                                foundOne = true;
                                break;
                            }
                        }
                    }
                }
            }
            // When no section offers a possible action, this throws with the ticket id in the
            // localized message.
            if( !foundOne )
                throw new IllegalStateException(
                    FormsServerPlugin.MSG.getMsg( "error.noActionPossible", ticketId ) );
        }
        else if( ticketGUID != null )
        {
            // Forms that are not type 2 must not receive a ticket GUID.
            throw new IllegalArgumentException( "Cannot pass a ticketid for execution of a form which creates a new ticket" );
        }
    }

    public static Set<Integer> getTicketsWithGUID( @Nonnull GUID ticketGUID )
    {
        // Searches the ticket index through the system reader for an exact GUID match. The set can
        // be empty or hold several ticket ids, and callers decide how to treat either case.
        IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getSearchEngine();

        SearchCommand searchCommand = new SearchCommand( new SearchExpression[]{
            new SearchCondition( Tickets.ATTRIBUTE_TICKET_GUID.getKey(), SearchCondition.SearchTermOperator.Equals, ticketGUID.toString() )});

        return searchEngine.simpleSearch( searchCommand );
    }

    /**
     * Reinitializes the persistence and updates the start page modules
     */
    public void hardReset()
    {
        // The persistence is reinitialized first, so the start page modules are rebuilt from the
        // fresh state.
        persistence.init();
        // the UserAccountScope will be disposed automatically so it is safe to do it before we exit the try block!
        try( UserAccountScope p = UserAccountScope.createPrivileged() )
        {
            startPageModuleProvider.updateModules();
        }
    }

    @Override
    public List<HDForm> listAnyViewableFormSharedInFolder( GUID folderID )
    {
        // Needs no template permission. The decision depends only on the folder, so either every
        // form in it is returned or none.
        FormDir folder = persistence.getFolder( folderID );

        List<HDForm> allForms = persistence.getFormsInFolder( folderID );
        List<HDForm> viewableForms = new ArrayList<>();
        for( HDForm form : allForms )
        {
            if( canCurrentUserViewFormsInFolder( folder ) )
            {
                viewableForms.add( form );
            }
        }

        return viewableForms;
    }

    private boolean canCurrentUserViewFormsInFolder( FormDir folder )
    {
        // Mirrors checkAccess but returns booleans, with no template bypass. Only user and group
        // entries are considered, and an anonymous caller is allowed only when sharings are null.
        List<UsersOrGroupsSelection.SelectedMember> sharings = folder.getSharings();

        if( sharings == null )
            return true; // no sharing information, do not use permission check

        // empty means not shared with anyone
        if( sharings.isEmpty() )
            return false;

        GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
        if( accountID != null )
        {
            for( UsersOrGroupsSelection.SelectedMember selectedMember : sharings )
            {
                if( selectedMember.getType() == Type.user )
                {
                    if( selectedMember.getId().equals( accountID ) )
                        return true;
                }
                else if( selectedMember.getType() == Type.group )
                {
                    Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser( accountID );
                    if( groupsForUser.stream().anyMatch( g -> g.getID().equals( selectedMember.getId() ) ) )
                        return true;
                }
            }
        }
        return false;
    }

    public void updateStartPageModules()
    {
        // Public refresh for callers outside this class. Unlike hardReset, it opens no privileged
        // scope.
        startPageModuleProvider.updateModules();
    }
}
