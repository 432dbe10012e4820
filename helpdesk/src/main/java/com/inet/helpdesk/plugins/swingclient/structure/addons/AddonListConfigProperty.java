/*
 * Builds the configuration property that edits the list of addon entries, and converts its rows
 * back into an addon list. The constructor fills the rows in one of two ways. It takes unsaved
 * changed rows if any exist. Otherwise it parses the stored JSON configuration into one string map
 * per entry. It also attaches a single row action that describes the form for a new entry.
 * convertToList does the reverse: it reads the same map keys and packs three boolean rights flags
 * into one bit mask. The dialog-key map is shared by the row loader, for display text, and by the
 * form's dialog select, for its options.
 */
package com.inet.helpdesk.plugins.swingclient.structure.addons;

import com.inet.config.structure.model.BooleanConfigProperty;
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
import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfig;
import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfigList;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.Translator;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The Swing {@link ItemListConfigProperty} to edit {@link AddonConfig}
 */
public class AddonListConfigProperty extends ItemListConfigProperty {

    /**
     * Required rights: Used to represent the permission of
     * {@link AddonConfig#getRequiredRights()}. If enabled, the addon is only
     * used / displayed if the user has the permission to use the
     * configuration
     */
    public final static int PERMISSIONS_OPTIONS = 0x01;

    /**
     * Required rights: Used to represent the permission of
     * {@link AddonConfig#getRequiredRights()}. If enabled, the addon is only
     * used / displayed if the user has permission to use the UserManager
     * configuration
     */
    public final static int PERMISSIONS_USERMANAGER = 0x08;

    /**
     * Required rights: Used to represent the permission of
     * {@link AddonConfig#getRequiredRights()}. If enabled, the addon is only
     * used / displayed if the user has the permission to use the report
     * functions.
     */
    public final static int PERMISSIONS_REPORTS = 0x10;

    /**
     * An internal map for the localized names of
     * {@link AddonConfig#getDialogKey()}.
     */
    private static final Map<String, String> DIALOG_KEY_TO_DISPLAY_NAME_MAP = new HashMap<String, String>()
    {{
            // Keys are stored dialogKey values and values are translation keys. The same map
            // supplies both the display text of loaded rows and the options of the dialog select
            // in getRowAction, so an entry added here appears in both places.
            put( "0", "addon.dialog_haupt" );
            put( "1", "addon.dialog_anfrage_benutzer" );
            put( "2", "addon.dialog_anfrage_list" );
            put( "10", "addon.dialog_anfrage_benutzergruppe" );
            put( "100", "addon.dialog_anfrage_dispatcher" );
            put( "103", "addon.dialog_auftragsbearbeitung_liste" );
            put( "101", "addon.dialog_auftragsbearbeitung_bearbeitung" );
            put( "207", "addon.dialog_ressourcen" );
            put( "209", "addon.dialog_geraetebestand" );

    }};

    /**
     * Create a new instance
     *
     * @param settings the {@link ConfigStructureSettings}
     */
    public AddonListConfigProperty( ConfigStructureSettings settings, Translator translator ) {
        // The row values and the row action come from static helpers because they must exist
        // before super is called. The action array always holds exactly one row action.
        super( 0, HDConfigKeys.ADDON_CONFIGS.getKey(),  "ADDON_CONFIGS", getObjectListValue( settings, translator ), translator.translate( "addonconfigs.add.new" ), new ConfigRowAction[]{getRowAction( settings, translator )} );
    }

    /**
     * Returns the rows to show, each a map from field name to string value, using the keys that
     * convertToList and the row form read. Unsaved changed rows take precedence, and then the
     * stored configuration is not parsed at all.
     */
    @SuppressWarnings("unchecked")
    private static Object getObjectListValue( ConfigStructureSettings settings, Translator translator )
    {
        // maybe there is already something
        HashMap<String, String>[] changedValue = settings.getChangedValue( HDConfigKeys.ADDON_CONFIGS, HashMap[].class );
        if( changedValue != null )
        {
            // so exist. Lets translate the dialogKey
            for(HashMap<String, String> m : changedValue)
            {
                // Only rows that carry a dialogKey found in the map get a fresh dialogKeyDisplay.
                // The changed maps are updated in place.
                if(m.get("dialogKey") != null)
                {
                    String dialogI18NKey = DIALOG_KEY_TO_DISPLAY_NAME_MAP.get( m.get( "dialogKey" ) );
                    if(dialogI18NKey != null)
                    {
                        m.put("dialogKeyDisplay", translator.translate(dialogI18NKey));
                    }
                }
            }
            return changedValue;
        }

        // otherwise use configuration.
        String valueStr = settings.getValue( HDConfigKeys.ADDON_CONFIGS );

        try
        {
            // A parse failure is caught below, logged, and turned into an empty row list.
            AddonConfigList addonConfigInfoList = new Json().fromJson( valueStr, AddonConfigList.class );
            ArrayList<HashMap<String,String>> result = new ArrayList<>();

            for( AddonConfig aoc : addonConfigInfoList )
            {
                HashMap<String, String> entry = new HashMap<>();

                String className = aoc.getClassName();

                entry.put( "addonClassName", className );

                String dialogKey = aoc.getDialogKey();
                // A missing or empty dialog key becomes "0", so every loaded row has a dialogKey.
                if( dialogKey == null || dialogKey.isEmpty() )
                {
                    dialogKey = "0";
                }
                entry.put( "dialogKey", dialogKey );

                String dialogI18NKey = DIALOG_KEY_TO_DISPLAY_NAME_MAP.get( dialogKey );
                // An unknown dialog key keeps its own value in dialogKey, but its display text
                // falls back to that of "addon.dialog_haupt".
                if( dialogI18NKey == null )
                {
                    dialogI18NKey = "addon.dialog_haupt";
                }
                entry.put( "dialogKeyDisplay", translator.translate(dialogI18NKey));

                entry.put( "executionParameter", aoc.getExecutionParameter() );
                entry.put( "imageFileName", aoc.getImageFileName() );
                entry.put( "position", aoc.getPosition() );
                // The raw rights string is kept next to the three flags derived from it. On
                // saving, only the flags count.
                entry.put("requiredRights", aoc.getRequiredRights());
                // Rights that are not a number are logged and treated as 0, so all three flags
                // become "false".
                int rechte = 0;
                if(aoc.getRequiredRights() != null && aoc.getRequiredRights().length() > 0)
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
                // Each flag is the string "true" or "false", which Boolean.valueOf in
                // convertToList reads back. For example, rights "24" is 0x08 | 0x10, giving
                // options false, usermanager true and reports true.
                entry.put("requiredRights.options", ""+((rechte & PERMISSIONS_OPTIONS) > 0));
                entry.put("requiredRights.usermanager", ""+((rechte & PERMISSIONS_USERMANAGER) > 0));
                entry.put("requiredRights.reports", ""+((rechte & PERMISSIONS_REPORTS) > 0));
                entry.put( "title", aoc.getTitle() );
                String type = aoc.getType();
                // A stored type "3" is shown as "2", one of the three type options offered in the
                // form. Saving through convertToList then writes "2".
                if( "3".equals( type ) )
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
            HDLogger.error( exc );
        }
        // Reached only after a JSON parse error.
        return new ArrayList<>();
    }

    /**
     * Converts the given list content to a {@link AddonConfigList}.
     */
    public static AddonConfigList convertToList( String value )
    {
        // Reads the same map keys that getObjectListValue writes. dialogKeyDisplay and the raw
        // requiredRights value are ignored here.
        @SuppressWarnings("unchecked")
        HashMap<String, String>[] result = new Json().fromJson( value, HashMap[].class );

        AddonConfigList list = new AddonConfigList();
        for( HashMap<String, String> entry : result )
        {
            AddonConfig aoc = new AddonConfig();
            aoc.setClassName( entry.get( "addonClassName" ) );
            aoc.setDialogKey( entry.get( "dialogKey" ) );
            aoc.setExecutionParameter( entry.get( "executionParameter" ) );
            aoc.setImageFileName( entry.get( "imageFileName" ) );
            aoc.setPosition( entry.get( "position" ) );
            // A missing flag gives Boolean.valueOf(null), which is false.
            boolean options = Boolean.valueOf( entry.get("requiredRights.options") ).booleanValue();
            boolean usermanager = Boolean.valueOf( entry.get("requiredRights.usermanager") ).booleanValue();
            boolean reports = Boolean.valueOf( entry.get("requiredRights.reports") ).booleanValue();
            // Rebuilds the bit mask from the flags. For example, options and reports set gives
            // 0x01 | 0x10 = 17, stored as "17". With no flag set, the result is "0", so rights are
            // always written.
            int rechte = 0;
            rechte |= options ? PERMISSIONS_OPTIONS : 0x00;
            rechte |= usermanager ? PERMISSIONS_USERMANAGER : 0x00;
            rechte |= reports ? PERMISSIONS_REPORTS : 0x00;
            aoc.setRequiredRights( ""+rechte );
            aoc.setTitle( entry.get( "title" ) );
            aoc.setType( entry.get( "type" ) );
            list.add( aoc );
        }
        return list;
    }

    /**
     * @param settings the {@link ConfigStructureSettings}
     * @return the row action for a new element
     */
    private static ConfigRowAction getRowAction( ConfigStructureSettings settings, Translator translator ) {
        // The action and the category share the id "addonconfig.new".
        ConfigAction action = new ConfigAction( "addonconfig.new", translator.translate( "AddAddonConfig" ) );
        ConfigCategory category = new ConfigCategory( 0, "addonconfig.new", translator.translate( "AddonConfig" ), "new-addonconfig" );

        // Groups, the properties of group 2 will be created below
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        // The group keys must equal the keys of the properties map. Group 0's list is filled
        // below, and group 1's list is put into the map at the end of this method.
        propertyGroups.add( new ConfigPropertyGroup( 0, "addonconfig.new.group" ) );
        propertyGroups.add(new ConfigPropertyGroup( 1, "addonconfig.new.group.requiredrights", translator.translate( "addon.requiredRights" ) ));

        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        List<ConfigProperty> propertyList = new ArrayList<>();
        properties.put( "addonconfig.new.group", propertyList );
        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();

        // The properties appear in the order they are added to propertyList below.
        ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );

        // Types
        propertyList.add(new SelectConfigProperty( 123, "type", "SimpleText", translator.translate( "Typ" ), "2", null, new ArrayList<LocalizedKey>(){{
            // The default type "2" is also the value that a stored type "3" is mapped to when rows
            // are loaded.
            add( new LocalizedKey( "2", translator.translate( "addon.type_action" ) ) );
            add( new LocalizedKey( "1", translator.translate( "addon.type_menu_item") ) );
            add( new LocalizedKey( "4", translator.translate( "addon.type_tab_dialog" ) ) );
        }}));

        // Dialogs
        propertyList.add(new SelectConfigProperty( 123, "dialogKey", "SimpleText", translator.translate( "DialogKey" ), "0", null, DIALOG_KEY_TO_DISPLAY_NAME_MAP.entrySet().stream().map(e -> new LocalizedKey(e.getKey(), translator.translate(e.getValue()))).collect(Collectors.toList())));

        // Title
        propertyList.add( propWith( "SimpleText", translator.translate( "Titel" ), "title", "" ) );

        //  Class Name
        propertyList.add(new SelectConfigProperty( 123, "addonClassName", "SimpleText", translator.translate( "Klassenname" ), "addons.AdditionalFields", null, new ArrayList<LocalizedKey>() {{
            // The option value is the stored addonClassName and the display text is untranslated.
            // The default is "addons.AdditionalFields".
            add( new LocalizedKey( "addons.AdditionalFields", "AdditionalFields" ) );
            add( new LocalizedKey( "addons.ChangeAction", "ChangeAction" ) );
            add( new LocalizedKey( "addons.ChangeReaTime", "ChangeReaTime" ) );
            add( new LocalizedKey( "addons.Links", "Links" ) );
            add( new LocalizedKey( "addons.MessageDeliverer", "MessageDeliverer" ) );
            add( new LocalizedKey( "addons.ProgrammExecute", "ProgrammExecute" ) );
            add( new LocalizedKey( "addons.ReportLink", "ReportLink" ) );
            add( new LocalizedKey( "addons.SMS", "SMS" ) );
            add( new LocalizedKey( "addons.SMSDlg", "SMSDlg" ) );
            add( new LocalizedKey( "addons.TabList", "TabList" ) );
            add( new LocalizedKey( "addons.TreeFields", "TreeFields" ) );
            add( new LocalizedKey( "addons.TreeList", "TreeList" ) );
            add( new LocalizedKey( "addons.WeitereFelder", "WeitereFelder" ) );
        }}));

        // The translated text includes the absolute client image directory path. It serves as both
        // tooltip and placeholder for the image file name.
        String pathTooltip = translator.translate( "ImageFilenamePath", AppDataLocation.getClientImageDirectoryPath().toAbsolutePath().toString());

        // Image Filename
        propertyList.add( propWith( "SimpleText", translator.translate( "ImageFilename" ), "imageFileName", "", pathTooltip, pathTooltip ) );

        // Position
        propertyList.add( propWith( "FixNumber", translator.translate( "Position" ), "position", "" ) );

        // Execution Parameter
        propertyList.add(propWith("SimpleText", translator.translate("ExecParameter"), "executionParameter", ""));

        // Required rights
        List<ConfigProperty> requiredRightsList = new ArrayList<>();
        // These keys must match the flag keys written in getObjectListValue and read in
        // convertToList. Each flag defaults to "false".
        requiredRightsList.add(new BooleanConfigProperty(0, "requiredRights.options", "Boolean", translator.translate("addon.rights.options"), null, null, "false"));
        requiredRightsList.add(new BooleanConfigProperty(0, "requiredRights.usermanager", "Boolean", translator.translate("addon.rights.usermanager"), null, null, "false"));
        requiredRightsList.add(new BooleanConfigProperty(0, "requiredRights.reports", "Boolean", translator.translate("addon.rights.reports"), null, null, "false"));
        properties.put("addonconfig.new.group.requiredrights", requiredRightsList);
        return rowAction;
    }

    /**
     * The overloads chain together. The four-argument form passes a null placeholder, the
     * five-argument form passes a null tooltip, and every property gets id 0.
     */
    private static ConfigProperty propWith(String type, String label, String keyName, String value)  {return propWith(type, label, keyName, value, null);}
    private static ConfigProperty propWith(String type, String label, String keyName, String value, String placeholder)  {return propWith(type, label, keyName, value, null, placeholder);}
    private static ConfigProperty propWith(String type, String label, String keyName, String value, String tooltip, String placeholder) { return new ConfigProperty( 0, keyName, type, label, value, tooltip, placeholder);}
}
