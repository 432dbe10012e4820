// Stand-in for the platform's mail address parsing, written from the program's calls; not the maker's code.
package com.inet.mail.api;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

/**
 * Parses mail addresses.
 */
public class EmailAddressUtils {

    /**
     * Parses one address, such as "Name &lt;a@b.c&gt;" or "a@b.c".
     * @param address the text
     * @param onError gets the error if the text isn't a valid address; may throw
     * @return the address, or null if the text is empty or invalid
     */
    @Nullable
    public InternetAddress getEmailAddress( String address, Consumer<AddressException> onError ) {
        if( address == null || address.trim().isEmpty() ) {
            return null;
        }
        try {
            InternetAddress result = new InternetAddress( address.trim(), true );
            result.validate();
            return result;
        } catch( AddressException e ) {
            if( onError != null ) {
                onError.accept( e );
            }
            return null;
        }
    }
}
