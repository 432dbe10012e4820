/*
 * Describes how the LiveSupport display name field appears in the ticket UI: its value, label,
 * description, translation key, text display type and first-letter sort grouping. Editing goes
 * through a SimpleFieldEditDefinition bound to the same field, so display and edit both use one
 * field key.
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
 * Implementation for displayName definition
 */
public class LiveSupportUserDisplayNameTicketFieldDefinition extends TicketFieldDefinition
{

  /**
   * Field initializers run after the superclass constructor returns, so this edit definition
   * receives the fully constructed definition together with the display name field.
   */
  private final FieldEditDefinition FIELD_EDIT_DEFINITION = new SimpleFieldEditDefinition( LiveSupportTicketActionExtension.USER_DISPLAY_NAME, this );

  /**
   * The constructor
   *
   * @param priority the priority to use
   */
  public LiveSupportUserDisplayNameTicketFieldDefinition( int priority )
  {
    // Registers the definition under the display name field and passes the given priority through
    // to the superclass.
    super( LiveSupportTicketActionExtension.USER_DISPLAY_NAME, true, false, priority );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayValue( @Nonnull TicketVO ticketVO )
  {
    // Reads the raw stored value, which may be null when the ticket has no display name.
    return ticketVO.getValue( LiveSupportTicketActionExtension.USER_DISPLAY_NAME );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    // The label comes from the field's search tag display name, so the column header and the
    // search tag show the same text.
    return LiveSupportTicketActionExtension.USER_DISPLAY_NAME.getSearchTag().getDisplayName();
  }

  /**
   * {@inheritDoc}
   */
  public SortGroupInformation getSortGroupInformation()
  {
    // A new grouping object is created on each call, grouping tickets by the first letter of this
    // field's value.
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
    // Uses the allow-missing lookup, so a missing description key does not cause a failed message
    // lookup.
    return LiveSupportServerPlugin.MSG.getMsgAllowMissing( "field.userDisplayName.description" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TranslationKey getLabelTranslationKey()
  {
    // The key names the "livesupport" bundle and the same "field.userDisplayName" message that the
    // field's own label uses.
    return new TranslationKey( "livesupport",
                               LiveSupportServerPlugin.MSG.getBundle().getBaseBundleName(), "ww",
                               "field.userDisplayName" );
  }

}
