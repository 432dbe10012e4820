/*
 * Builds preview entries for locations from either a generic Entry or a LocationVO. Both overloads
 * set the same title, icon URL and optional comment detail, and differ only in how they read those
 * values.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.api.previewentries;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.PreviewEntry;
import com.inet.helpdesk.shared.model.Field;

import java.util.ArrayList;

/**
 * Preview entity for locations
 */
@JsonData
public class LocationPreviewEntry extends PreviewEntry<Entry>
{
  /**
   * Fill the object with the given data
   * 
   * @param data to retrieve data from.
   */
  @Override
  public LocationPreviewEntry from( Entry data ) throws ServerDataException
  {
    setTitle( data.getDisplayName() );
    // The icon path embeds the location id and requests size 64, e.g. id 7 gives
    // images/data/5/7?size=64.
    setIcon( "images/data/5/" + data.getId() + "?size=64" );
    ArrayList<LocalizedKey> details = new ArrayList<>();
    // The comment is read with a null default, so a location without a comment ends up with an
    // empty detail list rather than a blank row.
    Object value = data.getData( Field.LOCATION_COMMENT, null );
    if (value != null) {
      details.add( new LocalizedKey( Field.LOCATION_COMMENT.getKey(), value.toString() ) );
    }
    setDetails( details );
    return this;
  }

  /**
   * Fill the object with the given locationVO
   *
   * @param data to retrieve data from.
   */
  public LocationPreviewEntry from( LocationVO data )
  {
    setTitle( data.getDisplayValue() );
    setIcon( "images/data/5/" + data.getId() + "?size=64" );
    ArrayList<LocalizedKey> details = new ArrayList<>();
    // Same rule as the Entry overload: with no comment there is no detail row. The shared label
    // key makes both forms display alike.
    Object value = data.getComment();
    if (value != null) {
      details.add( new LocalizedKey( Field.LOCATION_COMMENT.getKey(), value.toString() ) );
    }
    setDetails( details );
    return this;
  }
}
