/*
 * Copies the notifications stored in the helpdesk tables tblTicker and tblTickerShow into
 * user-defined notification generators in the notification server configuration. execute opens one
 * connection through the DatabaseConnectionFactory and turns each tblTicker row into a generator
 * with title, text, critical flag and time restrictions. It then resolves that row's receivers
 * from tblTickerShow into user and group IDs through the user and group managers. The collected
 * list is written to the current configuration as JSON only after every row was read, and
 * hasPendingTasks reports work only while that configuration key has no value.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.notification;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseSettingsExtractor;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.lib.json.Json;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.NotificationTime;
import com.inet.notificationui.server.UserDefinedNotificationGenerator;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that migrates the notifications from the HD database to the Support Center
 */
public class NotificationMigrationStep extends AutoSetupStep {

    /**
     * Key to identify the setup step.
     */
    public static final StepKey KEY = new StepKey( "notificationMigration" );

    /**
     * Supplies the single connection that execute opens; a failure to connect is wrapped into a
     * StepExecutionException there.
     */
    private DatabaseConnectionFactory connectionFactory;

    /**
     * Stored from the constructor, which rejects null for both dependencies.
     */
    private DatabaseSettingsExtractor settingsExtractor;

    /**
     * Create a new step for migrating notifications
     * @param settingsExtractor to parse and access database settings stored in the config
     * @param connectionFactory to create a database connection
     */
    public NotificationMigrationStep( DatabaseSettingsExtractor settingsExtractor, DatabaseConnectionFactory connectionFactory ) {

        // Both dependencies are checked at construction, so a missing one fails here rather than
        // later inside execute.
        if( settingsExtractor == null ) {
            throw new IllegalArgumentException( "database settings extractor must not be null" );
        }
        if( connectionFactory == null ) {
            throw new IllegalArgumentException( "database connection factory must not be null" );
        }

        this.settingsExtractor = settingsExtractor;
        this.connectionFactory = connectionFactory;

    }

    @Override
    public StepKey stepKey() {
        // Constant key, so every instance of this step is identified the same way.
        return KEY;
    }

    @Override
    public String getStepDisplayName() {
        // Resolved through the plugin's message bundle on each call rather than cached.
        return HelpDeskSetupWizardPlugin.MSG.getMsg( "notificationsMigration.displayName" );
    }

    @Override
    public boolean hasPendingTasks() {
        Configuration currentConfig = ConfigurationManager.getInstance().getCurrent();
        // The step is pending only while the current configuration has no value for the generators
        // key. execute writes that key even when the result list is empty, so after a successful
        // run this returns false; a value set by other means also stops the migration.
        return currentConfig.get( NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey(), null ) == null;
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> deploymentPropertySubstitutions ) throws StepExecutionException {
        try {
            // Generators are collected in memory and written once at the end, so an SQLException
            // on any row leaves the configuration untouched and the step still pending.
            ArrayList<UserDefinedNotificationGenerator> generators = new ArrayList<>();
            // The configuration is fetched up front, and the generated JSON is later put into this
            // same object.
            Configuration currentConfig = ConfigurationManager.getInstance().getCurrent();

            // Connection, statement and result set are closed by try-with-resources; the receiver
            // query below reuses this connection while the outer result set is still open.
            try( Connection conn = connectionFactory.getConnectionFromCurrentConfiguration() ) {
                try( Statement stmt = conn.createStatement() ) {
                    // getting all entries from tblTicker
                    try( ResultSet hdnotifications = stmt.executeQuery( "SELECT * FROM tblTicker" ) ) {
                        // One generator is built per tblTicker row, in the order the database
                        // returns the rows.
                        while( hdnotifications.next() ) {
                            // read values
                            int id = hdnotifications.getInt( "TicID" );
                            String title = hdnotifications.getString( "Titel" );
                            String content = hdnotifications.getString( "Inhalt" );
                            // getInt returns 0 for SQL NULL, so a missing ishtml, Tage or
                            // Annimation value counts as plain text, no weekday restriction and
                            // not critical.
                            boolean isHtml = hdnotifications.getInt( "ishtml" ) != 0;
                            int weekdays = hdnotifications.getInt( "Tage" );
                            boolean critical = hdnotifications.getInt( "Annimation" ) != 0;
                            Timestamp startDate = hdnotifications.getTimestamp( "StartTermin" );
                            Timestamp endDate = hdnotifications.getTimestamp( "EndeTermin" );
                            Timestamp startTime = hdnotifications.getTimestamp( "StartTag" );
                            Timestamp endTime = hdnotifications.getTimestamp( "EndeTag" );

                            // HTML content is flattened to plain text before it becomes the
                            // generator's message; plain content is passed through unchanged.
                            if( isHtml ) {
                                // Convert html string to text
                                content = HtmlConverter.html2text( content );
                            }

                            // create instance of user defined notification generator
                            UserDefinedNotificationGenerator generator = new UserDefinedNotificationGenerator( title, content );
                            // add flags
                            generator.setCritical( critical );

                            // set time restrictions
                            NotificationTime timeRestriction = new NotificationTime();

                            // weekdays
                            if( weekdays != 0 ) {
                                // Tage is a bit set with Monday as bit 1 up to Sunday as bit 64.
                                // For example, 5 (1+4) gives MONDAY and WEDNESDAY, and 96 (32+64)
                                // gives SATURDAY and SUNDAY; bits above 64 are ignored.
                                List<DayOfWeek> restrictedDays = new ArrayList<>();
                                if( (weekdays & 1) > 0 ) {
                                    restrictedDays.add( DayOfWeek.MONDAY );
                                }
                                if( (weekdays & 2) > 0 ) {
                                    restrictedDays.add( DayOfWeek.TUESDAY );
                                }
                                if( (weekdays & 4) > 0 ) {
                                    restrictedDays.add( DayOfWeek.WEDNESDAY );
                                }
                                if( (weekdays & 8) > 0 ) {
                                    restrictedDays.add( DayOfWeek.THURSDAY );
                                }
                                if( (weekdays & 16) > 0 ) {
                                    restrictedDays.add( DayOfWeek.FRIDAY );
                                }
                                if( (weekdays & 32) > 0 ) {
                                    restrictedDays.add( DayOfWeek.SATURDAY );
                                }
                                if( (weekdays & 64) > 0 ) {
                                    restrictedDays.add( DayOfWeek.SUNDAY );
                                }
                                timeRestriction.setWeekdays( restrictedDays );
                            }
                            // date range
                            if( (startDate != null) || (endDate != null) ) {
                                // Timestamps become whole seconds since the epoch by integer
                                // division of their milliseconds. A null bound stays null, leaving
                                // that side of the range open, and the range is set only when at
                                // least one bound exists.
                                timeRestriction.setDateRange( new NotificationTime.DateRange( startDate == null ? null : startDate.getTime() / 1000, endDate == null ? null : endDate.getTime() / 1000 ) );
                            }
                            // time range
                            if( (startTime != null) || (endTime != null) ) {
                                // Only the hour and minute of StartTag and EndeTag are used; their
                                // date part and seconds are dropped.
                                Long start = null;
                                Long end = null;
                                // Calendar uses the JVM default time zone, so the result is
                                // seconds after local midnight.
                                Calendar calendar = Calendar.getInstance();
                                if( startTime != null ) {
                                    calendar.setTimeInMillis( startTime.getTime() );
                                    // For example, 14:30 gives 14*3600 + 30*60 = 52200. The
                                    // trailing 60L makes the sum a long, so it can be boxed into
                                    // the Long.
                                    start = calendar.get( Calendar.HOUR_OF_DAY ) * 60 * 60 + calendar.get( Calendar.MINUTE ) * 60L;
                                }
                                if( endTime != null ) {
                                    calendar.setTimeInMillis( endTime.getTime() );
                                    end = calendar.get( Calendar.HOUR_OF_DAY ) * 60 * 60 + calendar.get( Calendar.MINUTE ) * 60L;
                                }
                                timeRestriction.setTimeRange( new NotificationTime.TimeRange( start, end ) );
                            }

                            // add time restrictions to the generator
                            generator.setTimeRestriction( timeRestriction );

                            // Receivers are collected in sets, so an ID reached through several
                            // tblTickerShow rows, such as a location row and a direct user row, is
                            // stored only once.
                            Map<Type, Set<String>> receiver = new HashMap<>();
                            Set<String> users = new HashSet<>();
                            Set<String> groups = new HashSet<>();

                            UserManager userMgr = UserManager.getInstance();
                            // Both managers are looked up for every notification row. The group
                            // manager is cast to the helpdesk implementation to reach the
                            // resource-group lookups.
                            HelpDeskUserGroupManager groupMgr = (HelpDeskUserGroupManager) HelpDeskUserGroupManager.getInstance();

                            // get receivers
                            try( PreparedStatement pstmt = conn.prepareStatement( "SELECT * FROM tblTickerShow WHERE TicID=?" ) ) {
                                // Binds the notification's TicID, so only its own receiver rows
                                // are read.
                                pstmt.setInt( 1, id );
                                try( ResultSet receivers = pstmt.executeQuery() ) {
                                    while( receivers.next() ) {
                                        // DefinitionTyp selects how ObjektID is read; any type
                                        // other than 0 to 4 reaches the default branch and adds
                                        // nobody.
                                        int objectType = receivers.getInt( "DefinitionTyp" );
                                        int objektId = receivers.getInt( "ObjektID" );
                                        switch( objectType ) {
                                            // location
                                            case 0: {
                                                // Every user whose location field equals ObjektID is
                                                // added one by one, up to the search limit of 500000
                                                // results.
                                                List<SearchExpression> criteria = new ArrayList<>();
                                                criteria.add( new SearchCondition( HDUsersAndGroups.FIELD_LOCATION_ID.getKey(), SearchCondition.SearchTermOperator.KeyEquals, String.valueOf( objektId ) ) );
                                                for( SearchResultEntry entry : userMgr.search( "", criteria, new ArrayList<>(), 500000, null ).getEntries() ) {
                                                    users.add( String.valueOf( entry.getId() ) );
                                                }
                                                break;
                                            }
                                            // department
                                            case 1: {
                                                // Works like the location case but matches the group
                                                // ID field, and it still adds each user rather than
                                                // a group.
                                                List<SearchExpression> criteria = new ArrayList<>();
                                                criteria.add( new SearchCondition( HDUsersAndGroups.FIELD_GROUP_ID.getKey(), SearchCondition.SearchTermOperator.KeyEquals, String.valueOf( objektId ) ) );
                                                for( SearchResultEntry entry : userMgr.search( "", criteria, new ArrayList<>(), 500000, null ).getEntries() ) {
                                                    users.add( String.valueOf( entry.getId() ) );
                                                }
                                                break;
                                            }
                                            // resource group
                                            case 2: {
                                                // The resource ID is mapped to a user group; if no
                                                // group exists, the row is skipped without error.
                                                UserGroupInfo group = groupMgr.getUserGroupInfoForResourceId( objektId );
                                                if( group != null ) {
                                                    groups.add( group.getID().toString() );
                                                }
                                                break;
                                            }
                                            // user
                                            case 3: {
                                                // The helpdesk user ID is resolved to an account,
                                                // and that account's own ID is stored; unknown users
                                                // are skipped.
                                                UserAccount user = HDUsersAndGroups.getUserAccount( objektId, userMgr );
                                                if( user != null ) {
                                                    users.add( user.getID().toString() );
                                                }
                                                break;
                                            }
                                            // special types
                                            case 4:
                                                // all groups and users
                                                if( (objektId & 4) == 4 ) {
                                                    // ObjektID is a bit set here and the bits combine.
                                                    // For example, 6 adds the all-users group plus every
                                                    // resource group, and 7 also adds the dispatchers.
                                                    groups.add( UsersAndGroups.GROUPID_ALLUSERS.toString() );
                                                }
                                                // all resources
                                                if( (objektId & 2) == 2 ) {
                                                    // Each resource group is added separately by its own
                                                    // ID.
                                                    for( UserGroupInfo group : groupMgr.getGroups( HDUsersAndGroups.RESOURCE ) ) {
                                                        groups.add( group.getID().toString() );
                                                    }
                                                }
                                                // all dispatcher
                                                if( (objektId & 1) == 1 ) {
                                                    {
                                                        // Dispatchers are found twice: groups that hold the
                                                        // dispatcher permission and users that hold it
                                                        // directly, so both kinds end up as receivers.
                                                        List<SearchExpression> criteria = new ArrayList<>();
                                                        criteria.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.KeyEquals, HdPermissions.DISPATCHER.getKey() ) );
                                                        for( SearchResultEntry entry : groupMgr.search( "", criteria, new ArrayList<>(), 500000, null ).getEntries() ) {
                                                            groups.add( String.valueOf( entry.getId() ) );
                                                        }
                                                    }
                                                    {
                                                        List<SearchExpression> criteria = new ArrayList<>();
                                                        criteria.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.KeyEquals, HdPermissions.DISPATCHER.getKey() ) );
                                                        for( SearchResultEntry entry : userMgr.search( "", criteria, new ArrayList<>(), 500000, null ).getEntries() ) {
                                                            users.add( String.valueOf( entry.getId() ) );
                                                        }
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }

                            // set receivers
                            receiver.put( Type.user, users );
                            // Both keys are always present, holding empty sets when no receiver
                            // row resolved to anyone.
                            receiver.put( Type.group, groups );
                            generator.setReceiver( receiver );

                            // add generator
                            generators.add( generator );

                        }
                    }

                }
            }

            // put config
            currentConfig.put( NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey(),
                               new Json().toJson( generators ) );

        } catch( SQLException | ClassNotFoundException e ) {
            // Database and driver-loading failures are wrapped, so the setup wizard sees a failed
            // step, and the configuration has not been written at that point.
            throw new StepExecutionException( e );
        }

    }

    @Override
    public SetupStepPriority getPriority() {
        // Fixed priority from StepPriorities that places this step relative to the other setup
        // steps.
        return StepPriorities.PRIORITY_5556;
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config ) {
        // Returns a lambda, so the message is looked up each time the getter is called rather than
        // when this method runs.
        return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "notificationsMigration.executionMessage" );
    }

    @Override
    public SetupStep.ExecutionRestriction getExecutionRestriction() {
        // Declared ONCE_PER_SETUP; apart from this, hasPendingTasks turns false as soon as execute
        // has stored the generators key.
        return SetupStep.ExecutionRestriction.ONCE_PER_SETUP;
    }
}
