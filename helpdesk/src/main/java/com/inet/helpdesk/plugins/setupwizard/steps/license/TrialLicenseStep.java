package com.inet.helpdesk.plugins.setupwizard.steps.license;

import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupMode;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.setupwizard.basicsteps.license.LicenseStep;
import com.inet.setupwizard.basicsteps.license.LicenseStepConfigChecker;
import com.inet.setupwizard.basicsteps.license.TrialLicenseKeyProvider;

import java.util.Collections;

/**
 * License setup step that uses the trial license key provider.
 */
public class TrialLicenseStep extends LicenseStep
{

  /**
   * @param licenseStepConfigChecker the checker for the license step configuration
   */
  public TrialLicenseStep( LicenseStepConfigChecker licenseStepConfigChecker )
  {
    // Trial key provider with no extra license values.
    super( licenseStepConfigChecker, new TrialLicenseKeyProvider(), Collections::emptyMap );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPendingTasks()
  {
    // When the last mode check found nothing to set up, the license step reports no pending work,
    // whatever the base class would say.
    if ( HelpDeskSetupModeChecker.isModeOfTheLastCheck( HelpDeskSetupMode.NOTHING ) )
    {
      return false;
    }

    return super.hasPendingTasks();
  }
}
