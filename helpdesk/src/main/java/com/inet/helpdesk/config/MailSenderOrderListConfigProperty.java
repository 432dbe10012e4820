/*
 * Provides the configurable list of mail sender sources as an ordered, manually sortable item list
 * under the key "MailSenderOrderList". The stored order is a string of the digit keys "0" to "3",
 * in which "4" or the end of the string stops the list. Each key becomes a row with its translated
 * name, and there is one row action per key that can add only that key. Unsaved edits from the
 * settings take precedence over the stored configuration value.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigValue;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class provides a dynamic list of values, specific to the helpdesk plugin.
 */
@JsonData
public class MailSenderOrderListConfigProperty extends ItemListConfigProperty
{
    public static final String PROPERTY_KEY = "MailSenderOrderList";

    /**
     * Reads the stored order string from the HDConfigKeys.MAIL_SENDER_ORDER configuration key.
     */
    private static final ConfigValue<String> MAIL_SENDER_ORDER = new ConfigValue( HDConfigKeys.MAIL_SENDER_ORDER  );

    /**
     * @param settings the current settings
     * @param translator the translator to provide the translation in the user locale
     */
    public MailSenderOrderListConfigProperty( ConfigStructureSettings settings, Translator translator)
    {
        // The list sits at position 196 and uses the translated "mail.sender.order.add" text; the
        // row actions are built from the same settings and translator.
        super( 196, PROPERTY_KEY, "MAILSENDER", getObjectListValue( settings, translator ),
               translator.translate( "mail.sender.order.add" ),
               getRowActions( settings, translator, settings.getLocale().getLanguage() ) );
        setReloadAfterRowDeletion( true );
        // Rows can be reordered by hand, and that order is the sender order.
        setManuallySortable( true );
    }

    /**
     * Get or calculate the object list value for this property
     * @param settings the settings received
     * @param translator the translator to provide the translation in the user locale
     * @return the object list value ready to send to the client
     */
    static ArrayList<HashMap<String, String>> getObjectListValue( ConfigStructureSettings settings, Translator translator)
    {
        // Edited rows are returned unchanged, without a check against the stored value.
        ArrayList<HashMap<String, String>> changedValueRaw = settings.getChangedValue( PROPERTY_KEY, ArrayList.class );
        if( changedValueRaw != null )
        {
            return changedValueRaw;
        }
        String mailSenderOrder = MAIL_SENDER_ORDER.get();
        return getListFromMailSenderOrderKey( mailSenderOrder, translator );
    }
    
    /**
     * Parses the order string character by character. For example, "20" is padded to "204444",
     * which gives rows for "2" and "0" and then stops at the first "4". The padding keeps
     * substring within bounds for strings shorter than four characters, and at most four rows are
     * produced.
     */
    static ArrayList<HashMap<String,String>> getListFromMailSenderOrderKey( String mailSenderOrder, Translator translator )
    {
        ArrayList<HashMap<String,String>> result = new ArrayList<>();
        String origChoiceString = mailSenderOrder + "4444";
        Map<String, String> keyToLabel = getMailSenderKeyToLabelMap( translator );
        for( int i=0; i<4; i++)
        {
            String choice = origChoiceString.substring( i, i+1 );
            if( choice.equals( "4" ) )
                break;
            // Each row is an anonymous HashMap subclass filled by an instance initializer with the
            // translated label under "name" and the digit under "key".
            result.add( new HashMap<String,String>() { {
                put("name", keyToLabel.get( choice ) );
                put( "key", choice );
            } } );
        }
        return result;
    }
    
    /**
     * Maps the keys "0" to "3" to their translated labels; both the parsed rows and the row
     * actions look up their labels here.
     */
    static Map<String, String> getMailSenderKeyToLabelMap(Translator translator)
    {
        Map<String, String> keyToLabel = new HashMap<String, String>() {{
            put( "0", translator.translate( "mail.sender.order.supporterAddress" ) );
            put( "1", translator.translate( "mail.sender.order.postfach" ) );
            put( "2", translator.translate( "mail.sender.order.category" ) );
            put( "3", translator.translate( "mail.sender.order.resource" ) );
        }};
        return keyToLabel;
    }

    private static ConfigRowAction[] getRowActions( ConfigStructureSettings settings, Translator translator, String language )
    {
        ArrayList<String> allids = new ArrayList<>();
        ArrayList<HashMap<String, String>> changedValueRaw = getObjectListValue( settings, translator );
        
        Map<String, String> map = getMailSenderKeyToLabelMap( translator );

        // Builds one row action per key in sorted order "0" to "3". Its condition matches rows
        // whose "key" equals that digit, and adding more than one entry is not allowed, so each
        // sender kind can appear only once.
        return map.keySet().stream().sorted().map( k -> {
            ConfigAction action = new ConfigAction( "mail.sender.order.add." + k, map.get( k ) );
            ConfigCondition condition = new ConfigCondition( ConfigCondition.Operation.Equals, "key", k);
            ConfigRowAction configRowAction = new ConfigRowAction( action, condition, null, null, null, null);
            configRowAction.setAddMultipleEntriesAllowed(false);
            return configRowAction;
        } ).collect( Collectors.toList() ).toArray( new ConfigRowAction[0] );
    }
    
    private static ConfigProperty propWith( String type, String label, String keyName, String value )
    {
        return new ConfigProperty( 0, keyName, type, label, value, null, null );
    }

}
