package com.inet.helpdesk.plugins.quickticket.setup;

import com.inet.config.ConfigurationManager;
import com.inet.dbupdater.UpdaterListener;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.core.utils.DatabaseVersionChecker;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

import java.sql.SQLException;

public class QuickTicketDbTableUtils {

  /**
   * checks if the db has been updated and updates if necessary
   *
   * @param updatelistener the listener notified about the update progress
   * @throws SQLException if the database update fails
   */
  public static void createOrUpdateTableForQuickTickets( UpdaterListener updatelistener ) throws SQLException {
    // Read the database configuration from the main configuration
    String dbConfigs = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS.getKey() );
    DatabaseConfigInfoList list = new Json().fromJson( dbConfigs, DatabaseConfigInfoList.class );
    // The schema update targets only the "HDS" entry of the configured database list.
    DatabaseConfigInfo dbInfo = list.get( "HDS" );

    // Get the DB Updater for the config
    DBUpdateBackdoor dbUpdater = ServerPluginManager.getInstance().getSingleInstance(DBUpdateBackdoor.class);

    // Update the schema for the plugin.
    dbUpdater.updateDB( dbInfo, QuickTicketServerPlugin.class, null, null, updatelistener );
    // Marked only after updateDB returns. If updateDB throws, no structure change is recorded.
    new DatabaseVersionChecker().markDatabaseStructureChanged(QuickTicketServerPlugin.class);
  }

  /**
   * checks the db data version and returns true, if the data have been changed since last check of this method
   * @return true if the database structure has changed
   */
  public static boolean hasDatabaseStructureChanged() {
    // Checked per plugin class, so it reflects only changes marked for QuickTicketServerPlugin.
    return new DatabaseVersionChecker().isDatabaseStructureChanged(QuickTicketServerPlugin.class);
  }

}
