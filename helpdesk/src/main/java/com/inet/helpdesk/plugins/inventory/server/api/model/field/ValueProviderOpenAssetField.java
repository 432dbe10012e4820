/*
 * Exposes an asset's open field as a string select field whose options and editing rules come from
 * the helpdesk's open-field configuration. Each query first maps the field key to a
 * FreifeldSourceType through getOpenFieldEnum. It then asks CustomFieldDefinitionEditInformations
 * for either the option list or the configured FreifeldType. Values are kept in their plain string
 * form.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.field;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldSourceType;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldType;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.CustomFieldDefinitionEditInformations;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField_Select;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Select field of an asset whose options and edit mode come from the configuration of the matching open field.
 */
public class ValueProviderOpenAssetField extends AssetField_Select<String>
{

  public ValueProviderOpenAssetField( String key, String defaultValue, int sortPrio )
  {
    super( key, defaultValue, sortPrio );
  }

  @Nonnull
  @Override
  public FieldType<String> createFieldType()
  {
    // The label is passed as a supplier, so getLabel is called whenever the type asks for it
    // rather than once here.
    return new FieldTypeSelect_String( getKey(), () -> getLabel(), this );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<SelectOption> getSelectOptions( boolean includeDeleted )
  {
    // Options are looked up anew on every call for the current user's account, and includeDeleted
    // is forwarded unchanged.
    SelectOptionResult data = CustomFieldDefinitionEditInformations.getData( UserManager.getInstance()
                                                                                        .getCurrentUserAccount(),
                                                                             getOpenFieldEnum( getFieldKey() ),
                                                                             includeDeleted );
    return data.getOptions();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String valueOf( String stringRepresentation )
  {
    // String values need no conversion, so the representation is returned as the value itself.
    return stringRepresentation;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDefaultValue( @Nullable String value )
  {
    setDefaultValueInField( value );
  }

  @Nonnull
  public static FreifeldSourceType getOpenFieldEnum( String fieldKey )
  {
    // Maps custom1 to custom9 onto geraet1 to geraet9 in the same order, so "custom3" gives
    // geraet3. Any other key, such as "custom10", falls through to the exception, and a null key
    // fails in the switch itself.
    switch( fieldKey )
    {
      case "custom1":
        return FreifeldSourceType.geraet1;
      case "custom2":
        return FreifeldSourceType.geraet2;
      case "custom3":
        return FreifeldSourceType.geraet3;
      case "custom4":
        return FreifeldSourceType.geraet4;
      case "custom5":
        return FreifeldSourceType.geraet5;
      case "custom6":
        return FreifeldSourceType.geraet6;
      case "custom7":
        return FreifeldSourceType.geraet7;
      case "custom8":
        return FreifeldSourceType.geraet8;
      case "custom9":
        return FreifeldSourceType.geraet9;
    }

    throw new IllegalArgumentException( fieldKey );
  }

  @Override
  public boolean allowsCustomValue()
  {
    // The edit information is read without a user account, and custom input is allowed only when
    // the configured type is Editable.
    return CustomFieldDefinitionEditInformations.getEditInformation( null, getOpenFieldEnum( getFieldKey() ) )
                                                .getFreifeldType() == FreifeldType.Editable;
  }

  @Override
  public boolean allowsMultipleValues()
  {
    // This compares the same configured type as allowsCustomValue, so at most one of the two can
    // be true for a given configuration.
    return CustomFieldDefinitionEditInformations.getEditInformation( null, getOpenFieldEnum( getFieldKey() ) )
                                                .getFreifeldType() == FreifeldType.Multi;
  }

}
