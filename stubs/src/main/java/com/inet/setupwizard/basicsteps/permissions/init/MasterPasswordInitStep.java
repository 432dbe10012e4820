// Stand-in for the platform's own system permission step of a new installation, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.permissions.init;

import java.util.Map;
import java.util.UUID;

import com.inet.permissions.Permission;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

/**
 * Switches the system permissions on and sets the master password of the master account (login "Master") when no
 * master password is set yet. As the setup runs without its pages, the password is made at random and written to
 * the log once when the setup run is done (as the wizard's pages hand over only then), so that the administrator
 * signs in after the later steps made their tables.
 */
public class MasterPasswordInitStep extends SystemPermissionInitStep implements SetupStepsExecutionListener {

    private String password;

    /**
     * Creates the step; every user gets no extra permission.
     */
    public MasterPasswordInitStep() {
        super( new Permission[0] );
    }

    @Override
    public SPIStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository repository, SPIStepConfig currentConfig, StepKey key ) {
        if( currentConfig != null ) {
            return currentConfig;
        }
        SPIStepConfig config = new SPIStepConfig();
        config.setActivateSystemPermissions( true );
        config.setMasterPassword( UUID.randomUUID().toString().substring( 0, 12 ) );
        return config;
    }

    @Override
    protected void findProblemWhenNoPasswordGiven( SetupStepProblems problems ) {
        // the password is made in updateConfiguration
    }

    @Override
    public void execute( SPIStepConfig config, Map<String, String> metaData ) throws StepExecutionException {
        super.execute( config, metaData );
        password = config.getMasterPassword();
    }

    @Override
    public void setupCompleted( boolean serverWillRestart ) {
        if( password != null ) {
            SetupWizardPlugin.LOGGER.info( "Master password of this installation (login \"Master\"): " + password );
            password = null;
        }
    }
}
