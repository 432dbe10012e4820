/*
 * Defines the user language field, a select over language IDs of at most two characters with "xx"
 * as default. Options and search map data both come from getLanguages. getLanguages caches one
 * ID-to-name map per client thread locale and, on a miss, reads the language table through the
 * plugin's ConnectionFactory. Names are localized to the thread locale where the JDK knows the
 * code, else taken from the database. A failed load yields an empty map that is not cached, so the
 * next call tries again.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.cache.MemoryStoreMap;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * IDREF - Sprache
 */
public class FieldLanguage extends HDUserField<String> implements HasSelectOptions
{

  /**
   * the key
   */
  public static final String KEY = "language";
  /**
   * The default value
   */
  public static final String DEFAULT_VALUE = "xx";
  /**
   * sql statement
   */
  private static final String SQL_LANGUAGES = "SELECT * FROM tblSprachen";

  /**
   * One map per locale because the names are rendered for the locale they were loaded under.
   */
  private static final MemoryStoreMap<Locale, Map<String, String>> LANGUAGES_CACHE = new MemoryStoreMap<>( 60, false );

  /**
   * Creates a new FieldLanguage-Object
   */
  public FieldLanguage()
  {
    super( KEY, DEFAULT_VALUE, FieldTypeFactory.custom() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull FieldType<String> createFieldType()
  {
    return new FieldTypeSelect_String( KEY, () -> getLabel(), this )
    {

      @Override
      public SearchTag createSearchTag( Supplier<String> labelProvider, @Nonnull FieldTypeFactory fieldTypeFactory )
      {
        // Search priority 100; the map data serves IDs as keys and localized names as values.
        return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( KEY, SearchDataType.StringMap, false, TextSearchTokenizer.DEFAULT, 100,
                                                                                  () -> HDFieldDisplayNameProvider.getStaticDisplayNameForUserField(
                                                                                  KEY ),
                                                                                  true )
        {
          /**
           * {@inheritDoc}
           */
          @Override
          public @Nonnull Map<String, String> getMapData()
          {
            return getLanguages();
          }
        } );
      }

    };
  }

  /**
   * Load the languages from all identifiers and descriptions from the database.
   *
   * @return map with the identifier as key and the description as value, or null if loading failed
   */
  private static HashMap<String, String> loadLanguagesFromDatabase()
  {
    ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    HashMap<String, String> languages = new HashMap<>();
    try( Connection con = connectionFactory.getConnection();
          Statement st = con.createStatement();
          ResultSet rs = st.executeQuery( SQL_LANGUAGES ) )
    {
      while( rs.next() )
      {
        String sprache = rs.getString( "Sprache" );
        String sprID = rs.getString( "SprID" );
        // try to get the display name, otherwise use the name from the database
        String displayName = new Locale( sprID ).getDisplayName( ClientLocale.getThreadLocale() );
        // Only a real translation replaces the database name; the case-insensitive compare detects
        // the code coming back as is.
        if( !sprID.equalsIgnoreCase( displayName ) )
        {
          sprache = displayName;
        }
        // A repeated ID overwrites the earlier row.
        languages.put( sprID, sprache );
      }
    }
    catch( Exception ex )
    {
      // On failure no map is returned, so an incomplete result is never cached.
      HDLogger.error( ex );
      // Rows read before the error are discarded together with the map.
      return null;
    }
    return languages;
  }

  /**
   * @return A map with short name for lookup and value for all available languages.
   */
  private static @Nonnull Map<String, String> getLanguages()
  {
    // The thread locale decides which cached map is used and in which language the names appear.
    Locale locale = ClientLocale.getThreadLocale();
    Map<String, String> languages = LANGUAGES_CACHE.get( locale );
    if( languages == null )
    {
      HashMap<String, String> loaded = loadLanguagesFromDatabase();
      if( loaded == null )
      {
        return Collections.emptyMap();
      }
      // The map is cached as unmodifiable so callers cannot change the shared copy.
      languages = Collections.unmodifiableMap( loaded );
      LANGUAGES_CACHE.put( locale, languages );
    }
    return languages;
  }

  @Override
  public void validate( String value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    // IDs are at most two characters long, which the default "xx" fits.
    BasicFieldValidation.throwIfLengthExceedsLimit( value, 2 );
  }

  @Override
  public List<SelectOption> getSelectOptions( boolean includeDeleted )
  {
    // Order follows HashMap iteration, so the options have no fixed order.
    return getLanguages().entrySet().stream().map( e -> new SelectOption( e.getKey(), e.getValue() ) ).toList();
  }
}
