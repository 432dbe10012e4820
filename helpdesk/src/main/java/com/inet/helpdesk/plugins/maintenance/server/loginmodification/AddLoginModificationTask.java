/*
 * Adds a second system login for every login in the existing domain while leaving the original
 * login in place. calcLoginModificationResult previews the change. It validates the domain pair
 * and lets LoginModificationDataAnalyzer count candidates and collisions without writing anything.
 * executeLoginModification builds an AddExecutor, whose base-class constructor scans every account
 * and calls handleExecution once for each login that does not collide. The counts gathered in that
 * scan are then turned into result messages and, when something was added, a modified-entry label
 * for the new domain.
 */
package com.inet.helpdesk.plugins.maintenance.server.loginmodification;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.api.LoginModificationTask;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.data.LoginModificationResultResponseData;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The add task implementation
 */
public class AddLoginModificationTask implements LoginModificationTask {
    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey() {
        // The preview result is stamped with this key through setKey in generateResults.
        return "loginmodification.addlogin";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("loginmodification.addlogin.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("loginmodification.addlogin.description");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginModificationResultResponseData executeLoginModification( HashMap<String, String> parameters )
            throws ServerDataException
    {
        // No input check runs on this path, unlike calcLoginModificationResult, so a null
        // newDomain or existingDomain fails in the executer's toUpperCase call.
        return executeAddOperation( UserManager.getInstance(), parameters );
    }

    /**
     * Execute the add operation
     * @param manager the UserManager
     * @param parameters the parameters
     * @return the results
     */
    protected LoginModificationResultResponseData executeAddOperation(UserManager manager, HashMap<String, String> parameters) {
        String newDomain = parameters.get( "newDomain" );
        String selectedDomain = parameters.get( "existingDomain" );
        HelpDeskMaintenanceServerPlugin.LOGGER.info( "Execution of add domain current \""+selectedDomain+"\" new \""+newDomain+"\"" );
        // The logins are already written once this constructor returns, because the base class
        // runs its whole scan-and-modify pass inside the constructor; getResult only formats the
        // counters.
        AddExecutor ae = new AddExecutor( manager, parameters.get( "newDomain" ), parameters.get( "existingDomain" ));
        LoginModificationResultResponseData lmrrd = ae.getResult( "loginmodification.addlogin.execution.count" );
        // The domain entry is reported only when at least one login was really added; if every
        // candidate collided, the result carries just the messages.
        if( ae.getHandledLoginsCount() > 0 ) {
            // The label counts all logins the new domain now holds; for example, 3 newly added
            // plus 2 that already existed there gives 5.
            LocalizedKey[] modifiedElements = new LocalizedKey[] {
                new LocalizedKey( newDomain.toUpperCase(), HelpDeskMaintenanceServerPlugin.MSG.getMsg("loginmodification.entry.name.count",newDomain,ae.getHandledLoginsCount()+ae.getAlreadyExistingCount() ))
            };
            lmrrd.setModifiedEntrys( modifiedElements );
        }
        return lmrrd;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginModificationResultResponseData calcLoginModificationResult(HashMap<String, String> parameters)
            throws ServerDataException
    {
        return generateResults(UserManager.getInstance(), parameters);
    }

    /**
     * Analyze the data for add operation
     * @param manager the UserManager
     * @param parameters the parameters
     * @return the results
     * @throws ClientMessageException if the new domain name is empty
     */
    protected LoginModificationResultResponseData generateResults(UserManager manager, HashMap<String, String> parameters)
            throws ClientMessageException
    {
        String newDomain = parameters.get("newDomain");
        String selectedDomain = parameters.get("existingDomain");
        // Rejects a missing or empty target, and a target equal to the source ignoring case, so
        // "corp" against "CORP" is refused.
        if (newDomain == null || newDomain.length() == 0 || newDomain.equalsIgnoreCase(selectedDomain)) {
            throw new ClientMessageException(HelpDeskMaintenanceServerPlugin.MSG.getMsg("loginmodification.error.nodomain"));
        }
        HelpDeskMaintenanceServerPlugin.LOGGER.info( "Information for add domain current \""+selectedDomain+"\" new \""+newDomain+"\"" );
        // The analyzer throws ClientMessageException itself when no login would be added, so an
        // empty preview never reaches setKey.
        LoginModificationDataAnalyzer lmda = new LoginModificationDataAnalyzer( manager, newDomain, parameters.get( "existingDomain" ));
        LoginModificationResultResponseData lmrrd = lmda.generateResult( "loginmodification.addlogin.information.count" );
        lmrrd.setKey( getKey() );
        return lmrrd;
    }

    /**
     * The add executor implementation
     */
    private class AddExecutor extends LoginModificationDataExecuter {

        /**
         * Creates a new instance of AddExecutor
         * @param manager the UserManager
         * @param newDomain the new domain
         * @param existingDomain the existing domain
         */
        private AddExecutor( UserManager manager, String newDomain, String existingDomain ) {
            super( manager, newDomain, existingDomain );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void handleExecution( UserManager manager, UserAccount userAccount, String oldName, String newName ) {
            List<LoginSettings> settingsToAdd = new ArrayList<>();
            // Only an add is sent and oldName is ignored, so the account keeps its old login next
            // to the new one; the new name keeps the caller's casing of the domain.
            settingsToAdd.add( new LoginSettings( "system", newName, null ) );
            List<LoginSettings> settingsToRemove = new ArrayList<>();
            manager.updateLoginSettings( userAccount.getID(), settingsToAdd, settingsToRemove );
        }
    }

}
