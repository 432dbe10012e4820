package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.id.GUID;
import com.inet.mail.api.SecurityUtils;
import com.inet.mail.api.profiles.MailProfile;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration of an e-mail box
 */
@JsonData
public class EmailAccount {

    /**
     * a unique id of the mail account
     */
    private String id;

    /**
     * The name of the oauth provider
     */
    private String provider;

    /**
     * The refresh token for the oauth provider
     */
    private String refreshToken;
    
    /**
     * Misspelled old name of the refresh token
     * 
     * @deprecated The Variable should be no longer used since {@link #refreshToken} is the new name
     */
    @Deprecated
    private transient String refeshToken;

    /**
     * Account (made of name + server: name@server)
     */
    private String account;

    /**
     * The password of the account (encrypted)
     */
    private String password;

    /**
     * The mail address from
     */
    private String from;

    /**
     * The name from
     */
    private String fromName;

    /**
     * The category for the Account
     */
    private String category = "";
    
    /**
     * The id of the category
     */
    private Integer categoryId = -1;

    /** The mask of the needed bundles in the e-mails */
    private String noBundles = "*";

    /** The template for the mail message */
    private String template;
    
    /** error message of account */
    private String errorMessage;
    
    /**
     * The host of the server
     */
    private String host;

    /**
     * The port
     */
    private int port;

    /**
     * Which Protocol the Server use
     */
    private EmailProtocol protocol = EmailProtocol.IMAP;

    /**
     * Which SSL used
     */
    private boolean ssl;

    /**
     * eMails from unknown Sender cancel the ticket creation
     */
    private boolean createDomain = true;

    /**
     * eMails from existing unknown Sender cancel the ticket creation
     */
    private boolean newUser = true;

    /**
     * Priority of the Ticket
     */
    private int priority;

    /**
     * Directory on the hard disk
     */
    private String directory;

    /**
     * resID for this Account
     */
    private int resID;
    
    /**
     * Prevent PLAIN authentication mechanism with clear password from client
     */
    private boolean preventPlainAuth = true;
    
    /**
     * Prevent NTLM authentication mechanism
     */
    private boolean preventNtlmAuth;
    
    /**
     * The guid of the user who will be set as owner, if the sender could not be found 
     */
    private GUID fallbackOwnerGUID;
    
    /**
     * Flag to decine whether this email account is only used to address existing tickets
     */
    private boolean onlyAcceptEmailsForExistingTickets;

    /**
     * Email address of this mail account
     */
    private String accountEmailAddress;

    /**
     * Mark if this email account is deactivated
     */
    private boolean deactivated;
    

    /**
     * Set the mail account id
     *
     * @param id the a unique mail account id
     */
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * Gets the mail account id
     * 
     * @return the account id, maybe null
     */
    public String getID() {
        return id;
    }

    /**
     * Set the provider of the oauth authentication 
     *
     * @param provider name of the provider
     */
    public void setProvider(@Nullable String provider) {
        this.provider = provider;
    }

    /**
     * Gets the provider of the oauth authentication 
     * 
     * @return the name of the provider, maybe null
     */
    public @Nullable String getProvider() {
        return provider;
    }
    
    /**
     * Set the refresh token of this account 
     *
     * @param refreshToken the token
     */
    public void setRefreshToken(@Nullable String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Gets the refresh token of this account 
     * 
     * @return the refresh token, maybe null if no oauth is used
     */
    public @Nullable String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Set the account, format "user@server"
     *
     * @param account the account
     */
    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Gets the account, format "user@server"
     *
     * @return the account
     */
    public String getAccount() {
        return account;
    }

    /**
     * Sets the already encoded password of the account
     *
     * @param password the encoded password
     */
    public void setPasswordEncoded(String password) {
        this.password = password;
    }

    /**
     * Gets the password of the account (encrypt)
     *
     * @return the password
     */
    public String getPasswordEncoded() {
        return password;
    }

    /**
     * Sets the password of the account, encrypt it
     *
     * @param password the password
     */
    public void setPasswordDecoded(String password) {
        if (password == null) {
            password = "";
        }
        this.password = SecurityUtils.encodePassword(password.toCharArray());
    }

    /**
     * Gets the password of the account
     *
     * @return the password
     */
    public String getPasswordDecoded() {
        if (password == null || password.length() == 0) {
            return "";
        }
        String pwd = this.password;

        /*
         * Newer version of password encoding may use "encodePassword" which creates Base64 String. 
         * See if the input is a valid Base64-String and decode it
         */
        try {
            pwd = new String(Base64.getDecoder().decode(this.password.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            HDLogger.debug("Password was not Base64.");
        }
        
        // a leading \u0001 marks the char based encoding
        if (pwd.charAt(0) == '\u0001') { 
            char[] chars = pwd.toCharArray();
            
            // decode the rest of the array via xor
            for (int i = 1; i < chars.length; i++) {
                chars[i] ^= 0x24;
            }
            return new String(chars, 1, chars.length - 1);
            
        }
        // decode for old passwords
        byte[] bytes = pwd.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= 0x24;
        }
        return new String(bytes);
    }

    /**
     * Set the From-Field to sent the mail
     *
     * @param from The mail address from
     */
    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Gets the From-Field
     *
     * @return The mail address from
     */
    public String getFrom() {
        return from;
    }

    /**
     * Sets the name from
     *
     * @param name name from
     */
    public void setFromName(String name) {
        this.fromName = name;
    }

    /**
     * Gets the name from
     *
     * @return The name of from
     */
    public String getFromName() {
        return fromName;
    }

    /**
     * The mask of the needed bundles in the e-mails
     *
     * @param noBundles The mask of bundles
     */
    public void setNoBundles(String noBundles) {
        this.noBundles = noBundles;
    }

    /**
     * The mask of the needed bundles in the e-mails
     *
     * @return The mask of bundles
     */
    public String getNoBundles() {
        return noBundles;
    }

    /**
     * Sets the template for the mail message
     *
     * @param template The template for the mail message
     */
    public void setTemplate(String template) {
        this.template = template;
    }

    /**
     * Gets the template for the mail message
     *
     * @return the template
     */
    public String getTemplate() {
        return template;
    }
    
    /**
     * Set an error message, if there was an error, or set it back to null
     * 
     * @param errorMessage the error message of this account
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    /**
     * Get the error message of this account
     * 
     * @return error message if exists, null otherwise
     */
    public String getErrorMessage() {
    	return this.errorMessage;
    }

    /**
     * Set the port of the account server
     *
     * @param port The port of the server
     */
    public void setPort(String port) {
        try {
            this.port = ((port == null || port.isEmpty()) ? 0 : Integer.parseInt(port));
        } catch (Exception e) {
            HDLogger.error(e);
        }
    }

    /**
     * Gets the port of the account server
     *
     * @return The port of the server
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Sets the host of the account server
     *
     * @param host The host of the server
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Gets the host of the account server
     *
     * @return The host of the server
     */
    public String getHost() {
        return this.host;
    }

    /**
     * Sets the protocol of the account server
     *
     * @param protocol The protocol of the server
     */
    public void setProtocol(String protocol) {
        if ("true".equals(protocol) || "".equals(protocol)) { // old value for IMAP
            protocol = EmailProtocol.IMAP.name();

        } else if ("false".equals(protocol)) { // old value for POP3
            protocol = EmailProtocol.POP3.name();
        }
        try {
            this.protocol = EmailProtocol.valueOf(protocol);
        } catch (Exception e) {
            HDLogger.error(e);
        }
    }

    /**
     * Gets the protocol of the account server
     *
     * @return the protocol of the server
     */
    public EmailProtocol getProtocol() {
        return this.protocol;
    }

    /**
     * Get the protocol for connecting.
     *
     * @return The {@link EmailProtocol}.
     */
    public EmailProtocol getEffectiveProtocol() {
        if (MailProfile.XOAUTH2 && MailProfile.getProfile(provider) != null) {
            return EmailProtocol.IMAP;
        }

        return protocol;
    }

    /**
     * Set if the mail account server use SSL
     *
     * @param ssl true its SSL, false other
     */
    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    /**
     * Gets if the account server use SSL
     *
     * @return true its SSL, false other
     */
    public boolean getSSL() {
        return this.ssl;
    }

    /**
     * Set if the new user is automatically created
     *
     * @param createDomain true automatically created, false NOT
     */
    public void setCreateDomain(boolean createDomain) {
        this.createDomain = createDomain;
    }

    /**
     * Gets if a new user is automatically created
     *
     * @return true automatically created, false NOT
     */
    public boolean getCreateDomain() {
        return this.createDomain;
    }

    /**
     * Set the new user should be created or need a Ticket from the answer
     *
     * @param newUser new user is NOT allowed, false NOT
     */
    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    /**
     * Get it a new user is allowed
     *
     * @return new user is NOT allowed, false NOT
     */
    public boolean getNewUser() {
        return this.newUser;
    }

    /**
     * Set the Priority of the ticket
     *
     * @param priority the priority of the ticket
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Gets the priority of the ticket
     *
     * @return the priority of the ticket
     */
    public int getPriority() {
        return this.priority;
    }

    /**
     * the resID for this account
     *
     * @param resID the id of the resubmission trigger
     */
    public void setResID(int resID) {
        this.resID = resID;
    }

    /**
     * Gets the resid for this account
     *
     * @return the id for this account
     */
    public int getResID() {
        return this.resID;
    }
    
    public boolean getPreventPlainAuth() {
        return preventPlainAuth;
    }

    public void setPreventPlainAuth(boolean preventPlainAuth) {
        this.preventPlainAuth = preventPlainAuth;
    }

    public boolean getPreventNtlmAuth() {
        return preventNtlmAuth;
    }

    public void setPreventNtlmAuth(boolean preventNtlmAuth) {
        this.preventNtlmAuth = preventNtlmAuth;
    }
    
    public GUID getFallbackOwnerGUID() {
        return newUser ? null : fallbackOwnerGUID;
    }
    
    public void setFallbackOwnerGUID(GUID fallbackOwnerGUID) {
        this.fallbackOwnerGUID = fallbackOwnerGUID;
    }

    /**
     * Sets whether this email account is only used to address existing tickets
     */
    public void setOnlyAcceptEmailsForExistingTickets(boolean onlyForExistingTickets) {
        this.onlyAcceptEmailsForExistingTickets = onlyForExistingTickets;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) { 
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EmailAccount that = (EmailAccount) o;
        if (createDomain != that.createDomain) {
            return false;
        }
        if (newUser != that.newUser) {
            return false;
        }
        if (port != that.port) {
            return false;
        }
        if (priority != that.priority) {
            return false;
        }
        if (resID != that.resID) {
            return false;
        }
        if (ssl != that.ssl) {
            return false;
        }
        if (!Objects.equals(provider, that.provider)) {
            return false;
        }
        if (!Objects.equals(account, that.account)) {
            return false;
        }
        if (!Objects.equals(category, that.category)) {
            return false;
        }
        if (!Objects.equals(directory, that.directory)) {
            return false;
        }
        if (!Objects.equals(from, that.from)) {
            return false;
        }
        if (!Objects.equals(fromName, that.fromName)) {
            return false;
        }
        if (!Objects.equals(host, that.host)) {
            return false;
        }
        if (!Objects.equals(noBundles, that.noBundles)) {
            return false;
        }
        if (!Objects.equals(password, that.password)) {
            return false;
        }
        if (protocol != that.protocol) {
            return false;
        }
        if (!Objects.equals(template, that.template)) {
            return false;
        }
        if (preventPlainAuth != that.preventPlainAuth) {
            return false;
        }
        if (preventNtlmAuth != that.preventNtlmAuth) {
            return false;
        }
        if (!Objects.equals(fallbackOwnerGUID, that.fallbackOwnerGUID)) {
            return false;
        }
        if (!Objects.equals(onlyAcceptEmailsForExistingTickets, that.onlyAcceptEmailsForExistingTickets)) {
            return false;
        }
        return deactivated == that.deactivated;
    }

    @Override
    public int hashCode() {
        int result = Objects.hashCode(provider);
        result = 31 * result + Objects.hashCode(account);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (fromName != null ? fromName.hashCode() : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + (noBundles != null ? noBundles.hashCode() : 0);
        result = 31 * result + (template != null ? template.hashCode() : 0);
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + port;
        result = 31 * result + (protocol != null ? protocol.hashCode() : 0);
        result = 31 * result + (ssl ? 1 : 0);
        result = 31 * result + (createDomain ? 1 : 0);
        result = 31 * result + (newUser ? 1 : 0);
        result = 31 * result + priority;
        result = 31 * result + (directory != null ? directory.hashCode() : 0);
        result = 31 * result + resID;
        result = 31 * result + (preventPlainAuth ? 1 : 0);
        result = 31 * result + (preventNtlmAuth ? 1 : 0);
        result = 31 * result + (fallbackOwnerGUID != null ? fallbackOwnerGUID.hashCode() : 0);
        result = 31 * result + (onlyAcceptEmailsForExistingTickets ? 1 : 0);
        result = 31 * result + (deactivated ? 1 : 0);
        return result;
    }

    /**
     * @return the categoryId of the mail account. Will be sourced from
     * {@link CategoryManager} if this value is not yet set.
     */
    public Integer getCategoryId() {
        if (category != null && categoryId.intValue() == -1) {
            try {
                categoryId = CategoryManager.getInstance().findOrCreateCategory(category, true);
                category = null; // remove not required names
            } catch (SQLException e) {
                HDLogger.error(e);
            }
        }
        return categoryId;
    }

    /**
     * Set the ticket category for this mail account
     * 
     * @param id the category id
     */
    public void setCategoryId(Integer id) {
        this.categoryId = id;
        this.category = null;
    }

    public boolean isOnlyAcceptEmailsForExistingTickets() {
        return onlyAcceptEmailsForExistingTickets;
    }

    public @Nullable String getAccountEmailAddress() {
        return accountEmailAddress;
    }

    public void setAccountEmailAddress(String accountEmailAddress) {
        this.accountEmailAddress = accountEmailAddress;
    }

    public boolean isDeactivated() {
        return deactivated;
    }

    public void setDeactivated(boolean deactivated) {
        this.deactivated = deactivated;
    }

    /**
     * @return a human-readable string identifying this mail account
     */
    public @Nonnull String getDisplayString() {
        String oAuthProvider = getProvider();
        return getAccount() + '@' + (oAuthProvider != null ? oAuthProvider : getHost());
    }
}
