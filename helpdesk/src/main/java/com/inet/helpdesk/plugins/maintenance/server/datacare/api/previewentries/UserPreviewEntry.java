/*
 * Turns a user with no remaining relations into a preview entry. The display name becomes the
 * title, an image URL keyed by account id becomes the icon, and detail rows follow a fixed list of
 * user fields in order. Array values are joined with commas; every other value is converted by the
 * located field's type, and empty results are skipped.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.api.previewentries;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.PreviewEntry;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Preview entity for users
 */
@JsonData
public class UserPreviewEntry extends PreviewEntry<MaintenanceConnector.UnrelatedUser>
{
  /**
   * Sets the order of the detail rows. User fields missing from this list are never shown.
   */
  private static final List<Field> ORDER_FIELDS = Arrays.asList( Field.USERDATA_USERNAME, Field.USERDATA_LASTNAME,
                                                                 Field.USERDATA_FIRSTNAME, Field.USERDATA_LOCATION_DISPLAYNAME,
                                                                 Field.USERDATA_GROUP_DISPLAYNAME,
                                                                 Field.USERDATA_TELEPHONE, Field.USERDATA_ROOM,
                                                                 Field.USERDATA_DEPARTMENT, Field.USERDATA_EMAIL,
                                                                 Field.USERDATA_COSTCENTRE );
  /**
   * Fill the object with the given data
   * 
   * @param data to retrieve data from.
   */
  @Override
  public UserPreviewEntry from( MaintenanceConnector.UnrelatedUser data ) throws ServerDataException
  {
    setTitle( data.getDisplayName() );
    // The icon points at a maintenance request that serves the account's image, with round=true
    // and the account id in the query.
    String bytes = "maintenance/?method=getrecoveryenableduserimage&round=true&accountid=" + data.getUserAccountID().toString();
    setIcon( bytes );
    ArrayList<LocalizedKey> details = new ArrayList<>();
    for( Field field : ORDER_FIELDS )
    {
      Object value = data.getValue( field, field.getClassType() );
      if( value == null )
      {
        continue;
      }
      com.inet.field.Field<Object> locatedField = HDFieldLocator.getFieldForOldDbField( field );
      if( locatedField == null )
      {
        // it is not a supported field
        continue;
      }
      String key = locatedField.getLabel();
      // An array value such as group names is joined into one row, e.g. A and B become "A, B". An
      // empty array adds no row.
      if( value instanceof String[] groups )
      {
        if( groups.length == 0 )
        {
          continue;
        }
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < groups.length; i++ )
        {
          if( i != 0 )
          {
            sb.append( ", " );
          }
          sb.append( groups[i] );
        }
        details.add( new LocalizedKey( key, sb.toString() ) );
      }
      else
      {
        // Any non-array value goes through its field type's display conversion. A null or empty
        // result skips the row.
        value = locatedField.getFieldType().getDisplayValue( value );
        if( value == null || value.toString().length() == 0 )
        {
          continue;
        }
        details.add( new LocalizedKey( key, value.toString() ) );
      }
    }
    setDetails( details );
    return this;
  }
}
