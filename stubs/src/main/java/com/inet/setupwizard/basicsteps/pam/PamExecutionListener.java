// Stand-in for the platform's PAM setup listener, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.pam;

import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepExecutionWarnings;

/**
 * After the setup: warns if the PAM login of the system can't work because the service user may not read the
 * password file.
 */
public class PamExecutionListener implements SetupStepsExecutionListener {

    private final ShadowFileChecker checker;

    private final String user;

    private final String group;

    /**
     * @param checker checks the password file
     * @param user the user of the service
     * @param group the group of the service
     */
    public PamExecutionListener( ShadowFileChecker checker, String user, String group ) {
        this.checker = checker;
        this.user = user;
        this.group = group;
    }

    /**
     * @return true if the warning is needed
     */
    protected boolean mustAddPamWarning() {
        return checker.isShadowFileUnreadable();
    }

    @Override
    public void setupCompleted( boolean serverWillRestart ) {
        if( mustAddPamWarning() ) {
            StepExecutionWarnings.get().warn( () -> "For the login with system accounts (PAM), the user " + user + " (group " + group
                                                    + ") must be allowed to read /etc/shadow." );
        }
    }
}
