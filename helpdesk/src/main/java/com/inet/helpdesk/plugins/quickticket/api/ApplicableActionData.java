package com.inet.helpdesk.plugins.quickticket.api;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;

/**
 * Interface of applicable action data, common used in {@link ApplicableActionDataVO} and
 * {@link MutableApplicableActionData}.
 */
public interface ApplicableActionData {

    /**
     * @return the unique action ID.
     */
    String getUniqueActionID();

    /**
     * @return the applicable stored non final undo data for reast. MUST NOT be <code>null</code>!
     */
    MutableReaStepData getReaStepData();

    /**
     * @return the generated undo text. <br>
     *         May only be <code>null</code> for the predefined action that edits the step text.
     */
    ReaStepTextVO getReaStepText();

    /**
     * @return arguments for field extension on run of an action.
     */
    ExtensionArguments getExtensionArguments();

    /**
     * Convert this instance to a mutable instance. The returned instance is always a newly created instance.
     *
     * @return a new mutable instance.
     */
    MutableApplicableActionData toMutable();

    /**
     * Convert to an immutable instance.
     *
     * @return an immutable instance. Return always this instance.
     */
    ApplicableActionDataVO toImmutable();
}
