// Stand-in for the platform's mail provider profile (OAuth providers are outside services; none is configured), written from the program's calls; not the maker's code.
package com.inet.mail.api.profiles;

import javax.annotation.Nullable;

import com.inet.mail.api.MailAuthenticationMethod;

/**
 * The settings of a mail provider that is logged into with OAuth. No OAuth provider can be reached from this
 * installation, so there are no profiles and {@link #XOAUTH2} is off.
 */
public class MailProfile {

    /** Whether OAuth profiles are used. */
    public static final boolean XOAUTH2 = false;

    private final String oauthProvider;
    private final String imapHost;
    private final String imapPort;
    private final String imapScopes;
    private final MailAuthenticationMethod authenticationMethod;

    private MailProfile( String oauthProvider, String imapHost, String imapPort, String imapScopes, MailAuthenticationMethod authenticationMethod ) {
        this.oauthProvider = oauthProvider;
        this.imapHost = imapHost;
        this.imapPort = imapPort;
        this.imapScopes = imapScopes;
        this.authenticationMethod = authenticationMethod;
    }

    /**
     * @param provider the name of the provider
     * @return the profile, or null as no OAuth provider is configured
     */
    @Nullable
    public static MailProfile getProfile( String provider ) {
        return null;
    }

    /**
     * @return the OAuth provider
     */
    public String getOauthProvider() {
        return oauthProvider;
    }

    /**
     * @return the IMAP host
     */
    public String getImapHost() {
        return imapHost;
    }

    /**
     * @return the IMAP port
     */
    public String getImapPort() {
        return imapPort;
    }

    /**
     * @return the OAuth scopes of IMAP
     */
    public String getImapScopes() {
        return imapScopes;
    }

    /**
     * @return the authentication method
     */
    public MailAuthenticationMethod getAuthenticationMethod() {
        return authenticationMethod;
    }
}
