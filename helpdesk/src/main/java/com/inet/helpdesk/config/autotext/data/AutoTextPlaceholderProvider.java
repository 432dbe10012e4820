package com.inet.helpdesk.config.autotext.data;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides AutoText Placeholders to Helpdesk alongside those already existing.
 *
 */
public interface AutoTextPlaceholderProvider {

    /**
     * Provides additional variables to use in AutoText texts that are contained in different placeholder contexts.
     * <p>
     * The placeholders are used for every session, and thus must not be user dependent. If they are user dependent use
     * the method {@code AutoTextPlaceholderProvider#getCustomPlaceholderValue(String, TicketVO, Integer, UserAccount)}
     * to provide those on demand for every message that is replaced in the autotext manager.
     *
     * @return the additional variables to use in AutoText texts that are contained in different placeholder contexts.
     */
    @Nullable
    public List<AutoTextPlaceholder> provideAdditionalAutoTextPlaceholders();

    /**
     * Gets a value for the specified placeholder for the given ticket ID in context of the given user.
     * <p>
     * If anything went wrong during the calculation within the custom implementation, it is that
     * implementation's responsibility to catch and handle the exception.
     *
     * @param placeholder the placeholder to get the value for
     * @param ticket the ticket to base the value on
     * @param processId the ID of the process/step to which the message for which the AutoText is used belongs
     * @param editor the user editing the AutoText
     * @return the value for the placeholder or {@code null}, if no value could be determined
     */
    @Nullable
    public String getCustomPlaceholderValue(@Nonnull String placeholder, @Nullable TicketVO ticket, @Nullable Integer processId, UserAccount editor);

}
