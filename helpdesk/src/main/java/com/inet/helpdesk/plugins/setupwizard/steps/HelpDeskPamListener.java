/*
 * Adapts the shared PAM execution listener for the helpdesk, passing "helpdesk" for both name
 * arguments of the base constructor.
 */
package com.inet.helpdesk.plugins.setupwizard.steps;

import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.setupwizard.basicsteps.pam.PamExecutionListener;
import com.inet.setupwizard.basicsteps.pam.ShadowFileChecker;

public class HelpDeskPamListener extends PamExecutionListener {

    public HelpDeskPamListener(ShadowFileChecker shadowFileChecker) {
        super(shadowFileChecker, "helpdesk", "helpdesk");
    }

    @Override
    protected boolean mustAddPamWarning() {
        // An update from a version below 8 always gets the PAM warning, and every other mode falls
        // back to the base rule.
        if (SetupModeDetector.isMode(InstallationMode.UPDATE_FROM_VERSION_BELOW_8)) {
            return true;
        }

        return super.mustAddPamWarning();
    }
}
