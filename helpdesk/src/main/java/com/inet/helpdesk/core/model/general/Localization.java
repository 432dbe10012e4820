package com.inet.helpdesk.core.model.general;

import com.inet.classloader.I18nMessages;

import java.text.Format;
import java.util.Locale;

/**
 *  Localization for Core
 *  
 */
public interface Localization
{

    /**
     * Immer einen leeren <code>String</code>
     */
    public static final int NONE = 0;

    /**
     * Date only:
     * 10-Nov-2009
     */
    public static final int DATE_SHORT = 1;

    /**
     * Date only:
     * 10. Nov 2009
     */
    public static final int DATE_MEDIUM = 2;

    /**
     * Date only:
     * 10. November 2009
     */
    public static final int DATE_LONG = 3;

    /**
     * Date only:
     * Sonntag, 10. November 2009
     */
    public static final int DATE_COMPLETE = 4;

    /**
     * Date/Time: 
     * 23:59
     */
    public static final int TIME_SHORT = 5;

    /**
     * Date/Time: 
     * 23:59:59
     */
    public static final int TIME_MEDIUM = 6;

    /**
     * Date/Time: 
     * 23:59:59 +0800
     */
    public static final int TIME_COMPLETE = 7;

    /**
     * Date/Time: 
     * 10.11.2009 23:59
     */
    public static final int DATE_TIME_SHORT = 8;

    /**
     * Date/Time: 
     * 10. Nov 2009 23:59:59
     */
    public static final int DATE_TIME_MEDIUM = 9;

    /**
     * Date/Time: 
     * Sonntag, 10. November 2009 23:59:59 +0800
     */
    public static final int DATE_COMPLETE_TIME_DISPLAYABLE = 10;

    /**
     * date only: 
     * <DateTimeFormatter>
     * <Pattern>dd.MM.yy</Pattern>
     * </DateTimeFormatter>
     * 
     * @see Localization#getFormatInstance(int)
     */
    public static final int DATE_COMPLETE_TIME_DISPLAYABLE_YEAR = 11;

    /**
     * Numbers:
     * 1.234.567,89
     */
    public static final int NUMBER = 12;

    /**
     * Decimal:
     * 1.234.567,89
     */
    public static final int DECIMAL = 13;

    /**
     * Nummbers:
     * 1.234.567,89 €
     */
    public static final int CURRENCY = 14;

    /**
     * Nummbers:
     * 123,456,789%
     */
    public static final int PERCENT = 15;

    /** Nummbers:
     * <tt>Format</tt> für 1:22 Std
     */
    public static final int HOURS_AND_MINUTES = 16;

    /**
     * Try to get translation from Network+, then WebDesk.
     * 
     * @param msgID	message id
     * @return the translation
     */
    public String getTranslation( String msgID );

    /**
     * Get translation from a specific module. For WebDesk core pass null as module.
     * 
     * @param msgID			message id
     * @param arguments		arguments for the message
     * @param translations	translations of the specified module
     * @return the translation
     */
    public String getTranslation( String msgID, Object[] arguments, I18nMessages translations );

    /**
     * type is one of the constants above, from NONE (0) to HOURS_AND_MINUTES (16).
     */
    public Format getFormatInstance( int type );

    /**
     * Same as the one-argument form, but it formats for the given locale instead of the current
     * one.
     */
    public Format getFormatInstance( int type, Locale locale );

    public Locale getCurrentLocale();

    /**
     * Get translation with arguments. Not supported by default.
     * 
     * @param msgID		message id
     * @param params	arguments for the message
     * @return the translation
     */
    public default String getTranslation( String msgID, Object... params )
    {
        // Implementations must override this to support varargs translation. A call with only a
        // message id still resolves to the one-argument method, because Java prefers a fixed-arity
        // match over varargs. A call passing an Object[] and an I18nMessages resolves to the
        // three-argument method.
        throw new UnsupportedOperationException();
    }
}
