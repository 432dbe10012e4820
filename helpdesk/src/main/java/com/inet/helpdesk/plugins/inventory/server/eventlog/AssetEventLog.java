/*
 * Defines the asset lifecycle events. Each constant writes itself to the event log registered
 * under "asset". The message is looked up as "eventlog." plus the constant name, in the JVM
 * default locale, and takes a count and a comma-separated list of changed field labels. The
 * asset's id and name go along as the entry's data.
 */
package com.inet.helpdesk.plugins.inventory.server.eventlog;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.id.GUID;
import com.inet.logging.EventLog;

import java.util.List;
import java.util.Locale;

/**
 * Event log messages for assets
*/
public enum AssetEventLog
{
  AssetCreated,

  AssetChanged,

  AssetDeleted,

  AssetArchived,

  AssetUnarchived;

  /**
   * The key "asset" is the same name that AssetEventLogDescription returns as its extension name.
   */
  private static final EventLog<AssetEventLog> EVENT_LOG = EventLog.register( "asset" );

  /*package*/static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.plugins.inventory.server.eventlog.i18n.LanguageResources", AssetEventLog.class );

  /**
   * Log this event message
   *
   * @param asset the asset
   */
  public void log( final AssetView asset )
  {
    // Without a list of changed fields, the message gets a count of 0 and a null parameter.
    log( asset, null );
  }

  /**
   * Log this event message
   *
   * @param asset the asset
   * @param changed the list of changed fields or <code>null</code>
   */
  public void log( final AssetView asset, List<AssetField<Object>> changed )
  {
    StringBuilder param;
    int count;
    // For example, changed fields labelled "Name" and "Type" give the parameter "Name, Type" and a
    // count of 2. An empty list gives an empty parameter and a count of 0.
    if( changed != null )
    {
      param = new StringBuilder();
      count = 0;
      for( AssetField<Object> assetField : changed )
      {
        if( param.length() > 0 )
        {
          param.append( ", " );
        }
        param.append( assetField.getLabel() );
        count++;
      }
    }
    else
    {
      param = null;
      count = 0;
    }
    // Uses the server's default locale, not any user's, so every log entry is written in a single
    // language.
    String msg = MSG.getMsg( Locale.getDefault(), "eventlog." + name(), count, param );
    GUID id = asset.getId();
    String name = asset.getName();
    EVENT_LOG.log( this, msg, null, new Object[]{ id, name } );
  }
}
