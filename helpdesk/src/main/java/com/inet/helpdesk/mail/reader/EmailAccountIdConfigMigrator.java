/*
 * Gives every stored mail account that has no ID a newly generated GUID. It parses the
 * MAIL_ACCOUNTS JSON and writes the list back only if at least one account was changed. If the
 * JSON cannot be parsed, the error is logged and the configuration is left untouched.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

public class EmailAccountIdConfigMigrator implements ConfigurationMigrator {

    @Override
    public void migrate(Configuration config) {
        String json = config.get(HDConfigKeys.MAIL_ACCOUNTS);
        try {
            EmailAccountList emailAccountList = EmailAccountList.valueOf(json);
            boolean changed = false;
            for (EmailAccount acc : emailAccountList) {
                if (acc.getID() == null) {
                    //old accounts without ID
                    acc.setId(GUID.generateNew().toString());
                    changed = true;
                }
            }
            // If every account already has an ID, nothing is written, so the stored value stays
            // exactly as it was.
            if (changed) {
                config.put(HDConfigKeys.MAIL_ACCOUNTS, new Json().toJson(emailAccountList));
            }
        } catch (JsonException ex) {
            HDLogger.error(ex);
        }
    }

}
