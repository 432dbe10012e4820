package com.inet.helpdesk.config;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.lib.json.Json;

import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Saves the e-mail account with captured references
 */
public class EmailAccountSaver implements Consumer<String> {

    private EmailAccount account;

    /**
     * Create a new instance
     * 
     * @param account the account reference
     */
    public EmailAccountSaver(@Nonnull EmailAccount account) {
        this.account = account;
    }


    /**
     * Get the monitor
     * 
     * @return the object used to accuire the monitor
     */
    public static @Nonnull Object getMonitor() {
        // The class object is the shared lock, so every saver and any caller using this monitor
        // are serialized.
        return EmailAccountSaver.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(String newRefreshToken) {
        synchronized (getMonitor()) {
            EmailAccountList accounts = EmailReader_Main.MAIL_ACCOUNTS.get();
            for (EmailAccount ea : accounts) {
                if (Objects.equals(account.getID(), ea.getID())) {
                    account.setRefreshToken(newRefreshToken);
                    ea.setRefreshToken(newRefreshToken);
                }
            }
            // The whole account list is serialized and written back, even when no id matched.
            String value = new Json().toJson(accounts);
            ConfigurationManager.getInstance().getCurrent().put(HDConfigKeys.MAIL_ACCOUNTS, value);
        }
    }

}
