package com.inet.helpdesk.plugins.setupwizard.steps.initnewinstallation;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionException;

/**
 *  Sets the default copyright value to the licensee of the current license, if it is valid
 *
 */
public class DefaultCopyrightSetter {


    /**
     * Applies the default copyright according to the information from the current license.
     * <p>
     * If there is no valid license information, no copyright will be set.
     *
     * @throws StepExecutionException if an error occurs while setting the copyright information.
     */
    public void applyDefaultCopyright() throws StepExecutionException {
        // readLicensee returns null when the license is not valid; nothing is written then and the
        // stored default stays unchanged.
        String company = readLicensee();
        if (company != null) {
            SetupLogger.LOGGER.info(String.format("[Copyright] Set the default copyright value to %s", company));
            ConfigurationManager.getInstance().getCurrent().put(HDConfigKeys.DEFAULT_COMPANY_ADDRESS, company);
        }
    }

    /**
     * Returns the licensee of the current license, or null if that license is not valid. It is
     * protected, so subclasses can supply another licensee source.
     */
    protected String readLicensee() {
        ConfigurationManager manager = ConfigurationManager.getInstance();

        // Falls back to an empty string when no key is stored. The parsed info alone decides
        // whether a licensee is used.
        String licenseKey = manager.getCurrent().get(ConfigKey.LICENSEKEY.getKey(), "");
        String licensee = null;
        LicenseInfo info = new ConfigKeyParser().getLicenseInfo(licenseKey).getCurrent();
        if (info.isValid()) {
            licensee = info.getLicensee();
        }
        return licensee;
    }

}
