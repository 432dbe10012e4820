/*
 * Builds the configuration-UI list property for ticket classifications. getObjectListValue
 * supplies the rows as string maps, sorted case-insensitively by name. It takes them either from
 * unsaved edits in the settings or from all classifications loaded from ClassificationManager.
 * getRowAction defines the add-classification dialog, whose fields use the same map keys
 * (KlassenName, KlasseInfo, KlaImage, id). convertToList turns submitted maps back into
 * ClassificationVO objects. Rows whose "hide" key is "true" cannot be deleted, and only the entry
 * with id 0 gets that flag from the stored data.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This property is used for all configproperties that are stored in internal JavaScript array.
 */
@JsonData
public class ClassificationListConfigProperty extends ItemListConfigProperty
{
    /**
     * Create a JavaScript property.
     * @param settings A not null instance of the settings.
     * @param translator an instance of a translator.
     */
    @SuppressWarnings("unchecked")
    public ClassificationListConfigProperty( ConfigStructureSettings settings, Translator translator )
    {
        // The row values and the dialog definition are both computed before the superclass is
        // constructed. The fifth argument is null here, whereas the database list passes a
        // translated text in the same slot.
        super( 0, "Classifications", "CLASSIFICATIONS", getObjectListValue( settings ),  null, getRowAction( settings, translator ) );
        // Blocks deletion of rows whose "hide" value is "true". getObjectListValue sets this only
        // for the classification with id 0.
        setDeleteDisabledCondition( new ConfigCondition( ConfigCondition.Operation.Equals, "hide", "true" ) );
        setReloadAfterRowDeletion( true );
    }

    @SuppressWarnings("unchecked")
    static Object getObjectListValue( ConfigStructureSettings settings )
    {
        // Unsaved edits take precedence over stored classifications. They are sorted in place and
        // returned unchanged otherwise, so their "hide" flags stay exactly as the client sent
        // them.
        List<Map<String, String>> cls = (List<Map<String, String>>)settings.getChangedValue("Classifications", List.class);
        if( cls != null )
        {
            // The sort is case-insensitive, so for example "alpha" sorts before "Beta".
            cls.sort((c1,c2) -> c1.get("KlassenName").compareToIgnoreCase( c2.get("KlassenName") ));
            return cls;
        }
        List<ClassificationVO> list = ClassificationManager.getInstance().getAll( true );
        ClassificationList cList = new ClassificationList();
        cList.addAll( list );

        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        for(ClassificationVO classification : cList)
        {
            HashMap<String, String> entry = convertToHashmap( classification );
            // id 0 marks the single stored entry that is protected from deletion through the
            // constructor's delete condition.
            if( classification.getId() == 0 )
                entry.put( "hide", "true" );
            result.add( entry );
        }

        result.sort( (o1, o2) -> o1.get( "KlassenName" ).compareToIgnoreCase( o2.get( "KlassenName" ) ) );
        return result;
    }

    /**
     * Maps a classification onto the keys that the row dialog uses. The id becomes text (7 becomes
     * "7") and "hide" defaults to "false". The icon helper then adjusts the map for its icon
     * fields.
     */
    static private HashMap<String, String> convertToHashmap( ClassificationVO classification )
    {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put( "KlassenName", classification.getDisplayValue() );
        result.put( "KlaImage", classification.getImageName() );
        result.put( "KlasseInfo", classification.getInfo() );
        result.put( "id", "" + classification.getId() );
        result.put( "hide", "false" );
        TicketValueIconConfigProperty.prepareConfigValueMapForIcons( result );
        return result;
    }

    /**
     * Create a classification list from the given entries.
     * @param result the classification entries as maps.
     * @return a filled classification list.
     */
    public static ClassificationList convertToList( HashMap<String, String>[] result )
    {
        // Produces one ClassificationVO per map, in array order.
        ClassificationList map = new ClassificationList();
        for( HashMap<String, String> classification : result )
        {
            ClassificationVO info = convertToEntry( classification );
            map.add( info );
        }
        return map;
    }


    private static ClassificationVO convertToEntry( HashMap<String, String> classificationMap )
    {
        // A missing id becomes -1, the same value the hidden id field of the new-row dialog
        // defaults to. Non-numeric text makes Integer.parseInt throw NumberFormatException.
        String id = classificationMap.get( "id" );
        if( id == null )
        {
            id = String.valueOf( -1 );
        }
        int idNum = Integer.parseInt( id );
        return new ClassificationVO( idNum, classificationMap.get( "KlassenName" ), classificationMap.get( "KlasseInfo" ), classificationMap.get( "KlaImage" ) );
    }


    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static ConfigRowAction getRowAction( ConfigStructureSettings settings, Translator translator )
    {

        // The dialog opened by the add-classification action holds one category with a single
        // unlabeled property group. The group's fields are collected in propertyList.
        ConfigAction action = new ConfigAction( "classification.new", translator.translate( "AddClassification" ) );
        ConfigCategory category = new ConfigCategory( 0, "classification.new", translator.translate( "Classification" ), "ticket.values.classifications" );

        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        propertyGroups.add( new ConfigPropertyGroup( 0, "classification.new.group", "" ) );

        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        List<ConfigProperty> propertyList = new ArrayList<>();
        properties.put( "classification.new.group", propertyList );

        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();

        // Fields are added after the row action is built, into the list already registered under
        // the group key "classification.new.group".
        ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );

        propertyList.add( propWith( "SimpleText", translator.translate( "KlassenName" ), "KlassenName", "" ) );
        propertyList.add( propWith( "MultiLineText", translator.translate( "KlasseInfo" ), "KlasseInfo", "" ) );
        ((List)propertyList).add( new TicketValueIconConfigProperty( 0, translator.translate( "KlaImage" ), 3 ) );
        // The hidden id defaults to "-1", so a newly added row maps to id -1 in convertToEntry.
        propertyList.add( propWith( "Hidden", "id", "id", "-1" ) );

        return rowAction;
    }


    private static ConfigProperty propWith( String type, String label, String keyName, String value )
    {
        return new ConfigProperty( 0, keyName, type, label, value, null, null );
    }
}
