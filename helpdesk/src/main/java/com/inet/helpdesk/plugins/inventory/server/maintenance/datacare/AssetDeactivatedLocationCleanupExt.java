/*
 * Removes references to deactivated locations from assets. Counting and cleanup share one search:
 * an OR of equality conditions on the asset location field, one per deactivated location. Cleanup
 * first updates each matching asset through the asset manager in a privileged scope, setting the
 * field's default value, which may be null. It then runs one SQL UPDATE on tblGeraeteBestand that
 * moves every row with a deactivated GebID to that default, and clears the asset cache if any row
 * changed. An SQLException is rethrown as PersistenceException.
 */
package com.inet.helpdesk.plugins.inventory.server.maintenance.datacare;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.MaintenanceDeactivatedLocationCleanupExtension;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This class retrieves all assets that reference any of the given deactivated locations and removes
 * this reference from them.
 */
public class AssetDeactivatedLocationCleanupExt
    implements MaintenanceDeactivatedLocationCleanupExtension
{

  @Override
  public int findWidgetsStillUsingLocation( List<LocationVO> deactivatedLocations )
  {
    return findAssetsUsingOneOfLocations( deactivatedLocations ).size();
  }

  @Override
  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "no string can be injected into sql by parameters" )
  public void cleanUpWidgetsStillUsingOneOfLocations( List<LocationVO> deactivatedLocations )
  {
    final AssetManager assetManager = AssetManager.getInstance();
    // When there is no default, both the asset updates and the SQL statement write null.
    final @Nullable Integer defaultLocation = AssetFields.FIELD_LOCATION.getDefaultValue();

    // change all index versions
    Set<GUID> assetsUsingOneOfLocations = findAssetsUsingOneOfLocations( deactivatedLocations );
    try (UserAccountScope scope = UserAccountScope.createPrivileged())
    {
      // Each matching asset is updated separately, so there is one asset-manager update per asset.
      assetsUsingOneOfLocations.forEach( assetID -> {
        assetManager.updateAsset( assetID,
                                  MutableAssetData.ofSingle( AssetFields.FIELD_LOCATION, defaultLocation ) );
      } );
    }

    // make a single update of database entries
    String locations = deactivatedLocations.stream().map( f -> String.valueOf( f.getId() ) ).collect( Collectors.joining( "," ) );
    try (Connection connection = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class )
                                                              .getConnection())
    {
      try (PreparedStatement statement = connection
                                                   .prepareStatement( "UPDATE tblGeraeteBestand SET GebID = ? WHERE GebID IN ("
                                                       + locations + ")" ))
      {
        if( defaultLocation != null )
        {
          // Parameter 1 is the SET value; the IN list is already part of the SQL text.
          statement.setInt( 1, defaultLocation );
        }
        else
        {
          statement.setNull( 1, Types.INTEGER );
        }
        int updatedCount = statement.executeUpdate();

        // The cache is cleared only when the database actually changed at least one row.
        if( updatedCount > 0 )
        {
          assetManager.maintenance().clearCache();
        }
      }
    }
    catch( SQLException e )
    {
      throw new PersistenceException( e );
    }
  }

  private Set<GUID> findAssetsUsingOneOfLocations( List<LocationVO> deactivatedLocations )
  {
    // find all referenced locations
    OrSearchExpression or = new OrSearchExpression();
    for (LocationVO locationVO : deactivatedLocations)
    {
      or.add( new SearchCondition( AssetFields.FIELD_LOCATION.getKey(),
                                   SearchCondition.SearchTermOperator.Equals,
                                   locationVO.getId() ) );
    }
    SearchCommand searchCommand = new SearchCommand( new SearchExpression[] { or } );
    // Returns the IDs of assets whose location equals any of the given locations.
    return AssetManager.getInstance().getSearchEngine().simpleSearch( searchCommand );
  }

}
