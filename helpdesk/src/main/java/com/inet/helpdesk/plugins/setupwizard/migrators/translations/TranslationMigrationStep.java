/*
 * Wraps TranslationMigration as an automatic setup wizard step. hasPendingTasks reports work while
 * the old label table exists, and execute runs the migration with the factory given at
 * construction. SQL and class-loading failures are logged and rethrown as StepExecutionException.
 * The step declares itself irreversible because the migration drops its source table.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.translations;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseSettingsExtractor;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;

import java.sql.SQLException;
import java.util.Map;

/**
 * SetupWizard migration of old translations to new translation-table.<br>
 * See {@link TranslationMigration}
 */
public class TranslationMigrationStep extends AutoSetupStep
{

    /**
     * Fixed identifier that stepKey returns for this step.
     */
    private static final StepKey KEY = new StepKey( "TextTranslationMigration" );

    private DatabaseConnectionFactory factory;

    /**
     * @param factory to create a connection to the database to migrate translation
     */
    public TranslationMigrationStep( DatabaseConnectionFactory factory )
    {
        // The same factory serves both the pending check and the migration itself.
        this.factory = factory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    public String getStepDisplayName()
    {
        return HelpDeskSetupWizardPlugin.MSG.getMsg( "TextTranslationMigration.displayname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingTasks()
    {
        try
        {
            // Any exception here, including a failed connection, is logged only at debug level and
            // reported as no pending work.
            return TranslationMigration.oldTableExists( factory );
        }
        catch( Exception ex )
        {
            SetupLogger.LOGGER.debug( ex );
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( EmptyStepConfig config, Map<String, String> previousSteps ) throws StepExecutionException
    {
        try
        {
            // Only the two checked exceptions declared by migrate are caught here; any runtime
            // exception passes through unwrapped.
            TranslationMigration.migrate( factory, new DatabaseSettingsExtractor() );
        }
        catch( ClassNotFoundException | SQLException e )
        {
            SetupLogger.LOGGER.error( e );
            throw new StepExecutionException( e );
        }
    }

    public SetupStepPriority getPriority()
    {
        return StepPriorities.PRIORITY_4500;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig settings )
    {
        return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "TextTranslationMigration.executionMessage" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean willPerformIrreversibleMigration( EmptyStepConfig settings )
    {
        // The answer is always true, since the migration drops tblSprachLabels after copying it,
        // and a second run then finds nothing to restore from.
        return true;
    }
}
