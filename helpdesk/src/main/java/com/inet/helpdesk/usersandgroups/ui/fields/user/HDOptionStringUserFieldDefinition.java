package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.classloader.translations.TranslationKey;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Base for plain string user fields whose label comes from HDFieldDisplayNameProvider and whose
 * editability follows isEnabled().
 */
public abstract class HDOptionStringUserFieldDefinition extends StringUserFieldDefinition implements HDUserFieldDefinition
{
  private final int settingId;

  /**
   * Creates a new instance.
   *
   * @param groupKey   the key of the group when this field shall be displayed.
   * @param field      the {@link UserField} to display.
   * @param prio       to sort the field in the group
   * @param settingId  the id of the settings option of this field
   */
  public HDOptionStringUserFieldDefinition( String groupKey, UserField<String> field, int prio, int settingId )
  {
    super( groupKey, prio, field );
    this.settingId = settingId;
  }

  /**
   * Creates a new instance.
   *
   * @param fieldPanelKey the key of the group when this field shall be displayed.
   * @param field         the {@link UserField} to display.
   * @param fieldtypeMultiline the field type of the field
   * @param prio          to sort the field in the group
   * @param settingId     the id of the settings option of this field
   */
  public HDOptionStringUserFieldDefinition( final String fieldPanelKey, final UserField<String> field, final String fieldtypeMultiline, int prio, int settingId )
  {
    super( fieldPanelKey, fieldtypeMultiline, prio, field );
    this.settingId = settingId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAvailable( UserAccount userAccount )
  {
    return super.isAvailable( userAccount );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FieldValue getFieldValue( UserAccount userAccount )
  {
    // Editability is set on every value handed to the client, so isEnabled() decides it in one
    // place regardless of what the parent class returns.
    FieldValue result = super.getFieldValue( userAccount );
    result.setEnabled( isEnabled() );
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TranslationKey getLabelTranslationKey()
  {
    return HDFieldDisplayNameProvider.getFieldDisplayNameKey( getFieldKey() );
  }
}
