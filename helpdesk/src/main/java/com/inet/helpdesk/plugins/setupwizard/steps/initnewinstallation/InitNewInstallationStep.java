package com.inet.helpdesk.plugins.setupwizard.steps.initnewinstallation;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupMode;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.helpdesk.plugins.setupwizard.migrators.actions.DefaultAllowedActionsSetup;
import com.inet.helpdesk.plugins.setupwizard.steps.InitFilesMigration;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.UserManagerWait;

import java.sql.SQLException;
import java.util.Map;

/**
 * Init HD after setup of fresh new installation.
 *
 */
public class InitNewInstallationStep extends SetupStep<EmptyStepConfig> {
    public static final StepKey STEP_KEY = new StepKey("initnewinstallation");

    /**
     * This is passed on to the WelcomeTicketCreator, so the ticket check queries the database of
     * the current configuration.
     */
    private DatabaseConnectionFactory connectionFactory;

    public InitNewInstallationStep(DatabaseConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public StepKey stepKey() {
        return STEP_KEY;
    }

    @Override
    public String getStepDisplayName() {
        return HelpDeskSetupWizardPlugin.MSG.getMsg("initnewinstallation.displayName");
    }

    @Override
    public boolean hasPendingTasks() {
        // Ties this step to the result of the last mode check; for any other mode it reports
        // nothing to do.
        return HelpDeskSetupModeChecker.isModeOfTheLastCheck(HelpDeskSetupMode.NEW_INSTALLATION);
    }

    @Override
    public ExecutionRestriction getExecutionRestriction() {
        return ExecutionRestriction.ONCE_PER_SETUP;
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution(EmptyStepConfig configuration) {
        return false;
    }

    @Override
    public void execute(EmptyStepConfig stepConfig, Map<String, String> metaData) throws StepExecutionException {
        new WelcomeTicketCreator(connectionFactory).createWelcomeTicket();

        new DefaultCopyrightSetter().applyDefaultCopyright();

        new InitFilesMigration().migrate();

        //wait until the users are ready.
        UserManagerWait.waitForUserManagerVeto(getStepExecutionProgressListener(), this);

        //create default actions
        DefaultAllowedActionsSetup.initDefaultAllowedActions();

        // Runs after the user-manager wait above, so the groups are created only once the user
        // manager is ready.
        new DefaultUserGroupsCreator().createDefaultGroups();

        ensureDefaultActions();
    }


    @Override
    public SetupStepPriority getPriority() {
        return SetupStepPriorities.INIT_NEW_INSTALLATION;
    }


    @Override
    public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig newConfiguration) {
        return () -> HelpDeskSetupWizardPlugin.MSG.getMsg("initnewinstallation.executionMessage");
    }

    @Override
    public EmptyStepConfig updateConfiguration(StepConfigurationStorage storage, StepsRepository stepsRepository, EmptyStepConfig previousConfig, StepKey model) {
        return new EmptyStepConfig();
    }

    /**
     * Ensure that default actions are present.
     *
     * @throws StepExecutionException
     */
    public static void ensureDefaultActions() throws StepExecutionException {
        ActionManager am = ActionManager.getInstance();
        // Each fixed action is added only when ActionManager.get returns null for its ID, so
        // running this again adds no duplicates. The first action gets history enabled only for a
        // new installation, while the second always passes true.
        if (am.get(-35) == null) {
            boolean enableHistoryAction = HelpDeskSetupModeChecker.isModeOfTheLastCheck(HelpDeskSetupMode.NEW_INSTALLATION);
            try {
                am.add(new ActionVO(-35, "Tickets verknüpfen", -100, true, 0, 0, 0.0, false, 0, true), enableHistoryAction);
            } catch (SQLException e) {
                // SQL failures are wrapped so that the step reports them as an execution failure.
                throw new StepExecutionException(e);
            }
        }
        if (am.get(-38) == null) {
            try {
                am.add(new ActionVO(-38, "Freigaben ändern", -100, true, 0, 0, 0.0, false, 0, true), true);
            } catch (SQLException e) {
                throw new StepExecutionException(e);
            }
        }
    }

}
