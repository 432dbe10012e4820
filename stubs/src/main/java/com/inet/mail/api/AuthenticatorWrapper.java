// Stand-in for the platform's mail authenticator, written from the program's calls; not the maker's code.
package com.inet.mail.api;

import java.util.function.Supplier;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

/**
 * Gives jakarta.mail the password (or OAuth token) from a supplier each time it logs in.
 */
public class AuthenticatorWrapper extends Authenticator {

    private final Supplier<String> passwordFactory;

    /**
     * @param passwordFactory gives the password
     */
    public AuthenticatorWrapper( Supplier<String> passwordFactory ) {
        this.passwordFactory = passwordFactory;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication( getDefaultUserName(), passwordFactory.get() );
    }
}
