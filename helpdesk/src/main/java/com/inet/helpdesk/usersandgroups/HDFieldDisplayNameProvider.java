package com.inet.helpdesk.usersandgroups;

import com.inet.classloader.I18nMessages;
import com.inet.classloader.translations.TranslationKey;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.shared.model.Field;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.Scope;
import com.inet.usersandgroups.api.FieldDisplayNameProvider;

import java.util.Locale;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.plugin.ServerPluginManager;
import java.sql.SQLException;
import java.util.Map;

/**
 * Static lookups of display names, description texts and translation keys for user and ticket
 * fields from the helpdesk resource bundles.
 */
public class HDFieldDisplayNameProvider
{

  public static final String PLUGIN_ID = "helpdesk";

  public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.usersandgroups.i18n.LanguageResources", HDFieldDisplayNameProvider.class );

  /**
   * get the default (current thread ) resource bundle display name for a user field
   * 
   * @param fieldKey key
   * @return the localized display name or fieldKey if nothing is defined in the resource
   */
  public static String getStaticDisplayNameForUserField( String fieldKey )
  {
    // Uses the current thread's client locale.
    return FieldDisplayNameProvider.getDisplayNameFor( MSG, fieldKey );
  }

  /**
   * get the resource bundle display name for a user field for a locale
   * 
   * @param fieldKey key
   * @param locale locale
   * @return the localized display name or fieldKey if nothing is defined in the resource
   */
  public static String getStaticDisplayNameForUserField( String fieldKey, Locale locale )
  {
    // The scope sets the given locale for this one lookup. It is closed when the lookup returns or
    // throws.
    try (Scope s = ClientLocale.scope( locale ))
    {
      return FieldDisplayNameProvider.getDisplayNameFor( MSG, fieldKey );
    }
  }

  /**
   * Get the field display name key for the given field key.
   * 
   * @param fieldKey the field key
   * @return the field display name key
   */
  public static TranslationKey getFieldDisplayNameKey( String fieldKey )
  {
    // The language comes from the thread locale at call time. The resource key gets a "field."
    // prefix, so "department" becomes "field.department".
    return new TranslationKey( PLUGIN_ID, MSG.getBundle().getBaseBundleName(), ClientLocale.getThreadLocale().getLanguage(), "field." + fieldKey );
  }

  /**
   * Get the description of a user field.
   *
   * @param fieldKey the field key
   * @return the field display description
   */
  public static String getUserFieldDisplayDescription( String fieldKey )
  {
    // Looks up "field.<key>.description" in the user field bundle for the thread locale.
    return MSG.getMsg_( ClientLocale.getThreadLocale(), "field." + fieldKey + ".description", true );
  }

  /**
   * Get the description of a ticket field.
   *
   * @param fieldKey the field key
   * @return the field display description
   */
  public static String getTicketFieldDisplayDescription( String fieldKey )
  {
    // Same key pattern as for user fields, but looked up in the ticket bundle.
    return Tickets.MSG.getMsg_( ClientLocale.getThreadLocale(), "field." + fieldKey + ".description", true );
  }

  /**
   * get the default (current thread ) resource bundle display name for a ticket field
   * 
   * @param fieldKey key
   * @return the localized display name or fieldKey if nothing is defined in the resource
   */
  public static String getStaticTicketFieldDisplayName( String fieldKey )
  {
    return getStaticTicketFieldDisplayName( fieldKey, ClientLocale.getThreadLocale() );
  }

  /**
   * get the resource bundle display name for a ticket field for a locale
   * 
   * @param fieldKey key
   * @param locale locale
   * @return the localized display name or fieldKey if nothing is defined in the resource
   */
  public static String getStaticTicketFieldDisplayName( String fieldKey, Locale locale )
  {
    try (Scope s = ClientLocale.scope( locale ))
    {
      return FieldDisplayNameProvider.getDisplayNameFor( Tickets.MSG, fieldKey );
    }
  }

  /**
   * @deprecated use getLabel field instead
   * Get the display name for TICKETS_DB. This method is only for backward compatibility with the old ticket db fields.
   * 
   * @param oldField old ticket field
   * @return the display name
   */
  @Deprecated
  public static String getDisplayNameForOldField( Field oldField )
  {
    // Returns null when no current field maps to the old database field.
    com.inet.field.Field<?> field = HDFieldLocator.getFieldForOldDbField( oldField );
    if( field != null )
    {
      return field.getLabel();
    }
    return null;
  }

  /**
   * Get a display text for a field.
   *
   * @param field the field
   * @return the display text
   */
  public static String getDisplayNameForCustomField(com.inet.usersandgroups.api.Field<?> field) {
    TranslationTextConnector translationTextConnector = ServerPluginManager.getInstance()
        .getSingleInstance(TranslationTextConnector.class);
    try {
      // Translations are keyed by language code, for example "en" for Locale.ENGLISH.
      Map<String, String> translations = translationTextConnector.getTranslationTexts(PLUGIN_ID,
          HDFieldLocator.getTranslationKeyForNewField(field));
      // Lookup order: the language of the thread's client locale, then English. If neither
      // exists, "$key$" marks the missing translation.
      String translation = translations.get(ClientLocale.getThreadLocale().getLanguage());
      if (translation != null) {
        return translation;
      }
      return translations.getOrDefault(Locale.ENGLISH.getLanguage(), "$" + field.getKey() + "$");
    } catch (SQLException ex) {
      HDLogger.error("Could not load display name for field with key \"" + field.getKey()
          + "\" because of following problem:");
      HDLogger.error(ex);
    }
    // Reached only after a SQLException. "!key!" tells a load failure apart from a missing
    // translation, which shows as "$key$".
    return "!" + field.getKey() + "!";
  }

  /**
   * Get a display text for a field.
   *
   * @param key the key of the field
   * @return the display text
   */
  public static String getDisplayNameForField(String key) {
    return FieldDisplayNameProvider.getDisplayNameFor(MSG, key);
  }
}
