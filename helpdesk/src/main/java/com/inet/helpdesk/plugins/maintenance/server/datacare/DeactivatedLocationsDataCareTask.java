/*
 * Finds the locations flagged as deleted, previews how many there are and how many users and
 * extension widgets still point at them, and on execution clears those references before removing
 * the locations. The preview and the delete each fetch the list again from LocationManager, so
 * they share no state and the delete acts on whatever is deactivated when it runs. In
 * executeDelete, users are reset first, then each cleanup extension runs, and only then are the
 * locations removed, so references are gone before their location is.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCarePreview;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.MaintenanceDeactivatedLocationCleanupExtension;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.previewentries.LocationPreviewEntry;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DataCareTask to delete deactivated locations and reset users using them to the default location
 */
public class DeactivatedLocationsDataCareTask implements DataCareTask
{
  @Override
  public @Nonnull String getExtensionName()
  {
    return "datacare.deactivatedlocations";
  }

  @Override
  public String getTitle()
  {
    // The location field's label is passed as the message argument, so the title follows that
    // label rather than a fixed word.
    return HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dataCare.deactivatedlocations.title",
                                                       getLocationDisplayName() );
  }

  @Override
  public String getDescription()
  {
    // Unlike the title, the label is HTML-encoded before it is inserted into the description
    // message.
    return HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dataCare.deactivatedlocations.description",
                                                       StringFunctions.encodeHTML( getLocationDisplayName(), false ) );
  }

  @Override
  public int getPriority()
  {
    return 200;
  }

  @Override
  public DataCarePreview getPreview( HashMap<String, String> params ) throws ServerDataException
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();
    // removeIf changes this list in place, so the list returned by getAll must be mutable.
    List<LocationVO> deactivatedLocations = LocationManager.getInstance().getAll( false );
    // Only locations marked deleted remain in the list.
    deactivatedLocations.removeIf( location -> !location.isDeleted() );

    // This count covers users whose location is deactivated as well as widgets reported by the
    // cleanup extensions.
    int numOfWidgetsStillUsing = findUsersUsingOneOfLocations( deactivatedLocations ).size();

    // With no extensions registered, the loop adds nothing and the count covers users only.
    List<@Nonnull MaintenanceDeactivatedLocationCleanupExtension> instances =
                                                                            spm.get( MaintenanceDeactivatedLocationCleanupExtension.class );
    for( MaintenanceDeactivatedLocationCleanupExtension instance : instances )
    {
      numOfWidgetsStillUsing += instance.findWidgetsStillUsingLocation( deactivatedLocations );
    }

    ArrayList<LocationPreviewEntry> list = new ArrayList<>();
    for( LocationVO locationVO : deactivatedLocations )
    {
      list.add( new LocationPreviewEntry().from( locationVO ) );
      // At most six example entries are listed.
      if( list.size() == 6 )
        break;
    }
    DataCarePreview preview = new DataCarePreview();

    // This size picks the message, e.g. 0 locations selects nopreview, while 3 selects preview
    // with 3 and the still-used text as arguments.
    int entriesCount = deactivatedLocations.size();
    // With nothing still using the locations, an empty string is passed, so the message has no
    // still-used text.
    String stillUsed = numOfWidgetsStillUsing == 0 ? "" : HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dataCare.deactivatedlocations.preview.stillused",
                                                                                                      numOfWidgetsStillUsing );

    preview.setPreviewMsg( HelpDeskMaintenanceServerPlugin.MSG.getMsg( entriesCount > 0
                                                                                        ? "dataCare.deactivatedlocations.preview"
                                                                                        : "dataCare.deactivatedlocations.nopreview",
                                                                       entriesCount,
                                                                       stillUsed ) );
    preview.setExamples( list );
    return preview;
  }

  @Override
  public @Nullable GUID executeDelete( HashMap<String, String> params ) throws ServerDataException
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();
    // The list is built and filtered the same way as in getPreview, so the delete covers the
    // entries the preview showed if nothing changed in between.
    List<LocationVO> deactivatedLocations = LocationManager.getInstance().getAll( false );
    deactivatedLocations.removeIf( location -> !location.isDeleted() );

    UserManager userManager = UserManager.getInstance();
    // Affected users are reset to the location field's default value before any location is
    // removed.
    Integer defaultValue = HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
    // Each matching user gets its own updateUserData call, and each call writes only the location
    // field.
    Set<GUID> users = findUsersUsingOneOfLocations( deactivatedLocations );
    users.forEach( userId -> userManager.updateUserData( userId,
                                                         MutableUserData.of( HDUsersAndGroups.FIELD_LOCATION_ID,
                                                                             defaultValue ) ) );

    List<@Nonnull MaintenanceDeactivatedLocationCleanupExtension> instances =
                                                                            spm.get( MaintenanceDeactivatedLocationCleanupExtension.class );
    for( MaintenanceDeactivatedLocationCleanupExtension instance : instances )
    {
      // Each extension cleans up its widgets before the locations are removed.
      instance.cleanUpWidgetsStillUsingOneOfLocations( deactivatedLocations );
    }

    // An SQLException stops the loop, and locations already removed stay removed.
    for( LocationVO loc : deactivatedLocations )
    {
      try
      {
        // Locations are removed in list order; unlike categories, no parent-before-child ordering
        // is applied here.
        LocationManager.getInstance().remove( loc.getId() );
      }
      catch( SQLException e )
      {
        throw new ServerDataException( e );
      }
    }

    // No GUID is returned, so the caller gets null after a successful run.
    return null;
  }

  /**
   * Users are returned as a set of GUIDs, so the preview counts each matching user once.
   */
  private Set<GUID> findUsersUsingOneOfLocations( List<LocationVO> deactivatedLocations )
  {
    OrSearchExpression or = new OrSearchExpression();
    for( LocationVO locationVO : deactivatedLocations )
    {
      // One Equals condition per location id, combined with OR, so a user matches if their
      // location is any of the deactivated ones.
      or.add( new SearchCondition( HDUsersAndGroups.FIELD_LOCATION_ID.getKey(),
                                   SearchCondition.SearchTermOperator.Equals,
                                   locationVO.getId() ) );
    }
    SearchCommand searchCommand = new SearchCommand( or );
    // The search runs on the user manager's search engine, not on the location data, so it finds
    // users by their stored location id.
    return UserManager.getInstance().getSearchEngine().simpleSearch( searchCommand );
  }

  private String getLocationDisplayName()
  {
    // The title and the description both use this label.
    return HDUsersAndGroups.FIELD_LOCATION_ID.getLabel();
  }
}
