/*
 * Adds the work of a quick ticket to the apply-quick-ticket action: the factory hooks in only for
 * that action when the arguments carry quick-ticket data, and the extension then changes the
 * ticket in a fixed order. Under a privileged scope it resolves every listed action first, then
 * runs reactivation, escalation to a new resource, the ticket field update and authorization as
 * needed, then each listed action in list order. Every nested step is grouped under the triggering
 * reastep and tagged with the quick-ticket GUID, and the mail notification is passed on to each
 * nested call. Any failure is rethrown as a QuickTicketException naming the failing action.
 */
package com.inet.helpdesk.plugins.quickticket;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.error.HDErrors;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.utils.StringConcatenator;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.ExternalImageAttachmentAdder;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.quickticket.api.AutoReactAndAuthChecker;
import com.inet.helpdesk.plugins.quickticket.api.MutableApplicableActionData;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketException;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Factory, which creates extensions, that actually do the work of a quick-ticket.
 */
public class ApplyQuickTicketActionExtensionFactory implements TicketActionExtensionFactory {

  /**
   * Argument key under which the quick-ticket data travels; both JSON directions throw, so the
   * value can only be passed in memory, and copies go through copyValue.
   */
  public static final ExtensionArguments.ExtArg<ApplyQuickTicketActionExtensionData> EXTARG_APPLY_QUICK_TICKET_DATA = new ExtensionArguments.ExtArg<ApplyQuickTicketActionExtensionData>()
  {
    @Override
    public String getKey()
    {
      return "ticketextension.applyquickticket";
    }

    @Override
    public Class<ApplyQuickTicketActionExtensionData> getValueType()
    {
      return ApplyQuickTicketActionExtensionData.class;
    }

    @Override
    public String toJson(ApplyQuickTicketActionExtensionData value)
    {
      throw new UnsupportedOperationException( "ExtArg with key=\"" + getKey() + "\" is not intended to be serialized" );
    }

    @Override
    public ApplyQuickTicketActionExtensionData fromJson(String jsonData)
    {
      throw new UnsupportedOperationException( "ExtArg with key=\"" + getKey() + "\" is not intended to be serialized" );
    }

    @Override
    public ApplyQuickTicketActionExtensionData copyValue(ApplyQuickTicketActionExtensionData value)
    {
      // Delegates to copy(), which builds a new list and calls copy() on the ticket data and on
      // each action entry.
      return value.copy();
    }
  };

  /**
   * Returning null means no extension; for the matching action, the auto-mail notification from
   * the arguments is handed on so that nested actions use the same mail setting.
   */
  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO action, ExtensionArguments arguments, MutableReaStepData reaStepData )
  {
    // only the apply-quick-ticket action is extended
    if( action.getId() != Actions.AKTION_QUICK_TICKET_ANWENDEN )
      return null;
    ApplyQuickTicketActionExtensionData extData = arguments.get( EXTARG_APPLY_QUICK_TICKET_DATA );
    if( extData != null )
      return new ApplyQuickTicketActionExtension( extData, arguments.get( ExtensionArguments.EXTARG_AUTO_MAIL ) );
    else
      return null;
  }

  /**
   * Data class used to store additional data needed to apply a quick ticket.
   */
  public static class ApplyQuickTicketActionExtensionData {
    private GUID quickTicketID;

    /**
     * Numeric id of the quick ticket, passed on when the quick ticket's own attachments are added;
     * the GUID is what tags the reasteps.
     */
    private int quickTicketIntID;

    /**
     * Field values to set on the ticket; extendTicketAction removes the resource GUID from this
     * map when it handles the resource by escalation.
     */
    private MutableTicketData ticketData;

    /**
     * Actions applied in list order; a failure reports the index into this list.
     */
    private List<MutableApplicableActionData> actionsData;

    public ApplyQuickTicketActionExtensionData(GUID quickTicketID, int quickTicketIntID, @Nonnull MutableTicketData ticketData, @Nonnull List<MutableApplicableActionData> actionsData)
    {
      this.quickTicketID = quickTicketID;
      this.quickTicketIntID = quickTicketIntID;
      this.ticketData = ticketData;
      this.actionsData = actionsData;
    }

    public GUID getQuickTicketID()
    {
      return quickTicketID;
    }

    public int getQuickTicketIntID()
    {
      return quickTicketIntID;
    }

    public MutableTicketData getTicketData()
    {
      return ticketData;
    }

    public List<MutableApplicableActionData> getActionsData()
    {
      return actionsData;
    }

    /**
     * The copy owns its own list, so adding or removing entries on it leaves this instance
     * unchanged.
     */
    public ApplyQuickTicketActionExtensionData copy()
    {
      List<MutableApplicableActionData> copyOfActionsData = new ArrayList<>();
      actionsData.stream().forEach( e -> copyOfActionsData.add( e.copy() ) );
      return new ApplyQuickTicketActionExtensionData( quickTicketID, quickTicketIntID, ticketData.copy(), copyOfActionsData );
    }

    @Override
    public int hashCode()
    {
      // Hashes the same four fields that equals compares, keeping the two consistent.
      return Objects.hash( actionsData, quickTicketID, quickTicketIntID, ticketData );
    }

    @Override
    public boolean equals( Object obj )
    {
      if( this == obj )
        return true;
      if( obj == null )
        return false;
      if( getClass() != obj.getClass() )
        return false;
      ApplyQuickTicketActionExtensionData other = (ApplyQuickTicketActionExtensionData)obj;
      return Objects.equals( actionsData, other.actionsData ) && Objects.equals( quickTicketID, other.quickTicketID )
             && (quickTicketIntID == other.quickTicketIntID)
             && Objects.equals( ticketData, other.ticketData );
    }

  }

  /**
   * Extension of the apply-quick-ticket action that adds the data stored in the
   * extension data to the ticket.
   */
  public static class ApplyQuickTicketActionExtension implements TicketActionExtension {

    /**
     * May be null, in which case no auto-mail argument is added to nested calls.
     */
    private final TicketDataConnector.MailNotification mailNotification;

    /**
     * Not copied here, so the removal of the resource field during extendTicketAction changes the
     * object the caller passed in.
     */
    private ApplyQuickTicketActionExtensionData extData;

    public ApplyQuickTicketActionExtension( @Nonnull ApplyQuickTicketActionExtensionData extData, TicketDataConnector.MailNotification mailNotification )
    {
      this.extData = extData;
      this.mailNotification = mailNotification;
    }

    @Override
    public void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep, TicketSubOperations operations )
    {
      // Tags the triggering reastep itself, so it carries the same group and quick-ticket values
      // as the nested steps created below.
      addAdditionalReaStepData( extData, reaStep, reaStep.getFields() );

      try (UserAccountScope scope = UserAccountScope.createPrivileged();) {

        int ticketID = ticket.getTicketId();
        // For a new ticket there is no old version, so the current intermediate state serves as
        // the baseline for the checks below.
        TicketVO ticketBefore = ticket.getOldTicket().orElse( ticket.createIntermediateTicketVO() );
        
        // Find the actions to apply.
        List<MutableApplicableActionData> dataOfActionsToApply = extData.getActionsData();
        // All actions are resolved before any change, so one unknown unique ID aborts the quick
        // ticket before the ticket is touched.
        Map<String, ActionVO> actionsToApplyByUniqueID = findActionsByUniqueIDsOrThrow( action.getDisplayValue(), ticketID, dataOfActionsToApply );
        // The map lookup cannot yield null here because the resolving method throws for any
        // missing ID.
        List<Integer> idsOfActionsToApply = dataOfActionsToApply.stream().map(e -> actionsToApplyByUniqueID.get(e.getUniqueActionID()).getId()).collect(Collectors.toList()); 
        
        //Check if an automatic reactivate, or authorize action is needed.
        AutoReactAndAuthChecker.AutoReactAndAuthCheckResult autoActionsCheckResult = AutoReactAndAuthChecker.check( ticketBefore, idsOfActionsToApply );
        
        // Reactivation runs before everything else, flagged as an implicit auto action, so that
        // the later field changes and actions apply to an active ticket.
        if( autoActionsCheckResult.isReactivationRequired() )
        {
          ActionVO reactivateAction = ActionManager.getInstance().get( Actions.AKTION_REAKTIVIEREN );
          try
          {
            ExtensionArguments extArgs = createExtensionArgsWithInjectedInfos();
            extArgs.put( ExtensionArguments.EXTARG_IMPLICIT_AUTO_ACTION, Boolean.TRUE );
            MutableReaStepData reaStepData = new MutableReaStepData();
            addAdditionalReaStepData( extData, reaStep, reaStepData );
            operations.applyActionWithChecks( ticket, reaStepData, ReaStepTextVO.empty(), reactivateAction, extArgs, true );
          }
          catch( Exception ex )
          {
            // A null index marks a failure in an implicit step rather than in one of the listed
            // actions.
            throw new QuickTicketException( ex.getMessage(), ex, null, reactivateAction.getDisplayValue() );
          }
        }
        // On a dispatched ticket the resource is not set as a plain field; it is removed from the
        // ticket data so the field update below skips it, and a change is done by escalation
        // instead.
        if( ticketBefore.isDispatched() && extData.getTicketData().containsKey( Tickets.FIELD_RESOURCE_GUID ) )
        {
          GUID resID = extData.getTicketData().get( Tickets.FIELD_RESOURCE_GUID );
          if( resID == null )
          {
            // A dispatched ticket cannot be moved to no resource, so an explicit null is rejected.
            throw new IllegalArgumentException( QuickTicketServerPlugin.MSG.getMsg( "applyquickticketextension.errormessage.resource.notnull" ) );
          }
          extData.getTicketData().remove( Tickets.FIELD_RESOURCE_GUID );
          // If the resource is unchanged, the field is just dropped and no escalation step is
          // created.
          if( !Objects.equals( ticketBefore.getResourceID(), resID ) )
          {
            ActionVO escalateAction = ActionManager.getInstance().get( Actions.AKTION_MANUELL_ESKALIEREN );
            try
            {
              ExtensionArguments extArgs = createExtensionArgsWithInjectedInfos();
              extArgs.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA,
                      ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket( resID, true ) );
              extArgs.put( ExtensionArguments.EXTARG_IMPLICIT_AUTO_ACTION, Boolean.TRUE );
              MutableReaStepData reaStepData = new MutableReaStepData();
              addAdditionalReaStepData( extData, reaStep, reaStepData );
              operations.applyActionWithChecks( ticket, reaStepData, ReaStepTextVO.empty(), escalateAction, extArgs, true );
            }
            catch( Exception ex )
            {
              throw new QuickTicketException( ex.getMessage(), ex, null, escalateAction.getDisplayValue() );
            }
          }
        }
        // For a new ticket the quick-ticket field values are not applied here.
        if( !ticket.isNew() )
        {
          try
          {
            operations.updateTicketDataWithChecks( ticket, extData.getTicketData() );
            MutableReaStepData reaStepData = new MutableReaStepData();
            addAdditionalReaStepData( extData, reaStep, reaStepData );
            // Records the field changes just made as reasteps carrying the group and quick-ticket
            // tags.
            ticket.createFieldChangeReaStepsIfNeeded( reaStepData );
          }
          catch( Exception ex )
          {
            ActionVO fieldChangeAction = ActionManager.getInstance().get( Actions.AKTION_TICKET_FELD_AENDERN );
            throw new QuickTicketException(ex.getMessage(), ex, null, fieldChangeAction.getDisplayValue());
          }
        }
        // Runs after the field update and any escalation, so the resource read from the ticket
        // reflects those changes.
        if ( autoActionsCheckResult.isAuthorizationRequired() )
        {
          GUID resID = ticket.getFieldValue( Tickets.FIELD_RESOURCE_GUID );
          ActionVO authorizeAction = ActionManager.getInstance().get( Actions.AKTION_AUTORISIEREN );
          try
          {
            ExtensionArguments extArgs = createExtensionArgsWithInjectedInfos();
            extArgs.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, ExtensionArguments.ResourceActionExtensionData.forAuthorizationOfTicket( resID ) );
            extArgs.put( ExtensionArguments.EXTARG_IMPLICIT_AUTO_ACTION, Boolean.TRUE );
            MutableReaStepData reaStepData = new MutableReaStepData();
            addAdditionalReaStepData( extData, reaStep, reaStepData );
            operations.applyActionWithChecks( ticket, reaStepData, ReaStepTextVO.empty(), authorizeAction, extArgs, true );
          }
          catch( Exception ex )
          {
            throw new QuickTicketException( ex.getMessage(), ex, null, authorizeAction.getDisplayValue() );
          }
        }
        // Computed once from the ticket as it was before, and used only for the manual check of
        // the edit-reastep-text action.
        TicketPermissionContext ticketPermissionInfo = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticketBefore );

        for( int index = 0; index < dataOfActionsToApply.size(); ++index )
        {
          
          MutableApplicableActionData actionData = dataOfActionsToApply.get( index );
          ActionVO actionToApply = actionsToApplyByUniqueID.get( actionData.getUniqueActionID() );
          
          try
          {
            // Rebuilt on each pass so the manual check sees the changes made by the earlier
            // actions.
            TicketVO intermediateTicketVO = ticket.createIntermediateTicketVO();
            
            // -22: the new reastep action
            if( actionToApply.getId() != Actions.AKTION_EDIT_REASTEP_TEXT )
            {
              // The action's own arguments are extended in place with the mail setting and a
              // reduced quick-ticket data holding only the IDs, with empty ticket data and an
              // empty action list.
              ExtensionArguments extArgs = actionData.getExtensionArguments();
              addInjectedInfos( extArgs );
              ApplyQuickTicketActionExtensionData extDataWithQuickTicketID = new ApplyQuickTicketActionExtensionData( extData.getQuickTicketID(),
                      extData.getQuickTicketIntID(), new MutableTicketData(), Collections.emptyList() );
              extArgs.put( ApplyQuickTicketActionExtensionFactory.EXTARG_APPLY_QUICK_TICKET_DATA, extDataWithQuickTicketID );
              MutableReaStepData reaStepData = actionData.getReaStepData();
              addAdditionalReaStepData( extData, reaStep, reaStepData );
              operations.applyActionWithChecks( ticket, reaStepData, actionData.getReaStepText(), actionToApply, extArgs, true );
              // Field changes made by the action become tagged reasteps, as after the field update
              // above.
              ticket.createFieldChangeReaStepsIfNeeded( reaStepData );
            }
            // The New Reastep action is the only one we have to check manually, as its
            // elements are applied individually instead of applying the action itself.
            else
            {
              // Edit-reastep-text is checked against the current intermediate ticket; a non-null
              // result becomes the matching error exception and the loop's catch wraps it.
              ActionCheckError errormsg = TicketManager.getTicketActionChecker().checkAction( actionToApply, intermediateTicketVO, ticketPermissionInfo );
              if( errormsg != null )
              {
                throw HDErrors.createExceptionForCode( errormsg );
              }
              ExtensionArguments extArgs = actionData.getExtensionArguments();
              addInjectedInfos( extArgs );
              // The initial reastep is the one whose text gets edited and to which the attachments
              // are attached.
              int initialReaStepID = ticketBefore.getInitialReaStepID();
              ReaStepTextVO reaStepText = actionData.getReaStepText();
              // Removed from the arguments before the text edit, so these quick-ticket attachment
              // names reach only the explicit attachment step below.
              AddQuickTicketAttachmentsActionExtensionFactory.AddQuickTicketAttachmentsExtensionData qtAttExtData = extArgs.remove( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES );
              // Without text, no edit is made, but the attachment handling still runs.
              if( reaStepText != null )
              {
                extArgs.put( ExtensionArguments.EXTARG_CHANGED_REA_STEP, ExtensionArguments.EditReastepTextActionExtensionData.create( initialReaStepID, reaStepText ) );
                ApplyQuickTicketActionExtensionData extDataWithQuickTicketID = new ApplyQuickTicketActionExtensionData( extData.getQuickTicketID(),
                        extData.getQuickTicketIntID(), new MutableTicketData(), Collections.emptyList() );
                extArgs.put( ApplyQuickTicketActionExtensionFactory.EXTARG_APPLY_QUICK_TICKET_DATA, extDataWithQuickTicketID );
                MutableReaStepData reaStepData = actionData.getReaStepData();
                addAdditionalReaStepData( extData, reaStep, reaStepData );
                // Makes the group and quick-ticket tags apply to the steps the text edit creates;
                // the try-with-resources block ends that scope when the edit returns.
                try (
                    WithAdditionalReaStepData addReaStepData = WithAdditionalReaStepData.create( reaStepData );
                    )
                {
                  // Now we can actually edit the ReaStepText.
                  operations.applyActionEditReaStepText( ticket, extArgs );
                }
              }
              // The attachments are added at the end.
              if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
              {
                // Collects the file names of every attachment added here, for the documenting
                // reastep.
                List<String> uniqueNamesOfAddedAttachments = new ArrayList<>();
                if( qtAttExtData != null )
                {
                  // Add the attachments of the quick-ticket.
                  uniqueNamesOfAddedAttachments.addAll( AddQuickTicketAttachmentsActionExtensionFactory.AddQuickTicketAttachmentsActionExtension
                                                                                                                                                 .addQuickTicketAttachments( ticketID, initialReaStepID,
                                                                                                                                                                             extData.getQuickTicketIntID(), qtAttExtData ) );
                }
                // If the inquiry reastep was edited, the action's own attachments and the
                // documenting step are skipped; quick-ticket attachments were still added above.
                boolean hasChangedInquiryText = ticket.getChangedReaSteps().stream().anyMatch( e -> Objects.equals( initialReaStepID, e.getReaStepId() ) );
                if( !hasChangedInquiryText )
                {
                  AddAttachmentsExtensionData attExtData = extArgs.get( AttachmentsServerPlugin.EXTARG_ATTACHMENTS );
                  if( attExtData != null )
                  {
                    // Add the attachments passed with the action.
                    uniqueNamesOfAddedAttachments.addAll( addNonEmbeddedAttachments( ticketID, initialReaStepID, attExtData.getAttachments() ) );
                  }
                  // Does nothing when no attachments were added.
                  addReaStepDocumentingAddedAttachments( uniqueNamesOfAddedAttachments, ticket, operations );
                }
              }
            }
          }
          catch( Exception ex )
          {
            // The index points into the quick ticket's action list, telling the caller which entry
            // failed.
            throw new QuickTicketException( ex.getMessage(), ex, index, actionToApply.getDisplayValue() );
          }

        }
      }
    }

    /**
     * Links a nested reastep to the triggering one through its reastep ID and stamps the
     * quick-ticket GUID; existing values for these two fields in the data are overwritten.
     */
    private void addAdditionalReaStepData( ApplyQuickTicketActionExtensionData extData, OperationNewReaStep reaStep, MutableReaStepData reaStepData )
    {
      reaStepData.put( ReaStepVO.FIELD_GROUP_REASTEP, reaStep.getReaStepId() );
      reaStepData.put( ReaStepFieldQuickTicketId.INSTANCE, extData.getQuickTicketID() );
    }

    /**
     * Fresh arguments for implicit steps, carrying only the mail setting when one is present.
     */
    private ExtensionArguments createExtensionArgsWithInjectedInfos()
    {
      ExtensionArguments extensionArguments = ExtensionArguments.create();
      addInjectedInfos( extensionArguments );
      return extensionArguments;
    }

    private void addInjectedInfos( ExtensionArguments extensionArguments )
    {
      if( mailNotification != null )
        extensionArguments.put( ExtensionArguments.EXTARG_AUTO_MAIL, mailNotification );
    }

    /**
     * Only entries whose content type is plain Attachment are added; other content types are
     * dropped. An IOException while adding is rethrown as a PersistenceException.
     */
    private List<String> addNonEmbeddedAttachments( int ticketID, int stepID, List<LargeContent> attachments )
    {
      ExternalImageAttachmentAdder externalImageAttAdder = ServerPluginManager.getInstance().getSingleInstance( ExternalImageAttachmentAdder.class );
      List<LargeContent> nonEmbeddedAttachments = attachments.stream()
                                                             .filter( e -> Objects.equals( e.getContentType(), AttachmentType.Attachment ) )
                                                             .collect( Collectors.toList() );
      List<String> uniqueNamesOfAddedAttachments = new ArrayList<>();
      try
      {
        for( LargeContent att : nonEmbeddedAttachments )
        {
          AttachmentDescription attDesc = externalImageAttAdder.addAttachment( AttachmentOwnerType.TicketAttachment, ticketID, stepID, att );
          // The returned file name is collected for the documenting reastep.
          uniqueNamesOfAddedAttachments.add( attDesc.getFileName() );
        }
        return uniqueNamesOfAddedAttachments;
      }
      catch( IOException exc )
      {
        throw new PersistenceException( exc );
      }
    }

    /**
     * Adds one reastep listing the added file names after a localized prefix. The description
     * holds at most 255 characters, so with a 20-character prefix the joined names may take 235;
     * joined names of 300 characters are shortened in the description while the full list goes
     * into the step text.
     */
    private void addReaStepDocumentingAddedAttachments( List<String> uniqueNamesOfAddedAttachments, OperationChangedTicket ticket, TicketSubOperations operations )
    {
      if( uniqueNamesOfAddedAttachments.isEmpty() )
        return;
      String allAttFileNames = String.join( ", ", uniqueNamesOfAddedAttachments );
      String prefix = QuickTicketServerPlugin.MSG.getMsg( "AddedFromQuickTicket" ) + " ";
      String stepDesc = prefix + allAttFileNames;
      ReaStepTextVO stepText = ReaStepTextVO.empty();
      // the step description is limited to 255 characters
      final int maxAttFileNamesLength = 255 - prefix.length();

      if( allAttFileNames.length() > maxAttFileNamesLength )
      {
        stepDesc = prefix + StringConcatenator.concatAndShortenIfNeeded( uniqueNamesOfAddedAttachments, maxAttFileNamesLength );
        // Text is stored with the flag false, keeping the full, unshortened list of names.
        stepText = ReaStepTextVO.of( prefix + allAttFileNames, false );
      }
      MutableReaStepData stepData = new MutableReaStepData();
      stepData.put( ReaStepVO.FIELD_DESC, stepDesc );
      ActionVO action = ActionManager.getInstance().get( Actions.AKTION_ANLAGE_MANUELL_HINZUGEFUEGT );
      // Uses applyAction rather than applyActionWithChecks, so this documenting step is not run
      // through the checks used for the other actions.
      operations.applyAction( ticket, stepData, stepText, action, createExtensionArgsWithInjectedInfos() );
    }

    /**
     * Resolves each entry's unique ID against the ticket, in list order. The first ID that cannot
     * be resolved throws a QuickTicketException with that entry's index and the display name of
     * the apply-quick-ticket action. Entries with the same unique ID share a single map entry.
     */
    private Map<String, ActionVO> findActionsByUniqueIDsOrThrow( String applyQtActionDisplayName, int ticketID, List<MutableApplicableActionData> actionsData )
    {
      Map<String, ActionVO> actionsByUniqueID = new HashMap<String, ActionVO>();
      for( int index = 0; index < actionsData.size(); ++index )
      {
        MutableApplicableActionData entry = actionsData.get( index );
        String uniqueActionID = entry.getUniqueActionID();
        ActionVO action = TicketManager.getTicketActionChecker().getActionByUniqueID( uniqueActionID, ticketID );
        if( action == null )
        {
          String errorMsg = String.format( "Could not find action with uniqueActionID \"%s\", which can be applied to ticket with ID \"%d\".", uniqueActionID, ticketID );
          throw new QuickTicketException( errorMsg, new IllegalStateException( errorMsg ), index, applyQtActionDisplayName );
        }
        actionsByUniqueID.put( uniqueActionID, action );
      }
      return actionsByUniqueID;
    }
  }

}
