package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.api.model.LinkField;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This field definition is based on a link field setting.
 *
 */
public class AssetFieldDefinitionLink implements AssetFieldDefinition {

    private GenericFieldSetting settings;
    /**
     * Null until setVisibleIfTypeIs is called. isVisibleInType needs it set first.
     */
    private List<Integer> types;

    /**
     * Create a new definition for a link field.
     * @param settings the settings of the link field
     */
    public AssetFieldDefinitionLink(GenericFieldSetting settings) {
        this.settings = settings;
    }

    @Override
    public String getFieldKey() {
        return settings.getKey();
    }

    /**
     * Deliberately empty: the priority of a link field always comes from its settings.
     */
    public void setSortPrio(int prio) {
        /*for link fields it is not possible to change sortprio*/
    }

    @Override
    public int getPriority() {
        return settings.getSortPriority();
    }

    @Override
    public FieldSettingsType getDisplayType() {
        return FieldSettingsType.TYPE_LINK;
    }

    @Override
    public @Nullable String getDisplayValue(AssetView device) {
        // Placeholders in the link settings are filled from the asset's fields through the
        // resolver below.
        return LinkField.buildTitle(settings, getFieldResolver(device));
    }

    /**
     * Get a function that can resolve the keys in the settings for the provided asset.
     * @param device the asset
     * @return a function wihtout side-effects
     */
    private Function<String, String> getFieldResolver(AssetView device) {
        // With a null device, every key resolves to null. An unknown key resolves to null, except
        // "assetid", which gives the asset's id. A known key is formatted by its field type's
        // asString.
        return key -> {
            if (device == null) {
                return null;
            }
            AssetField<Object> fieldByKey = AssetFields.getFieldFor(key);
            if (fieldByKey == null) {
                if (Objects.equals("assetid", key)) {
                    return device.getId().toString();
                }
                return null;
            }
            return fieldByKey.getFieldType().asString(device.getValue(fieldByKey));
        };
    }

    @Override
    public FieldEditInformation<?> getEditInformation() {
        // No backing field is passed. The serialized value is the computed link title, not a
        // stored value.
        return new FieldEditInformation<String>(null) {
            @Override
            public String serializeValue(AssetView device) {
                return AssetFieldDefinitionLink.this.getDisplayValue(device);
            }
        };
    }

    public @Nullable String getHyperlink(AssetView device) {
        // Uses the same resolver as the title, so the title and the link see identical placeholder
        // values.
        return LinkField.buildLink(settings, getFieldResolver(device));
    }

    @Override
    public @Nonnull Map<String, String> getAdditionalProperties() {
        return Collections.emptyMap();
    }

    @Override
    public List<Integer> getVisibleIfTypeIs() {
        return types;
    }

    @Override
    public void setVisibleIfTypeIs(List<Integer> types) {
        this.types = types;
    }

    @Override
    public String toString() {
        return getFieldKey();
    }

}
