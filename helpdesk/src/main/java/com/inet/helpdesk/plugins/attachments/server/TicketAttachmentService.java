package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.error.HDErrors;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.TicketReaderBase;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.utils.StringConcatenator;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.server.extensions.DeleteAttachmentExtension;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescriptionList;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.ValidationUtils;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.shared.http.upload.AttachmentType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Ticket-specific front for the attachment service. Every storage call passes
 * AttachmentOwnerType.TicketAttachment, and actions and ticket changes for deletion go through the
 * providers set in the constructor.
 */
public class TicketAttachmentService implements TicketAttachmentProvider {
  private AttachmentService                           attachmentService;
  private AttachmentRecognizer                        attachmentRecognizer;
  private PreConditionCheckerForAttachmentServices    preConditionChecker;
  private Supplier<TicketReaderBase>                  ticketReaderProvider;
  private Supplier<TicketManipulator>                 ticketManipulatorProvider;
  private Function<Integer, ActionVO>                 actionProvider;
  private TicketDAO                                   ticketDAO;

  public TicketAttachmentService(AttachmentService attachmentService
      , AttachmentRecognizer attachmentRecognizer
      , PreConditionCheckerForAttachmentServices preConditionChecker) {

    // All three collaborators are required, so a null fails here instead of at first use.
    ValidationUtils.throwExceptionIfNull(attachmentService, "attachmentService");
    ValidationUtils.throwExceptionIfNull(attachmentRecognizer, "attachmentRecognizer");
    ValidationUtils.throwExceptionIfNull(preConditionChecker, "preConditionChecker");

    this.attachmentService = attachmentService;
    this.attachmentRecognizer = attachmentRecognizer;
    this.preConditionChecker = preConditionChecker;

    // Set the default values
    ticketReaderProvider = () -> TicketManager.getReaderForSystem();
    // These suppliers look up TicketManager and ActionManager each time they are invoked, not once
    // here. setActionAndTicketManipulatorProviders can replace them.
    ticketManipulatorProvider = () -> TicketManager.getManipulator();
    actionProvider = actionID -> ActionManager.getInstance().get(actionID);

  }

  /**
   * Update the action and {@link TicketReaderBase} and {@link TicketManipulator} providers, which are used in this
   * service's methods.
   */
  protected void setActionAndTicketManipulatorProviders(Function<Integer, ActionVO> actionProvider
                                                      , Supplier<TicketReaderBase> ticketReaderProvider
                                                      , Supplier<TicketManipulator> ticketManipulatorProvider) {

    this.actionProvider = actionProvider;
    this.ticketReaderProvider = ticketReaderProvider;
    this.ticketManipulatorProvider = ticketManipulatorProvider;

  }

  /**
   * Return the list of files as attachment descriptions for the ticket.
   *
   * @param ticketId
   *          the ticket id to fetch the attachment list for.
   * @param type
   *          The type of the calling context. This parameter is used to decide whether to include bundle attachments
   *          or not.
   * @return a list of filterable attachment descriptions for the given ticket.
   * @throws IllegalArgumentException
   *           if the given ticketId parameter is null or negative.
   */
  @Override
  public AttachmentDescriptionList getAttachmentsForTicket(Integer ticketId, ContextType type)
      throws IllegalArgumentException {
    ValidationUtils.throwExceptionIfNullOrNegative(ticketId, "ticketId");

    AttachmentDescriptionList result = new AttachmentDescriptionList();
    List<Integer> bundledTicketIds = new ArrayList<>();

    // Any failure is logged and swallowed, so callers get an empty list rather than an exception.
    // Only the argument check above throws.
    try {

      // Only the supporter context expands to the whole bundle. Any other type, including null,
      // reads just this ticket.
      if (ContextType.supporter == type) {
        List<TicketVOSingle> ticketsInBundle = TicketManager.getReaderForSystem().getTicketsInBundle(ticketId, true);
        bundledTicketIds.addAll(ticketsInBundle.stream().map(t -> t.getID()).collect(Collectors.toList()));
      }

      // A ticket outside a bundle yields no bundle members, so it falls back to the ticket itself
      // and the lookup always receives at least one id.
      if (bundledTicketIds.isEmpty()) {
        bundledTicketIds.add(ticketId);
      }

      Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataForTickets =
          attachmentService.getFullAttachmentDataFor(AttachmentOwnerType.TicketAttachment, bundledTicketIds);
      result.setAttachments(attachmentRecognizer.createFilterableAttachmentsFrom(fullAttachmentDataForTickets));
    } catch (Exception e) {
      AttachmentsServerPlugin.LOGGER.error(e);
    }
    return result;
  }

  /**
   * Return the list of files as attachment descriptions for a ticket bundle. The ticket parameter can hold
   * the id of any ticket in that bundle.
   *
   * @param ticketId
   *          id of a ticket which is a member of a bundle
   * @return attachment descriptions of attachments of the ticket bundle
   */
  @Override
  public AttachmentDescriptionList getAllTicketBundleAttachments(int ticketId) {
    ValidationUtils.throwExceptionIfNegative(ticketId, "ticketId");

    AttachmentDescriptionList result = new AttachmentDescriptionList();
    List<Integer> bundledTicketIds = new ArrayList<>();
    try {
      // ticketDAO is set only through setTicketDAO. Without it this line throws, and the catch
      // below returns an empty result.
      bundledTicketIds.addAll(ticketDAO.getBundledTicketIdsMember(ticketId));

      Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataForTickets =
          attachmentService.getFullAttachmentDataFor(AttachmentOwnerType.TicketAttachment, bundledTicketIds);
      result.setAttachments(attachmentRecognizer.createFilterableAttachmentsFrom(fullAttachmentDataForTickets));

    } catch (Exception e) {
      AttachmentsServerPlugin.LOGGER.error(e);
    }

    return result;
  }

  /**
   * Add a new external (non-embedded) file to the attachments table.
   *
   * @param description
   *          The description of the file.
   * @param dataStream
   *          The data of the file.
   * @param type
   *          The type of the attachment
   */
  @Override
  public AttachmentDescription addFile(AttachmentDescription description, InputStream dataStream, AttachmentType type)
      throws IOException {
    ExternalImageAttachmentAdderImpl adder =
        new ExternalImageAttachmentAdderImpl(attachmentService, this);
    return adder.addFile(AttachmentOwnerType.TicketAttachment, description, dataStream, type);
  }

  /**
   * Changes the data of an existing attachment
   *
   * @param ticketId id of the ticket
   * @param stepId Id of the rea step
   * @param data updated data of the attachment
   * @return the answer of the attachment service
   */
  public AttachmentService.Answer updateAttachmentData(Integer ticketId, Integer stepId, LargeContent data) throws IOException {
    // stepId is only checked for null here, so negative values reach the backend.
    ValidationUtils.throwExceptionIfNullOrNegative(ticketId, "ticketId");
    ValidationUtils.throwExceptionIfNull(stepId, "stepId");
    ValidationUtils.throwExceptionIfNull(data, "data");
    try {
      return attachmentService.updateAttachment(AttachmentOwnerType.TicketAttachment, ticketId, stepId, data);
    } catch (Exception ex) {
      AttachmentsServerPlugin.LOGGER.error(ex);
      // Every failure reaches the caller as an IOException after logging, runtime errors included.
      throw new IOException(ex);
    }
  }

  @Override
  public void deleteAttachments(List<AttachmentDescription> toDelete)
      throws IOException {

    throwExceptionIfAttachmentServiceIsNotSet();
    throwExceptionIfTicketServiceIsNotSet();
    // Permission is checked once per distinct owner ticket before anything is deleted, so a
    // refusal for any ticket deletes nothing.
    throwIfCurrentUserCannotDeleteAttachmentsInAtLeastOneOfTickets(toDelete);

    /*
     * 1. Preconditions
     */
    preConditionChecker.checkPreConditionsOfDeleteAttachmentsMethod(AttachmentOwnerType.TicketAttachment,
        toDelete);

    try {
      List<String> listOfAttFileNames = new ArrayList<>();
      Set<Integer> listOfAllStepsWhereAttachmentsWereRemoved = new HashSet<>();

      /*
       * 2. Call backend service
       */
      for (AttachmentDescription description : toDelete) {
        // Nothing here undoes earlier deletions. If one fails, the loop stops and no step is
        // written.
        attachmentService.deleteAttachment(AttachmentOwnerType.TicketAttachment
            , description.getOwnerId()
            , description.getStepId()
            , description.getFileName());

        listOfAttFileNames.add(description.getFileName());

        // Only step ids of 0 or more go into the extension argument, and the set holds each step
        // once.
        if (description.getStepId() > -1) {
          listOfAllStepsWhereAttachmentsWereRemoved.add(description.getStepId());
        }

      }

      /*
       * 3. Add step stating or 'deleteFileAttachment' happened
       */
      int ticketID = toDelete.get(0).getOwnerId();
      // The step is written only to the first entry's ticket, even when entries belong to several
      // tickets. An empty list that gets this far fails on get(0) and surfaces as an IOException.
      String allAttFileNames = listOfAttFileNames.stream().collect(Collectors.joining(", "));
      String stepDesc = allAttFileNames;
      ReaStepTextVO stepText = ReaStepTextVO.empty();
      int maxDescLength = 255;
      // The description holds at most 255 characters. For example, three 100-character names
      // joined with ", " make 304 characters, so the description is shortened and the full list
      // moves to the step text.
      if (stepDesc.length() > maxDescLength) {
        stepDesc = StringConcatenator.concatAndShortenIfNeeded(listOfAttFileNames, maxDescLength);
        stepText = ReaStepTextVO.of(allAttFileNames, false);
      }
      MutableReaStepData stepData = new MutableReaStepData();
      stepData.put(ReaStepVO.FIELD_DESC, stepDesc);

      // This must be the same action id that the permission check in
      // throwIfCurrentUserCannotDeleteAttachmentsInAtLeastOneOfTickets uses, so change both
      // together.
      ActionVO action = actionProvider.apply(-6);

      ExtensionArguments args = ExtensionArguments.create();
      // DeleteAttachmentExtension receives the affected step ids through this argument.
      args.put(DeleteAttachmentExtension.ARG_CHANGED_REASTEPS, listOfAllStepsWhereAttachmentsWereRemoved);

      // One action step records all deletions of this call.
      ticketManipulatorProvider.get().applyAction(ticketID, stepData, stepText, action, args);

    } catch (Exception ex) {
      AttachmentsServerPlugin.LOGGER.error(ex);
      throw new IOException(ex);
    }

  }

  public AttachmentDescription[] addAttachments(int ticketId, int stepId, LargeContent[] attachments)
      throws IOException {
    throwExceptionIfAttachmentServiceIsNotSet();
    throwExceptionIfTicketServiceIsNotSet();
    preConditionChecker.checkPreConditionsOfAddAttachmentsMethod(ticketId, stepId, attachments);

    try {
      // A stepId of -1 is resolved to the ticket's initial step before storing. The precondition
      // check above still sees -1.
      if (stepId == -1) {
        stepId = TicketManager.getReaderForSystem().getTicket(ticketId).getInitialReaStepID();
      }
    } catch (Exception ex) {
      AttachmentsServerPlugin.LOGGER.error(ex);
      // An IOException is rethrown unchanged and everything else is wrapped, so callers only ever
      // see IOException.
      if (ex instanceof IOException) 
       throw (IOException) ex;
      throw new IOException(ex);
    }

    return new AddAttachmentsServiceMethod()
        .addAttachments(attachmentService, AttachmentOwnerType.TicketAttachment, ticketId, stepId,
            attachments);

  }

  /**
   * Adds attachments to a step of a ticket and then updates the attachment flag of the ticket.
   * @param ticketId the ticket
   * @param stepId the step, -1 for the first step of the ticket
   * @param attachments the attachments
   * @return the descriptions of the added attachments
   * @throws IOException if the attachments can not be stored
   */
  public AttachmentDescription[] addAttachmentsAndUpdateAttachmentFlagWithBackdoor(int ticketId, int stepId, LargeContent[] attachments)
      throws IOException {
    AttachmentDescription[] result = addAttachments(ticketId, stepId, attachments);
    updateAttachmentFlagWithBackdoor(ticketId);
    return result;
  }

  /**
   * Recomputes the attachment flag of a ticket.
   * @param ticketId the ticket
   */
  public void updateAttachmentFlagWithBackdoor(int ticketId) {
    TicketManipulatorBackdoor.getBackdoor().updateAttachmentFlag(ticketId);
  }

  /**
   * Writes the text of a ticket (its first step), for example after embedded images were stored.
   * @param text the HTML text
   * @param primaryKey the ticket id if isForTicket, else the step id
   * @param isForTicket true for the text of the ticket
   * @throws IOException if the text can not be written
   */
  public void updateText(String text, int primaryKey, boolean isForTicket) throws IOException {
    int ticketId = primaryKey;
    if (!isForTicket) {
      ReaStepVO step = TicketManager.getReaderForSystem().getReaStep(primaryKey);
      if (step == null || TicketManager.getReaderForSystem().getTicket(step.getOrgBunID()).getInitialReaStepID() != primaryKey) {
        throw new IOException("Only the text of the first step of a ticket can be written here: " + primaryKey);
      }
      ticketId = step.getOrgBunID();
    }
    if (!TicketManipulatorBackdoor.getBackdoor().updateReaStepTextWithoutCheckingServerOptions(ticketId, ReaStepTextVO.of(text, true))) {
      throw new IOException("The text of ticket " + ticketId + " was not written");
    }
  }

  /*
   * PRIVATE HELPERS
   */

  private static void throwIfCurrentUserCannotDeleteAttachmentsInAtLeastOneOfTickets(
      List<AttachmentDescription> toDelete) {
    // Null owner ids are skipped and duplicates collapsed, so each ticket is checked once.
    List<Integer> owners = toDelete.stream()
        .map(AttachmentDescription::getOwnerId)
        .filter(Objects::nonNull)
        .distinct()
        .collect(Collectors.toList());

    for (Integer ownerId : owners) {

      ActionVO actionVO = ActionManager.getInstance().get(Actions.AKTION_ANLAGE_LOESCHEN);
      ActionCheckError checkAction = TicketManager.getTicketActionChecker().checkAction(actionVO, ownerId);

      // The first refused ticket throws the error built from the check result. Tickets after it
      // are not checked.
      if (checkAction != null)
        throw HDErrors.createExceptionForCode(checkAction);

    }

  }

  private void throwExceptionIfAttachmentServiceIsNotSet() {
    if (attachmentService == null)
      throw new IllegalStateException(
          "attachment service which is TicketAttachmentService's mandatory dependency must not be null");
  }

  private void throwExceptionIfTicketServiceIsNotSet() {
  }


  public void setTicketDAO(TicketDAO ticketDAO) {
    this.ticketDAO = ticketDAO;
  }

}
