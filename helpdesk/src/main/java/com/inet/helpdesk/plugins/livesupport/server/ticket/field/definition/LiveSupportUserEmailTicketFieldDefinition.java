/*
 * Describes how the LiveSupport email field appears in the ticket UI: its value, label,
 * description, translation key, text display type and first-letter sort grouping. Edits pass
 * through a SimpleFieldEditDefinition bound to the same email field, so reading and writing share
 * one key.
 */
package com.inet.helpdesk.plugins.livesupport.server.ticket.field.definition;

import com.inet.classloader.translations.TranslationKey;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByFirstLetterSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.helpdesk.plugins.livesupport.server.ticket.LiveSupportTicketActionExtension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation for email definition
 */
public class LiveSupportUserEmailTicketFieldDefinition extends TicketFieldDefinition
{

  /**
   * The initializer runs after the superclass constructor, so it receives this definition already
   * set up for the email field.
   */
  private final FieldEditDefinition FIELD_EDIT_DEFINITION = new SimpleFieldEditDefinition( LiveSupportTicketActionExtension.USER_EMAIL, this );

  /**
   * The constructor
   *
   * @param priority the priority to use
   */
  public LiveSupportUserEmailTicketFieldDefinition( int priority )
  {
    // Binds the definition to the email field; the priority is handed to the superclass unchanged.
    super( LiveSupportTicketActionExtension.USER_EMAIL, true, false, priority );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayValue( @Nonnull TicketVO ticketVO )
  {
    // Returns the stored email string directly, or null when none is set.
    return ticketVO.getValue( LiveSupportTicketActionExtension.USER_EMAIL );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    // The label is taken from the field's own getLabel, which reads the "field.userEmail" message.
    return LiveSupportTicketActionExtension.USER_EMAIL.getLabel();
  }

  /**
   * {@inheritDoc}
   */
  public SortGroupInformation getSortGroupInformation()
  {
    // Tickets are grouped by the first letter of the email value, and a new grouping object is
    // created on each call.
    return new ByFirstLetterSortGroupInformation( this );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FieldEditDefinition getEditDefinition()
  {
    return FIELD_EDIT_DEFINITION;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable FieldSettingsType getDisplayType()
  {
    return FieldSettingsType.TYPE_TEXT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription()
  {
    // A missing "field.userEmail.description" message is allowed and does not fail the lookup.
    return LiveSupportServerPlugin.MSG.getMsgAllowMissing( "field.userEmail.description" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TranslationKey getLabelTranslationKey()
  {
    // The translation key points at the same "field.userEmail" message as the field label, inside
    // the "livesupport" bundle.
    return new TranslationKey( "livesupport",
                               LiveSupportServerPlugin.MSG.getBundle().getBaseBundleName(), "ww",
                               "field.userEmail" );
  }

}
