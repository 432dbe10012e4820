package com.inet.helpdesk.plugins.forms.server.internal;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Carries the form submission into ApplyFormActionExtension through the EXTARG_FORM_DATA argument.
 * All fields are set once in the constructor and have no setters.
 */
public class FormExtensionData {

    private GUID changedResource;

    private MutableReaStepText text;

    private ActionVO action;

    private HDForm form;

    @Nullable
    private ExtensionArguments arguments;

    @Nonnull
    private MutableReaStepData actionReaStepData;

    private boolean fromTicketList;

    @Nullable
    private ReaStepTextVO ticketText;

    /**
     *
     * @param text The Text of the new ReaStep
     * @param action The action to apply with the form, or {@code null}
     * @param form The form that was applied by the user.
     * @param arguments The arguments that should be used for applying the action, or {@code null}
     * @param actionReaStepData The {@link MutableReaStepData} containing additional ReaStepFields that should be applied to the ReaStep
     * @param changedResource Guid of changed Resource
     * @param fromTicketList Flag if the action was applied on the ticket list.
     * @param ticketText The text of the new ticket.
     */
    public FormExtensionData(@Nonnull MutableReaStepText text, @Nullable ActionVO action, @Nonnull HDForm form,
                              @Nullable ExtensionArguments arguments, @Nonnull MutableReaStepData actionReaStepData,
                              @Nullable GUID changedResource, boolean fromTicketList,
                              @Nullable ReaStepTextVO ticketText) {
        this.text = text;
        this.action = action;
        this.form = form;
        this.arguments = arguments;
        this.actionReaStepData = actionReaStepData;
        this.changedResource = changedResource;
        this.fromTicketList = fromTicketList;
        this.ticketText = ticketText;
    }

    /**
     * The text of the new reaStep
     * @return the text of the new ReaStep never {@code null}
     */
    @Nonnull
    public MutableReaStepText getText() {
        return text;
    }

    /**
     * The action to apply with the form, or {@code null}
     * @return the action or {@code null}
     */
    @Nullable
    public ActionVO getAction() {
        return action;
    }

    /**
     * The form that was applied by the user.
     * @return the form never {@code null}
     */
    @Nonnull
    public HDForm getForm() {
        return form;
    }

    /**
     * Null when no arguments were given for the action.
     */
    public ExtensionArguments getArguments() {
        return arguments;
    }

    /**
     * Returns the instance passed to the constructor, not a copy. ApplyFormActionExtension only
     * reads from it.
     */
    @Nonnull
    public MutableReaStepData getActionReaStepData() {
        return actionReaStepData;
    }

    /**
     * Null when no resource changed. ApplyFormActionExtension adds escalation data only when this
     * is set.
     */
    public GUID getChangedResource() {
        return changedResource;
    }

    /**
     * When false, ApplyFormActionExtension flags the applied action as an implicit auto action.
     */
    public boolean isFromTicketList() {
        return fromTicketList;
    }

    /**
     * Null when the initial rea step text should stay as it is.
     */
    public ReaStepTextVO getTicketText() {
        return ticketText;
    }
}
