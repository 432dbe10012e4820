/*
 * Turns the stored addon and menu configuration into rows the configuration UI can edit, and turns
 * edited rows back into that configuration. The constructor hands the base class an initial row
 * list from getObjectListValue and a single add-row action from getRowAction. getObjectListValue
 * prefers values already changed in the dialog; otherwise it parses the stored JSON into flat
 * string maps and splits the numeric rights value into four boolean flags. convertToList does the
 * reverse, folding the flags back into one bitmask string. Both directions and the add dialog rely
 * on the same map keys (addonClassName, dialogKey, requiredRights.options and so on), so renaming
 * a key in one place breaks the round trip.
 */
package com.inet.helpdesk.config;

import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfig;
import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfigList;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Generiert die ConfigProperty für Addon und Menüeinträge. Zudem werden auch die eingetragenen
 * Daten umgewandelt.
 */
public class AddonListConfigProperty extends ItemListConfigProperty
{

    /**
     * Direktmenüeintrage
     */
    public static final int PERMISSIONS_OPTIONS = 1;

    /**
     * Geräteverwaltung
     */
    public static final int PERMISSIONS_DEVICES = 4;

    /**
     * Benutzerverwaltung
     */
    public static final int PERMISSIONS_USERMANAGER = 8;


    /**
     * Berichtsverwaltung
     */
    public static final int PERMISSIONS_REPORTS = 16;


    /**
     * Maps each dialog key to an i18n key, used both for the display text of a row and for the
     * options of the dialog-key select. Because this is a HashMap, the select options come out in
     * hash order, not in the order they are put here.
     */
    private static final Map<String, String> DIALOG_KEY_TO_DISPLAY_NAME_MAP = new HashMap<String, String>(){{
            put( "0", "addon.dialog_haupt");
            put( "1", "addon.dialog_anfrage_benutzer");
            put( "2", "addon.dialog_anfrage_list");
            put( "10", "addon.dialog_anfrage_benutzergruppe");

            put( "100", "addon.dialog_anfrage_dispatcher");
            put( "103", "addon.dialog_auftragsbearbeitung_liste");
            put( "101", "addon.dialog_auftragsbearbeitung_bearbeitung");

            put( "207", "addon.dialog_ressourcen");
            put( "209", "addon.dialog_geraetebestand");
    }};


    /**
     * Both the row value and the row action come from static helpers because they must exist
     * before the super call, where no instance methods may be used yet.
     */
    public AddonListConfigProperty( ConfigStructureSettings settings, Translator translator )
    {
        super( 0, HDConfigKeys.ADDON_CONFIGS.getKey(), "ADDON_CONFIGS",
                getObjectListValue( settings, translator ), // Hier muss der Wert für den Dialog erstellt werden
                translator.translate( "addonconfigs.add.new" ), new ConfigRowAction[]{
                                getRowAction( settings, translator ) } );
    }



    /**
     * Extrahiert die Daten aus dem JSON String und wandelt diese in eine Liste von Objekten
     * 
     * @param settings
     * @param translator
     * @return Liste von Objekten die in HashMaps enthalten sind um diese in der UI zu rendern
     */
    private static Object getObjectListValue( ConfigStructureSettings settings, Translator translator )
    {
        // prüfe ob es einen Wert im Dialog gab
        HashMap<String, String>[] changedValue = settings.getChangedValue( HDConfigKeys.ADDON_CONFIGS,
                                                                           HashMap[].class );

        // A value changed in the dialog but not yet saved wins over the stored value. It is
        // returned as-is after adding display text, so its rights stay as the four boolean flag
        // strings and are not recomputed.
        if( changedValue != null )
        {
            for( HashMap<String, String> map : changedValue )
            {
                // Rows without a dialogKey, or with a key missing from the map, get no
                // dialogKeyDisplay here, unlike stored rows, which fall back to the main dialog
                // label.
                if( map.get( "dialogKey" ) != null )
                {
                    String dialogKey = DIALOG_KEY_TO_DISPLAY_NAME_MAP.get( map.get( "dialogKey" ) );
                    if( dialogKey != null )
                    {
                        map.put( "dialogKeyDisplay", translator.translate( dialogKey ) );
                    }
                }
            }
            return changedValue;
        }


        // The stored value is the JSON form of an AddonConfigList; each AddonConfig becomes one
        // flat string map for the UI.
        String valueStr = settings.getValue( HDConfigKeys.ADDON_CONFIGS );
        try
        {
            AddonConfigList addonConfigInfoList = new Json().fromJson( valueStr, AddonConfigList.class );

            ArrayList<HashMap<String, String>> result = new ArrayList<>();
            for( AddonConfig aoc : addonConfigInfoList )
            {
                HashMap<String, String> entry = new HashMap<>();
                String className = aoc.getClassName();
                entry.put( "addonClassName", className );

                String dialogKey = aoc.getDialogKey();
                // A missing or empty dialog key means the main dialog, key "0".
                if( dialogKey == null || dialogKey.isEmpty() )
                {
                    dialogKey = "0";
                }
                entry.put( "dialogKey", dialogKey );

                // An unknown key such as "55" is kept as dialogKey "55" but is shown with the
                // label of the main dialog.
                String dialogI18NKey = DIALOG_KEY_TO_DISPLAY_NAME_MAP.get( dialogKey );
                if( dialogI18NKey == null )
                {
                    dialogI18NKey = "addon.dialog_haupt";
                }

                entry.put( "dialogKeyDisplay", translator.translate( dialogI18NKey ) );

                entry.put( "executionParameter", aoc.getExecutionParameter() );
                entry.put( "imageFileName", aoc.getImageFileName() );
                entry.put( "position", aoc.getPosition() );
                entry.put( "requiredRights", aoc.getRequiredRights() );
                // A requiredRights value that is missing, empty or not an integer leaves rechte at
                // 0; a bad number is only logged, so all four flags end up false.
                int rechte = 0;
                if( aoc.getRequiredRights() != null && aoc.getRequiredRights().length() > 0 )
                {
                    try
                    {
                        rechte = Integer.valueOf( aoc.getRequiredRights() );
                    }
                    catch( NumberFormatException exc )
                    {
                        HDLogger.error( exc );
                    }
                }
                // Each flag is true when its bit is set. Example: requiredRights "20" is 16 | 4,
                // so reports and inventory become "true" while options and usermanager become
                // "false".
                entry.put( "requiredRights.options", "" + ( (rechte & AddonListConfigProperty.PERMISSIONS_OPTIONS) > 0 ) );
                entry.put( "requiredRights.usermanager",
                           "" + ( (rechte & AddonListConfigProperty.PERMISSIONS_USERMANAGER) > 0 ) );
                entry.put( "requiredRights.reports",
                           "" + ( (rechte & AddonListConfigProperty.PERMISSIONS_REPORTS) > 0 ) );
                entry.put( "requiredRights.inventory",
                           "" + ( (rechte & AddonListConfigProperty.PERMISSIONS_DEVICES) > 0 ) );
                entry.put( "title", aoc.getTitle() );

                // Type "3" is not one of the choices in the add dialog (2, 1, 4), so such entries
                // are shown and later saved as type "2".
                String type = aoc.getType();
                if( "3".equals( type ) ) // addon.type_tab wird aktuell nicht genutzt, alte Einträge werden als Aktion angezeigt
                {
                    type = "2";
                }
                entry.put( "type", type );
                result.add( entry );
            }
            return result;
        }
        catch( JsonException exc )
        {
            // A parse error is logged and falls through to an empty list, so the UI shows no rows
            // rather than failing.
            HDLogger.error( exc );
        }
        return new ArrayList<>();
    }


    /**
     * Wandelt einen JSON String in eine Liste von Objekten um
     * 
     * @param value JSON String
     * @return Liste von Objekten
     */
    public static AddonConfigList convertToList( String value )
    {
        // Expects a JSON array of flat string maps with the same keys that getObjectListValue
        // produces and the add dialog edits.
        HashMap<String, String>[] result = new Json().fromJson( value, HashMap[].class );

        final AddonConfigList list = new AddonConfigList();
        for( HashMap<String, String> entry : result )
        {
            AddonConfig aoc = new AddonConfig();
            aoc.setClassName( entry.get( "addonClassName" ) );
            aoc.setDialogKey( entry.get( "dialogKey" ) );
            aoc.setExecutionParameter( entry.get( "executionParameter" ) );
            aoc.setImageFileName( entry.get( "imageFileName" ) );
            aoc.setPosition( entry.get( "position" ) );

            // Boolean.valueOf yields true only for the text "true", ignoring case; a missing flag
            // gives null and therefore false, so an absent flag means the right is not required.
            boolean options = Boolean.valueOf( entry.get( "requiredRights.options" ) );
            boolean usermanager = Boolean.valueOf( entry.get( "requiredRights.usermanager" ) );
            boolean reports = Boolean.valueOf( entry.get( "requiredRights.reports" ) );
            boolean inventory = Boolean.valueOf( entry.get( "requiredRights.inventory" ) );

            // The flags are ORed into one bitmask. Example: options and reports true gives 1 | 16
            // = 17, saved as the string "17"; getObjectListValue splits it back into the same two
            // flags.
            int rechte = 0;

            rechte |= options ? PERMISSIONS_OPTIONS : 0;
            rechte |= usermanager ? PERMISSIONS_USERMANAGER : 0;
            rechte |= reports ? PERMISSIONS_REPORTS : 0;
            rechte |= inventory ? PERMISSIONS_DEVICES : 0;
            aoc.setRequiredRights( "" + rechte );
            aoc.setTitle( entry.get( "title" ) );
            // Type is taken as given; the remapping of "3" to "2" only happens when reading stored
            // values.
            aoc.setType( entry.get( "type" ) );
            list.add( aoc );
        }

        return list;
    }

    /**
     * Builds the add dialog for a new row: one action, one category, two property groups, and a
     * property map keyed by group name. The keys of the properties it creates are the map keys
     * that convertToList reads back.
     */
    private static ConfigRowAction getRowAction( ConfigStructureSettings settings, Translator translator )
    {
        ConfigAction action = new ConfigAction( "addonconfig.new", translator.translate( "AddAddonConfig" ) );

        // Kategorie für den Dialog zum Anlegen eines neuen Eintrags
        ConfigCategory category = new ConfigCategory( 0, "addonconfig.new",
                                                      translator.translate( "AddonConfig" ), "new-addonconfig" );

        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        propertyGroups.add( new ConfigPropertyGroup( 0, "addonconfig.new.group" ) );
        propertyGroups.add( new ConfigPropertyGroup( 1,
                                                    "addonconfig.new.group.requiredrights",
                                                    translator.translate( "addon.requiredRights" ) ) );

        final HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        // This list is put into the properties map before it is filled. The map holds the same
        // list object, so the properties added below are found under "addonconfig.new.group".
        final List<ConfigProperty> propertyList = new ArrayList<>();
        properties.put( "addonconfig.new.group", propertyList );
        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();


        // The rights group's list is added to the same properties map near the end, at the put
        // under "addonconfig.new.group.requiredrights".
        ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties,
                                                         conditions );

        // Auswahl des Typs des Eintrags
        propertyList.add( new SelectConfigProperty( 123, "type", "SimpleText",
                                                   translator.translate( "Typ" ), "2", null,
                                                   new ArrayList<LocalizedKey>(){
                                                       {
                                                           // Stored values of the type options: "2" action, "1"
                                                           // menu item, "4" tab dialog. "3" is not offered,
                                                           // which is why it is mapped to "2" when reading.
                                                           add( new LocalizedKey( "2",
                                                                                  translator.translate( "addon.type_action" ) ) );
                                                           add( new LocalizedKey( "1",
                                                                                  translator.translate( "addon.type_menu_item" ) ) );
                                                           add( new LocalizedKey( "4",
                                                                               translator.translate( "addon.type_tab_dialog" ) ) );
                                                       }
                                                   } ) );


        // Dies bearbeitet nur die Anzeige in der UI um die entsprechende DialogKey zwar festzulegen
        propertyList.add( new SelectConfigProperty( 123, "dialogKey", "SimpleText",
                                                   translator.translate( "DialogKey" ), "0", null,
                                                   DIALOG_KEY_TO_DISPLAY_NAME_MAP.entrySet().stream()
                                                                   .map( e -> {
                                                                       return new LocalizedKey( e.getKey(), translator
                                                                                       .translate( e.getValue() ) );
                                                                   } ).collect( Collectors.toList() ) ) );

        // Eigene Felder
        propertyList.add( propWith( "SimpleText", translator.translate( "Titel" ), "title", "" ) );
        // The class name is picked from a fixed list, with addons.AdditionalFields preselected.
        // Its labels are the short class names and are not translated.
        propertyList.add( new SelectConfigProperty( 123, "addonClassName",
                                                   "SimpleText", translator.translate( "Klassenname" ),
                                                   "addons.AdditionalFields", null,
                                                   new ArrayList<LocalizedKey>(){
                                                       {
                                                           add( new LocalizedKey( "addons.AdditionalFields",
                                                                                  "AdditionalFields" ) );
                                                           add( new LocalizedKey( "addons.ChangeAction",
                                                                                  "ChangeAction" ) );
                                                           add( new LocalizedKey( "addons.ChangeReaTime",
                                                                                  "ChangeReaTime" ) );
                                                           add( new LocalizedKey( "addons.GeraetePool",
                                                                                  "GeraetePool" ) );
                                                           add( new LocalizedKey( "addons.Links",
                                                                                  "Links" ) );
                                                           add( new LocalizedKey( "addons.MessageDeliverer",
                                                                                  "MessageDeliverer" ) );
                                                           add( new LocalizedKey( "addons.ProgrammExecute",
                                                                                  "ProgrammExecute" ) );
                                                           add( new LocalizedKey( "addons.ReportLink",
                                                                                  "ReportLink" ) );
                                                           add( new LocalizedKey( "addons.SMS",
                                                                                  "SMS" ) );
                                                           add( new LocalizedKey( "addons.SMSDlg",
                                                                                  "SMSDlg" ) );
                                                           add( new LocalizedKey( "addons.TabList",
                                                                                  "TabList" ) );
                                                           add( new LocalizedKey( "addons.TreeFields",
                                                                                  "TreeFields" ) );
                                                           add( new LocalizedKey( "addons.TreeList",
                                                                                  "TreeList" ) );
                                                           add( new LocalizedKey( "addons.UserDevices",
                                                                                  "UserDevices" ) );
                                                           add( new LocalizedKey( "addons.UserGeraeteMapping",
                                                                                  "UserGeraeteMapping" ) );
                                                           add( new LocalizedKey( "addons.WeitereFelder",
                                                                                  "WeitereFelder" ) );
                                                       }
                                                   } ) );

        // eigene Bilddatei die genutzt werden sollen
        String pathTooltip = translator.translate( "ImageFilenamePath",
                                                   AppDataLocation.getClientImageDirectoryPath().toAbsolutePath().toString() );
        // The tooltip is also passed as the placeholder. It is built from
        // getClientImageDirectoryPath, which goes through getSubDirectory, so building this dialog
        // creates the Client/images folder under the persistence folder if it is missing.
        propertyList.add( propWith( "SimpleText", translator.translate( "ImageFilename" ), "imageFileName", "",
                                   pathTooltip, pathTooltip ) );
        // Reihenfolge des Eintrags in einem Pulldownmenü
        propertyList.add( propWith( "FixNumber", translator.translate( "Position" ), "position", "" ) );
        // Freitext der an das Adondobjekt übergeben werden soll
        propertyList.add( propWith( "SimpleText", translator.translate( "ExecParameter" ),
                                   "executionParameter", "" ) );

        // benötigte Rechte, gespeichert als Bitflags
        ArrayList<ConfigProperty> requiredRightsList = new ArrayList<>();
        // The four rights flags default to "false", and their keys are exactly the ones
        // convertToList reads to build the bitmask.
        requiredRightsList.add( propWith( "Boolean", translator.translate( "addon.rights.options" ),
                                         "requiredRights.options", "false" ) );
        requiredRightsList.add( propWith( "Boolean", translator.translate( "addon.rights.usermanager" ),
                                         "requiredRights.usermanager", "false" ) );
        requiredRightsList.add( propWith( "Boolean", translator.translate( "addon.rights.reports" ),
                                         "requiredRights.reports", "false" ) );
        requiredRightsList.add( propWith( "Boolean", translator.translate( "addon.rights.inventory" ),
                                         "requiredRights.inventory", "false" ) );
        // Puts the rights flags under the second group's name; without this entry that group would
        // have no properties.
        properties.put( "addonconfig.new.group.requiredrights", requiredRightsList );

        return rowAction;
    }

    /**
     * Shortest overload: no placeholder and no tooltip.
     */
    private static ConfigProperty propWith( String type, String label, String keyName, String value )
    {
        return propWith( type, label, keyName, value, null );
    }

    /**
     * Passes the value as placeholder with a null tooltip; the sixth argument of the longer
     * overload is the placeholder, not the tooltip.
     */
    private static ConfigProperty propWith( String type, String label, String keyName, String value, String placeholder )
    {
        return propWith( type, label, keyName, value, null, placeholder );
    }

    private static ConfigProperty propWith( String type, String label, String keyName, String value, String tooltip,
                                            String placeholder )
    {
        // Every property built through these helpers gets 0 as its first argument.
        return new ConfigProperty( 0, keyName, type, label, value, tooltip,
                                   placeholder );
    }

}
