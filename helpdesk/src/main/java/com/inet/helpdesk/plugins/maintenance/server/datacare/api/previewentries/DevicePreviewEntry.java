/*
 * Turns a device entry into a preview entry by setting a title and a device-type icon path, then
 * building labelled detail rows from a fixed list of device fields. Labels come from field
 * information in the thread locale's language. Dates use the data care date format, and the price
 * uses currency formatting. Fields with no value, or an empty formatted value, are left out.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.api.previewentries;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareDateFormat;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.PreviewEntry;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Wrapper class for a device (asset).
 */
@JsonData
public class DevicePreviewEntry extends PreviewEntry<Entry>
{

  /**
   * Fixed display order of the detail rows; only these eight fields can appear, each at most once.
   */
  private static final List<Field> ORDER_FIELDS = Arrays.asList( Field.DEVICEDATA_TYPE_DISPLAYNAME, Field.DEVICEDATA_LOCATION_DISPLAYNAME,
                                                                 Field.DEVICEDATA_ROOM, Field.DEVICEDATA_SERIALNUMBER,
                                                                 Field.DEVICEDATA_PLANTNUMBER, Field.DEVICEDATA_COSTCENTRE,
                                                                 Field.DEVICEDATA_PURCHASEDATE, Field.DEVICEDATA_PRICE );

  /**
   * Creates a new DevicePreviewEntry from a Device entry
   *
   * @param value the device entry
   * @return this object
   * @throws ServerDataException can't create the device preview entry
   */
  @Override
  public DevicePreviewEntry from( Entry value ) throws ServerDataException
  {
    setTitle( value.getDisplayName() );
    // The icon path ends with the device type value, or 0 when the entry holds none, giving for
    // example "images/devicetype/0".
    setIcon( "images/devicetype/" + value.getData( Field.DEVICEDATA_TYPE, 0 ) );

    // The date format and the field labels below both follow the locale bound to the current
    // thread.
    final DateFormat dateTimeInstance = DataCareDateFormat.getDateFormat( ClientLocale.getThreadLocale() );
    final ServerDataConnector serverDataConnector = ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class );
    final FieldInformation fieldInformation = serverDataConnector.getFieldInformation( ClientLocale.getThreadLocale().getLanguage() );
    final ArrayList<LocalizedKey> details = new ArrayList<>();
    for( Field field : ORDER_FIELDS )
    {
      // A null default lets absent fields be skipped before any label lookup or formatting.
      Object v = value.getData( field, null );
      if( v == null )
      {
        continue;
      }

      String key = fieldInformation.getFieldDisplayName( field.name() );
      if( v instanceof Date )
      {
        v = dateTimeInstance.format( v );
      }
      if( field == Field.DEVICEDATA_PRICE )
      {
        // Uses NumberFormat's default-locale currency instance rather than the thread locale.
        v = NumberFormat.getCurrencyInstance().format( v );
      }

      // Runs after formatting so that values whose text is empty, such as a blank room string, are
      // also dropped.
      if( v == null || v.toString().length() == 0 )
      {
        continue;
      }

      details.add( new LocalizedKey( key, v.toString() ) );
    }

    setDetails( details );
    return this;
  }

}
