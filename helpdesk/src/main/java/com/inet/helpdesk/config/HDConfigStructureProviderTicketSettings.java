/*
 * Builds the configuration screens for ticket handling and turns what is entered there into stored
 * settings and database rows. The framework walks the tree top down: addGroupsTo adds one group,
 * addCategoriesTo hangs four categories under it, addPropertyGroupsTo fills each category, and
 * addPropertiesTo fills each property group, every step keyed by the string constants below.
 * addConditionsTo and validate then run per category key, and save runs per changed key. save
 * merges single start-option bits back into one integer, stores stopwatch rules and table values
 * as JSON, and writes statuses and actions through their managers, marking entries missing from
 * the submitted list as deleted. The connection factory given to the constructor is passed on only
 * to the status list property.
 */
package com.inet.helpdesk.config;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConditionGenerator2;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.helpdesk.config.stopwatch.ConditionType;
import com.inet.helpdesk.config.stopwatch.StopWatchConfig;
import com.inet.helpdesk.config.stopwatch.StopWatchConfigProperty;
import com.inet.helpdesk.config.stopwatch.StopWatchList;
import com.inet.helpdesk.config.stopwatch.StopWatchRule;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;

import java.lang.reflect.Type;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * 
 * This class provides the structure for the ticket settings
 *
 */
public class HDConfigStructureProviderTicketSettings extends AbstractStructureProvider
{

    /** Group in which the Tickets main settings are collected. */
    public static final String GROUP_SETTINGS = "ticketsettings";

    /** {@link ActionListConfigProperty} */
    public static final String PROP_GROUP_ACTIONS = "helpdesk.main.actions.main";

    /** Title label of the actions. */
    public static final String PROP_GROUP_ACTIONS_TITLE_LABEL = "helpdesk.actions.title_label";

    /**
     * Category key of the action list; validate also receives it as a category to detect removed
     * actions.
     */
    private static final String CATEGORY_ACTIONS = "helpdesk.main.actions";

    /**
     * Property group for the {@link StatusListConfigProperty}
     *
     */
    public static final String PROP_GROUP_STATUSES = "helpdesk.main.statuses.main";

    /**
     * Title label of the statuses.
     *
     */
    public static final String PROP_GROUP_STATUSES_TITLE_LABEL = "helpdesk.statuses.title_label";

    /**
     * Category key of the status list page.
     */
    private static final String CATEGORY_STATUSES = "helpdesk.main.statuses";

    /** General ticket processing settings */
    public static final String PROP_GROUP_BEARBEITUNG_ALLGEMEIN = "helpdesk.main.processing.main";

    /** Defines how various parts of the client for endusers can be used */
    public static final String PROP_GROUP_BEARBEITUNG_ENDUSER = "helpdesk.main.processing.enduser";

    /** Defines if and how tickets may be bundled together */
    public static final String PROP_GROUP_BUNDLE = "helpdesk.tickets.bundle";

    /**
     * Category key that gathers the general, end user, bundle, client resource and default value
     * property groups; addConditionsTo and validate only act for the processing part through this
     * key.
     */
    private static final String CATEGORY_BEARBEITUNG = "helpdesk.main.ticketbearbeitung";

    /** Title label of the default values. */
    public static final String PROP_GROUP_DEFAULT_VALUES_TITLE_LABEL = "helpdesk.defaultvalues.title_label";

    /** Default values for tickets such as reactivation time and font. */
    private static final String PROP_GROUP_USERSANDGROUPS_DEFAULT = "helpdesk.usersandgroupsmanager.defaults";

    /** Configurable resources for the client interface. */
    public static final String PROP_GROUP_CLIENT_RESOURCES = "helpdesk.main.client.main.resources";

    /** Stopwatch */
    private static final String CATEGORY_STOPWATCH = "helpdesk.main.stopwatch";

    /** Group in which stopwatch settings are collected. */
    private static final String PROP_GROUP_STOPWATCH = "helpdesk.main.stopwatch.main";

    /** Title label of the stopwatch settings. */
    private static final String PROP_GROUP_STOPWATCH_TITLE_LABEL = "helpdesk.stopwatch.title_label";

    /**
     * Set once in the constructor and passed on only to the status list property built in
     * addPropertiesTo.
     */
    private ConnectionFactory connectionFactory;

    /**
     * Create a new provider that creates ticket settings.
     * 
     * @param connectionFactory connectionFactory to load and store statuses and actions
     */
    public HDConfigStructureProviderTicketSettings( ConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Every group, category and property supplied here is tied to the configuration permission
     * alone.
     */
    @Override
    public Permission @Nonnull [] getRequiredPermissions()
    {
        return new Permission[]{ Permission.CONFIGURATION };
    }

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // The single group under which addCategoriesTo places all four categories; its key must
        // match the case label there.
        groups.add(
            new ConfigGroup( 126, GROUP_SETTINGS, translate( settings, "ticketsettings" ) )
        );
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // Only the ticket settings group gets categories; any other group key leaves the set as it
        // was.
        switch( groupKey )
        {
            case GROUP_SETTINGS :
                categories.add( new ConfigCategory( 132, CATEGORY_ACTIONS, translate( settings, "Actions" ), "ticket.settings.actions" ) );
                categories.add( new ConfigCategory( 133, CATEGORY_STATUSES, translate( settings, "Statuses" ), "ticket.settings.statuses" ) );

                categories.add( new ConfigCategory( 135, CATEGORY_STOPWATCH, translate( settings, "StopWatch" ), "ticket.settings.stopwatch" ) );
                categories.add( new ConfigCategory( 136, CATEGORY_BEARBEITUNG, translate( settings, "Bearbeitung" ), "ticket.settings.bearbeitung" ) );

                break;
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        try
        {
            // Maps each of the four categories to a 48 pixel icon from the class path; an unknown
            // key, a missing resource or a failing lookup all end in a null result.
            switch( categoryKey )
            {
                case CATEGORY_ACTIONS :
                    return getClass().getResource( "/com/inet/helpdesk/images/config/actions_48.png" );

                case CATEGORY_STATUSES :
                    return getClass().getResource( "/com/inet/helpdesk/images/config/status_48.png" );

                case CATEGORY_BEARBEITUNG :
                    return getClass().getResource( "/com/inet/helpdesk/images/config/editing_48.png" );
                case CATEGORY_STOPWATCH :
                    return getClass().getResource( "/com/inet/helpdesk/images/config/stopwatch_48.png" );
            }
        }
        catch( Exception e )
        {
            // ignore problems, no icon is returned
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // Actions, statuses and stopwatch each get a title label group plus one main group; the
        // processing category gets six groups, and an unknown key adds nothing.
        switch( categoryKey )
        {
            case CATEGORY_ACTIONS :
                configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_ACTIONS_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_ACTIONS ) );
                break;

            case CATEGORY_STATUSES :
                configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_STATUSES_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_STATUSES ) );
                break;

            case CATEGORY_BEARBEITUNG :
                // The group keys themselves double as translation keys for their headings, except
                // the client resources and default values groups, which use separate keys.
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_BEARBEITUNG_ALLGEMEIN, translate( settings, PROP_GROUP_BEARBEITUNG_ALLGEMEIN ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 124, PROP_GROUP_BEARBEITUNG_ENDUSER, translate( settings, PROP_GROUP_BEARBEITUNG_ENDUSER ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 125, PROP_GROUP_BUNDLE, translate( settings, PROP_GROUP_BUNDLE ) ) );
                configPropertyGroups.add(
                    new ConfigPropertyGroup( 126, PROP_GROUP_CLIENT_RESOURCES, translate( settings, "client_resources" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 127, PROP_GROUP_DEFAULT_VALUES_TITLE_LABEL ) );
                configPropertyGroups.add(
                    new ConfigPropertyGroup( 128, PROP_GROUP_USERSANDGROUPS_DEFAULT, translate( settings, "helpdesk.tickets.defaults" ) ) );
                break;
            case CATEGORY_STOPWATCH :
                configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_STOPWATCH_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_STOPWATCH) );
                break;
        }
    }

    /**
     * Fills one property group with its properties, chosen by the property group key; unknown keys
     * add nothing, and every translated text is resolved through this provider with the given
     * settings.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "specifying custom dictionary location only looks for custom.txt")
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case PROP_GROUP_ACTIONS :
                // The whole action list is a single composite property; its rows come back to save
                // under the key "Actions".
                configProperties.add( new ActionListConfigProperty( settings, t -> translate( settings, t ) ) );
                break;

            case PROP_GROUP_ACTIONS_TITLE_LABEL :
                // A label only property that shows the title text above the action list.
                addTo( configProperties, "actions.title_label", "Label", settings );
                break;

            case PROP_GROUP_STOPWATCH_TITLE_LABEL :
                addTo( configProperties, "stopwatch.title_label", "Label", settings );
                break;
            case PROP_GROUP_STOPWATCH :
            {
                // The choices for the standard stopwatch behaviour are taken from StopWatchConfig
                // and offered as a plain text select.
                List<LocalizedKey> watchSettings = StopWatchConfig.getSettings();

                // The rule table of the stopwatch; its edited rows are converted and stored as
                // JSON in save under the stopwatch rules key.
                configProperties.add( new StopWatchConfigProperty( settings, t -> translate( settings, t ) ) );
                addSelectTo( configProperties, HDConfigKeys.STOP_WATCH_STANDARD.getKey(),
                      settings.getValue( HDConfigKeys.STOP_WATCH_STANDARD ), "SimpleText", settings,
                      watchSettings );
                // Each unit factor converts the stored value in seconds into the shown unit, so a
                // threshold of 120 seconds reads as 120 × 1/60 = 2 minutes.
                List<UnitConfigProperty.Unit> units = new ArrayList<>();
                units.add( new UnitConfigProperty.Unit( 1, translate( settings, "mail.timer.seconds" ) ) );
                units.add( new UnitConfigProperty.Unit( 1d / 60d, translate( settings, "mail.timer.minutes" ) ) );
                addUnitTo( configProperties, HDConfigKeys.STOP_WATCH_START_THRESHOLD, settings, units );

            }
                break;
            case PROP_GROUP_STATUSES :
                // Only the status list receives the connection factory, which it uses to load and
                // store statuses.
                configProperties.add(
                    new StatusListConfigProperty( connectionFactory, settings, t -> translate( settings, t ) ) );

                break;

            case PROP_GROUP_STATUSES_TITLE_LABEL :
                addTo( configProperties, "statuses.title_label", "Label", settings );
                break;
            case PROP_GROUP_DEFAULT_VALUES_TITLE_LABEL :
                addTo( configProperties, "defaultvalues.title_label", "Label", settings );
                break;

            case PROP_GROUP_USERSANDGROUPS_DEFAULT :
                // Factors relative to the stored day count, so 14 days show as 14 × 1/7 = 2 weeks;
                // the same unit list serves the reactivation, close mail and resubmission times,
                // which validate checks as whole numbers with unit "d".
                List<UnitConfigProperty.Unit> units = new ArrayList<>();
                units.add( new UnitConfigProperty.Unit( 1, translate( settings, "default.ticket.reactivation.days" ) ) );
                units.add( new UnitConfigProperty.Unit( 1d / 7d, translate( settings, "default.ticket.reactivation.weeks" ) ) );
                addUnitTo( configProperties, HDConfigKeys.DEFAULT_TICKET_REACTIVATION_TIME, settings, units );
                // Passing null as the last argument adds this option without a separately given
                // default.
                addTo( configProperties, HDConfigKeys.MAIL_CREATE_NEW_TICKET_WHEN_REACTIVATION_TIME_EXPIRED, settings,
                       null );

                addUnitTo( configProperties, HDConfigKeys.DEFAULT_EMAIL_SEND_CLOSE_TIME, settings, units );
                addUnitTo( configProperties, HDConfigKeys.DEFAULT_RESUBMISSION_TIME, settings, units );

                // The font name can be picked from a list or typed in, starting from the key's own
                // default.
                addTo( configProperties, HDConfigKeys.DEFAULT_TICKET_FONT_NAME, "SelectEdit", settings,
                       HDConfigKeys.DEFAULT_TICKET_FONT_NAME.getDefault() );
                List<UnitConfigProperty.Unit> fontUnits = new ArrayList<>();
                // 96 pixels per 72 points, so a stored size of 12 points shows as 12 × 96 / 72 =
                // 16 pixels.
                fontUnits.add( new UnitConfigProperty.Unit( (double)96 / 72d,
                                         translate( settings, "default.ticket.font.size.pixel" ) ) );
                fontUnits.add( new UnitConfigProperty.Unit( 1, translate( settings, "default.ticket.font.size.points" ) ) );
                addUnitTo( configProperties, HDConfigKeys.DEFAULT_TICKET_FONT_SIZE, settings, fontUnits );
                addTo( configProperties, HDConfigKeys.DEFAULT_TICKET_PLAINTEXT_REASTEP, settings, null );
                // Entered as a fixed number; validate restricts it to 0 through 100000.
                addTo( configProperties, HDConfigKeys.TICKET_START_TICKET_ID, "FixNumber", settings );
                break;

            case PROP_GROUP_BEARBEITUNG_ALLGEMEIN :
                // A three way choice stored as the numbers 0, 1 and 2; the double brace
                // initializer fills the option list as it is created.
                addSelectTo( configProperties, HDConfigKeys.USER_ACCESS_FILTER.getKey(),
                             settings.getValue( HDConfigKeys.USER_ACCESS_FILTER ), "FixNumber", settings,
                             new ArrayList<LocalizedKey>() {
                                 {
                                     add( new LocalizedKey( "0",
                                                            translate( settings, "AlleBenutzersichtbar" ) ) );
                                     add( new LocalizedKey( "1",
                                                            translate( settings,
                                                                       "NurBenutzerausdereigenenOrtKundenBezeichnungsichtbar" ) ) );
                                     add( new LocalizedKey( "2",
                                                            translate( settings,
                                                                       "NurBenutzerausdenBenutzergruppendesSupportersSupervisors" ) ) );
                                 }
                             } );

                // The stored values 0, 1 and 2 match the range 0 to 2 that validate enforces for
                // this key.
                addSelectTo( configProperties, HDConfigKeys.ASK_NEW_TICKET_DESTINATION.getKey(),
                             settings.getValue( HDConfigKeys.ASK_NEW_TICKET_DESTINATION ), "FixNumber", settings,
                             new ArrayList<LocalizedKey>() {
                                 {
                                     add( new LocalizedKey( "0",
                                                            translate( settings, "newticket.destination.never" ) ) );
                                     add( new LocalizedKey( "1",
                                                            translate( settings,
                                                                       "newticket.destination.whenopenticket" ) ) );
                                     add( new LocalizedKey( "2",
                                                            translate( settings, "newticket.destination.always" ) ) );
                                 }
                             } );

                // validate restricts this delay to 0 through 600 seconds.
                addTo( configProperties, HDConfigKeys.SET_READ_DELAY_SECONDS, settings );

                // Only statuses with ids from 101 through 299 are offered, sorted by their shown
                // names, each keyed by its id as text.
                List<LocalizedKey> followUpStatuses = StatusManager.getInstance()
                                                                   .getAll( true )
                                                                   .stream()
                                                                   .filter( status -> status.getId() > 100
                                                                                      && status.getId() < 300 )
                                                                   .sorted( Comparator.comparing( StatusVO::getDisplayValue ) )
                                                                   .map( status -> new LocalizedKey( String.valueOf( status.getId() ),
                                                                                                     status.getDisplayValue() ) )
                                                                   .collect( Collectors.toCollection( ArrayList::new ) );
                // An entry with value -1 and an empty label goes first, so the select can hold no
                // status at all.
                followUpStatuses.add( 0, new LocalizedKey( "-1", "" ) );
                // An unset value falls back to the key's default so the select always has a
                // current value; save resets the same key when its status is deleted.
                addSelectTo( configProperties, HDConfigKeys.SET_READ_FOLLOW_UP_STATUS.getKey(),
                             Objects.requireNonNullElse( settings.getValue( HDConfigKeys.SET_READ_FOLLOW_UP_STATUS ),
                                                         HDConfigKeys.SET_READ_FOLLOW_UP_STATUS.getDefault() ),
                             "FixNumber", settings, followUpStatuses );
                break;
            case PROP_GROUP_BEARBEITUNG_ENDUSER :
                addTo( configProperties, HDConfigKeys.CLIENT_ENDUSER_SHOWBEARBEITER, settings );
                addTo( configProperties, HDConfigKeys.ENDUSER_ONLY_SHOW_FROM_TICKET_NUMBER, settings );
                // A label only hint placed between the end user options and the internal address
                // settings.
                addTo( configProperties, "email.internaladdresses.hint", "Label", settings );

                // The option values are the names of the filter mode constants, which is what
                // addConditionsTo compares against when it enables the address table.
                List<LocalizedKey> optionList = new ArrayList<>();
                optionList.add( new LocalizedKey( HDConfigKeys.ENDUSER_EMAIL_FILTER_MODE.ShowAll
                  .name(), translate( settings, "email.internaladdresses.alloption" ) ) );
                optionList.add( new LocalizedKey( HDConfigKeys.ENDUSER_EMAIL_FILTER_MODE.Blacklist
                  .name(), translate( settings, "email.internaladdresses.blacklistoption" ) ) );
                optionList.add( new LocalizedKey( HDConfigKeys.ENDUSER_EMAIL_FILTER_MODE.Whitelist
                  .name(), translate( settings, "email.internaladdresses.whitelistoption" ) ) );
                optionList.add( new LocalizedKey( HDConfigKeys.ENDUSER_EMAIL_FILTER_MODE.OnlyOwn
                  .name(), translate( settings, "email.internaladdresses.ownoption" ) ) );
                optionList.add( new LocalizedKey( HDConfigKeys.ENDUSER_EMAIL_FILTER_MODE.OnlyOwnAndWhitelist
                  .name(), translate( settings, "email.internaladdresses.ownandwhitelistoption" ) ) );

                addSelectTo( configProperties, HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_MODE.getKey(),
                             settings.getValue( HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_MODE ),
                             "SimpleText", settings, optionList );
                // A one column table of addresses whose rows come from getValuesFor; save turns
                // the edited rows back into a flat JSON list without empty or repeated entries.
                addTableTo( configProperties,
                            HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_LIST.getKey(),
                            "SimpleText", settings,
                            getValuesFor( HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_LIST, settings ), new ConfigAction[]{
                                                                                                                     new ConfigAction( translate( settings, "email.internaladdresses.add" ) ) },
                            new ConfigProperty[]{
                                                   propWith( "SimpleText", translate( settings, "internaladdress" ) )
                            } );

                break;
            case PROP_GROUP_BUNDLE :
                // The stored behaviour is shown as text and matched against the constant names
                // built by getBundleBehaviorChoices.
                addSelectTo( configProperties, HDConfigKeys.BUNDLE_BEHAVIOR.getKey(),
                             String.valueOf( settings.getValue( HDConfigKeys.BUNDLE_BEHAVIOR ) ), "SimpleText",
                             settings, getBundleBehaviorChoices( settings ) );
                break;
            case PROP_GROUP_CLIENT_RESOURCES :
                // Whether ticket content may still be changed once closed: 0, 1 or 2, labelled
                // none, text only and all.
                addSelectTo( configProperties, HDConfigKeys.PROCESSING_CONTENT_CHANGEABLE_WHEN_CLOSED, settings,
                             new ArrayList<LocalizedKey>() {
                                 {
                                     add( new LocalizedKey( "0",
                                                            translate( settings, "content.changeable.none" ) ) );
                                     add( new LocalizedKey( "1",
                                                            translate( settings, "content.changeable.text" ) ) );
                                     add( new LocalizedKey( "2",
                                                            translate( settings, "content.changeable.all" ) ) );
                                 }
                             } );
                // Four single bits of the client start option (128, 256, 65536 and 536870912) each
                // become their own checkbox; save takes keys made of the start option key, a dot
                // and the bit value, and folds them back into one integer.
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings,
                              128 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings,
                              256 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings,
                              65536 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings,
                              536870912 );


                // The effort time mode has its own key but may still be unset; in that case it is
                // derived below so the select shows a value.
                String value = settings.getValue( HDConfigKeys.CLIENT_EFFORTTIME_CONFIG );
                // When no mode is stored, bit 0x800000 (8388608) of the start options decides: bit
                // clear gives "1", bit set gives "0"; for example options 8388608 give "0",
                // options 0 give "1".
                if( value == null )
                {
                    // derive the effort time setting from the client start options bit 0x800000
                    String clientOptions = settings.getValue( HDConfigKeys.CLIENT_START_OPTION );
                    try
                    {
                        // Integer.parseInt also throws NumberFormatException for a null string, so
                        // a missing start option value ends in the catch branch.
                        int vInteger = Integer.parseInt( clientOptions );
                        // Turns the bit test into the text "true" or "false", which the next
                        // comparison checks.
                        String clientOptionValue = "" + ( ( vInteger & 0x800000 ) == 0x800000 );

                        if( clientOptionValue.equalsIgnoreCase( Boolean.FALSE.toString() ) )
                        {
                            value = "1";
                        }
                        else
                        {
                            value = "0";
                        }

                    }
                    catch( NumberFormatException exc )
                    {
                        // An unreadable start option value is logged and the mode falls back to
                        // "0".
                        LogManager.getConfigLogger().error( exc );
                        value = "0";
                    }
                }
                addSelectTo( configProperties, HDConfigKeys.CLIENT_EFFORTTIME_CONFIG.getKey(), value,
                             "FixNumber", settings, new ArrayList<LocalizedKey>() {
                                 {
                                     add(
                                         new LocalizedKey( "0",
                                                           translate( settings, "efforttime.mandatory" ) ) );
                                     add(
                                         new LocalizedKey( "1",
                                                           translate( settings, "efforttime.optional" ) ) );
                                     add(
                                         new LocalizedKey( "2",
                                                           translate( settings, "efforttime.hidden" ) ) );
                                 }
                             } );

                // Whether an entered effort time may be changed; addConditionsTo enables it only
                // while the effort time mode is not "2".
                addTo( configProperties, HDConfigKeys.CLIENT_EFFORTTIME_CHANGE, settings );
                break;

        }
    }


    /**
     * conditions like enable or disable for ticket settings.
     * 
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditions, @Nonnull String categoryKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // Conditions exist only for the processing category; every other category key adds
        // nothing.
        ConditionGenerator g = new ConditionGenerator();
        if( categoryKey.equals( CATEGORY_BEARBEITUNG ) )
        {


            // True for every effort time mode except "2", the value labelled hidden in the select
            // built by addPropertiesTo.
            ConfigCondition effortTimeActive = g.createCondition()
                                                .not( g.createCondition()
                                                       .property( HDConfigKeys.CLIENT_EFFORTTIME_CONFIG )
                                                       .equals()
                                                       .value( "2" ) );
            conditions.add( g.enableActionFor( effortTimeActive, HDConfigKeys.CLIENT_EFFORTTIME_CHANGE ) );

            // The address table is editable only for the blacklist, whitelist and own plus
            // whitelist modes; with show all or only own it stays disabled, because those modes do
            // not read the list.
            conditions.add( ConditionGenerator2.prop( HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_LIST )
                                               .enableIf( new ConfigCondition( ConfigCondition.Operation.Or, List.of(
                                                       ConditionGenerator2.prop( HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_MODE )
                                                                          .equalTo( HDConfigKeys.ENDUSER_EMAIL_FILTER_MODE.Blacklist
                                                                            .name() ),
                                                       ConditionGenerator2.prop( HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_MODE )
                                                                          .equalTo( HDConfigKeys.ENDUSER_EMAIL_FILTER_MODE.Whitelist
                                                                            .name() ),
                                                       ConditionGenerator2.prop( HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_MODE )
                                                                          .equalTo( HDConfigKeys.ENDUSER_EMAIL_FILTER_MODE.OnlyOwnAndWhitelist
                                                                            .name() ) ) ) ) );
        }
    }

    @Override
    protected void addBitMaskTo( @Nonnull Collection<ConfigProperty> configProperties, @Nonnull ConfigKey configKey, @Nonnull ConfigStructureSettings settings, int bitMask )
    {
        // Bits listed in FLIPPED_BITS are shown with inverted meaning; save inverts the same bits
        // again before storing, so the two lists must stay in step.
        if( Arrays.asList( HDConfigStructureProvider.FLIPPED_BITS ).contains( bitMask ) )
        {
            addFlippedBitMaskTo( configProperties, configKey, settings, bitMask );
        }
        else
        {
            super.addBitMaskTo( configProperties, configKey, settings, bitMask );
        }
    }


    /**
     * Options for the bundle select, each keyed by a BundleBehavior constant name and labelled
     * with its own translated text.
     */
    private List<LocalizedKey> getBundleBehaviorChoices( ConfigStructureSettings settings )
    {
        return new ArrayList<LocalizedKey>()
        {

            {
                add( new LocalizedKey( BundleBehavior.sameLocationOnly.name(),
                                       translate( settings, "tickets.bundle.samelocationonly" ) ) );
                add( new LocalizedKey( BundleBehavior.sameOwnerOnly.name(),
                                       translate( settings, "tickets.bundle.sameowneronly" ) ) );
                add( new LocalizedKey( BundleBehavior.sameEmailDomainOnly.name(),
                                       translate( settings, "tickets.bundle.samedomainonly" ) ) );
                add( new LocalizedKey( BundleBehavior.alwaysAllow.name(),
                                       translate( settings, "tickets.bundle.alwaysAllow" ) ) );
            }
        };
    }

    /**
     * Checks the entered values of one category or dialog and appends a message for each problem;
     * category keys without a branch produce no messages.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "relative locations set by the admin are always based on app data folder")
    @Override
    public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> messages,
            @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
    {
        // The validator writes its findings into the same message list that the explicit checks
        // below use.
        ConfigValidator validator = new ConfigValidator( messages, settings );
        if( CATEGORY_BEARBEITUNG.equals( category ) )
        {
            // Every numeric range here is inclusive; the end user ticket number threshold must be
            // at least 1.
            validator.validateNumberRange( HDConfigKeys.ENDUSER_ONLY_SHOW_FROM_TICKET_NUMBER, 1, Integer.MAX_VALUE );
            validator.validateNumberRange( HDConfigKeys.ASK_NEW_TICKET_DESTINATION, 0, 2 );
            validator.validateNumberRange( HDConfigKeys.SET_READ_DELAY_SECONDS, 0, 600 );
            // The three day based times must be whole numbers in unit "d"; the reactivation time
            // may be 0, the other two start at 1.
            validator.validateUnitNumberRangeWholeNumbers( HDConfigKeys.DEFAULT_TICKET_REACTIVATION_TIME, 0, 1000,
                                                           "d" );
            validator.validateUnitNumberRangeWholeNumbers( HDConfigKeys.DEFAULT_EMAIL_SEND_CLOSE_TIME, 1, 1000, "d" );
            validator.validateUnitNumberRangeWholeNumbers( HDConfigKeys.DEFAULT_RESUBMISSION_TIME, 1, 1000, "d" );

            // The id list is checked only when it was changed in this request; it is reduced
            // exactly as save does, so a table holding only empty rows, such as [[""],[""]], gives
            // size 0 and an error.
            String idList = settings.getChangedValue( HDConfigKeys.TICKET_ID_DEF_LIST.getKey() );
            if( idList != null )
            {
                TicketIdDefList idDefList = getTicketIdDefListFromValue( idList );
                if( idDefList.size() == 0 )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                           translate( settings, "AtLeastOneIdRequired" ),
                                                           HDConfigKeys.TICKET_ID_DEF_LIST ) );
                }
            }
            validator.validateNumberRange( HDConfigKeys.TICKET_START_TICKET_ID, 0, 100000 );

        }
        else if( "action.new".equals( category ) )
        {
            // Checks for the new action dialog: the name may be at most 50 characters.
            validator.validateStringLength( "AktBezeichnung", 0, 50 );
            String aktPauschale = settings.getChangedValue( "AktPauschale" );
            // A blank or missing flat fee is treated as "0", so leaving the field empty passes the
            // range check of 0 through Long.MAX_VALUE.
            if( aktPauschale == null || aktPauschale.isEmpty() )
            {
                aktPauschale = "0";
            }
            validator.validateNumberRange( "AktPauschale", aktPauschale, 0, Long.MAX_VALUE );
            String changedValue;
            // Only when UserInVis was changed to "true" are the setunread values "2" and "3"
            // rejected with a message on that field.
            if( Objects.equals( settings.getChangedValue( "UserInVis" ), "true" ) )
            {
                changedValue = settings.getChangedValue( "setunread" );
                if( "2".equals( changedValue ) || "3".equals( changedValue ) )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                            translate( settings, "actionCannotSetUnreadForEnduserButBeHidden" ),
                            "setunread" ) );
                }
            }
        }
        else if( "status.new".equals( category ) )
        {
            // Checks for the new status dialog: the name must not be empty and may be at most 50
            // characters.
            validator.checkNotEmpty( "StatusBezeichnung" );
            validator.validateStringLength( "StatusBezeichnung", 0, 50 );
            // Id checks apply only to statuses created in this dialog; existing statuses keep
            // their ids.
            if( "true".equals( settings.getValue( "isNewlyCreated" ) ) )
            {
                String id = settings.getChangedValue( "id" );
                // The range check puts no lower bound on the id; negatives get their own message
                // just below, and an id that does not parse is skipped there.
                validator.validateNumberRange( "id", id, Integer.MIN_VALUE, 1000000 );
                try
                {
                    if( Integer.parseInt( id ) < 0 )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                               translate( settings,
                                                                          "customStatusIDMustNotBeNegative" ),
                                                               "id" ) );
                    }
                }
                catch( NumberFormatException e )
                {
                }
                // "allids" holds the ids already in use as a JSON list of strings; they are turned
                // into Integers so they compare with the parsed new id.
                String allidsJson = settings.getValue( "allids" );

                List<String> allids = new Json().fromJson( allidsJson,
                                                           new JsonParameterizedType( List.class,
                                                                                      new Type[]{ String.class } ) );

                Set<Integer> idSet = allids.stream().map( s -> Integer.valueOf( s ) ).collect( Collectors.toSet() );

                // A duplicate id is rejected: with allids ["1","5"] and id "5" the message
                // statusIDAlreadyExists is added to the id field.
                if( id != null && !id.trim().isEmpty() )
                {
                    try
                    {
                        Integer idInt = Integer.valueOf( id );

                        if( idSet.contains( idInt ) )
                        {
                            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                   translate( settings,
                                                                              "statusIDAlreadyExists" ),
                                                                   "id" ) );
                        }
                    }
                    catch( NumberFormatException e )
                    {
                    }
                }
            }
        }
        else if( CATEGORY_ACTIONS.equals( category ) )
        {
            // For the action list the only check is whether an existing action was removed; an
            // unchanged list returns at once.
            List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Actions", List.class );
            if( changedValueRaw == null )
            {
                return;
            }
            List<ActionVO> oldList = ActionManager.getInstance().getAll( true );
            // a restart is needed if any of the existing actions was removed
            for( ActionVO actionVO : oldList )
            {
                // Each submitted row carries its id as text under "id", which is parsed and
                // compared with the stored action id.
                boolean anyMatch = changedValueRaw.stream()
                                                  .anyMatch( map -> Integer.parseInt( map.get( "id" ) ) == actionVO.getId() );
                if( !anyMatch )
                {
                    // The two differing literal values stand for a change of the start option key,
                    // so the validator reports a needed restart; the method stops at the first
                    // removed action found.
                    validator.checkNeedRestart( HDConfigKeys.CLIENT_START_OPTION, "old", "new" );
                    return;
                }
            }
        }
        else if( "stopwatchrule.new".equals( category ) )
        {
            // Builds one row shaped like the rows of the stopwatch rule table, so the same
            // conversion that save uses can parse the new rule.
            Map<String, String> map = new HashMap<>();
            map.put( "ConditionType", settings.getChangedValue( "ConditionType" ) );
            map.put( "ConditionParameter", settings.getChangedValue( "ConditionParameter" ) );
            map.put( "ConditionParameterRess", settings.getChangedValue( "ConditionParameterRess" ) );
            map.put( "Setting", settings.getChangedValue( "Setting" ) );
            StopWatchList list = StopWatchConfig.getStopWatchSettingsFromConfigGUI(List.of( map ));

            for( StopWatchRule stopWatchRule : list )
            {
                // Rules that test a resource or a user group need a group id as parameter; when it
                // is missing, the message names the translated condition type and points at
                // ConditionParameter.
                if( stopWatchRule.getCondition().getType() == ConditionType.TicketIsInResource || stopWatchRule.getCondition().getType() == ConditionType.UserIsInGroup )
                {
                    GUID groupId = stopWatchRule.getCondition().getParameter();
                    if( groupId == null )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                               translate( settings,
                                                                          "stopwatch.error.needparameter",
                                                                          translate( settings,
                                   "stopwatch.conditiontype." + stopWatchRule.getCondition().getType().name() ) ),
                                                               "ConditionParameter" ) );
                    }
                }
            }
        }
    }

    /**
     * Handles the keys that need conversion before storing and returns SAVE once it has stored
     * them itself; every other key, and a status or action list that was not changed, returns
     * NONE.
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        // A single checkbox bit arrives as the start option key, a dot and the bit value; the rest
        // of this branch saves under the plain start option key.
        if( key.startsWith( HDConfigKeys.CLIENT_START_OPTION.getKey() + "." ) )
        {
            String bitmask = key.substring( ( HDConfigKeys.CLIENT_START_OPTION.getKey() + "." ).length() );
            key = HDConfigKeys.CLIENT_START_OPTION.getKey();
            // Boolean.valueOf is true only for the text "true", ignoring case, so any other value
            // clears the bit.
            boolean booleanValue = Boolean.valueOf( value );
            final int toOrToValue = Integer.parseInt( bitmask );

            // Bits shown inverted in addBitMaskTo are inverted back here before the bit is
            // applied.
            if( Arrays.asList( HDConfigStructureProvider.FLIPPED_BITS ).contains( toOrToValue ) )
            {
                booleanValue = !booleanValue;
            }


            // The bit is applied to the original stored value; if that is not a number, to the
            // key's default instead.
            Integer currValue = null;
            try
            {
                currValue = Integer.valueOf( settings.getOriginalValue( HDConfigKeys.CLIENT_START_OPTION ) );
            }
            catch( NumberFormatException exc )
            {
                currValue = Integer.valueOf( HDConfigKeys.CLIENT_START_OPTION.getDefault() );
            }
            // Setting ORs the bit in and clearing subtracts it only when it is present: with 384
            // (128 + 256), clearing 256 gives 128, setting 65536 gives 65920, and clearing an
            // absent bit leaves 384.
            if( booleanValue )
            {
                value = String.valueOf( currValue | toOrToValue );
            }
            else if( ( currValue.intValue() & toOrToValue ) == toOrToValue )
            {
                value = String.valueOf( currValue - toOrToValue );
            }
            else
            {
                value = String.valueOf( currValue );
            }

            settings.save( key, value );
            return ConfigStructure.SaveState.SAVE;
        }
        // The edited rule rows are parsed into a StopWatchList and stored as its JSON.
        if( key.equals( HDConfigKeys.STOP_WATCH_RULES.getKey() ) )
        {
            List<Map<String, String>> changedValueRaw = settings.getChangedValue( HDConfigKeys.STOP_WATCH_RULES,
                                                                                 List.class );
            StopWatchList list = StopWatchConfig.getStopWatchSettingsFromConfigGUI( changedValueRaw );
            settings.save( key, new Json().toJson( list ) );
            return ConfigStructure.SaveState.SAVE;

        }
        if( key.equals( "Statuses" ) )
        {
            List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Statuses", List.class );

            if( changedValueRaw != null )
            {

                // The image data is taken from the raw rows before they are cleaned and converted,
                // since storeIcons needs it for every status below.
                List<String> serializedImageData = TicketValueIconConfigProperty.getSerializedImageData( changedValueRaw );

                for( Map<String, String> element : changedValueRaw )
                {
                    // Helper fields of the dialog are removed so that only status fields remain
                    // when the rows are read as a StatusList.
                    element.remove( "hide" );
                    element.remove( "allids" );
                    element.remove( "isNewlyCreated" );
                }

                Json json = new Json();
                // A JSON round trip turns the list of maps into typed StatusVO entries.
                StatusList list = json.fromJson( json.toJson( changedValueRaw ), StatusList.class );

                StatusManager m = StatusManager.getInstance();
                List<StatusVO> all = m.getAll( false );

                // Starts with the id of every stored status; each id submitted below is struck
                // off, and the ones left over were removed in the editor.
                List<Integer> ids = new ArrayList<>( all.stream().map( f -> f.getId() ).collect( Collectors.toList() ) );

                for( StatusVO c : list )
                {
                    StatusVO old = m.get( c.getId() );

                    try
                    {
                        // The id is struck off before the write; if the write fails it is put back
                        // and the save aborts with a client message, while statuses written
                        // earlier in the loop stay written.
                        ids.remove( Integer.valueOf( c.getId() ) );
                        if( old == null )
                        {
                            m.add( c );
                        }
                        else
                        {
                            m.update( c );
                        }

                        // When storeIcons returns a relative path, the status is written once more
                        // with that path as its image name.
                        String relativePath = TicketValueIconConfigProperty.storeIcons( serializedImageData, 0, c.getId(),
                                                          c.getImageName() );
                        if( relativePath != null )
                        {
                            m.update( new StatusVO( c.getId(), c.getDisplayValue(),
                                                    relativePath, c.isDeleted(), c.isInternal() ) );
                        }
                    }
                    catch( SQLException e )
                    {
                        ids.add( Integer.valueOf( c.getId() ) );
                        HDLogger.error( e );
                        throw new ClientMessageException( translate( settings, "DBError" ) );
                    }
                }

                // Every status still listed was removed in the editor: it is kept with its deleted
                // flag set and its stored icons are removed; with stored ids 1, 2 and 3 and
                // submitted 1 and 3, only status 2 is marked deleted.
                ids.forEach( i ->
                {
                    try
                    {
                        StatusVO p = m.get( i );
                        m.update( new StatusVO( p.getId(), p.getDisplayValue(), p.getImageName(), true, p.isInternal() ) );
                        TicketValueIconConfigProperty.removeStoredIconsForEntry( 0, i );
                    }
                    catch( SQLException e )
                    {
                        HDLogger.error( e );
                        throw new ClientMessageException( translate( settings, "DBError" ) );
                    }
                } );

                // If the configured follow up status is among the deleted ids it is reset to the
                // key's default; "-1", the empty choice, parses and matches no status.
                String followUpStatusValue = Objects.requireNonNullElse( settings.getValue( HDConfigKeys.SET_READ_FOLLOW_UP_STATUS ),
                                                                         HDConfigKeys.SET_READ_FOLLOW_UP_STATUS.getDefault() );
                int followUpStatus = Integer.parseInt( followUpStatusValue );
                if( ids.contains( followUpStatus ) )
                {
                    settings.save( HDConfigKeys.SET_READ_FOLLOW_UP_STATUS.getKey(), HDConfigKeys.SET_READ_FOLLOW_UP_STATUS.getDefault() );
                }

                return ConfigStructure.SaveState.SAVE;
            }
        }
        else if( key.equals( "Actions" ) )
        {
            // Same flow as for statuses, without icons; the removed fields are helpers of the
            // editor and not part of an action.
            List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Actions", List.class );

            if( changedValueRaw != null )
            {
                for( Map<String, String> element : changedValueRaw )
                {
                    element.remove( "IsDefault" );
                    element.remove( "hide" );
                    element.remove( "isNewlyCreated" );
                    element.remove( "textRequired" );
                    element.remove( "canRequireText" );
                    element.remove( "canChangeStatus" );
                    element.remove( "setunread" );
                }

                Json json = new Json();
                ActionList list = json.fromJson( json.toJson( changedValueRaw ), ActionList.class );

                ActionManager m = ActionManager.getInstance();
                List<ActionVO> all = m.getAll( false );

                // Ids of all stored actions; submitted ids are struck off, and the remaining ones
                // are marked deleted below.
                List<Integer> ids = new ArrayList<>( all.stream().map( f -> f.getId() ).collect( Collectors.toList() ) );

                for( ActionVO c : list )
                {
                    ActionVO old = m.get( c.getId() );

                    try
                    {
                        // On a failed write the id goes back into the list and the save aborts
                        // with a client message; actions written earlier in the loop stay written.
                        ids.remove( Integer.valueOf( c.getId() ) );
                        if( old == null )
                        {
                            m.add( c );
                        }
                        else
                        {
                            m.update( c );
                        }
                    }
                    catch( SQLException e )
                    {
                        ids.add( Integer.valueOf( c.getId() ) );
                        HDLogger.error( e );
                        throw new ClientMessageException( translate( settings, "DBError" ) );
                    }
                }

                ids.forEach( i ->
                {
                    try
                    {
                        ActionVO p = m.get( i );
                        // Actions that are already deleted are skipped; all other leftovers are
                        // rewritten unchanged except for the deleted flag.
                        if( !p.isDeleted() )
                        {
                            m.update( new ActionVO( p.getId(), p.getDisplayValue(), p.getStatusID(),
                                                    p.isInternal(), p.getBillingType(),
                                                    p.getLumpSumType(), p.getFixedCharge(), true,
                                                    p.getSpecial(), p.isHidden() ) );
                        }
                    }
                    catch( SQLException e )
                    {
                        HDLogger.error( e );
                        throw new ClientMessageException( translate( settings, "DBError" ) );
                    }
                } );

                return ConfigStructure.SaveState.SAVE;
            }
        }
        else
        {
            // Only the id definition list and the internal address list are handled for all other
            // keys; anything else falls through to NONE.
            if( key.equals( HDConfigKeys.TICKET_ID_DEF_LIST.getKey() ) )
            {
                // convert the table rows into a list of distinct, non-empty ids
                TicketIdDefList list = getTicketIdDefListFromValue( value );

                // After empty rows and repeats are dropped, an empty list is stored as the single
                // id "TicketID" so the stored list never ends up empty.
                if( list.size() == 0 )
                {
                    // default to TicketID
                    list.add( "TicketID" );
                }

                settings.save( key, new Json().toJson( list ) );
                return ConfigStructure.SaveState.SAVE;
            }
            else if( key.equals( HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_LIST.getKey() ) )
            {
                // convert the table rows into a list of distinct, non-empty addresses
                String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
                // Keeps the first cell of each row, drops empty cells and repeats in first seen
                // order: [["a"],[""],["a"],["b"]] is stored as ["a","b"].
                ArrayList<String> list = new ArrayList<>();
                Arrays.asList( rows )
                      .stream()
                      .map( row -> row[0] )
                      .filter( row -> !row.isEmpty() )
                      .distinct()
                      .forEach( list::add );
                settings.save( key, new Json().toJson( list ) );
                return ConfigStructure.SaveState.SAVE;
            }
        }
        // Reached for every key not handled above, including an unchanged status or action list.
        return ConfigStructure.SaveState.NONE;
    }


    /**
     * Resolves a key plus optional arguments: a null or empty array gives null, one element is a
     * plain key, and with more elements the first is the key and the rest are passed as arguments,
     * so {"k","x"} becomes translate with key "k" and argument "x".
     */
    private String translate( ConfigStructureSettings settings, String[] t )
    {
        if( t != null && t.length > 0 )
        {
            if( t.length == 1 )
            {
                return translate( settings, t[0] );
            }
            return translate( settings, t[0], Arrays.copyOfRange( t, 1, t.length ) );
        }
        return null;
    }

    /**
     * Creates the ticket id definition list from the JSON table value.
     * @param value the JSON value of the table rows
     * @return the distinct, non-empty ids of the first column
     */
    protected TicketIdDefList getTicketIdDefListFromValue( String value )
    {
        // Reads the table as rows of strings and keeps the first cell of each row, skipping empty
        // cells and repeats; validate and save both reduce the table this way.
        String[][] rows = (String[][])new Json().fromJson( value, String[][].class );
        TicketIdDefList list = new TicketIdDefList();
        Arrays.asList( rows ).stream().map( row -> row[0] ).filter( row -> !row.isEmpty() ).distinct().forEach( list::add );
        return list;
    }


    /**
     * Turns a stored JSON list into table rows of one cell each; for the visible ticket field key
     * and the internal address list key this holds, and any other key gets no rows.
     */
    List<String[]> getValuesFor( ConfigKey key, ConfigStructureSettings settings )
    {
        switch( key.getKey() )
        {
            case "client.enduser.visibleticketfields" :
                String json = settings.getValue( key );
                List<String> map = new Json().fromJson( json, new JsonParameterizedType( List.class, new Type[]
                {
                    String.class
                } ) );

                // Each string of the stored list becomes a row of its own, so ["a","b"] gives the
                // rows {"a"} and {"b"}.
                return map.stream().map( e -> new String[]{ e } ).collect( Collectors.toList() );


        }

        if( key.getKey().equals( HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_LIST.getKey() ) )
        {
            String jsonValue = settings.getValue( key );
            // Entries are read as plain objects; a null entry becomes an empty cell and any other
            // entry its toString text.
            ArrayList<?> values = (ArrayList<?>)new Json().fromJson( jsonValue, ArrayList.class );
            List<String[]> result = new ArrayList<String[]>();
            values.stream().forEach( ( value ) ->
            {
                result.add( new String[]{
                        value != null ? value.toString() : "" } );
            } );


            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Builds the column template for a table: id 0, an empty key, the given type and label, and no
     * further settings.
     */
    private ConfigProperty propWith( String type, String label )
    {
        return new ConfigProperty( 0, "", type, label, null, null, null );
    }
}
