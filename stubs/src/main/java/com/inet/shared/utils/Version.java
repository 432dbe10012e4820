package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Wrapper for a version
 */
@InternalApi
public class Version implements Comparable<Version> {

    private String version;
    private int    major;
    private int    minor;
    private int    build;
    private int    microBuild;

    /**
     * Parsed once when the class loads; a missing property gives the "null" version.
     */
    private static Version javaVersion = new Version( System.getProperty( "java.version" ) );


    /**
     * Create a new instance
     *
     * @param version the version as a string with the format "x.y.z" or "x.y.z.q" or similar. Invalid chars (like RC1
     *            or beta5) will be ignored after the major version.
     */
    public Version( String version )
    {
        if( version == null )
        {
            // A null version keeps the text "null" and leaves every part at 0.
            this.version = String.valueOf( version );
            return;
        }
        this.version = version;
        // The trailing dot ends the last number, so it is parsed like the others; "1.2" yields
        // major 1 and minor 2.
        version = version.trim() + '.';
        for( int i = 0, idx = 0, part = 0; i < version.length(); i++ )
        {
            char ch = version.charAt( i );
            if( !Character.isDigit( ch ) )
            {
                String str = version.substring( idx, i );
                int value;
                try
                {
                    value = Integer.parseInt( str );
                }
                catch( NumberFormatException e )
                {
                    // "${...}" means unspecified value
                    if( str.isEmpty() && version.substring( i ).matches( "\\$\\{.+\\}.*?" ) )
                    {
                        // A "${...}" placeholder sorts above every numeric value.
                        value = Integer.MAX_VALUE;
                    }
                    else
                    {
                        // Empty parts and numbers too large for int count as 0; "1..2" has minor
                        // 0.
                        value = 0;
                    }
                }
                switch( part )
                {
                    case 0:
                        major = value;
                        break;
                    case 1:
                        minor = value;
                        break;
                    case 2:
                        build = value;
                        break;
                    case 3:
                        // Only four parts are read, so text after the fourth is ignored.
                        microBuild = value;
                        return;
                }
                part++;
                idx = i + 1;
                // Any separator other than a dot stops parsing after storing its part; "1.8.0_292"
                // gives 1, 8, 0, and microBuild stays 0.
                if( ch != '.' )
                {
                    return;
                }
            }
        }
    }


    /**
     * Is this version the same or higher.
     *
     * @param ref reference
     * @return true if this is the same or higher than ref
     */
    public boolean isHigherOrEquals( Version ref )
    {
        return compareTo( ref ) >= 0;
    }


    /**
     * Is this version the higher
     *
     * @param ref reference
     * @return true if this is the higher than ref
     */
    public boolean isHigherThan( Version ref )
    {
        return compareTo( ref ) > 0;
    }


    @Override
    public int compareTo( Version ref )
    {
        if( major != ref.major )
        {
            // Parts are never negative, so this difference cannot overflow and keeps its sign.
            return major - ref.major;
        }
        if( minor != ref.minor )
        {
            return minor - ref.minor;
        }
        if( build != ref.build )
        {
            return build - ref.build;
        }
        return microBuild - ref.microBuild;
    }


    /**
     * Get the major version
     *
     * @return the version
     */
    public int getMajor()
    {
        return major;
    }


    /**
     * Get the minor version
     *
     * @return the version
     */
    public int getMinor()
    {
        return minor;
    }


    /**
     * Get the build version
     *
     * @return the version
     */
    public int getBuild()
    {
        return build;
    }


    /**
     * Get the micro build of the version
     * 
     * @return the version
     */
    public int getMicroBuild()
    {
        return microBuild;
    }


    /**
     * Get the complete version as string.
     *
     * @return the version as string
     */
    @Override
    public String toString()
    {
        return version;
    }


    /**
     * The version of the used java.
     *
     * @return the java version
     */
    @Nonnull
    public static Version getJavaVersion()
    {
        return javaVersion;
    }
}
