/*
 * Once the user search index veto has finished, copies the default location ID from the first row
 * of tblOptionen into the user location field setting as its default selection. The database is
 * reached through the plugin manager's ConnectionFactory. The field setting is read through
 * UserFieldSettingsManager, changed in its map form and written back.
 */
package com.inet.helpdesk.startup;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoType;
import com.inet.search.veto.UserSearchIndexVetoPower;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Sets the default location from tblOptionen as default value of the user location field.
 */
public class LoadDefaultLocationVetoListener implements ServerPluginManagerListener
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void vetoFinished(VetoType type)
  {
    // The comparison is by reference, so only the exact TYPE instance of UserSearchIndexVetoPower
    // triggers the update. Any other veto type returns without touching the database.
    if( type == UserSearchIndexVetoPower.TYPE )
    {
      ServerPluginManager spm = ServerPluginManager.getInstance();
      ConnectionFactory conFactory = spm.getSingleInstance( ConnectionFactory.class );
      try (Connection con = conFactory.getConnection(); Statement stm = con.createStatement(); ResultSet rs = stm.executeQuery( "SELECT * FROM tblOptionen" ))
      {
        // An empty table leaves the field setting unchanged and only logs a warning; when rows
        // exist, only the first one is read.
        if( !rs.next() )
        {
          HDLogger.warn( "[OptionsFromTblOptionenToConfig] No column in TblOptionen - skipped reading defaut location!" );
          return;
        }
        UserFieldSettingsManager manager = UserFieldSettingsManager.getInstance();
        GenericFieldSetting setting = manager.getSetting( HDUsersAndGroups.FIELD_LOCATION_ID.getKey() );
        // The setting is edited as a property map so that a single key can be replaced before the
        // whole map is passed back to updateSetting.
        Map<String, String> properties = setting.toMap( manager );

        // GebID is read as an int and turned into a string key, so 7 becomes "7"; under JDBC rules
        // a SQL NULL reads as 0 and would become "0".
        properties.put( "fieldsettingsDefaultValueSelect", new Json().toJson( new LocalizedKey( String.valueOf( rs.getInt( "GebID" ) ), "" ) ) );
        manager.updateSetting( HDUsersAndGroups.FIELD_LOCATION_ID.getKey(), properties );
      }
      catch( SQLException ex )
      {
        // Database failures surface as an unchecked exception because the listener method declares
        // no checked ones.
        throw new IllegalStateException( "Could not read ID of default location", ex );
      }
    }
  }

}
