package com.inet.helpdesk.core.ticketmanager.model.operation;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This interface represents a ticket during the computation of a ticket operation.<br>
 * See also {@link TicketOperationModel}.
 *
 */
public interface OperationChangedTicket {

    /**
     * Removes a new reaStep from the ticket
     *
     * @param step The reaStep
     */
    void remove(OperationNewReaStep step);

    /**
     * Returns the id of the ticket.
     *
     * @return The id.
     */
    public int getTicketId();

    /**
     * Returns the parent model.
     *
     * @return The model.
     */
    public @Nonnull TicketOperationModel getParentModel();

    /**
     * Gets the value of a ticket attribute.
     *
     * @param <X> The type of the value.
     * @param attribute The attribute.
     * @return The value.
     */
    public <X> X getAttributeValue(TicketAttribute<X> attribute);

    /**
     * Gets the value of a ticket field.
     *
     * @param <X> The type of the value.
     * @param field The field.
     * @return The value.
     */
    public <X> X getFieldValue(TicketField<X> field);

    /**
     * Checks if the ticket is newly added.
     *
     * @return True if the ticket was newly created in the model, otherwise false.
     */
    public boolean isNew();

    /**
     * Gets the old ticket before the operations are performed (if exists,
     * otherwise an empty optional).
     *
     * @return The VO with the old data, or an empty optional if it is a new ticket.
     */
    public Optional<TicketVO> getOldTicket();

    /**
     * Returns the operations to perform after writing.
     *
     * @return All operations.
     */
    public List<OperationAfterWriteAction> getAfterWriteOperations();

    /**
     * Changes a reaStep.
     *
     * @param reaStepId ID of reaStep.
     * @param ticketText text of reaStep.
     * @return The changed reaStep.
     */
    OperationChangedReaStep changeReaStep(int reaStepId, MutableReaStepText ticketText);

    /**
     * Changes a reaStep.
     *
     * @param reaStepId ID of reaStep.
     * @return The changed reaStep.
     */
    OperationChangedReaStep changeReaStep(int reaStepId);

    /**
     * Returns all changed reaSteps
     *
     * @return All reaSteps.
     */
    public List<OperationChangedReaStep> getChangedReaSteps();

    /**
     * Adds a reaStep to the ticket.
     *
     * @param attributes The attributes of the new reaStep
     * @param data The data object of the new reaStep
     * @param ticketText The text of the new reaStep
     * @return The created reaStep.
     */
    public OperationNewReaStep addReaStep(@Nonnull MutableReaStepAttributes attributes, @Nonnull MutableReaStepData data, @Nullable MutableReaStepText ticketText);

    /**
     * Adds a reaStep to the ticket.
     *
     * @param reaStepId ID of new reaStep.
     * @param data The data object of the new reaStep
     * @param ticketText The text of the new reaStep
     * @return The created reaStep.
     */
    public OperationNewReaStep addReaStep(int reaStepId, @Nonnull MutableReaStepData data, @Nullable MutableReaStepText ticketText);

    /**
     * Returns all added reaSteps
     *
     * @return All added reaSteps.
     */
    public List<OperationNewReaStep> getAddedReaSteps();

    /**
     * Returns the changed ticket attributes
     *
     * @return The changed ticket attributes.
     */
    public MutableTicketAttributes getNewTicketAttributes();

    /**
     * Returns the changed ticket data
     *
     * @return The changed ticket data.
     */
    public MutableTicketData getNewTicketData();

    /**
     * Creates the reaSteps that reflect the changes of the given fields, if needed.
     *
     * @param data The data containing the changed information
     */
    public void createFieldChangeReaStepsIfNeeded(MutableReaStepData data);

    /**
     * Creates an intermediate TicketVO that contains the data of the ticket
     * before the operation and all changed data (attributes/fields) of the
     * operation.
     * <br>
     * Note that for reaSteps and texts this does not contain any information,
     * only the base data.
     *
     * @return The TicketVO existing during the operation.
     *
     * @see TicketOperationModel
     */
    public default TicketVO createIntermediateTicketVO() {
        // A new ticket has no old state, so the VO is built only from the attributes and data of
        // this operation.
        if (isNew()) {
            return TicketVOSingle.create(getTicketId(), getNewTicketAttributes(), getNewTicketData());
        }

        // For a ticket that is not new, the old ticket must be present. Otherwise get() throws
        // NoSuchElementException.
        TicketVO oldTicket = getOldTicket().get();
        // With no changes, the old VO itself is returned rather than a copy.
        if (getNewTicketAttributes().isEmpty() && getNewTicketData().isEmpty()) {
            return oldTicket;
        }

        // Old field values are copied first and the new data is laid over them, so changed values
        // win. A field with old value 1 and new value 2 ends up as 2.
        MutableTicketData updatedFields = new MutableTicketData();
        oldTicket.getIncludedFields().stream().forEach(field -> updatedFields.put(field, oldTicket.getValue(field)));
        updatedFields.putAll(getNewTicketData());

        // Attributes are merged the same way. Only the old VO's included attributes carry over,
        // plus whatever this operation sets.
        MutableTicketAttributes updatedAttributes = new MutableTicketAttributes();
        oldTicket.getIncludedAttributes().stream().forEach(att -> updatedAttributes.put(att, oldTicket.getAttribute(att)));
        updatedAttributes.putAll(getNewTicketAttributes());

        return TicketVOSingle.create(getTicketId(), updatedAttributes, updatedFields);
    }

    /**
     * Returns the content of the initial reaStep for the given changed ticket.
     *
     * @return The VO for the initial reaStep text.
     * @throws IllegalStateException If no attribute for the initial reaStep is set, or for a new ticket the first added reaStep is not the initial one.
     *
     * @see TicketOperationModel
     */
    public default ReaStepTextVO createIntermediateInitialReaStepTextVO() {
        // The initial step ID is read through getAttributeValue and must be set before this is
        // called.
        Integer initialId = getAttributeValue(Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID);
        if (initialId == null) {
            throw new IllegalStateException("Cannot call this method before adding the initial reaStep with text!");
        }

        if (isNew()) {
            // For a new ticket, the initial step must be the first one added, and it must carry
            // text. With no added steps, get(0) throws IndexOutOfBoundsException.
            OperationNewReaStep initStep = getAddedReaSteps().get(0);
            // initialId is unboxed here, so the two IDs are compared as int values.
            if (initialId != initStep.getReaStepId()) {
                throw new IllegalStateException("initial reaId is wrong: " + initialId + " vs " + initStep.getReaStepId());
            }
            return initStep.getText().toVO();
        }

        // Only the text of a changed initial step counts. A step that was changed without new text
        // (getText is null) falls through to the stored text.
        Optional<OperationChangedReaStep> changedInitStep = getChangedReaSteps().stream().filter(ocrs -> ocrs.getReaStepId() == initialId).findFirst();

        if (changedInitStep.isPresent() && changedInitStep.get().getText() != null) {
            return changedInitStep.get().getText().toVO();
        }

        // The initial step of an existing ticket whose text is unchanged is read from storage with
        // the system reader.
        return TicketManager.getReaderForSystem().getReaStepText(initialId);
    }

}
