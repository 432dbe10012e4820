// Stand-in for the platform's system permission init settings, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.permissions.init;

import com.inet.setupwizard.api.StepConfiguration;

/**
 * The settings of the system permission init step: whether system permissions are on, and the master password.
 */
public class SPIStepConfig extends StepConfiguration {

    private boolean activateSystemPermissions;

    private String masterPassword;

    /**
     * @return true if system permissions are on
     */
    public boolean isActivateSystemPermissions() {
        return activateSystemPermissions;
    }

    /**
     * @param activate true if system permissions are on
     */
    public void setActivateSystemPermissions( boolean activate ) {
        this.activateSystemPermissions = activate;
    }

    /**
     * @return the master password, or null
     */
    public String getMasterPassword() {
        return masterPassword;
    }

    /**
     * @param masterPassword the master password
     */
    public void setMasterPassword( String masterPassword ) {
        this.masterPassword = masterPassword;
    }
}
