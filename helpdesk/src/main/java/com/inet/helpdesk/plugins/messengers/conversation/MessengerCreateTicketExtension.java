/*
 * When the current messenger conversation context holds an identity, this factory returns a
 * create-ticket extension; otherwise it returns null and adds nothing. Before the ticket is
 * created, the extension writes the sender's display name and channel onto the new step. It then
 * looks up the channel's provider by key and, if one is found, resolves or creates a user account
 * for the sender. That account's id goes on the step and becomes the ticket owner, but only when
 * the ticket has no owner yet. Finally it stores the first email address it can extract, trying
 * the provider first and then the identity's own values.
 */
package com.inet.helpdesk.plugins.messengers.conversation;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.messengers.conversation.field.MessengerChannelReaStepField;
import com.inet.helpdesk.plugins.messengers.provider.MessengerChannelProvider;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Records provider metadata on the created Anfrage and optionally resolves or
 * creates a user account that can be taken upon ticket creation.
 */
public class MessengerCreateTicketExtension implements CreateTicketExtensionFactory {

  private final MessengerUserResolver userResolver;
  /**
   * Maps a channel key to its provider; the default lookup returns null when no registered
   * provider has that key.
   */
  private final Function<String, MessengerChannelProvider> providerLookup;

  public MessengerCreateTicketExtension() {
    this(new MessengerUserResolver(), MessengerCreateTicketExtension::findProvider);
  }

  /**
   * Package-private so callers in the same package can supply both the resolver and the provider
   * lookup instead of the defaults.
   */
  MessengerCreateTicketExtension(@Nonnull MessengerUserResolver userResolver,
                                 @Nonnull Function<String, MessengerChannelProvider> providerLookup) {
    this.userResolver = userResolver;
    this.providerLookup = providerLookup;
  }

  @Override
  public CreateTicketExtension createIfApplicable(OperationChangedTicket ticket, ExtensionArguments args,
                                                  MutableTicketData fieldsAndAttributes) {
    // The identity is read once, when the factory is asked, and captured by the anonymous
    // extension, so beforeCreate uses this value rather than re-reading the context.
    ConversationIdentity identity = MessengerConversationContext.get();
    return identity == null ? null : new CreateTicketExtension() {
      @Override
      public void beforeCreate(OperationChangedTicket ticket, OperationNewReaStep reaStep, TicketSubOperations operations) {
        reaStep.getFields().putValidOrDefaultValue((ReaStepField) ReaStepVO.FIELD_USER_DISPLAY_NAME, identity.displayName());
        reaStep.getFields().putValidOrDefaultValue(MessengerChannelReaStepField.INSTANCE, identity.channel());

        // Without a provider, no account is resolved, and the email lookup falls back to the
        // identity's own values only.
        MessengerChannelProvider provider = providerLookup.apply(identity.channel());
        UserAccount userAccount = provider == null ? null : userResolver.resolveOrCreate(identity, provider);
        if (userAccount != null) {
          reaStep.getAttributes().put(ReaStepVO.ATTRIBUTE_USER_ID, userAccount.getID());
          // An owner that is already set on the ticket is kept; the resolved account only fills an
          // empty owner.
          if (ticket.getFieldValue((TicketField) Tickets.FIELD_OWNER_GUID) == null) {
            operations.updateTicketData(ticket, MutableTicketData.ofSingle((TicketField) Tickets.FIELD_OWNER_GUID, userAccount.getID()));
          }
        }

        // Lookup order is provider address, then conversation id, then user name; the first value
        // from which an address is extracted wins.
        String emailAddress = provider == null ? emailAddressFrom(identity)
                : emailAddressFrom(identity, provider);
        if (emailAddress != null) {
          reaStep.getFields().putValidOrDefaultValue((ReaStepField) ReaStepVO.FIELD_EMAIL_IN, emailAddress);
        }
      }
    };
  }

  private static @Nullable String emailAddressFrom(@Nonnull ConversationIdentity identity,
                                                  @Nonnull MessengerChannelProvider provider) {
    // A null, blank or non-extractable provider address falls through to the identity-only lookup.
    String emailAddress = extractEmailAddress(provider.getEmailAddress(identity));
    return emailAddress == null ? emailAddressFrom(identity) : emailAddress;
  }

  private static @Nullable String emailAddressFrom(@Nonnull ConversationIdentity identity) {
    String emailAddress = extractEmailAddress(identity.conversationId());
    // The conversation id is tried before the user name, so the user name is used only when
    // nothing is extracted from the id.
    return emailAddress == null ? extractEmailAddress(identity.userName()) : emailAddress;
  }

  private static @Nullable String extractEmailAddress(@Nullable String value) {
    // Null and blank values return null directly, without calling the helper.
    if (value == null || value.isBlank()) {
      return null;
    }
    return EmailAddressHelper.get().extractEmailAddress(value);
  }

  private static @Nullable MessengerChannelProvider findProvider(@Nonnull String channel) {
    // Scans every registered provider and returns the first whose key equals the channel exactly;
    // the match is case-sensitive.
    for (MessengerChannelProvider provider : ServerPluginManager.getInstance().get(MessengerChannelProvider.class)) {
      if (provider.getKey().equals(channel)) {
        return provider;
      }
    }
    return null;
  }
}
