/*
 * Wraps the library license step with a trial key provider and an empty map supplier, and reports
 * no pending tasks when the detected installation mode is NOTHING. In every other mode the base
 * class decides.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.license;

import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.setupwizard.basicsteps.license.LicenseStep;
import com.inet.setupwizard.basicsteps.license.LicenseStepConfigChecker;
import com.inet.setupwizard.basicsteps.license.TrialLicenseKeyProvider;

import java.util.Collections;

/**
 * Extends the {@link LicenseStep} to have no pending tasks when the installation mode is NOTHING.
 *
 */
public class SkippableLicenseStep extends LicenseStep
{

  public SkippableLicenseStep( LicenseStepConfigChecker configChecker )
  {
    super( configChecker, new TrialLicenseKeyProvider(), Collections::emptyMap );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Checked first, so in mode NOTHING the base class check is never run.
    if( SetupModeDetector.isMode( InstallationMode.NOTHING ) )
    {
      return false;
    }
    return super.hasPendingTasks();
  }
}
