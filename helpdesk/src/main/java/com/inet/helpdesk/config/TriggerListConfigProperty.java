/*
 * Builds the configuration list of JavaScript trigger scripts and the form that edits one of them.
 * Rows come from unsaved changes or from the stored JSON value. When nothing is stored, there is
 * one empty row per name in ORDERED_TRIGGERS. Stored rows get their localized name and details
 * from the translator on every load. Rows can be edited and validated but not deleted.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Trigger configuration
 *
 *
 */
@JsonData
public class TriggerListConfigProperty extends ItemListConfigProperty
{

    /**
     * trigger value, fired on new emails
     */
    public static final String TRIGGER_MAIL_NEW_IN = "MAIL_NEW_IN";

    /**
     * trigger value, fired on new emails
     */
    public static final String TRIGGER_MAIL_IN = "MAIL_IN";

    /**
     * trigger value, fired on new email send via the helpdesk email engine
     */
    public static final String TRIGGER_MAIL_OUT = "MAIL_OUT";

    /**
     * trigger value, fired on status changes
     */
    public static final String TRIGGER_STATUS_CHANGE = "STATUS_CHANGE";

    /**
     * trigger value, fired on ITIL changes
     */
    public static final String TRIGGER_ITIL_CHANGE = "ITIL_CHANGE";

    /**
     * trigger value, fired on new tickets by users.
     */
    public static final String TRIGGER_NEW_USER_TICKET = "NEW_USER_TICKET";

    /**
     * Validate a trigger script
     */
    private static final String ACTION_VALIDATE_TRIGGER = "helpdesk.trigger.validate";

    /**
     * The order of the triggers in the configuration GUI
     */
    static final String[] ORDERED_TRIGGERS = new String[]{ TRIGGER_MAIL_NEW_IN, TRIGGER_MAIL_IN, TRIGGER_MAIL_OUT,
                                                           TRIGGER_STATUS_CHANGE, TRIGGER_ITIL_CHANGE,
                                                           TRIGGER_NEW_USER_TICKET };

    /**
     * @param settings the config settings
     * @param translator translates texts
     */
    public TriggerListConfigProperty( ConfigStructureSettings settings, @Nonnull Translator translator )
    {
        // The rows are built by a static helper because they are needed before the super
        // constructor runs.
        super( 0, HDConfigKeys.JAVASCRIPT_TRIGGERS.getKey(), "JAVASCRIPT_TRIGGERS", getObjectListValue( settings, translator ),
               null, new ConfigRowAction[]{ getRowAction( translator ) } );
        // Deletion is blocked twice: the condition holds for every row, and the flag turns
        // deletion off as a whole.
        setDeleteDisabledCondition( ConfigCondition.TRUE );
        setDeletePossible( false );
    }

    @SuppressWarnings("unchecked")
    static Object getObjectListValue( ConfigStructureSettings settings, @Nonnull Translator translator )
    {
        // Unsaved changes are returned as they are, without the translation step that is applied
        // to stored rows below.
        ArrayList<HashMap<String, String>> changedValueRaw = (ArrayList<HashMap<String, String>>)settings.getChangedValue( HDConfigKeys.JAVASCRIPT_TRIGGERS.getKey(), ArrayList.class );
        if( changedValueRaw != null )
        {
            return changedValueRaw;
        }

        ArrayList<HashMap<String, String>> triggers;
        String triggerValue = settings.getValue( HDConfigKeys.JAVASCRIPT_TRIGGERS );
        // With no stored value or an empty JSON object, six rows are built in ORDERED_TRIGGERS
        // order, each with empty content.
        if( triggerValue == null || triggerValue.equals( "{}" ) )
        {
            triggers = new ArrayList<>();
            for( String name : ORDERED_TRIGGERS )
            {
                HashMap<String, String> entry = new HashMap<>();
                entry.put( "name", name );
                // Translation keys are built from the trigger name, for example
                // TRIGGER_MAIL_IN.label and TRIGGER_MAIL_IN.details.
                entry.put( "locName", translator.translate( "TRIGGER_" + name + ".label" ) );
                entry.put( "locDetails", translator.translate( "TRIGGER_" + name + ".details" ) );
                entry.put( "content", "" );
                triggers.add( entry );
            }
        }
        else
        {
            // The stored order is kept. Localized texts are rebuilt on each load so they follow
            // the translator, and entries without a name are left unchanged.
            triggers = new Json().fromJson( triggerValue, ArrayList.class );
            for( HashMap<String, String> t : triggers )
            {
                if( t.get( "name" ) != null )
                {
                    t.put( "locName", translator.translate( "TRIGGER_" + t.get( "name" ) + ".label" ) );
                    t.put( "locDetails", translator.translate( "TRIGGER_" + t.get( "name" ) + ".details" ) );
                }
            }
        }
        return triggers;
    }

    private static ConfigRowAction getRowAction( @Nonnull Translator translator )
    {
        ConfigCategory category = new ConfigCategory( 0, "trigger.edit", translator.translate( "JavascriptTrigger" ),
                                                      "ticket.settings.triggers" );
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        // The group carries the validate action, so the script can be checked from the edit form.
        propertyGroups.add( new ConfigPropertyGroup( 0, "trigger.edit.group", "",
                                                    new ConfigAction( ACTION_VALIDATE_TRIGGER,
                                                                      translator


                                                                                 .translate( "ValidateTrigger" ) ) ) );
        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        List<ConfigProperty> propertyList = new ArrayList<>();
        properties.put( "trigger.edit.group", propertyList );

        // The hidden name field keeps the trigger identity that the rows and their translation
        // keys are built from.
        propertyList.add( propWith( "Hidden", "TriggerName", "name", "" ) );

        // Name and details are shown as key labels filled from the row's locName and locDetails
        // values.
        propertyList.add( propWith( "KeyLabel", translator.translate( "trigger.name" ), "locName", "" ) );
        propertyList.add( propWith( "KeyLabel", translator.translate( "trigger.details" ), "locDetails", "" ) );
        propertyList.add( propWith( "Label", translator.translate( "trigger.limits" ), "trigger.limits", "" ) );
        // The script itself is edited in a multi-line code field bound to the row's content value.
        propertyList.add( propWith( "MultiLineCode", translator.translate( "TriggerContent" ), "content", "" ) );

        // No action and no conditions are passed, and adding multiple entries is switched off, so
        // the form serves to edit the existing trigger rows.
        ConfigRowAction result = new ConfigRowAction( null, null, category, propertyGroups, properties, new ArrayList<>() );
        result.setAddMultipleEntriesAllowed( false );
        return result;
    }

    private static ConfigProperty propWith( @Nonnull String type, String label, @Nonnull String keyName, String value )
    {
        // Every field of the form gets sort index 0 and no further options.
        return new ConfigProperty( 0, keyName, type, label, value, null, null );
    }
}
