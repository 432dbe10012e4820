/*
 * Turns the raw topX setting into a positive int, accepting integral numbers or numeric strings
 * and falling back to 5 for anything missing, fractional, non-finite, unparseable or not positive.
 */
package com.inet.helpdesk.dashboard.widgets;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared handling for the topX widget setting.
 */
final class LongestOpenTicketWidgetSettings
{
    private LongestOpenTicketWidgetSettings()
    {
    }

    static int getConfiguredTopX( @Nonnull Map<String, Object> settings )
    {
        return normalizeTopX( settings.get( "topX" ) );
    }

    static int normalizeTopX( @Nullable Object configuredTopX )
    {
        Integer topX = parseWholeNumber( configuredTopX );
        // Example: null or "1.5" parse to null and give 5; "0" parses to 0 and becomes 5 through
        // the int overload.
        return topX != null ? normalizeTopX( topX.intValue() ) : 5;
    }

    static @Nullable Integer parseWholeNumber( @Nullable Object configuredTopX )
    {
        if( configuredTopX instanceof Number )
        {
            double topX = ((Number)configuredTopX).doubleValue();
            // A Number passes only if its double value is finite and integral: 4.0 gives 4, while
            // 4.5 or NaN give null.
            if( !Double.isFinite( topX ) || topX != Math.floor( topX ) )
            {
                return null;
            }
            return ((Number)configuredTopX).intValue();
        }
        if( configuredTopX instanceof String )
        {
            try
            {
                // Surrounding whitespace is trimmed first, so " 7 " gives 7; text that does not
                // parse gives null.
                double topX = Double.parseDouble( ((String)configuredTopX).trim() );
                if( !Double.isFinite( topX ) || topX != Math.floor( topX ) )
                {
                    return null;
                }
                return (int)topX;
            }
            catch( NumberFormatException ignored )
            {
                return null;
            }
        }
        return null;
    }

    private static int normalizeTopX( int configuredTopX )
    {
        return configuredTopX > 0 ? configuredTopX : 5;
    }
}
