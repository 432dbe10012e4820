package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.field.SelectableField;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;

import java.util.List;
import java.util.Objects;

/**
 * Superclass of all fields using a predefined list of values.
 *
 * @param <VALUE> type value
 */
public abstract class AssetField_Select<VALUE> extends AssetFieldWithConfigurableDefault<VALUE> implements SelectableField, HasSelectOptions
{
    /**
     * @param key     the name of this field
     * @param def     the default value of this field
     * @param sortPrio the sortPrio for this field
     */
    public AssetField_Select( String key, VALUE def, int sortPrio )
    {
        super( key, def, sortPrio, FieldSettingsType.TYPE_SELECT, FieldTypeFactory.custom() );
        // Runs during construction, so subclass overrides of allowsMultipleValues and
        // allowsCustomValue are called before the subclass's own fields are set and must not
        // depend on them.
        updateSettings();
    }

    /**
     * Options to use already converted to SelectOption objects.
     *
     * @return LIST of SelectOption
     */
    protected List<SelectOption> getSelectOptions()
    {
        return getSelectOptions( false );
    }

    /**
     * Get the currently set select option
     *
     * @param ticketData the asset, if null the default value is used
     * @return the SelectOption or null
     */
    public SelectOption getValue( AssetView ticketData )
    {
        VALUE value = ticketData == null ? getDefaultValue() : ticketData.getValue( this );
        // Options are matched by comparing each option's value with the string form of the field
        // value. The first match wins, and no match returns null.
        return getSelectOptions().stream().filter( op -> Objects.equals( op.getValue(), asString( value ) ) ).findFirst().orElse( null );
    }

    public SelectOptionResult getOptions( AssetVO utd, String search, int start, int length )
    {
        // Search and paging run over the full option list, and the asset argument is not used, so
        // every asset sees the same options.
        return FieldUtils.getOptions( search, start, length, getSelectOptions() );
    }

    @Override
    public FieldEditInformation<VALUE> getEditInformation()
    {
        return new FieldEditInformation_Select<>( this );
    }

    /**
     * Override this to allow values that are not in the option list.
     * @return true if custom values are allowed
     */
    @Override
    public boolean allowsCustomValue()
    {
        return false;
    }

    /**
     * Override this to allow selecting multiple values.
     * @return true if multiple values are allowed
     */
    @Override
    public boolean allowsMultipleValues()
    {
        return false;
    }

    /**
     * Rebuilds the additional properties from the current settings.
     */
    @Override
    public void updateSettings()
    {
        // Cleared first so that a flag turned off since the last rebuild does not stay in the
        // properties.
        getAdditionalProperties().clear();
        if( allowsMultipleValues() )
        {
            addAdditionalProperty( "multiselection", "true" );
        }
        if( allowsCustomValue() )
        {
            addAdditionalProperty( "customvalue", "true" );
        }
    }
}
