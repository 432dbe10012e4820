package com.inet.helpdesk.plugins.messengers.user;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An internal string {@link UserField} which contains a language key for the caption.
 *
 */
final class MessengerStringUserField extends UserField<String>
{
  private final String labelKey;
  private final int    maxLength;

  /**
   * Creates a new instance.
   *
   * @param key field key
   * @param labelKey language key of the field caption
   * @param searchPrio search priority
   * @param maxLength maximum string length
   */
  MessengerStringUserField( @Nonnull String key, @Nonnull String labelKey, int searchPrio, int maxLength )
  {
    super( key, "", FieldTypeFactory.auto().withSearchPrio( searchPrio ) );
    this.labelKey = labelKey;
    this.maxLength = maxLength;
  }

  public String getLabel()
  {
    return HelpDeskMessengersServerPlugin.MSG.getMsg( labelKey );
  }

  @Override
  public String getValidOrDefaultValue( String value, @Nullable GUID entryID )
  {
    // A null value maps straight to an empty string, without reaching the superclass check.
    if (value == null)
    {
      return "";
    }
    // Trimming first means the superclass judges the value without leading or trailing whitespace.
    return super.getValidOrDefaultValue( value.trim(), entryID );
  }

  @Override
  public void validate( String value )
  {
    super.validate( value );
    // Null is rejected here regardless of the superclass check. The length is then capped at this
    // field's maxLength, e.g. 50 characters for the WhatsApp phone.
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfLengthExceedsLimit( value, maxLength );
  }

}
