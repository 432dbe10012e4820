// Stand-in for the platform's error code, written from the program's calls; not the maker's code.
package com.inet.error;

/**
 * An error code with a number.
 */
public interface ErrorCode {

    /**
     * @return the number of the error code
     */
    int getErrorCodeNumber();

    /**
     * Throws any error, checked or not, without wrapping it.
     * @param th the error
     * @return never returns; the declared type lets callers write {@code throw ErrorCode.throwAny( ex )}
     */
    static RuntimeException throwAny( Throwable th ) {
        ErrorCode.<RuntimeException>throwUnchecked( th );
        return null;
    }

    @SuppressWarnings( "unchecked" )
    private static <E extends Throwable> void throwUnchecked( Throwable th ) throws E {
        throw (E)th;
    }
}
