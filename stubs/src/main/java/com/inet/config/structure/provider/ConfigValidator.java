// Stand-in for the platform's validator of configuration values, written from the program's calls; not the maker's code.
package com.inet.config.structure.provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Pattern;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ConfigValidationMsg.Type;

/**
 * Checks values of a configuration dialog and adds a message for each problem.
 */
public class ConfigValidator {

    private static final Pattern           EMAIL = Pattern.compile( "[^@\\s<>,;]+@[^@\\s<>,;]+" );

    private final ArrayList<ConfigValidationMsg> messages;

    private final ConfigStructureSettings        settings;

    /**
     * @param messages the messages to add to
     * @param settings the values of the dialog
     */
    public ConfigValidator( ArrayList<ConfigValidationMsg> messages, ConfigStructureSettings settings ) {
        this.messages = messages;
        this.settings = settings;
    }

    private void invalid( String key, String msg ) {
        messages.add( new ConfigValidationMsg( Type.Invalid, msg, key ) );
    }

    /**
     * @param key a key name
     * @return true if the value is not empty
     */
    public boolean checkNotEmpty( String key ) {
        String value = settings.getValue( key );
        if( value == null || value.trim().isEmpty() ) {
            invalid( key, "The value must not be empty." );
            return false;
        }
        return true;
    }

    /**
     * @param key a key name
     * @param min the least length
     * @param max the greatest length
     * @return true if the length of the value is in the range
     */
    public boolean validateStringLength( String key, int min, int max ) {
        String value = settings.getValue( key );
        int length = value == null ? 0 : value.length();
        if( length < min || length > max ) {
            invalid( key, "The length of the value must be between " + min + " and " + max + "." );
            return false;
        }
        return true;
    }

    /**
     * @param key a key
     * @param min the least length
     * @param max the greatest length
     * @return true if the length of the value is in the range
     */
    public boolean validateStringLength( ConfigKey key, int min, int max ) {
        return validateStringLength( key.getKey(), min, max );
    }

    /**
     * @param key a key
     * @param min the least value
     * @param max the greatest value
     * @return true if the value is a whole number in the range
     */
    public boolean validateNumberRange( ConfigKey key, long min, long max ) {
        return validateNumberRange( key.getKey(), settings.getValue( key ), min, max );
    }

    /**
     * @param key a key name
     * @param value the value
     * @param min the least value
     * @param max the greatest value
     * @return true if the value is a whole number in the range
     */
    public boolean validateNumberRange( String key, String value, long min, long max ) {
        try {
            long number = Long.parseLong( value == null ? "" : value.trim() );
            if( number >= min && number <= max ) {
                return true;
            }
        } catch( NumberFormatException e ) {
            // reported below
        }
        invalid( key, "The value must be a whole number between " + min + " and " + max + "." );
        return false;
    }

    /**
     * @param key a key name
     * @param value the value
     * @param min the least value
     * @param max the greatest value
     * @param unit the name of the unit
     * @return true if the value is a number in the range
     */
    public boolean validateUnitNumberRange( String key, String value, double min, double max, String unit ) {
        try {
            double number = Double.parseDouble( value == null ? "" : value.trim() );
            if( number >= min && number <= max ) {
                return true;
            }
        } catch( NumberFormatException e ) {
            // reported below
        }
        invalid( key, "The value must be a number between " + min + ' ' + unit + " and " + max + ' ' + unit + "." );
        return false;
    }

    /**
     * @param key a key
     * @param min the least value
     * @param max the greatest value
     * @param unit the name of the unit
     * @return true if the value is a whole number in the range
     */
    public boolean validateUnitNumberRangeWholeNumbers( ConfigKey key, long min, long max, String unit ) {
        String value = settings.getValue( key );
        try {
            long number = Long.parseLong( value == null ? "" : value.trim() );
            if( number >= min && number <= max ) {
                return true;
            }
        } catch( NumberFormatException e ) {
            // reported below
        }
        invalid( key.getKey(), "The value must be a whole number between " + min + ' ' + unit + " and " + max + ' ' + unit + "." );
        return false;
    }

    /**
     * @param email an email address, empty is allowed
     * @param key the key of the property
     * @return true if the address is valid or empty
     */
    public boolean validateEmail( String email, String key ) {
        if( email == null || email.trim().isEmpty() || EMAIL.matcher( email.trim() ).matches() ) {
            return true;
        }
        invalid( key, "Invalid email address: " + email );
        return false;
    }

    /**
     * @param key a key whose value lists email addresses, separated by comma, semicolon or white space
     * @return true if all addresses are valid
     */
    public boolean validateEmails( ConfigKey key ) {
        String value = settings.getValue( key );
        boolean valid = true;
        if( value != null ) {
            for( String email : value.split( "[,;\\s]+" ) ) {
                valid &= validateEmail( email, key.getKey() );
            }
        }
        return valid;
    }

    /**
     * @param key a key whose value is an http or https URL, empty is allowed
     * @return true if the URL is valid or empty
     */
    public boolean validateHttpURL( ConfigKey key ) {
        String value = settings.getValue( key );
        if( value == null || value.trim().isEmpty() ) {
            return true;
        }
        try {
            URI uri = new URI( value.trim() );
            String scheme = uri.getScheme();
            if( ("http".equalsIgnoreCase( scheme ) || "https".equalsIgnoreCase( scheme )) && uri.getHost() != null ) {
                return true;
            }
        } catch( Exception e ) {
            // reported below
        }
        invalid( key.getKey(), "Invalid URL: " + value );
        return false;
    }

    /**
     * Adds the hint that a restart is needed if the values differ.
     * @param key the key
     * @param oldValue the old value
     * @param newValue the new value
     */
    public void checkNeedRestart( ConfigKey key, String oldValue, String newValue ) {
        if( !Objects.equals( oldValue, newValue ) ) {
            messages.add( new ConfigValidationMsg( Type.Warning, "The change takes effect after a restart of the server.", key.getKey() ) );
        }
    }
}
