package com.inet.helpdesk.i18n;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.components.MinutenFormat;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Utility class to process translations and provide additional internationalization related information.
 */
public class LocalizationImpl implements Localization {

    /**
     * translations
     */
    public static final I18nMessages I18N = new I18nMessages("com.inet.helpdesk.i18n.LanguageResources", LocalizationImpl.class);

    private final Locale currentLocale;

    /**
     * Built at class initialization, so it keeps the default locale of that moment; a later
     * Locale.setDefault does not change it.
     */
    private static final Localization STATIC_INSTANCE = new LocalizationImpl(null);

    /**
     * Constructor.
     *
     * @param currentLocale preferred locale. If <code>null</code> then default locale is used.
     */
    public LocalizationImpl(Locale currentLocale) {
        // A null locale is replaced by the JVM default, so currentLocale is never null, which
        // getCurrentLocale promises.
        if (currentLocale == null) {
            currentLocale = Locale.getDefault();
        }
        this.currentLocale = currentLocale;
    }

    /**
     * Get static instance of localization util class, which uses the default locale.
     *
     * @return translate object.
     */
    public static Localization getStaticInstance() {
        return STATIC_INSTANCE;
    }

    /**
     * Get the Format object for this style
     *
     * @param type the style for the Format object
     * @return the requested Format object or <code>null</code> if the style is not defined
     */
    @Override
    public Format getFormatInstance(int type) {
        return getFormatInstance(type, currentLocale);
    }

    /**
     * Get the Format object for this style
     *
     * @param type   the style for the Format object
     * @param locale the locale for the format
     * @return the requested Format object or <code>null</code> if the style is not defined
     */
    @Override
    public Format getFormatInstance(int type, Locale locale) {
        Format format = null;

        // Any type code without a case below leaves format null, and null is returned.
        switch (type) {
            case DATE_SHORT:
                format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
                break;

            case DATE_MEDIUM:
                format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                break;

            case DATE_LONG:
                format = DateFormat.getDateInstance(DateFormat.LONG, locale);
                break;

            case DATE_COMPLETE:
                format = DateFormat.getDateInstance(DateFormat.FULL, locale);
                break;

            case TIME_SHORT:
                format = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
                break;

            case TIME_MEDIUM:
                format = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
                break;

            case TIME_COMPLETE:
                format = DateFormat.getTimeInstance(DateFormat.FULL, locale);
                break;

            case DATE_TIME_SHORT:
                format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                break;

            case DATE_TIME_MEDIUM:
                // This case and the two below take the pattern from a translation in currentLocale,
                // while the locale argument only affects the symbols, such as month names.
                format = new SimpleDateFormat(getTranslation("DatumZeitPatternKurz"), locale);
                break;

            case DATE_COMPLETE_TIME_DISPLAYABLE:
                format = new SimpleDateFormat(getTranslation("DatumZeitPattern"), locale);
                break;

            case DATE_COMPLETE_TIME_DISPLAYABLE_YEAR:
                format = new SimpleDateFormat(getTranslation("DatumZeitPatternYear"), locale);
                break;

            case NUMBER:
                format = NumberFormat.getIntegerInstance(locale);
                break;

            case DECIMAL:
                format = new DecimalFormat();
                break;

            case PERCENT:
                format = NumberFormat.getPercentInstance(locale);
                break;

            case HOURS_AND_MINUTES:
                format = new MinutenFormat();
                break;
        }

        return format;
    }

    /**
     * Get the translation text
     *
     * @param msgID the id of the translation text.
     * @return The translated text.
     */
    @Override
    public String getTranslation(String msgID) {
        // With null parameters the text skips MessageFormat, so quotes and braces in it stay as
        // written.
        return getTranslation(msgID, null, I18N);
    }

    /**
     * Get the translation text
     *
     * @param msgID     the id of the translation text.
     * @param msgParams replacement parameters. May be <code>null</code>
     * @return The translated text.
     */
    @Override
    public String getTranslation(String msgID, Object... msgParams) {
        return getTranslation(msgID, msgParams, I18N);
    }

    /**
     * Get the translation text
     *
     * @param msgID        the id of the translation text.
     * @param msgParameter replacement parameters. May be <code>null</code>.
     * @param resBun       the resource bundle to use. Strings not found in this bundle are looked up in the field
     *                     display names. If <code>null</code> the helpdesk resources are used.
     * @return The translated text.
     */
    @Override
    public String getTranslation(String msgID, Object[] msgParameter, I18nMessages resBun) {
        String msg = msgID;
        // A null bundle falls back to the helpdesk resources.
        if (resBun == null) {
            resBun = I18N;
        }
        try {
            // If the msgID does not exist in the resource bundle, fall back to the field display names.
            if (resBun.hasMsg(msg, currentLocale)) {
                msg = resBun.getMsg(currentLocale, msg);
                if (msgParameter != null) {
                    // Only texts found in the bundle are formatted here; the fallback below hands
                    // the parameters to the display-name provider instead.
                    msg = MessageFormat.format(msg, msgParameter);
                }
            } else {
                msg = HDFieldDisplayNameProvider.MSG.getMsg(currentLocale, msg, msgParameter);
            }
            return msg;
        } catch (Exception e) {
            // Any failure is logged but not thrown. The caller gets msg as it stood: the raw msgID
            // if the lookup failed, or the unformatted text if formatting failed.
            HDLogger.error(e.getMessage());
        }
        return msg;
    }

    /**
     * Get the current locale.
     *
     * @return current locale. Never <code>null</code>
     */
    @Override
    public Locale getCurrentLocale() {
        return currentLocale;
    }

}
