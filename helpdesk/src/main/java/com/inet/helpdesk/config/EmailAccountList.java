package com.inet.helpdesk.config;

import javax.annotation.Nonnull;

/**
 * List of the configured e-mail accounts
 */
public class EmailAccountList extends ConfigList<@Nonnull EmailAccount> {

    /**
     * Creates the list from its string value
     * 
     * @param str the string value
     * @return the list
     */
    public static EmailAccountList valueOf(String str) {
        return valueOf(str, EmailAccountList.class);
    }
    
    /**
     * Gets the account between the index 0 and size. ({@link ConfigList} saves only {@link EmailAccount}).
     * 
     * @param account nameHost full name and host (e.g. name@server)
     * @return the EmailAccount
     * @deprecated use {@link #getById(String)}
     */
    @Deprecated
    public EmailAccount get(String account) {
        for (EmailAccount emailAccount : this) {
            if (emailAccount != null) {
                // A null argument throws NullPointerException. Null list entries are skipped, and
                // the first account with an equal name wins.
                if (account.equals(emailAccount.getAccount())) {
                    return emailAccount;
                }
            }
        }
        // null means no account has this name.
        return null;
    }
    
    /**
     * Gets the account between the index 0 and size. ({@link ConfigList} saves only {@link EmailAccount}).
     * 
     * @param id the account id
     * @return the EmailAccount
     */
    public EmailAccount getById(String id) {
        for (EmailAccount emailAccount : this) {
            if (emailAccount != null) {
                // A null id throws NullPointerException. The first match is returned.
                if (id.equals(emailAccount.getID())) {
                    return emailAccount;
                }
            }
        }
        return null;
    }

}
