package com.inet.helpdesk.plugins.attachments.shared;

import java.util.List;

/**
 * Contains some util methods for validating input.
 */
public class ValidationUtils {

    /**
     * Throws an exception if the given object was null
     * 
     * @param object the object to verify as exists.
     * @param objectName the name of the object. Is necessary for the exception.
     * @throws IllegalArgumentException if the given object was null.
     */
    public static void throwExceptionIfNull( Object object, String objectName ) {
        // The message carries a trailing space.
        if( object == null ) {
            throw new IllegalArgumentException( objectName + " must not be null " );
        }
    }

    /**
     * Throws an exception if the given object was null or empty after
     * calling {@link String#trim()}
     * 
     * @param object the object to verify as non-empty.
     * @param objectName the name of the object. Is necessary for the exception.
     * @throws IllegalArgumentException if the given String was not valid.
     */
    public static void throwExceptionIfNullOrEmptyAfterTrim( String object, String objectName ) {
        // trim() removes only characters up to U+0020. A string of other whitespace, such as a
        // no-break space, passes.
        if( object == null || object.trim().isEmpty() ) {
            throw new IllegalArgumentException( objectName + " must not be null, contain only whitespaces or be empty" );
        }
    }

    /**
     * Throws an exception if the given object was null or negative.
     * 
     * @param object the number to verify as non-null and not negative.
     * @param objectName the name of the object. Is necessary for the exception.
     * @throws IllegalArgumentException if the given Number was null or negative.
     */
    public static void throwExceptionIfNullOrNegative( Number object, String objectName ) {
        // Compares intValue(), so fractions are cut toward zero first. For example, -0.5 becomes 0
        // and is accepted.
        if( object == null || object.intValue() < 0 ) {
            throw new IllegalArgumentException( objectName + " must not be null or negative" );
        }
    }

    /**
     * Throws an exception if the given value was not greater than zero.
     * 
     * @param value the number to verify greater than zero
     * @param valueName the name of the object. Is necessary for the exception.
     * @throws IllegalArgumentException if the given number is less than one
     */
    public static void throwExceptionIfNotGreaterThanZero( long value, String valueName ) {
        // Zero is rejected as well. Only values of 1 and above pass.
        if( value <= 0 ) {
            throw new IllegalArgumentException( valueName + " must not be negative or zero" );
        }
    }

    /**
     * Throws an exception if the given value is less than zero.
     * 
     * @param value the number to verify as not negative
     * @param valueName the name of the object. Is necessary for the exception.
     * @throws IllegalArgumentException
     *             if the given number is less than zero
     */
    public static void throwExceptionIfNegative( int value, String valueName ) {
        // Unlike throwExceptionIfNotGreaterThanZero, zero passes here.
        if( value < 0 ) {
            throw new IllegalArgumentException( valueName + " must not be negative" );
        }
    }

    /**
     * Throws an exception if one of the elements of the given list is null.
     * 
     * @param <T> the class of elements that are expected to be in the list.
     * @param list the list to test all elements of
     * @param listName the name of the object. Is necessary for the exception.
     * @throws IllegalArgumentException if one of the elements is null.
     */
    public static <T> void throwExceptionIfListContainsNull( List<T> list, String listName ) {
        // A null list fails with NullPointerException, not IllegalArgumentException. An empty list
        // passes.
        for( T element : list ) {
            if( element == null ) {
                throw new IllegalArgumentException( "list " + listName + " must not contain elements which are null" );
            }
        }
    }

    /**
     * Throws an exception if the given list is empty.
     * 
     * @param <T> the class of elements that are expected to be in the list.
     * @param list the list to test as non-empty
     * @param listName the name of the object. Is necessary for the exception.
     * @throws IllegalArgumentException if the given list is empty
     */
    public static <T> void throwExceptionIfListIsEmpty( List<T> list, String listName ) {
        // A null list fails with NullPointerException, not IllegalArgumentException.
        if( list.isEmpty() ) {
            throw new IllegalArgumentException( "list " + listName + " must not be empty" );
        }
    }
}
