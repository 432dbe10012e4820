/*
 * An automatic setup step that drops an asset's room, cost center and location values where they
 * equal the matching values of the asset's owner account. It is pending only when the
 * configuration value geraete.vererbung is "true" in any letter case. Its migration version
 * depends on the last migrated helpdesk version. execute walks every asset ID in the
 * AssetDataCache under a privileged scope, posts a running count as progress, and sends at most
 * one update per asset, holding only the fields to clear.
 */
package com.inet.helpdesk.plugins.inventory.server.plugin.setup;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.internal.AssetDataCache;
import com.inet.helpdesk.plugins.inventory.server.internal.AssetManagerImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Removes the values of room, costcenter and location of assets if they match the values of the assigned owner
 */
public class MigrateInheritableFieldsStep extends AutoSetupStep
{

  public static final StepKey KEY = new StepKey( "migrateinheritableFields" );

  /**
   * A field rather than a local because the progress lambda reads it, and a lambda may capture
   * only effectively final locals. The lambda reads the field when the message is fetched, so it
   * can show a later count than when it was posted.
   */
  private int numOfCheckedAssets;

  @Override
  public StepKey stepKey( )
  {
    return KEY;
  }

  @Override
  public String getStepDisplayName( )
  {
    return AssetManager.MSG.getMsg( "setup.database.migrateinheritance" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> AssetManager.MSG.getMsg( "setup.database.migrateinheritance.info" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPendingTasks( )
  {
    Configuration c = ConfigurationManager.getInstance().getCurrent();
    // A null value or any value other than "true" means no pending work.
    return "true".equalsIgnoreCase( c.get( "geraete.vererbung" ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable Version getMigrationVersion( )
  {
    // Returns null when the recorded helpdesk version is below 23.10, as with 22.10. When no
    // helpdesk version is recorded, or it is 23.10 or later, 23.10 is returned.
    Version lastMigratedHDVersion = getLastMigratedVersionOf( "helpdesk" );
    if( lastMigratedHDVersion != null && new Version( "23.10" ).isHigherThan( lastMigratedHDVersion ) )
    {
      // the last migrated helpdesk version is older than 23.10
      return null;
    }
    else
    {
      return new Version( "23.10" );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    // The cast requires AssetManager's instance to be AssetManagerImpl; any other implementation
    // fails here with ClassCastException.
    AssetDataCache cache = ( (AssetManagerImpl)AssetManager.getInstance() ).getDataCache();
    // The counter is reset on every run, so the progress count starts at 1 each time.
    numOfCheckedAssets = 0;
    try (UserAccountScope scope = UserAccountScope.createPrivileged())
    {
      for( Iterator<GUID> iterator = cache.iterator(); iterator.hasNext(); )
      {
        GUID assetId = iterator.next();
        AssetView assetView = cache.get( assetId );
        numOfCheckedAssets++;
        getStepExecutionProgressListener().progressInfoUpdated( new StepExecutionProgressInfo( 0, () -> {
          return "Asset " + numOfCheckedAssets;
        } ) );

        // Assets that the cache returns as null, and assets without an owner, are counted but not
        // changed.
        if( assetView != null && assetView.getValue( AssetFields.FIELD_OWNER ) != null )
        {
          UserAccount owner = UserManager.getInstance().getUserAccount( assetView.getValue( AssetFields.FIELD_OWNER ) );
          // Owners whose account cannot be found are skipped, so their assets keep all three
          // values.
          if( owner != null )
          {
            MutableAssetData fieldsToDrop = new MutableAssetData();

            // Don't store the room if it matches the user
            if( Objects.equals( assetView.getValue( AssetFields.FIELD_ROOM ), owner.getValue( HDUsersAndGroups.FIELD_ROOM ) ) )
            {
              // Each field to clear is put with a null value. Objects.equals treats two nulls as
              // equal, so a field empty on both the asset and the owner is included as well.
              fieldsToDrop.put( AssetFields.FIELD_ROOM, null );
            }

            // Don't store the costcenter if it matches the user
            if( Objects.equals( assetView.getValue( AssetFields.FIELD_COSTCENTER ), owner.getValue( HDUsersAndGroups.FIELD_COST_CENTRE ) ) )
            {
              fieldsToDrop.put( AssetFields.FIELD_COSTCENTER, null );
            }

            // Don't store the location if it matches the user
            if( Objects.equals( assetView.getValue( AssetFields.FIELD_LOCATION ), owner.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ) ) )
            {
              fieldsToDrop.put( AssetFields.FIELD_LOCATION, null );
            }
            // Assets with no matching field cause no update call, and each other asset gets one
            // update carrying only the fields to clear.
            if( !fieldsToDrop.isEmpty() )
            {
              AssetManager.getInstance().updateAsset( assetId, fieldsToDrop );
            }
          }
        }
      }
    }
  }

  @Override
  public SetupStepPriority getPriority( )
  {
    return new SetupStepPriority( 5613 );
  }

}
