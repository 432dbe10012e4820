/*
 * Reads four mail settings from the configuration and returns them to the client as strings: the
 * subtemplate order, the mail format, the send-to-originator flag and the template set.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.mailtemplates.data.MailConfigSettingsData;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * This handler is called to load the confiuration data.
 * The configuration data for the order, mail format, and so on will be passed to the client.
 */
public class LoadMailConfigSettings extends ServiceMethod<Void, MailConfigSettingsData> {

    @Override
    public String getMethodName() {
        return "mailtemplates.loadmailconfigsettings";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public MailConfigSettingsData invoke(HttpServletRequest req, HttpServletResponse resp, Void payload) throws IOException {

        ConfigurationManager man = ConfigurationManager.getInstance();
        Configuration config = man.getCurrent();
        // When a recovery configuration is named, it replaces the current configuration for all
        // four reads, so the client sees the recovery settings instead.
        if (ConfigurationManager.getRecoveryConfiguration() != null) {
            config = man.get(ConfigurationManager.getRecoveryConfiguration());
        }

        String order = config.get(HDConfigKeys.SUBTEMPLATE_ORDER);
        String format = config.get(HDConfigKeys.MAIL_FORMAT);
        String toorginator = config.get(HDConfigKeys.AUTOMAIL_SEND_TO_ORIGINATOR);
        String set = config.get(HDConfigKeys.AUTOMAIL_TEMPLATE_SET);

        // Values are passed on as read, with no defaults applied here, and the argument order
        // matches the getters: order, format, toorginator, set.
        return new MailConfigSettingsData(order, format, toorginator, set);
    }

}
