/*
 * A data-care task that removes every asset whose "archived" search field equals
 * SearchTagArchived.TRUE. getPreview runs that search to count the matches and builds up to six
 * example entries from the front of the results. executeDelete runs the same search again and
 * physically deletes each hit through the asset manager's maintenance API. Both methods get the
 * manager through getAssetManager, which subclasses can override.
 */
package com.inet.helpdesk.plugins.inventory.server.maintenance.datacare;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.maintenance.AssetPreviewEntry;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.search.SearchTagArchived;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCarePreview;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.PreviewEntry;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Datacare task for deleting archived devices.
 */
public class ArchivedDeviceDataCareTask implements DataCareTask {

  public static final I18nMessages MSG = new I18nMessages(
          "com.inet.helpdesk.plugins.inventory.server.maintenance.datacare.i18n.LanguageResources",
          ArchivedDeviceDataCareTask.class );

  @Override
  public @Nonnull String getExtensionName() {
    return "datacare.archiveddevices";
  }

  @Override
  public String getTitle() {
    return MSG.getMsg("datacare.archiveddevices.title");
  }

  @Override
  public String getDescription() {
    return MSG.getMsg("datacare.archiveddevices.description");
  }

  @Override
  public int getPriority() {
    return 121;
  }

  @Override
  public DataCarePreview getPreview( HashMap<String, String> parameters ) throws ServerDataException {
    AssetManager assetManager = getAssetManager();
    IndexSearchEngine<GUID> searchEngine = assetManager.getSearchEngine();

    // The search result is copied into an ArrayList so that IDs can be removed from the front
    // while examples are picked.
    List<GUID> devices = new ArrayList<>( searchEngine.simpleSearch( new SearchCommand( new SearchExpression[] {
            new SearchCondition( "archived", SearchCondition.SearchTermOperator.Equals,
                    SearchTagArchived.TRUE ) } ) ) );
    // The size is taken before any removal, so the message reports every match, not only the
    // examples.
    int size = devices.size();

    ArrayList<PreviewEntry<?>> examples = new ArrayList<>();

    // The loop stops after six examples or when the IDs run out. IDs whose asset lookup returns
    // null are skipped, so fewer than six examples can appear even with six or more matches.
    while( examples.size() < 6 && devices.size() > 0 ) {
      AssetView asset = assetManager.getAsset( devices.remove( 0 ) );
      if( asset == null ) {
        continue;
      }
      examples.add( AssetPreviewEntry.generateEntryFromAsset( asset ) );
    }

    DataCarePreview preview = new DataCarePreview();
    // The message key depends on the count: 0 matches selects "nopreview", and any positive count
    // selects "preview", with the count as argument.
    preview.setPreviewMsg( MSG.getMsg( size > 0 ? "datacare.archiveddevices.preview"
                                                        : "datacare.archiveddevices.nopreview",
            size ) );
    preview.setExamples( examples );
    return preview;
  }

  @Override
  public @Nullable GUID executeDelete( HashMap<String, String> parameters ) {
    AssetManager assetManager = getAssetManager();
    IndexSearchEngine<GUID> searchEngine = assetManager.getSearchEngine();

    // The search runs again at delete time, so it deletes whatever is archived at that moment,
    // which may differ from the preview.
    Set<GUID> devices = searchEngine.simpleSearch( new SearchCommand( new SearchExpression[] {
            new SearchCondition( "archived", SearchCondition.SearchTermOperator.Equals,
                    SearchTagArchived.TRUE ) } ) );
    for( GUID device : devices ) {
      assetManager.maintenance().physicallyDeleteDevice( device );
    }
    // Always returns null.
    return null;
  }

  /**
   * @return asset manager to use.
   */
  protected AssetManager getAssetManager() {
    return AssetManager.getInstance();
  }
}
