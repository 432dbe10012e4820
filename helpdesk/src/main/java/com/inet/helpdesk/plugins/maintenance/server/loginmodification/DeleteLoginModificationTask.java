/*
 * Removes, or only counts, every system login that belongs to one domain. Both interface entry
 * points go through generateResults, and a flag picks between execute and preview. The
 * DeleteOperator constructor scans all accounts through UserIterator. For each matching login it
 * removes the login when executing and counts it either way, and generateResult turns those
 * counters into messages. Unlike the add and rename tasks, there is no validation step and no
 * ClientMessageException for an empty result.
 */
package com.inet.helpdesk.plugins.maintenance.server.loginmodification;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.api.LoginModificationTask;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.data.LoginModificationResultResponseData;
import com.inet.helpdesk.usersandgroups.UserIterator;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The delete task implementation
 */
public class DeleteLoginModificationTask implements LoginModificationTask {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey() {
        return "loginmodification.deletelogin";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("loginmodification.deletelogin.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("loginmodification.deletelogin.description");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority() {
        // Add reports 0, delete 100 and rename 200 as their priorities.
        return 100;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginModificationResultResponseData executeLoginModification( HashMap<String, String> parameters )
            throws ServerDataException
    {
        // Same path as the preview, with asExecutor set so that logins are really removed.
        return generateResults(UserManager.getInstance(), parameters, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginModificationResultResponseData calcLoginModificationResult(HashMap<String, String> parameters)
            throws ServerDataException
    {
        return generateResults(UserManager.getInstance(), parameters, false );
    }

    /**
     * Analyze the data/execute the delete operation
     * @param manager the UserManager
     * @param parameters the parameters
     * @param asExecutor true if the task should be executed instead of analyze only
     * @return the results
     */
    protected LoginModificationResultResponseData generateResults(UserManager manager, HashMap<String, String> parameters, boolean asExecutor) {
        String existingDomain = parameters.get( "existingDomain" );
        // existingDomain must be non-null, since the DeleteOperator constructor upper-cases it.
        HelpDeskMaintenanceServerPlugin.LOGGER.info("Delete domain \""+ existingDomain +"\" "+(asExecutor ? "Execution" : "Information") );
        // All scanning, and when executing all removals, happen inside this constructor, before
        // generateResult is called.
        DeleteOperator deleteOperator = new DeleteOperator(manager, existingDomain, asExecutor);
        LoginModificationResultResponseData lmrrd = deleteOperator.generateResult();
        lmrrd.setKey( getKey() );
        if( asExecutor ) {
            // The deleted domain is reported with an empty label and no count, even when no login
            // matched.
            LocalizedKey[] modifiedElements = new LocalizedKey[] {
                    new LocalizedKey( existingDomain.toUpperCase(), "" )
            };
            lmrrd.setModifiedEntrys( modifiedElements );
        }
        return lmrrd;
    }


    /**
     * The delete operator
     */
    private class DeleteOperator {
        private UserManager manager;
        private boolean asExecutor;
        /**
         * Upper-cased copy used only for comparison with login domains; originalDomain keeps the
         * caller's spelling for the message text.
         */
        private String toDeleteDomain;
        private String originalDomain;
        /**
         * loginCount counts logins, while activeUsers and inactiveUsers count accounts, so an
         * account with two matching logins adds 2 to the first and 1 to the others.
         */
        private int loginCount = 0;
        private int activeUsers = 0;
        private int inactiveUsers = 0;

        /**
         * Creates a new instance of DeleteOperator
         * @param manager the UserManager
         * @param toDeleteDomain the domain which should be deleted
         * @param asExecutor true to execute false for information only
         */
        protected DeleteOperator(UserManager manager, String toDeleteDomain, boolean asExecutor) {
            this.manager = manager;
            this.toDeleteDomain = toDeleteDomain.toUpperCase();
            this.asExecutor = asExecutor;
            this.originalDomain = toDeleteDomain;
            // The account list is fetched once and each account is handled in order; removals
            // already done stay done if a later account throws.
            List<UserIterator.AccountLogins> accountLoginsList = new UserIterator().getUserSystemLogins( manager );
            for (UserIterator.AccountLogins accountLogins : accountLoginsList) {
                handleData(accountLogins);
            }
        }

        /**
         * Handle the login data of one account
         * @param accountLogins the account data
         */
        private void handleData(UserIterator.AccountLogins accountLogins) {
            boolean affected = false;
            UserAccount userAccount = accountLogins.getUserAccount();
            for( UserIterator.LoginData systemLogin : accountLogins.getSystemLogins() ) {
                // Exact, case-sensitive comparison against the upper-cased target domain.
                if( toDeleteDomain.equals( systemLogin.getDomain()) ) {
                    if( asExecutor ) {
                        // Looks up the stored LoginSettings entry whose source is "system" and
                        // whose ID is the login's original name; get() throws
                        // NoSuchElementException if no such entry exists.
                        LoginSettings login = userAccount.getLoginSettings().stream()
                                .filter( l -> "system".equals( l.getLoginSource() ) && systemLogin.getOriginalName().equals( l.getLoginID()) )
                                .findFirst().get();
                        List<LoginSettings> settingsToAdd = new ArrayList<>();
                        List<LoginSettings> settingsToRemove = new ArrayList<>();
                        settingsToRemove.add( login );
                        // An empty add list with a one-element remove list makes this call a pure
                        // removal.
                        manager.updateLoginSettings( userAccount.getID(), settingsToAdd, settingsToRemove );
                    }
                    // Counted in preview mode as well, so information and execution report the
                    // same numbers for unchanged data.
                    loginCount++;
                    affected = true;
                }
            }
            // Each account is classified once, by its active flag, no matter how many of its
            // logins matched.
            if( affected ) {
                if( userAccount.isActive() ) {
                    activeUsers++;
                }
                else {
                    inactiveUsers++;
                }
            }
        }

        /**
         * Generate the results
         * @return the results
         */
        protected LoginModificationResultResponseData generateResult() {
            LoginModificationResultResponseData result = new LoginModificationResultResponseData();
            ArrayList<String> resultData = new ArrayList<>();
            // The message key depends on the mode, and originalDomain keeps the user's casing in
            // the text.
            resultData.add( HelpDeskMaintenanceServerPlugin.MSG.getMsg( asExecutor ? "loginmodification.deletelogin.execution.count" : "loginmodification.deletelogin.information.count", loginCount, originalDomain) );
            resultData.add( HelpDeskMaintenanceServerPlugin.MSG.getMsg("loginmodification.affected.execution.count", activeUsers, inactiveUsers ) );
            result.setResult( resultData );
            return result;
        }
    }

}
