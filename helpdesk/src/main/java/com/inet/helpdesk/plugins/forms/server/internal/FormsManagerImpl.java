/*
 * Manages help desk forms and their folder tree on top of a FormsPersistence store, and runs
 * submitted forms against tickets. Administrative calls that create, update, move, copy or delete
 * forms and folders first pass the template permission check, then check that names are unique
 * within a folder, write through persistence, and several of them refresh the start page modules.
 * applyForm checks activation and folder sharing and validates the submission. It then turns each
 * field value into ticket data, email action data or a row of an HTML table used as the action
 * text. Depending on the form's submit type it notifies the task planner, applies an action to the
 * one ticket found by GUID, or creates a ticket. Folder sharings decide access: null opens the
 * form to everyone, an empty list blocks everyone, and any other list admits the users it names
 * and members of the groups it names.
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
import com.inet.helpdesk.plugins.forms.server.core.FormRuleValidator;
import com.inet.helpdesk.plugins.forms.server.startpagemodules.FormStartPageModuleProvider;
import com.inet.helpdesk.plugins.ticketlist.api.data.EmailUser;
import com.inet.helpdesk.plugins.ticketlist.api.data.Sender;
import com.inet.helpdesk.shared.model.Actions;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FormsManagerImpl implements FormsManager
{

  /**
   * CSS for the label cell of each row in the generated ticket text table. It keeps labels at the
   * top of the row, lets long words break, and bounds the column between 120px and half the table
   * width.
   */
  private static final String TICKET_CONTENT_RESULT_TABLE_TD_STYLE =
                                                                   "    vertical-align: top;\n" +
                                                                           "    word-wrap: break-word;\n" +
                                                                           "    word-break: break-word;\n" +
                                                                           "    min-width: 120px;\n" +
                                                                           "    max-width: 50%;";

  /**
   * Backing store for forms and folders. Every form and folder read and write in this class goes
   * through it.
   */
  private FormsPersistence persistence;

  /**
   * Built with this manager. Its updateModules is called after changes that can alter which forms
   * the start page offers.
   */
  private FormStartPageModuleProvider startPageModuleProvider = new FormStartPageModuleProvider(this);

  /**
   * Carries the form data to the processing of the form action.
   */
  public static final ExtensionArguments.ExtArg<FormExtensionData> EXTARG_FORM_DATA = new ExtensionArguments.NonJsonizableExtArg<FormExtensionData>("ticketforms.formdata", FormExtensionData.class)
  {
    // Builds a new FormExtensionData with a fresh MutableReaStepData filled by putAll, and passes
    // nested arguments through ExtensionArguments.copyOf. The copy therefore does not hand out the
    // same rea step data map. Text, action, form, resource, flag and ticket text are passed on as
    // they are. A null value stays null.
    @Override
    public FormExtensionData copyValue(FormExtensionData value)
    {
      if (value == null)
      {
        return null;
      }
      ExtensionArguments arguments = value.getArguments();
      MutableReaStepData actionReaStepData = new MutableReaStepData();
      actionReaStepData.putAll(value.getActionReaStepData());
      return new FormExtensionData(value.getText(), value.getAction(), value.getForm(),
                                   arguments == null ? null : ExtensionArguments.copyOf(arguments), actionReaStepData,
                                   value.getChangedResource(), value.isFromTicketList(), value.getTicketText());
    }
  };

  public FormsManagerImpl( FormsPersistence formularPersistence )
  {
    persistence = formularPersistence;
  }

  /**
   * An unknown ID returns null without any access check. For an existing form, checkAccess lets
   * callers who pass the template permission through. Anyone else must pass the folder sharing
   * check, which throws AccessDeniedException on failure.
   */
  @Override
  public HDForm getForm( GUID formID )
  {
    Objects.requireNonNull( formID );
    HDForm form = persistence.getForm( formID );
    if (form == null)
    {
      return null;
    }
    checkAccess( form, true );
    return form;
  }

  /**
   * Same lookup and access check as getForm, but a missing form becomes an
   * IllegalArgumentException with a localized message. Callers can therefore rely on a non-null
   * result.
   */
  private @Nonnull HDForm getFormCheckExists( GUID formID )
  {
    HDForm form = getForm( formID );
    if (form == null)
    {
      throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.formdoesnotexist", formID ) );
    }
    return form;
  }

  /**
   * Steps run in this order: permission, optional rule validation, target folder existence, name
   * uniqueness, then persistence. The returned ID is the one the caller already set on the form;
   * nothing is generated here.
   */
  @Override
  public GUID createForm( HDForm formular, boolean validate )
  {
    checkPermissionVorlagen();
    if (validate)
    {
      FormRuleValidator.validate( formular );
    }
    // getFolder returns null for an unknown folder, and checkExists turns that null into an
    // IllegalArgumentException before the name lookup needs the folder.
    FormDir folder = getFolder( formular.getParentFolderId() );
    checkExists( folder );
    checkFormNameDoesNotExist(folder, formular.getName());
    persistence.addForm( formular );
    // Only a new form that is shown on the start page triggers a module rebuild.
    if(formular.isShowOnStartPage())
    {
      startPageModuleProvider.updateModules();
    }
    FormEventLog.FormAdded.log( formular );
    return formular.getId();
  }

  /**
   * Names are compared with equals, so the check is case-sensitive: "Form" and "form" can both
   * exist in one folder. The folder's forms are read through listFormsInFolder, which applies the
   * template permission check again.
   */
  private void checkFormNameDoesNotExist( FormDir folder, @Nonnull String name )
  {
    if(listFormsInFolder( folder.getFolderID() ).stream().anyMatch( f -> f.getName().equals(name)))
    {
      throw new ClientMessageException( FormsServerPlugin.MSG.getMsg( "error.formNameAlreadyExists", name ) );
    }
    
  }

  /**
   * The name uniqueness check runs only when the name or the parent folder changes. Otherwise the
   * stored copy of the form itself would match its own name and the update would be rejected.
   */
  @Override
  public void updateForm( HDForm formular, boolean validate )
  {
    checkPermissionVorlagen();
    if (validate)
    {
      FormRuleValidator.validate( formular );
    }
    // Loading the stored version confirms that the form exists and supplies the old name and
    // folder for the comparison below.
    HDForm oldForm = getFormCheckExists( formular.getId() );
    if (!oldForm.getName().equals( formular.getName() )
        || !oldForm.getParentFolderId().equals( formular.getParentFolderId() ))
    {
      checkFormNameDoesNotExist( getFolder( formular.getParentFolderId() ), formular.getName() );
    }
    persistence.updateForm( formular );
    // Runs on every update, because a change to the start page flag or link texts is not detected
    // here.
    startPageModuleProvider.updateModules();
    FormEventLog.FormChanged.log( formular );
  }

  @Override
  public void deleteForm( GUID formID )
  {
    checkPermissionVorlagen();
    // The form is loaded before deletion, so a missing form fails before anything is removed and
    // the log entry still gets the full form.
    HDForm form = getFormCheckExists( formID );
    persistence.deleteForm( formID );
    startPageModuleProvider.updateModules();
    FormEventLog.FormDeleted.log( form );
  }

  /**
   * Returns the new ticket's ID, the single resolved ticket's ID, or -1. The -1 comes from a task
   * planner notification, or from a creating form whose sections carry no create-ticket action.
   */
  @Override
  public int applyForm( Map<String, String> fieldData, GUID formID, @Nullable GUID ticketID, int submittingSectionIndex, @Nullable ExtensionArguments argumentsParameter, @Nullable ProcessingTime processingTime, boolean fromTicketList )
  {
    HDForm form = getFormCheckExists( formID );

    // Deactivated forms are rejected before any access check.
    if (!form.isActivated())
    {
      throw new ClientMessageException( FormsServerPlugin.MSG_CLIENT.getMsg( "ticketForms.formNotActivated" ) );
    }
    // Passing false means even holders of the template permission must pass the folder sharing
    // check to submit a form.
    checkAccess( form, false );
    ensureAnonymousEmailDefaultsAreNotManipulated( form, fieldData );

    //Validate the form rules again
    try
    {
      // Any validation failure, whatever its exception type, is reported as a
      // ClientMessageException with a generic message and the original as cause.
      FormRuleValidator.validate( form );
    }
    catch (Exception ex)
    {
      throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("validation.hasErrors"), ex);
    }
    TicketVO validationTicket = null;
    // The GUID is resolved through the search index. Zero or several matches leave
    // validationTicket null; for submit type 2 that fails later in executeApplyAction.
    Set<Integer> resolvedTicketIds = ticketID == null ? Set.of() : getTicketsWithGUID( ticketID );
    if(resolvedTicketIds.size() == 1)
    {
      validationTicket = TicketManager.getReaderForSystem().getTicket( resolvedTicketIds.iterator().next() );
    }
    // Runs outside the try below, so its exceptions reach the caller without being rewrapped.
    FormSubmissionValidator.validate( form, fieldData, submittingSectionIndex, validationTicket );
    try
    {
      // Creates fresh arguments when the caller passed none, so the later put calls never meet
      // null.
      ExtensionArguments arguments = argumentsParameter == null ? ExtensionArguments.create() : argumentsParameter;
      List<FormSubmitAction> actions = new ArrayList<>();
      MutableTicketData data = new MutableTicketData();
      MutableReaStepData actionReaStepData = new MutableReaStepData();
      List<String> emailTo = new ArrayList<>();
      List<String> emailCc = new ArrayList<>();
      List<String> emailBcc = new ArrayList<>();
      // The text starts empty and marked as HTML. An empty text is the signal that the table
      // opening tags have not been written yet.
      MutableReaStepText text = MutableReaStepText.of( "", true );
      // ticket text is only in case a ticket is modified
      ReaStepTextVO changedTicketTextInCaseTicketModification = null;
      // A field key that appears in several sections adds only one row to the text: the first
      // occurrence wins.
      Set<String> fieldKeysAlreadyAddedAsText = new HashSet<>();
      for (FormSection s : form.getSections())
      {
        for (FormField f : s.getFields())
        {
          // TicketAttribute fields add nothing: no ticket data, no email data and no text.
          if (f.getFormFieldType() == FormField.FormFieldType.TicketAttribute)
          {
            continue;
          }
          Object value = fieldData.get( f.getKey() );
          // Fields missing from the submission are skipped. An empty string is not missing and is
          // processed.
          if (value == null)
          {
            continue;
          }
          String fieldValueString = value.toString();
          FieldType<?> fieldType = f.getFieldType();
          //fill ticket data
          if (FormField.FormFieldType.Ticket.equals( f.getFormFieldType() ))
          {
            //Special case for ReaStepText because ReaStepTextVO('s) cannot get into the FieldEditDefinition and have to be handled here
            if (!f.getKey().equals( "special_ticket_text" )) 
            {
              // A ticket field key must resolve to a definition with an edit definition. A missing
              // edit definition throws IllegalStateException with the key, which the catch at the
              // end wraps into IllegalArgumentException.
              FieldEditDefinition editDefinition = Tickets.getFieldDefinitionByKey( f.getKey() ).getEditDefinition();
              if (editDefinition == null)
              {
                throw new IllegalStateException(f.getKey());
              }
              // Receives the whole submitted map, so the edit definition reads its own key from it
              // and writes into data.
              editDefinition.updateTicketData( data, fieldData );
            }
            else 
            {
              //only in ticket context
              // do not write into text
              ReaStepTextVO fieldText = new Json().fromJson( fieldValueString, ReaStepTextVO.class );
              // HTML text gets its attachment paths corrected and is then prepared for saving.
              // Plain text is converted to plain text and keeps its false HTML flag. The result
              // travels only as the ticket text argument of executeApplyAction.
              if (fieldText.hasHtmlContent())
              {
                changedTicketTextInCaseTicketModification = ReaStepTextVO.of(
                                                        TicketTextFunctions.prepareHtmlTextForSaving(
                                                           TicketTextFunctions.correctAttachmentPathesForServer(
                                                              fieldText.getText() ) )
                                                        , true );
              }
              else
              {
                changedTicketTextInCaseTicketModification = ReaStepTextVO.of( 
                                                                          TicketTextFunctions.convertToPlainText( fieldText.getText() ),
                                                                              fieldText.hasHtmlContent() );
              }
            }
          }
          // fill email action data
          if (FormField.FormFieldType.Email.equals( f.getFormFieldType() ))
          {
            // Email fields are sorted by data type into the action's rea step data. Every branch
            // ends in continue, so email values never reach the text table. The subject goes into
            // the description field.
            if ("email_subject".equals( f.getFieldDataType() ))
            {
              actionReaStepData.put( ReaStepVO.FIELD_DESC, fieldValueString );
              continue;
            }
            else if ("email_from".equals( f.getFieldDataType() ))
            {
              // A JSON null sender, or a sender without an email address, stores an empty string.
              // Once an email_from field is submitted the key is always present.
              Sender sender = new Json().fromJson( fieldValueString, Sender.class, Json.NULL_MAP );
              String senderMail = sender == null ? "" : sender.getEmail();
              actionReaStepData.put( ReaStepVO.FIELD_EMAIL_IN, senderMail == null ? "" : senderMail );
              continue;
            }
            else if ("email_to".equals( f.getFieldDataType() ))
            {
              // Recipients collect across all email fields of the form and are joined with ';'
              // after the loop.
              emailTo.addAll( parseEmailUsers( fieldValueString ) );
              continue;
            }
            else if ("email_cc".equals( f.getFieldDataType() ))
            {
              emailCc.addAll( parseEmailUsers( fieldValueString) );
              continue;
            }
            else if ("email_bcc".equals( f.getFieldDataType() ))
            {
              emailBcc.addAll( parseEmailUsers( fieldValueString ) );
              continue;
            }
            // Email fields are not part of text
            continue;
          }

          //not email field
          if (FormField.FormFieldType.Ticket.equals( f.getFormFieldType() ) || FormField.FormFieldType.Standard.equals( f.getFormFieldType() ))
          {
            //handle text
            // Writing to text only allowed for standard and ticket fields, not for email fields
            if (f.isApplyToTicketText() && !fieldKeysAlreadyAddedAsText.contains( f.getKey() ))
            {
              //* add to set to ensure adding keys only once
              fieldKeysAlreadyAddedAsText.add( f.getKey() );
              //handle selects which have an object as value
              if (!StringFunctions.isEmpty( fieldValueString ) && (f.getFieldDataType().equals( "select" ) || f.getFieldDataType().equals( "selecteditable" )
                  || f.getFieldDataType().equals( "selectmulti" )
                  || f.getFieldDataType().equals( "selectmultieditable" )
                  || f.getFieldDataType().equals( "ticketowner" )))
              {
                // Select-like values arrive as SelectOption JSON, and only the option's value is
                // kept. A JSON null gives a null value. A parse or cast failure leaves the raw
                // string in place and is logged at debug level.
                try
                {
                  SelectOption op =  new Json().fromJson( fieldValueString, SelectOption.class, Json.NULL_MAP );
                  if (op != null)
                  {
                    fieldValueString = op.getValue();
                  }
                  else
                  {
                    fieldValueString = null;
                  }
                }
                catch (JsonException | ClassCastException dx)
                {
                  // Normal case after already switched to string
                  FormsServerPlugin.LOGGER.debug( dx );
                }
              }

              // The opening html, body and table tags are written by the first field that adds a
              // row. A form with no text fields leaves the text empty, and the closing tags are
              // then skipped as well.
              if (text.getText().isEmpty())
              {
                // init html table
                text.setText( "<html><body><table>" );
              }
              String nextPart = "";
              // Empty htmltext adds an empty row value. HTML content is prepared for saving like
              // the ticket text and then passed through HtmlConverter.html2inlinedHtml. Plain
              // content is inserted unchanged.
              if (f.getFieldDataType().equals( "htmltext" ))
              {
                if (StringFunctions.isEmpty( fieldValueString ))
                {
                  // Do nothing for empty htmltext
                }
                else
                {
                  ReaStepTextVO fieldText =  new Json().fromJson( fieldValueString, ReaStepTextVO.class );
                  if (fieldText.hasHtmlContent())
                  {
                    nextPart = TicketTextFunctions.prepareHtmlTextForSaving(
                                                                            TicketTextFunctions.correctAttachmentPathesForServer( fieldText.getText() ));
                    nextPart = HtmlConverter.html2inlinedHtml( nextPart, false, true, null );
                  }
                  else
                  {
                    nextPart = fieldText.getText();
                  }
                }
              }
              else if(f.getFormFieldType() == FormField.FormFieldType.Ticket)
              {
                // Ticket fields show the value the edit definition already stored in data during
                // this same iteration. It is rendered through a ticket object built only for this
                // call, with ID -2 and empty attributes, rather than from the raw submitted
                // string.
                TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey( f.getKey() );
                nextPart = definition.getDisplayValue( TicketVOSingle.create( -2, new MutableTicketAttributes(), data));
              }
              else
              {
                // Standard fields are parsed by their FieldType and rendered by it; a null display
                // value becomes an empty string.
                nextPart = getFieldDisplayValue( fieldType, fieldValueString );
              }
              
              // Prevents the string "null" from being written into the table by the concatenation
              // below.
              if(nextPart == null)
              {
                nextPart = "";
              }
              
              String label = f.getLabel();
              String part2 = null;
              // Without an included label, or with an empty label, the value fills one row
              // spanning both columns.
              if (f.isIncludeLabelInInquiry())
              {
                //label is in its own line above field for htmltext
                if (StringFunctions.isEmpty( label ))
                {
                  // without a label the value spans both columns
                  part2 = "<tr><td colspan=\"2\">" + nextPart + "</td></tr>";
                }
                else
                {
                  // Adds a colon unless one is already there: "Name" becomes "Name:" and "Name:"
                  // stays as it is.
                  String labelWithColon = label;
                  if(!label.endsWith( ":" ))
                  {
                    labelWithColon = label + ":";
                  }
                  
                  // htmltext puts the label on its own full-width row above the value, so wide
                  // HTML content is not squeezed into the second column.
                  if (f.getFieldDataType().equals( "htmltext" ))

                  {
                    part2 = "<tr><td colspan=\"2\">" + labelWithColon + "</td></tr><tr><td colspan=\"2\">" + nextPart + "</td></tr>";
                  }
                  else if (f.getFieldDataType().equals( "attachmentsadd" ))
                  {
                    // Attachment fields show a localized attachment-count text with the raw label
                    // in parentheses, for example "<count text> (Files):". Here the label is used
                    // without the added colon.
                    part2 = "<tr><td style=\"" + TICKET_CONTENT_RESULT_TABLE_TD_STYLE + "\">"
                            + FormsServerPlugin.MSG.getMsg( "form.numberofattachments" ) + " (" + label + "):</td><td>"
                            + nextPart + "</td></tr>";
                  }
                  else
                  {
                    // Default layout: the styled label cell on the left and the value on the
                    // right.
                    part2 = "<tr><td style=\"" + TICKET_CONTENT_RESULT_TABLE_TD_STYLE + "\">" + labelWithColon
                            + "</td><td>" + nextPart + "</td></tr>";
                  }
                }
              }
              else
              {
                part2 = "<tr><td colspan=\"2\">" + nextPart + "</td></tr>";
              }
              text.setText( text.getText() + part2 );
            }
          }
          else
          {
            //unsupported form field type
            throw new UnsupportedOperationException( f.getFormFieldType().toString() );
          }
        }
        // Actions of every section are collected in section order. Only executeCreateTicket reads
        // this list, and only to look for any create-ticket action.
        actions.addAll( s.getActions() );
      }
      // Joins recipients with ';': "a@x" and "b@y" become "a@x;b@y". All three keys are always
      // written, as an empty string when there are no recipients.
      actionReaStepData.put( ReaStepVO.FIELD_EMAIL_AN, String.join( ";", emailTo ) );
      actionReaStepData.put( ReaStepVO.FIELD_EMAIL_CC, String.join( ";", emailCc ) );
      actionReaStepData.put( ReaStepVO.FIELD_EMAIL_BCC, String.join( ";", emailBcc ) );
      // Closes the table only if at least one row opened it.
      if (!text.getText().isEmpty())
      {
        text.setText( text.getText() + "</table></body></html>" );
      }

      // Runs the assembled table through prepareHtmlTextForSaving as a whole when the text is
      // flagged as HTML.
      if (text.isHtml())
      {
        text.setText( TicketTextFunctions.prepareHtmlTextForSaving( text.getText() ) );
      }

      // The variable above is reassigned inside the loop, so it is not effectively final. The
      // lambda needs this final copy.
      ReaStepTextVO changedTicketTextX = changedTicketTextInCaseTicketModification;
      // All three submit paths run inside the user switch, so an anonymous submitter acts as a
      // temporary account while the work runs.
      Integer ticketId = performOperationSwitchToTempFormUserIfAnonymous( () -> {
        // submit type 3: notify the task planner
        if (form.getSubmitType() == FormSubmitAction.NOTIFY_TASK_PLANNER)
        {
          // No ticket work is done here. The field data is copied into a new HashMap for the
          // notifier and -1 is returned. A missing notifier throws IllegalStateException, which is
          // wrapped by the catch below.
          TaskPlannerNotifier notifier = TaskPlannerNotifier.getInstance();
          if (notifier == null)
          {
            throw new IllegalStateException( "Task Planner plugin not active" );
          }
          notifier.notifyTaskPlanner( formID, new HashMap<String, String>( fieldData ) );
          return -1;
        }
        // submit type 2: apply an action to an existing ticket
        else if (form.getSubmitType() == 2)
        {
          return executeApplyAction( ticketID, resolvedTicketIds, form, submittingSectionIndex, data, actionReaStepData, text, arguments, processingTime, fromTicketList, changedTicketTextX );
        }
        else
        {
          return executeCreateTicket( form, arguments, actions, text, data, fromTicketList );
        }
      } );
      // Logged for every path, including the -1 result.
      FormTicketEventLog.FormExecuted.log( form, ticketId );
      return ticketId;
    }
    catch (RuntimeException ex)
    {
      // Access and client-message exceptions are rethrown unchanged. Any other runtime failure
      // becomes an IllegalArgumentException carrying a localized "cannot be executed" message with
      // the cause's message.
      if (ex instanceof AccessDeniedException || ex instanceof ClientMessageException)
      {
        throw ex;
      }
      throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.formCannotBeExecuted", ex.getMessage() ), ex );
    }
  }

  /**
   * Applies only to anonymous submissions of forms in a folder without sharings. Every from, to,
   * cc or bcc email field that has a default must be submitted with a value that normalizes to the
   * same text as the default. A missing submitted value normalizes to "", so it fails unless the
   * default also normalizes to "". Runs before the try in applyForm, so its
   * IllegalArgumentException is not rewrapped.
   */
  private void ensureAnonymousEmailDefaultsAreNotManipulated( @Nonnull HDForm form, @Nonnull Map<String, String> fieldData )
  {
    if (UserManager.getInstance().getCurrentUserAccountID() != null || !isPublicForm( form ))
    {
      return;
    }

    for (FormSection section : form.getSections())
    {
      for (FormField field : section.getFields())
      {
        if (field.getFormFieldType() != FormField.FormFieldType.Email || field.getDefaultValue() == null)
        {
          continue;
        }
        String fieldDataType = field.getFieldDataType();
        if (!"email_from".equals( fieldDataType ) && !"email_to".equals( fieldDataType )
            && !"email_cc".equals( fieldDataType ) && !"email_bcc".equals( fieldDataType ))
        {
          continue;
        }
        String submittedValue = fieldData.get( field.getKey() );
        String defaultValue = field.getDefaultValue();
        if (!Objects.equals( normalizeEmailDefaultValue( fieldDataType, submittedValue ),
                            normalizeEmailDefaultValue( fieldDataType, defaultValue ) ))
        {
          throw new IllegalArgumentException( "Submitted value must match default value for field: " + field.getKey() );
        }
      }
    }
  }

  /**
   * Normalizes by parsing the value and serializing it again, so formatting differences between
   * equivalent JSON texts disappear. Null becomes "". A JSON null gives "" for email_from and "[]"
   * for recipient lists. Unparseable values and other data types come back unchanged.
   */
  private static @Nonnull String normalizeEmailDefaultValue( @Nonnull String fieldDataType, @Nullable String value )
  {
    if (value == null)
    {
      return "";
    }
    try
    {
      Json json = new Json();
      if ("email_from".equals( fieldDataType ))
      {
        Sender sender = json.fromJson( value, Sender.class, Json.NULL_MAP );
        return sender == null ? "" : json.toJson( sender );
      }
      if ("email_to".equals( fieldDataType ) || "email_cc".equals( fieldDataType ) || "email_bcc".equals( fieldDataType ))
      {
        EmailUser[] users = json.fromJson( value, EmailUser[].class, Json.NULL_MAP );
        return users == null ? "[]" : json.toJson( users );
      }
    }
    catch (RuntimeException ex)
    {
      return value;
    }
    return value;
  }

  /**
   * A form counts as public only when its folder's sharings are null; an empty list counts as
   * restricted. A missing folder throws IllegalStateException.
   */
  private boolean isPublicForm( @Nonnull HDForm form )
  {
    FormDir folder = persistence.getFolder( form.getParentFolderId() );
    if(folder == null)
    {
      throw new IllegalStateException();
    }
    return folder.getSharings() == null;
  }

  /**
   * Does nothing when the ticket data carries no owner. Holders of the users-and-groups manager
   * permission skip all further checks. Everyone else must be logged in. Setting the owner to null
   * or to oneself is always accepted.
   */
  private void checkIfTicketOwnerIsValid( MutableTicketData data, HDForm form, @Nullable TicketVO ticket )
  {
    if(!data.containsKey( Tickets.FIELD_OWNER_GUID ))
    {
      return;
    }
    if(SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ))
    {
      // ignore privileged access
    }
    else
    {
      GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
      if(currentUserAccountID == null)
      {
        throw new AccessDeniedException(BaseErrorCode.UserLoginRequired, "");
      }

      GUID ticketOwner =  data.get(Tickets.FIELD_OWNER_GUID);
      if (ticketOwner != null && !ticketOwner.equals( currentUserAccountID ))
      {
        boolean allow = false;
        // Another owner is accepted when a field for the owner key has a custom SelectOption
        // default whose value equals that owner's GUID string. The value in data then comes from a
        // default the form designer set.
        allow |= form.getSections().stream().anyMatch( s -> s.getFields().stream().anyMatch( f -> {
          if(f.getKey().equals( Tickets.FIELD_OWNER_GUID.getKey() ) && f.isCustomDefaultValue() && f.getDefaultValue() != null)
          {
            String defaultValue = f.getDefaultValue();
            SelectOption fromJson = new Json().fromJson(defaultValue, SelectOption.class, Json.NULL_MAP );
            defaultValue = fromJson.getValue();

            return Objects.equals(defaultValue, ticketOwner.toString());
          }
          return false;
        } ) );

        // For an existing ticket, keeping the owner it already has is also accepted. For ticket
        // creation the ticket argument is null, so this test never passes.
        allow |= ticket != null && Objects.equals(ticket.getOwnerID(), ticketOwner);
        
        if(!allow)
        {
          throw new AccessDeniedException(BaseErrorCode.AccessDeniedOrFileNotExists, "");
        }
      }
    }
    
  }

  /**
   * With a logged-in user the task runs directly. Runtime exceptions are rethrown as they are, and
   * checked ones are wrapped with a user-friendly message. Without a user, a Temp account with a
   * localized last name is created and the task runs in its scope. In that branch every exception,
   * runtime ones included, is wrapped in a plain RuntimeException.
   */
  private <T> T performOperationSwitchToTempFormUserIfAnonymous( Callable<T> task )
  {
    UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
    if(currentUser == null)
    {
      // create temporary user to match ACLs
      MutableUserData userData = MutableUserData.of( UsersAndGroups.FIELD_LASTNAME, FormsServerPlugin.MSG.getMsg("form.nouser.displayname"));
      UserAccount account = UserManager.getInstance().createUserAccount( UserAccountType.Temp, userData );
      // try-with-resources closes the temporary scope before the finally block runs. Deletion
      // therefore runs in a privileged scope, not as the temporary user, and happens whether or
      // not the task fails.
      try(UserAccountScope scope = UserAccountScope.create( account.getID() ))
      {
        return task.call();
      
      }
      catch (Exception e)
      {
        throw new RuntimeException( e );
      }
      finally
      {
        try (UserAccountScope p = UserAccountScope.createPrivileged())
        {
          UserManager.getInstance().deleteUserAccount( account.getID() );
        }
      }
    }
    else
    {
      try{
        return task.call();
      }
      catch (Exception e) {
        if(e instanceof RuntimeException)
        {
          throw (RuntimeException)e;
        }
        else
        {
          throw new RuntimeException( StringFunctions.getUserFriendlyErrorMessage( e ), e );
        }
      }
    }
  }

  private int executeCreateTicket( HDForm form, ExtensionArguments arguments, List<FormSubmitAction> actions, MutableReaStepText text, MutableTicketData data, boolean isFromTicketList )
  {
    checkIfTicketOwnerIsValid( data, form, null );
    // Stays -1 unless the manipulation below sets the new ticket ID. AtomicInteger lets the lambda
    // write the result.
    AtomicInteger result = new AtomicInteger( -1 );
    // action type 1: create a ticket
    if (actions.stream().anyMatch( action -> action.getType() == FormSubmitAction.CREATE_TICKET ))
    {
      // Nothing is created unless at least one section carries a create-ticket action. When one
      // does, the ticket is created with dispatch-now set to IF_RESOURCE_AVAILABLE.
      arguments.put( ExtensionArguments.EXTARG_DISPATCH_NOW, ExtensionArguments.DispatchNow.IF_RESOURCE_AVAILABLE );
      // Tickets created in back are created privileged
      UserAccount current = Objects.requireNonNull( UserManager.getInstance().getCurrentUserAccount() );
      
      // A real account becomes the owner when the form set none. A temporary account is never
      // written as the owner, because it is deleted after the submission.
      if(current.getAccountType() != UserAccountType.Temp && data.get( Tickets.FIELD_OWNER_GUID) == null)
      {
        data.put( Tickets.FIELD_OWNER_GUID, UserManager.getInstance().getCurrentUserAccountID() );
      }
      // The form ID is attached to the added rea steps through WithAdditionalReaStepData, and the
      // creation runs privileged. Both scopes close together after the manipulation.
      try (WithAdditionalReaStepData r = WithAdditionalReaStepData.create(
                                    MutableReaStepData.ofSingle( ReaStepFieldFormId.INSTANCE, form.getId() ));
           UserAccountScope pr = UserAccountScope.createPrivileged())
      {
        TicketManager.getManipulator().performManipulation( model -> {
          OperationChangedTicket ticket = getTicketInnerOperations().createTicket( data, text.toVO(), arguments, model );
          // The first added rea step becomes the group step. It records its own ID as the group,
          // and the apply-form step added below joins the same group.
          Integer groupStep = ticket.getAddedReaSteps().get( 0 ).getReaStepId();
          ticket.getAddedReaSteps().get( 0 ).getFields().put(ReaStepVO.FIELD_GROUP_REASTEP, groupStep );
          result.set( ticket.getTicketId() );
          //perform apply form action (-41) with the start action
          ActionVO applyForm = ActionManager.getInstance().get( Actions.ACTION_APPLY_FORM );
          // The apply-form action receives the form through EXTARG_FORM_DATA, with empty text and
          // data, and runs inside the same manipulation as the creation.
          ExtensionArguments applyFormArgs = ExtensionArguments.create();
          // add form data to extension arguments
          applyFormArgs.put( FormsManagerImpl.EXTARG_FORM_DATA,
                             new FormExtensionData( MutableReaStepText.empty(), null, form, null,
                                                    new MutableReaStepData(), null, isFromTicketList, null) );
          MutableReaStepData applyActionData = new MutableReaStepData();
          applyActionData.put(ReaStepVO.FIELD_GROUP_REASTEP, groupStep);
          getTicketInnerOperations().applyActionWithChecks(ticket, applyActionData, ReaStepTextVO.empty(), applyForm, applyFormArgs, false);
          //adjust the user id
          ticket.getAddedReaSteps().forEach( reaStep->{
            // Rea steps with action ID 4 or the apply-form action get the account captured before
            // the privileged scope was opened. They are thus attributed to the submitter or the
            // temporary account, not to the privileged context.
            if(reaStep.getAttributes().get( ReaStepVO.ATTRIBUTE_ACTION_ID ) == 4
                                        || reaStep.getAttributes().get( ReaStepVO.ATTRIBUTE_ACTION_ID ) == Actions.ACTION_APPLY_FORM )
            {
              reaStep.getAttributes().put( ReaStepVO.ATTRIBUTE_USER_ID, current.getID() );
            }
          });
        

        } );
      }
    }
    return result.get();
  }
  
  /**
   * Protected so a subclass can supply other inner operations. Used only inside the ticket
   * creation manipulation.
   */
  protected TicketSubOperations getTicketInnerOperations()
  {
    return TicketManager.extending().getTicketInnerOperations();
  }


  private Integer executeApplyAction( GUID ticketID, @Nonnull Set<Integer> resolvedTicketIds, HDForm form, int submittingSectionIndex, MutableTicketData data, MutableReaStepData actionReaStepData, MutableReaStepText text, @Nonnull ExtensionArguments arguments, @Nullable ProcessingTime processingTime, boolean fromTicketList, @Nullable ReaStepTextVO ticketText )
  {
    // The index must address an existing section, or get throws. That section's first action must
    // be APPLY_ACTION; later actions in the section are ignored.
    FormSection submittingSection = form.getSections().get( submittingSectionIndex );
    if (submittingSection.getActions().isEmpty() || submittingSection.getActions().get( 0 ).getType() != FormSubmitAction.APPLY_ACTION)
    {
      throw new IllegalArgumentException( "Section " + submittingSectionIndex + " does not submit with type Apply_Action" );
    }
    // A null action ID or the apply-form action ID both mean forms-internal processing and leave
    // action null. An ID unknown to ActionManager throws IllegalStateException.
    Integer actionId = submittingSection.getActions().get( 0 ).getActionId();
    ActionVO action = null;
    // forms internal actions have -41
    if (actionId != null)
    {
      action = ActionManager.getInstance().get( actionId );
      if (action == null)
      {
        throw new IllegalStateException( "Action not found with ID: " + actionId );
      }
      if(action.getId() == Actions.ACTION_APPLY_FORM )
      {
        action = null;
      }
    }

    // Only exactly one ticket is processed. Zero matches or several matches fall through to the
    // exceptions at the end.
    Set<Integer> tickets = resolvedTicketIds;
    if (tickets.size() == 1)
    {
      Integer ticketId = tickets.iterator().next();
      checkIfTicketOwnerIsValid(data, form, TicketManager.getReaderForSystem().getTicket( ticketId ) );
      ExtensionArguments args;

      // the resource change of forward actions (6, 8) is passed separately
      GUID changedResource = null;
      // A resource change is moved out of the ticket data only for action IDs 6 and 8. For every
      // other action it stays in data.
      if (data.containsKey( Tickets.FIELD_RESOURCE_GUID ))
      {
        if (action != null && (action.getId() == 6 || action.getId() == 8))
        {
          changedResource = data.get( Tickets.FIELD_RESOURCE_GUID );
          data.remove( Tickets.FIELD_RESOURCE_GUID );
        }
      }
      if (action == null)
      {
        
        
        // Forms-internal processing copies the caller's arguments and adds the form data to the
        // copy. A real action instead gets fresh arguments, with the caller's arguments nested
        // inside FormExtensionData.
        args = ExtensionArguments.copyOf( arguments );
        
        // add fake arguments for form processing to avoid null within the operation
        args.put( EXTARG_FORM_DATA, new FormExtensionData( text, null, form, null, actionReaStepData, changedResource, fromTicketList, ticketText ) );
      }
      else 
      {
        // Email actions require a non-blank subject and To list from the form's email fields. Both
        // are checked after the loop in applyForm has filled the rea step data.
        if(isEmailAction(action))
        {
          String subject = actionReaStepData.get( ReaStepVO.FIELD_DESC );
          if (subject == null || subject.trim().isEmpty())
          {
            throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("form.email.subject.required"));
          }
          String recipientsTo = actionReaStepData.get( ReaStepVO.FIELD_EMAIL_AN );
          if (recipientsTo == null || recipientsTo.trim().isEmpty())
          {
            throw new ClientMessageException(FormsServerPlugin.MSG.getMsg("form.email.to.required"));
          }
        }
        args = ExtensionArguments.create();
        args.put( EXTARG_FORM_DATA, new FormExtensionData( text, action, form, arguments, actionReaStepData, changedResource, fromTicketList, ticketText ) );
      }
      // The ticket data travels in the arguments, not in the rea step data passed to applyAction.
      args.put( ExtensionArguments.EXTARG_TICKET_DATA, data );
      try (WithTicketGUID t = WithTicketGUID.create( ticketID ))
      {
        MutableReaStepData reaStepData = new MutableReaStepData();
        // The processing time is recorded only when the caller supplied one.
        if(processingTime != null)
        {
          reaStepData.put(ReaStepVO.FIELD_PROCESSING_TIME, processingTime);
        }
        // The action applied is always the apply-form action. The configured action, if any,
        // travels inside FormExtensionData.
        TicketManager.getManipulator().applyAction( ticketId, reaStepData, ReaStepTextVO.empty(), ActionManager.getInstance().get( Actions.ACTION_APPLY_FORM ), args );
      }
      // Same ID as ticketId above: the only element of the set.
      return tickets.stream().toList().get( 0 );
    }
    else if (tickets.size() == 0)
    {
      // Zero matches reports the unresolved GUID with a localized message.
      throw new UnsupportedOperationException( FormsServerPlugin.MSG.getMsg( "form.ticketguid.error", ticketID.toString() ) );
    }
    throw new UnsupportedOperationException( "More than one Ticket found for GUID: " + ticketID.toString() );
  }

  /**
   * Counts as an email action when it is the send-email action or when it leads to the email-sent
   * status.
   */
  private static boolean isEmailAction( @Nonnull ActionVO action )
  {
    return action.getId() == Actions.AKTION_EMAIL_SENDEN || action.getStatusID() == Status.EMAIL_GESENDET;
  }

  /**
   * Null or empty input, a JSON null, an empty array and parse failures all give an empty list;
   * failures are logged at debug level. Users whose address is null or empty are dropped, so two
   * users, one with an empty address, give a one-element list.
   */
  private static @Nonnull List<String> parseEmailUsers( @Nullable String jsonValue )
  {
    if (jsonValue == null || jsonValue.isEmpty())
    {
      return List.of();
    }
    try
    {
      EmailUser[] users = new Json().fromJson( jsonValue, EmailUser[].class, Json.NULL_MAP );
      if (users == null || users.length == 0)
      {
        return List.of();
      }
      return Arrays.stream( users )
          .map( EmailUser::getEmail )
          .filter( mail -> mail != null && !mail.isEmpty() )
          .collect( Collectors.toList() );
    }
    catch (RuntimeException ex)
    {
      FormsServerPlugin.LOGGER.debug( ex );
      return List.of();
    }
  }

  /**
   * The type parameter binds valueOf and getDisplayValue to the same VALUE, which lets the
   * caller's FieldType<?> be captured. A null display value becomes "".
   */
  private <VALUE> String getFieldDisplayValue( FieldType<VALUE> field, String valueAsString )
  {
    String displayValue =  field.getDisplayValue( field.valueOf( valueAsString ) );
    return displayValue == null ? "" : displayValue;
  }

  @Override
  public FormDir getFolderStructure()
  {
    // Returns the root folder as persistence holds it, with its child tree reached through
    // getChildren.
    checkPermissionVorlagen();

    return persistence.getRootFolder();
  }

  @Override
  public FormDir getFolder( GUID folderID )
  {
    // Null is rejected before the permission check. An unknown ID returns null.
    Objects.requireNonNull( folderID );
    checkPermissionVorlagen();
    return persistence.getFolder( folderID );
  }

  /**
   * The parent must exist, and a child with the same name, compared case-sensitively, is rejected.
   * The ID comes from persistence. The start page modules are not refreshed here.
   */
  @Override
  public GUID createFolder( FormDir dir )
  {
    checkPermissionVorlagen();
    FormDir parentDir = persistence.getFolder( dir.getParentId() );
    checkExists( parentDir );
    if (parentDir.getChildren().stream().anyMatch( child -> child.getName().equals( dir.getName() ) ))
    {
      throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.folderAlreadyExists", dir.getName() ) );
    }
    return persistence.createFolder( dir );
  }
  
  /**
   * The root cannot be moved, and the target must exist and must not be found inside the moved
   * folder's tree. The new name is checked against every child of the target, the moved folder
   * included, so keeping the same name under the same parent is rejected. Sharings are kept.
   */
  @Override
  public void moveFolder( GUID folderId, GUID newParent, String newName)
  {
    checkPermissionVorlagen();
    FormDir folder = getFolder( folderId );
    checkExists( folder );
    
    if(folder.getParentId() == null)
    {
      throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.cannotMoveRoot", folder.getFolderID() ) );
    }
    
    FormDir newParentDir = getFolder( newParent );
    checkExists( newParentDir );
    
    if(folder.find( newParent ) != null)
    {
      throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.cannotMoveToSubTree" ) );
    }
    
    if(checkFolderNameExists( newParentDir, newName))
    {
      throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.folderAlreadyExists", newName ) );
    }
    
    persistence.updateFolder( folderId, newParent, newName, folder.getSharings() );

  }

  /**
   * Turns a null folder, as returned by the lookups for unknown IDs, into an
   * IllegalArgumentException with a localized message.
   */
  private void checkExists( FormDir folder )
  {
    if (folder == null)
    {
      throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.folderDoesNotExist" ) );
    }
  }

  /**
   * With templatePermissionAllowed, passing the template permission check ends the check at once.
   * Otherwise the folder's sharings decide. A user entry matches by account ID, and a group entry
   * matches when the user belongs to that group. Logged-out callers facing a non-empty list get
   * UserLoginRequired. A list with no match gives AccessDeniedOrFileNotExists with the form ID.
   */
  private void checkAccess( @Nonnull HDForm form, boolean templatePermissionAllowed )
  {
    if(templatePermissionAllowed)
    {
      if(SystemPermissionChecker.checkAccess( new Permission[] {HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION} ))
      {
        return;
      }
    }
    FormDir folder = persistence.getFolder( form.getParentFolderId() );
    if(folder == null)
    {
      throw new IllegalStateException();
    }
    List<UsersOrGroupsSelection.SelectedMember> sharings = folder.getSharings();
    if(sharings == null)
    {
      // unrestricted access
      return;
    }
    if(sharings.isEmpty())
    {
      // restricted but no acl
      throw new AccessDeniedException(BaseErrorCode.AccessDeniedOrFileNotExists, form.getId());
    }
    GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
    if(accountID != null)
    {
      for (UsersOrGroupsSelection.SelectedMember selectedMember : sharings)
      {
        if(selectedMember.getType() == Type.user)
        {
          if (selectedMember.getId().equals( accountID ))
          {
            return;
          }
        }
        else
        {
          // group
          Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser( accountID );
          if(groupsForUser.stream().anyMatch( g -> g.getID().equals( selectedMember.getId() )))
          {
            return;
          }
        }
      }
      
      throw new AccessDeniedException(BaseErrorCode.AccessDeniedOrFileNotExists, form.getId());
    }
    else
    {
      throw new AccessDeniedException(BaseErrorCode.UserLoginRequired, form.getId());
    }
    
  }

  /**
   * Passes TEMPLATE_DEFINITION and CONFIGURATION to SystemPermissionChecker.checkAccess. When that
   * returns false it throws AccessDeniedException naming TEMPLATE_DEFINITION.
   */
  private void checkPermissionVorlagen()
  {
    if(!SystemPermissionChecker.checkAccess( new Permission[] {HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION} ))
    {
      throw new AccessDeniedException( HdPermissions.TEMPLATE_DEFINITION );
    }
  }

  /**
   * The root folder is rejected, reusing the cannot-move-root message.
   */
  @Override
  public void deleteFolder( GUID folderID )
  {
    checkPermissionVorlagen();
    FormDir folder = persistence.getFolder( folderID );
    checkExists( folder );

    if (folder.getFolderID().equals( getRootFolderID() ))
    {
      throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.cannotMoveRoot", getRootFolderID() ) );
    }

    // The subtree's forms are deleted one by one through deleteForm, so each deletion is
    // permission-checked, logged and followed by a module rebuild. Only then is the folder removed
    // from persistence.
    deleteForms( folder );
    persistence.deleteFolder( folderID );
    startPageModuleProvider.updateModules();
  }

  /**
   * Depth-first: this folder's own forms first, then each child folder's forms in child order.
   */
  private void deleteForms( FormDir folder )
  {
    for (HDForm form : persistence.getFormsInFolder( folder.getFolderID() ))
    {
      deleteForm( form.getId() );
    }

    for (FormDir formDir : folder.getChildren())
    {
      deleteForms( formDir );
    }
  }

  @Override
  public List<HDForm> listFormsInFolder( GUID folderID )
  {
    // Requires the template permission. Visitors use listAnyViewableFormSharedInFolder instead.
    checkPermissionVorlagen();
    return persistence.getFormsInFolder( folderID );
  }
  
  @Override
  public @Nonnull GUID getRootFolderID()
  {
    // No permission check here, unlike getFolderStructure.
    return persistence.getRootFolder().getFolderID();
  }

  @Override
  public List<HDForm> getAllForms()
  {
    checkPermissionVorlagen();
    return persistence.getAllForms();
  }

  @Override
  public void moveForm( GUID formId, GUID folder )
  {
    checkPermissionVorlagen();
    HDForm form = getFormCheckExists( formId );
    // Every property is copied except the folder. The result goes through updateForm without rule
    // validation. Because the parent changed, updateForm checks the name against the target
    // folder's forms.
    HDForm updated = new HDForm( form.getName(), formId, folder, form.getTitle(), form.getSections(), 
                                 form.isActivated(), form.getIcon(), form.getSubmitType(), form.isShowOnStartPage(), 
                                 form.getStartPageLinkName(), form.getStartPageLinkDescription(), form.isUseFormLogo(), 
                                 form.getSubmitButtonLabel(), form.getMaxAttachmentSizeMb(), form.getLinkPresetFieldKeys() );
    updateForm( updated, false );
    
  }
  
  @Override
  public void copyFolder( GUID folderGuid, @Nonnull GUID newParentFolderId )
  {
    checkPermissionVorlagen();
    FormDir folder = getFolder( folderGuid );
    checkExists( folder );
    FormDir newParent = getFolder( newParentFolderId );
    checkExists( newParent );
    // Copies the whole subtree, forms included, under the new parent.
    copyRecursive( folder, newParent );
  }

  private boolean checkFolderNameExists( FormDir folder, String name)
  {
    // Compares direct child names only, with equals.
    return folder.getChildren().stream().anyMatch( d -> d.getName().equals( name ) );
  }

  /**
   * Appends " (Copy)" until the name is free. With "Docs" and "Docs (Copy)" already present, the
   * copy becomes "Docs (Copy) (Copy)". Sharings are copied.
   */
  private void copyRecursive( FormDir folder, FormDir newParent )
  {
    String name = folder.getName();
    while(checkFolderNameExists( newParent, name ) )
    {
      name += " (Copy)";
    }
    

    GUID newFolderId = createFolder(
        new FormDir( name, newParent.getFolderID(), folder.getSharings()) );
    // Each form gets a fresh GUID and the same name, and is created without validation. The new
    // folder starts empty, so the name check passes unless the source folder itself holds two
    // forms with the same name.
    listFormsInFolder( folder.getFolderID() ).forEach( form -> createForm( new HDForm( form.getName(), GUID.generateNew(), newFolderId, form.getTitle(), form.getSections(), form.isActivated(),
                                                                                            form.getIcon(), form.getSubmitType(), form.isShowOnStartPage(),
                                                                                            form.getStartPageLinkName(), form.getStartPageLinkDescription(), 
                                                                                            form.isUseFormLogo(), form.getSubmitButtonLabel(), form.getMaxAttachmentSizeMb(),
                                                                                            form.getLinkPresetFieldKeys() ), false) );

    // The new folder is read again for each child, so later copies see siblings added by earlier
    // ones.
    folder.getChildren().forEach( childDir -> copyRecursive( childDir, getFolder( newFolderId )) );
  }

  /**
   * Keeps the current parent. The root can be updated only with an unchanged name, so its sharings
   * can still change. A new name is checked against siblings, and an unchanged name skips the
   * check.
   */
  @Override
  public void updateFolder( GUID folderGuid, String name, List<UsersOrGroupsSelection.SelectedMember> sharings )
  {
    Objects.requireNonNull( name );
    checkPermissionVorlagen();
    FormDir folder = getFolder( folderGuid );
    checkExists( folder );
    
    if(folder.getName().equals( name ))
    {
      // do nothing - name is unchanged
    }
    else
    {
      if(folder.getParentId() == null)
      {
        throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.cannotMoveRoot", folder.getFolderID() ) );
      }
      
      if(checkFolderNameExists( getFolder( folder.getParentId() ), name ) )
      {
        throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.folderAlreadyExists", name ) );
      }

    }
    
    persistence.updateFolder( folderGuid, folder.getParentId(), name, sharings );
    startPageModuleProvider.updateModules();
  }

  /**
   * Moves, renames and updates sharings in one call. The root is always rejected, even when only
   * sharings change. The sibling check skips the folder itself, so an unchanged name under the
   * same parent is accepted.
   */
  @Override
  public void updateFolder( @Nonnull GUID folderGuid, @Nonnull GUID parentId, @Nonnull String name, @Nullable List<UsersOrGroupsSelection.SelectedMember> sharings )
  {
    Objects.requireNonNull( folderGuid );
    Objects.requireNonNull( parentId );
    Objects.requireNonNull( name );
    checkPermissionVorlagen();
    FormDir folder = getFolder( folderGuid );
    checkExists( folder );

    if (folder.getParentId() == null)
    {
      throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.cannotMoveRoot", folder.getFolderID() ) );
    }

    FormDir newParent = getFolder( parentId );
    checkExists( newParent );

    if (folder.find( parentId ) != null)
    {
      throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.cannotMoveToSubTree" ) );
    }

    boolean nameInUse = newParent.getChildren().stream()
        .filter(child -> !child.getFolderID().equals( folderGuid ))
        .anyMatch( child -> child.getName().equals( name ) );
    if (nameInUse)
    {
      throw new IllegalArgumentException( FormsServerPlugin.MSG.getMsg( "error.folderAlreadyExists", name ) );
    }

    persistence.updateFolder( folderGuid, parentId, name, sharings );
    startPageModuleProvider.updateModules();
  }

  @Override
  public void checkCanApplyForm( GUID formID )
  {
    // Passes no ticket. For a form that applies an action, that fails because no ticket can be
    // identified.
    checkCanApplyForm( formID, null );
  }

  @Override
  public void checkCanApplyForm( GUID formID, @Nullable GUID ticketGUID )
  {
    Objects.requireNonNull( formID );
    // Uses the same folder sharing check as applyForm, with no bypass for the template permission.
    HDForm form = getFormCheckExists( formID );
    // check access should be the same as in applyForm
    checkAccess( form, false );
    // For anonymous callers the whole check is first repeated under a temporary account, so ticket
    // checks see an account.
    if(UserManager.getInstance().getCurrentUserAccount() == null)
    {
      performOperationSwitchToTempFormUserIfAnonymous( () -> {
        checkCanApplyForm( formID, ticketGUID );
        return null;
      } );
    }
    TicketActionChecker ticketActionChecker = TicketManager.getTicketActionChecker();
    // submit type 2: apply an action to an existing ticket
    if(form.getSubmitType() == 2)
    {
      // Exactly one ticket must match the GUID; zero, several or no GUID give
      // AccessDeniedException.
      Set<Integer> ticketsWithGUID = ticketGUID == null ? new HashSet<>() : getTicketsWithGUID( ticketGUID );
      if(ticketsWithGUID.size() != 1)
      {
        throw new AccessDeniedException( ActionCheckError.createForAccessDenied(Tickets.MSG.getMsg("actionchecker.ticketNotIdentifiable")).getErrorMessage(), BaseErrorCode.AccessDeniedOrFileNotExists );
      }
      int ticketId = ticketsWithGUID.toArray(new Integer[0])[0];
      // check at least one rea step is allowed
      boolean foundOne = false;
      // Passes when at least one section whose first action is APPLY_ACTION could run. A null
      // action ID means the forms action. Checks run privileged, so the ticket's state decides
      // rather than the caller's rights.
      for(FormSection s: form.getSections())
      {
        if(s.getActions().size() > 0)
        {
          FormSubmitAction formSubmitAction = s.getActions().get( 0 );
          if(formSubmitAction.getType() == FormSubmitAction.APPLY_ACTION)
          {
            Integer formAction = formSubmitAction.getActionId();
            if(formAction == null)
            {
              // forms action by default
              formAction = Actions.ACTION_APPLY_FORM;
            }
            // check status of ticket for true access
            try(UserAccountScope pri = UserAccountScope.createPrivileged())
            {
              if(formAction == Actions.ACTION_APPLY_FORM )
              {
                // the forms action is only possible on tickets that are not closed or deleted
                TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketId );
                  
                // The forms action only needs the ticket to be neither closed nor deleted.
                if(!Status.isClosedOrDeletedStatus(ticket.getStatusID()))
                {
                  foundOne = true;
                  break;
                }
              }
              else
              {
                ActionVO formActionVO =  ActionManager.getInstance().get(formAction) ;
                // Any other action must be allowed on the ticket by the ticket action checker,
                // directly or indirectly.
                if(ticketActionChecker.checkActionIndirectlyAllowed( formActionVO, ticketId ))
                {
                  foundOne = true;
                  break;
                }
              }
            }
          }
        }
      }
      if(!foundOne)
      {
        // No usable section gives IllegalStateException with the ticket ID.
        throw new IllegalStateException(FormsServerPlugin.MSG.getMsg( "error.noActionPossible", ticketId ));
      }
    }
    else
    {
      // Forms that do not apply an action to a ticket refuse a ticket GUID.
      if(ticketGUID != null)
      {
        throw new IllegalArgumentException( "Cannot pass a ticketid for execution of a form which creates a new ticket" );
      }
    }
  }

  
  /**
   * Searches the system reader's index for tickets whose GUID attribute equals the GUID's string
   * form. Returns the matching ticket IDs, which may be none or several.
   */
  public static Set<Integer> getTicketsWithGUID( @Nonnull GUID ticketGUID )
  {
    IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getSearchEngine();
    return searchEngine.simpleSearch( new SearchCommand( new SearchExpression[] { new SearchCondition( Tickets.ATTRIBUTE_TICKET_GUID.getKey(),
                              SearchCondition.SearchTermOperator.Equals, ticketGUID.toString() ) } ) );
  }

  /**
   * Re-initializes the persistence and rebuilds the start page modules, with no permission check.
   */
  public void hardReset()
  {
    persistence.init();
    
    startPageModuleProvider.updateModules();

  }

  /**
   * No template permission is needed. The folder check does not depend on the form, so the list
   * holds either every form in the folder or none.
   */
  @Override
  public List<HDForm> listAnyViewableFormSharedInFolder(GUID folderID)
  {
    FormDir folder = persistence.getFolder( folderID );
    List<HDForm> allForms = persistence.getFormsInFolder( folderID );
    List<HDForm> viewableForms = new ArrayList<>();
    for (HDForm form : allForms)
    {
      if (canCurrentUserViewFormsInFolder(folder))
      {
        viewableForms.add(form);
      }
    }
    return viewableForms;
  }

  /**
   * Same sharing rules as checkAccess, but returns false instead of throwing, and offers no
   * permission bypass. Logged-out callers see only folders with null sharings.
   */
  private boolean canCurrentUserViewFormsInFolder(FormDir folder)
  {
    List<UsersOrGroupsSelection.SelectedMember> sharings = folder.getSharings();
    if (sharings == null)
    {
      return true;
    }
    if (sharings.isEmpty())
    {
      return false;
    }
    GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
    if (accountID != null)
    {
      for (UsersOrGroupsSelection.SelectedMember selectedMember : sharings)
      {
        if (selectedMember.getType() == Type.user && selectedMember.getId().equals(accountID))
        {
          return true;
        }
        else if (selectedMember.getType() == Type.group)
        {
          Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser(accountID);
          if (groupsForUser.stream().anyMatch(g -> g.getID().equals(selectedMember.getId())))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Public entry point for rebuilding the start page modules outside the mutating calls.
   */
  public void updateStartPageModules()
  {
    startPageModuleProvider.updateModules();
  }


}
