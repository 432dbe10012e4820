package com.inet.helpdesk.i18n;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * This is a encapsulation of a {@link I18nMessages}.
 */
public class LocalizationImpl implements Localization
{

  private I18nMessages languageResource = null;

  private final Locale currentLocale;

  private static Localization STATIC_INSTANCE = null;

  private TranslationTextConnector connector;

  /**
   * Creates a localization for the given locale.
   * 
   * @param currentLocale The current locale. If null then the system default locale is used.
   */
  public LocalizationImpl( Locale currentLocale )
  {
    // A null locale falls back to the JVM default, so currentLocale is never null.
    if( currentLocale == null )
    {
      currentLocale = Locale.getDefault();
    }
    this.currentLocale = currentLocale;
  }

  /**
   * Creates a localization for the given locale.
   * 
   * @param currentLocale The current locale. If null then the system default locale is used.
   * @param connector to load the translations from the database
   */
  public LocalizationImpl( Locale currentLocale, TranslationTextConnector connector )
  {
    if( currentLocale == null )
    {
      currentLocale = Locale.getDefault();
    }
    this.currentLocale = currentLocale;
    // Without a connector, the database translation lookup returns null.
    this.connector = connector;
  }

  /**
   * Returns a static instance during runtime. For example for static formating.
   * This instance is useful if no instance of the Localization interface is available.
   * 
   * @return Instance
   */
  public static Localization getStaticInstance()
  {
    // This instance is created lazily with the default locale at first use. It has no connector,
    // so plugin-based translations from it return null.
    if( STATIC_INSTANCE == null )
    {
      STATIC_INSTANCE = new LocalizationImpl( Locale.getDefault() );
    }
    return STATIC_INSTANCE;
  }

  /**
   * Erstellt eine {@link Format} Instanz, die dem übergebenen Muster entspricht.
   * 
   * @param type Format Muster.
   * @return Format Instanz.
   * @see com.inet.helpdesk.core.model.general.Localization#getFormatInstance(int, java.util.Locale)
   */
  @Override
  public Format getFormatInstance( int type )
  {
    return getFormatInstance( type, this.currentLocale );
  }

  /**
   * Erstellt eine {@link Format} Instanz, die dem übergebenen Muster entspricht.
   * 
   * @param type Format Muster.
   * @param locale The Locale.
   * @return Format Instanz.
   * @see com.inet.helpdesk.core.model.general.Localization#getFormatInstance(int, java.util.Locale)
   */
  @Override
  public Format getFormatInstance( int type, Locale locale )
  {
    Format format = null;
    // Unknown codes, including 14, return null. Codes 12 and 13 ignore the locale argument. Codes
    // 9 to 11 read their pattern from this instance's bundle, not from the locale argument.
    switch( type )
    {
      case 1 :
        format = DateFormat.getDateInstance( DateFormat.SHORT, locale );
        break;

      case 2 :
        format = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
        break;

      case 3 :
        format = DateFormat.getDateInstance( DateFormat.LONG, locale );
        break;

      case 4 :
        format = DateFormat.getDateInstance( DateFormat.FULL, locale );
        break;

      case 5 :
        format = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
        break;
      case 6 :
        format = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
        break;

      case 7 :
        format = DateFormat.getTimeInstance( DateFormat.FULL, locale );
        break;

      case 8 :
        format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
        break;

      case 9 :
        // If the bundle lookup fails, the message ID itself becomes the pattern.
        format = new SimpleDateFormat( getTranslation( "DatumZeitPatternKurz" ), locale );
        break;

      case 10 :
        format = new SimpleDateFormat( getTranslation( "DatumZeitPattern" ), locale );
        break;

      case 11 :
        format = new SimpleDateFormat( getTranslation( "DatumZeitPatternYear" ), locale );
        break;
      case 12 :
        format = NumberFormat.getIntegerInstance();
        break;

      case 13 :
        format = new DecimalFormat();
        break;
      case 15 :
        format = NumberFormat.getPercentInstance( locale );
        break;

      case 16 :
        format = new MinuteFormat();
        break;
    }
    return format;
  }

  /**
   * Returns a translation based on the information from the database, NOT from the locale files.
   * 
   * @param pluginID the plugin generating the message
   * @param textKey the key to the message
   * @return translation
   */
  @Override
  public String getTranslation( String pluginID, String textKey )
  {
    if( connector == null )
    {
      return null;
    }
    try
    {
      Map<String, String> texts = connector.getTranslationTexts( pluginID, textKey );
      // The lookup order is the current locale's language, then the JVM default language, then
      // "$key$". A database error yields "!key!" instead.
      String displayName = texts.get( getCurrentLocale().getLanguage() );
      if( displayName != null )
      {
        return displayName;
      }
      return texts.getOrDefault( Locale.getDefault().getLanguage(), '$' + textKey + '$' );
    }
    catch( SQLException e )
    {
      HDLogger.error( e );
      return "!" + textKey + '!';
    }
  }

  /**
   * Gibt den Übersetzungstext die angegebene ID zurück.
   * 
   * @param msgID Übersetzungs ID
   * @return Übersetzungstext
   */
  @Override
  public String getTranslation( String msgID )
  {
    if( languageResource == null )
    {
      loadResourceBundle();
    }

    return getTranslation( msgID, null, languageResource );
  }

  /**
   * Return the translated field.
   * 
   * @param field the field to get the name
   * @return the field name
   */
  @Override
  public String getTranslation( Field field )
  {
    // A language set ID of -1 means the field is translated from the resource bundle by its
    // language key. Other fields are looked up in the database under the "helpdesk" plugin.
    if( field.getLanguageSetID() == -1 )
    {
      if( field.getLanguageKey() != null )
      {
        return getTranslation( field.getLanguageKey() );
      }

      return null;
    }

    String translationKey = HDFieldLocator.getTranslationKeyForOldField( field );

    return getTranslation( "helpdesk", translationKey );
  }

  /**
   * Gibt die Übersetzung zu übergebener ID und zu übergebenen Übersetzungs Paramtern zurück.
   * Diese werden an Definierte Positionen in der Übersetzung eingefüllt.
   * Beispiel : Übersetzung "Passwort gültig bis {0, date, yyyy-MM-dd}."
   * 
   * @param msgID Übersetzungs ID
   * @param msgParameter Übersetzungs Parameter
   * @param resBun ResourceBundle in der die Übersetzung gesucht wird
   * @return Übersetzungstext
   */
  @Override
  public String getTranslation( String msgID, Object[] msgParameter, I18nMessages resBun )
  {
    // Starting from the ID means any failure below returns the raw ID.
    String msg = msgID;

    if( resBun == null )
    {
      if( languageResource == null )
      {
        loadResourceBundle();
      }

      resBun = languageResource;
    }

    try
    {
      // The message is fetched without arguments and formatted only when parameters are given.
      // Without parameters, placeholders stay literal.
      msg = resBun.getMsg( currentLocale, msg, new Object[0] );

      if( msgParameter != null )
      {
        msg = MessageFormat.format( msg, msgParameter );
      }
    }
    catch( Exception e )
    {
      HDLogger.error( e.getMessage() );
    } // Fange auf FALLS Resourcenbundle nicht gefunden wird.

    return msg;
  }

  /**
   * Lädt das Resource Bundle mit den Übersetzungen.
   */
  private void loadResourceBundle()
  {
    try
    {
      // On failure, languageResource stays null and the next translation call retries the load.
      languageResource = new I18nMessages( "com.inet.helpdesk.i18n.Lang", this );
    }
    catch( Exception e )
    {
      HDLogger.error( e );
    }
  }

  @Override
  public Locale getCurrentLocale()
  {
    return currentLocale;
  }
}
