package com.inet.helpdesk.dashboard.widgets.util;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Time window used by reactive (drilldown) dashboard widgets.
 */
@JsonData
public enum TimeWindow
{
    // relative, today-anchored windows
    PREVIOUS_24_HOURS( "previous24Hours", -1 )

    ,
    /**
     * Hour windows are held as whole days: 48 hours is -2. The sign gives the direction, past or
     * future.
     */
    PREVIOUS_48_HOURS( "previous48Hours", -2 )

    ,
    PREVIOUS_72_HOURS( "previous72Hours", -3 )

    ,
    PREVIOUS_7_DAYS( "previous7Days", -7 )

    ,
    PREVIOUS_14_DAYS( "previous14Days", -14 )

    ,
    PREVIOUS_21_DAYS( "previous21Days", -21 )

    ,
    PREVIOUS_28_DAYS( "previous28Days", -28 )

    ,
    PREVIOUS_90_DAYS( "previous90Days", -90 )

    ,
    PREVIOUS_180_DAYS( "previous180Days", -180 )

    ,
    PREVIOUS_365_DAYS( "previous365Days", -365 )

    ,
    /**
     * "Any" is a finite offset of 36500 days, about 100 years of 365 days.
     */
    PREVIOUS_ANY( "previousAny", -36500 )

    ,
    NEXT_24_HOURS( "next24Hours", 1 )

    ,
    NEXT_48_HOURS( "next48Hours", 2 )

    ,
    NEXT_72_HOURS( "next72Hours", 3 )

    ,
    NEXT_7_DAYS( "next7Days", 7 )

    ,
    NEXT_14_DAYS( "next14Days", 14 )

    ,
    NEXT_21_DAYS( "next21Days", 21 )

    ,
    NEXT_28_DAYS( "next28Days", 28 )

    ,
    NEXT_90_DAYS( "next90Days", 90 )

    ,
    NEXT_180_DAYS( "next180Days", 180 )

    ,
    NEXT_365_DAYS( "next365Days", 365 )

    ,
    NEXT_ANY( "nextAny", 36500 );

    /**
     * This key is what fromKey matches. Renaming it makes stored keys fall back to
     * PREVIOUS_28_DAYS.
     */
    private final String key;

    private final int days;

    TimeWindow( @Nonnull String key, int days )
    {
        this.key = key;
        this.days = days;
    }

    /**
     * Translation key of the window label (e.g. {@code previous28Days}).
     *
     * @return the i18n key
     */
    public @Nonnull String getKey()
    {
        return key;
    }

    /**
     * Day offset relative to today (positive values point into the future, negative into the past).
     *
     * @return number of days
     */
    public int getDays()
    {
        return days;
    }

    /**
     * Looks up the {@link TimeWindow} for a translation key.
     *
     * @param key the i18n key
     * @return the matching time window or {@link #PREVIOUS_28_DAYS } as default
     */
    public static @Nonnull TimeWindow fromKey( @Nonnull String key )
    {
        // Linear scan over all constants. The first equal key wins.
        for( TimeWindow window : values() )
        {
            if( window.key.equals( key ) )
            {
                return window;
            }
        }
        // A key with no match, including null since String.equals(null) is false, yields this
        // default instead of an error.
        return PREVIOUS_28_DAYS; // default
    }

    /**
     * Returns the translation key for a given {@link TimeWindow}.
     *
     * @param window the time window to resolve
     * @return the i18n key
     */
    public static @Nonnull String toKey( @Nonnull TimeWindow window )
    {
        return window.getKey();
    }
}
