/*
 * Defines a user field holding a user import identifier as text, empty by default and limited to
 * 50 characters. Its custom string type builds a search tag. The tag's map data lists every user
 * import known to the DataImportConnector plugin, keyed by import UID with the import name as
 * display text. Null input to getValidOrDefaultValue becomes the empty default.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * The import name.
 * 
 *
 */
public class FieldImportName extends HDUserField<String>
{

  /**
   * The key of this field.
   */
  public static final String KEY = "importname";

  /**
   * Create a new instance of this field.
   */
  public FieldImportName()
  {
    super( KEY, "", FieldTypeFactory.custom() );
  }

  @Override
  public @Nonnull FieldType<String> createFieldType()
  {
    return new FieldTypeString( getKey(), () -> getLabel() )
    {
      @Override
      public SearchTag createSearchTag( Supplier<String> displayname, @Nonnull FieldTypeFactory fieldTypeFactory )
      {
        // The tag goes through the factory so configured search-tag changes are applied on top of
        // these settings. GuidTokenizer is used because the map keys are import UIDs.
        return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(), SearchDataType.StringMap, true,
                                                        new GuidTokenizer(), 0, displayname, true )
        {

          @SuppressWarnings( "unchecked" )
          @Override
          public @Nonnull Map<? extends Comparable<?>, String> getMapData()
          {
            // The connector is looked up on every getMapData call, so the imports listed reflect
            // the current configuration.
            DataImportConnector cn = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
            UserImportConfigInfoMap imports = cn.getUserImports();
            Map<String, String> result = new HashMap<>();
            for( UserImportConfigInfo info : imports.values() )
            {
              // If two imports share a UID, only the later name is kept.
              result.put( info.getUid(), info.getName() );
            }
            // The cast is unchecked because a Map<String, String> is returned as the wildcard key
            // type; String keys are Comparable, so it holds.
            return (Map<? extends Comparable< ? >, String>)result;
          }

          @Override
          public boolean showAlsoNonMapValues()
          {
            // Values with no matching import are still shown, for example a UID no longer among
            // the configured imports.
            return true;
          }
        } );
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValidOrDefaultValue( String value, GUID entryID )
  {
    if( value == null )
    {
      return "";
    }
    return super.getValidOrDefaultValue( value, entryID );
  }

  @Override
  public void validate( String value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfLengthExceedsLimit( value, 50 );
  }
}
