package com.inet.helpdesk.plugins.inventory.server.api.model.field;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_String;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Special name representation for AssetVO
 */
public class AssetFieldName extends AssetField_String
{

  /**
   * Default constructor
   * 
   * @param key the key to use
   * @param defaultValue the default value
   * @param sortPrio the sort position
   * @param displayType the {@link FieldSettingsType} of the Field
   * @param maxlength the maximum length
   */
  public AssetFieldName( String key, String defaultValue, int sortPrio, FieldSettingsType displayType, int maxlength )
  {
    // Name field that is always mandatory.
    super( key, defaultValue, sortPrio, displayType, maxlength );
    setMandatory( true );
  }

  @Override
  public void validate( String value )
  {
    super.validate( value );
    // The base checks run first. A null name is then rejected even if those checks let it through.
    BasicFieldValidation.throwIfNull( value );
  }
}
