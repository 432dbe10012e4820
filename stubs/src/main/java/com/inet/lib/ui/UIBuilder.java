// Stand-in for the platform's builder of a settings interface, written from the program's calls; not the maker's code.
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.classloader.I18nMessages;

/**
 * Describes a settings interface: groups of properties, default values and validators. Subclasses may convert the
 * values between the stored and the shown form.
 */
public class UIBuilder {

    private final I18nMessages                    msg;

    private final String                          prefix;

    private final List<UIGroup>                   groups        = new ArrayList<>();

    private final Map<String, Object>             defaultValues = new LinkedHashMap<>();

    private final List<Consumer<Map<String, Object>>> validators = new ArrayList<>();

    /**
     * Creates a builder without messages.
     */
    public UIBuilder() {
        this( null, "" );
    }

    /**
     * @param msg the messages of the labels
     */
    public UIBuilder( I18nMessages msg ) {
        this( msg, "" );
    }

    /**
     * @param msg the messages of the labels
     * @param prefix the prefix of the message keys
     */
    public UIBuilder( I18nMessages msg, String prefix ) {
        this.msg = msg;
        this.prefix = prefix == null ? "" : prefix;
    }

    /** @return the messages of the labels, or null */
    public I18nMessages getMsg() {
        return msg;
    }

    /**
     * Adds a group.
     * @param key the key
     * @param label the label, or null
     * @return the group
     */
    public UIGroup group( String key, @Nullable String label ) {
        UIGroup group = new UIGroup( key, label );
        groups.add( group );
        return group;
    }

    /** @return the groups in their order */
    public List<UIGroup> getGroups() {
        return groups;
    }

    /**
     * @param key the key of a value
     * @param value its default
     */
    public void defaultValue( String key, Object value ) {
        defaultValues.put( key, value );
    }

    /**
     * @param property a property
     * @param value its default
     */
    public void defaultValue( UIProperty property, Object value ) {
        defaultValue( property.getKey(), value );
    }

    /** @return the default values by key; changes are kept */
    public Map<String, Object> getDefaultValues() {
        return defaultValues;
    }

    /**
     * @param validator checks the values and throws if they are not valid
     */
    public void validator( Consumer<Map<String, Object>> validator ) {
        validators.add( validator );
    }

    /**
     * Runs all validators.
     * @param values the values
     */
    public void validate( Map<String, Object> values ) {
        for( Consumer<Map<String, Object>> validator : validators ) {
            validator.accept( values );
        }
    }

    /**
     * Converts stored values into the form the interface shows. By default nothing changes.
     * @param values the values, changed in place
     */
    public void convertServerModelToUiModel( @Nonnull Map<String, Object> values ) {
        // the stored form is the shown form
    }

    /**
     * Converts entered values into the stored form. By default nothing changes.
     * @param values the values, changed in place
     * @param oldValues the values before, or null
     */
    public void convertUiModelToServerModel( @Nonnull Map<String, Object> values, @Nullable Map<String, Object> oldValues ) {
        // the shown form is the stored form
    }
}
