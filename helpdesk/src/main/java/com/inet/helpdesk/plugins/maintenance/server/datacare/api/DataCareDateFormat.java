package com.inet.helpdesk.plugins.maintenance.server.datacare.api;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Return a date format based on the client locale.
 */
public class DataCareDateFormat
{

  private final static String language_de = new Locale("de").getLanguage();

  private final static String language_en = new Locale("en").getLanguage();

  private static final String format_en = "MM/dd/yyyy";

  private static final String format_de = "dd.MM.yyyy";


  /**
   * Method to return a date format based on the client locale.
   *
   * @param clientLocale The clientes locale
   * @return The corresponding SimpleDateFormat.
   */
  public static DateFormat getDateFormat(Locale clientLocale)
  {
    // A new SimpleDateFormat is built on every call, so callers never share one instance. Only the
    // language part of the locale is compared, so de_CH and de_DE both get dd.MM.yyyy. The locale
    // must not be null.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
    if (clientLocale.getLanguage().equals(language_de)) {
      simpleDateFormat.applyPattern(format_de);
    } else if (clientLocale.getLanguage().equals(language_en)) {
      simpleDateFormat.applyPattern(format_en);
    } else {
      // Any language other than German or English falls back to the German day-first pattern.
      simpleDateFormat.applyPattern(format_de);
    }
    return simpleDateFormat;
  }
}
