/*
 * Moves every system login from one domain to another, replacing each login in place. The preview
 * goes through the same validation and LoginModificationDataAnalyzer as the add task. Execution
 * builds a RenameExecutor, whose base-class constructor scans all accounts and calls
 * handleExecution for each login whose target name is not already taken. Logins that collide stay
 * in the old domain. The result then reports two domain entries: the new domain with its total,
 * and the old domain with the number of logins left behind.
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
 * The rename task implementation
 */
public class RenameLoginModificationTask implements LoginModificationTask {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey() {
        return "loginmodification.renamelogin";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("loginmodification.renamelogin.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("loginmodification.renamelogin.description");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority() {
        return 200;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginModificationResultResponseData executeLoginModification( HashMap<String, String> parameters )
            throws ServerDataException
    {
        // No validation runs here; a null domain fails inside the executer constructor when it
        // upper-cases the value.
        return executeRenameOperation( UserManager.getInstance(), parameters );
    }


    /**
     * Execute the rename operation
     * @param manager the UserManager
     * @param parameters the parameters
     * @return the results
     */
    protected LoginModificationResultResponseData executeRenameOperation( UserManager manager, HashMap<String, String> parameters ) {
        String newDomain = parameters.get("newDomain");
        String existingDomain = parameters.get("existingDomain");
        HelpDeskMaintenanceServerPlugin.LOGGER.info("Execution of rename domain current \"" + existingDomain + "\" new \"" + newDomain + "\"");
        // The renames are already applied when this constructor returns, because the base class
        // runs the whole pass in its constructor.
        RenameExecutor re = new RenameExecutor( manager, newDomain, parameters.get("existingDomain") );
        LoginModificationResultResponseData lmrrd = re.getResult( "loginmodification.renamelogin.execution.count" );
        // Both domain entries are reported only when at least one login was renamed.
        if( re.getHandledLoginsCount() > 0 ) {
            // Slot 1 is a placeholder that is always filled by the branch below before the array
            // is handed on.
            LocalizedKey[] modifiedElements = new LocalizedKey[]{
                    new LocalizedKey( newDomain.toUpperCase(), HelpDeskMaintenanceServerPlugin.MSG.getMsg( "loginmodification.entry.name.count", newDomain, re.getHandledLoginsCount() + re.getAlreadyExistingCount()) ),
                    null };

            // Collided logins remain in the old domain, so with 2 collisions and source "corp" the
            // label reads "corp (logins 2)"; otherwise the old domain gets an empty label.
            if( re.getProblemCount() > 0 ) {
                modifiedElements[ 1 ] = new LocalizedKey( existingDomain.toUpperCase(), existingDomain + " (logins " + re.getProblemCount() + ")" );
            }
            else {
                modifiedElements[ 1 ] = new LocalizedKey( existingDomain.toUpperCase(), "" );
            }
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
     * Generate the results
     * @param manager the UserManager
     * @param parameters the parameters
     * @return the results
     * @throws ClientMessageException if new domain name is empty
     */
    protected LoginModificationResultResponseData generateResults( UserManager manager, HashMap<String, String> parameters ) throws ClientMessageException {
        String newDomain = parameters.get("newDomain");
        String existingDomain = parameters.get("existingDomain");
        // Rejects a missing or empty target and a target equal to the source ignoring case.
        if (newDomain == null || newDomain.length() == 0 || newDomain.equalsIgnoreCase(existingDomain)) {
            throw new ClientMessageException(HelpDeskMaintenanceServerPlugin.MSG.getMsg("loginmodification.error.nodomain"));
        }
        HelpDeskMaintenanceServerPlugin.LOGGER.info( "Infos for rename domain current \""+existingDomain+"\" new \""+newDomain+"\"");
        // Same analyzer as the add task, so rename previews count collisions and throw on an empty
        // result the same way.
        LoginModificationDataAnalyzer lmda = new LoginModificationDataAnalyzer( manager, newDomain, parameters.get( "existingDomain" ) );
        LoginModificationResultResponseData lmrrd = lmda.generateResult( "loginmodification.renamelogin.information.count" );
        lmrrd.setKey( getKey() );
        return lmrrd;
    }

    /**
     * The rename executor implementation
     */
    private class RenameExecutor extends LoginModificationDataExecuter {

        /**
         * Creates a new instance of RenameExecutor
         * @param manager the UserManager
         * @param newDomain the new domain
         * @param existingDomain the existing domain
         */
        private RenameExecutor( UserManager manager, String newDomain, String existingDomain ) {
            super( manager, newDomain, existingDomain );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void handleExecution( UserManager manager, UserAccount userAccount, String oldName, String newName ) {
            // Finds the stored system login whose ID equals the original name; get() throws
            // NoSuchElementException if none matches.
            LoginSettings login = userAccount.getLoginSettings().stream()
                    .filter( l -> "system".equals( l.getLoginSource() ) && oldName.equals( l.getLoginID()) )
                    .findFirst().get();
            List<LoginSettings> settingsToAdd = new ArrayList<>();
            // The replacement keeps the old login's additional data, so only the name changes.
            settingsToAdd.add( new LoginSettings( "system", newName, login.getAdditionalData() ) );
            List<LoginSettings> settingsToRemove = new ArrayList<>();
            settingsToRemove.add( login );
            // Add and remove go in one call, so the old login is swapped for the new one rather
            // than kept beside it as in the add task.
            manager.updateLoginSettings( userAccount.getID(), settingsToAdd, settingsToRemove );

        }
    }
}
