/*
 * Runs as an automatic setup step on updates from older versions: it finds when the update is
 * pending, waits for the user manager, opens a database connection from the current configuration
 * and passes it to EmbeddedAttachmentCorrector, which sets the isEmbedded flag of attachments
 * referenced in HTML content. Progress goes through the step's own progress listener. Any database
 * or encoding failure ends the step with a StepExecutionException.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.attachments.embeddedcorrection;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.shared.utils.Version;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Corrects the isEmbedded flags in the tblAttachments table by checking if the attachments are referenced in the
 * HTML comments.<br>
 * The step is pending when updating from a version below 8.2.
 */
public class EmbeddedFlagCorrectionStep extends AutoSetupStep
{

    /**
     * The key for this step.
     */
    public static final StepKey KEY = new StepKey( "AttachmentEmbeddedFlagCorrection" );

    /**
     * The database connection factory.
     */
    private DatabaseConnectionFactory connectionFactory;

    /**
     * Creates an EmbeddedFlagCorrectionStep.
     * 
     * @param connectionFactory the database connection factory
     */
    public EmbeddedFlagCorrectionStep( DatabaseConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    public String getStepDisplayName()
    {
        return HelpDeskSetupWizardPlugin.MSG.getMsg( "attachmentEmbeddedCorrection.displayname" );
    }

    @Override
    public boolean hasPendingTasks()
    {
        // An update from a version below 8 is always pending, whatever the last migrated version
        // is.
        if( SetupModeDetector.isMode( InstallationMode.UPDATE_FROM_VERSION_BELOW_8 ) )
        {
            return true;
        }
        Version lastInstalledVersion = SetupModeDetector.lastMigratedVersion.get();
        // Only 8.x releases below 8.2 qualify here. For example, last migrated 8.1 gives true,
        // while 8.2, 9.0 or no recorded version (null) give false.
        return lastInstalledVersion != null && lastInstalledVersion.getMajor() == 8
                && new Version( "8.2" ).isHigherThan( lastInstalledVersion );
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> metaData ) throws StepExecutionException
    {
        // The wait comes before the connection is opened, so no attachment row is read or changed
        // until it returns.
        UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );

        EmbeddedAttachmentCorrector corrector = new EmbeddedAttachmentCorrector( getStepExecutionProgressListener() );
        // Try-with-resources closes the connection after the correction, whether it succeeds or
        // throws.
        try( Connection connection = connectionFactory.getConnectionFromCurrentConfiguration() )
        {
            corrector.correctEmbeddedAttachments( connection );
        }
        catch( SQLException | ClassNotFoundException | UnsupportedEncodingException exception )
        {
            // ClassNotFoundException can come from obtaining the connection, so all three checked
            // causes are wrapped alike.
            throw new StepExecutionException( exception );
        }
    }

    public SetupStepPriority getPriority()
    {
        return StepPriorities.PRIORITY_3338;
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config )
    {
        return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "attachmentEmbeddedCorrection.executionMessage" );
    }

    public SetupStep.ExecutionRestriction getExecutionRestriction()
    {
        // Restricts the correction to a single run.
        return SetupStep.ExecutionRestriction.ONLY_ONCE;
    }

}
