package com.inet.helpdesk.plugins.maintenance.server.loginmodification;

import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.data.LoginModificationResultResponseData;
import com.inet.helpdesk.usersandgroups.UserIterator;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Basic executer for the login modifications of accounts
 */
public abstract class LoginModificationDataExecuter {
    /**
     * The display form keeps the caller's spelling for written logins and messages. Comparisons
     * use the upper-cased fields.
     */
    private String newDomainDisplay;
    private String newDomain;
    private String existingDomain;
    private Set<String> alreadyExistingNames;
    private UserManager manager;
    private int problemCount = 0;
    private int activeUsers = 0;
    private int inactiveUsers = 0;
    private int newLoginCount = 0;

    /**
     * Creates a new instance of LoginModificationDataExecuter
     * @param manager the UserManager
     * @param newDomain the new system domain name
     * @param existingDomain the existing system domain name
     */
    protected LoginModificationDataExecuter( UserManager manager, String newDomain, String existingDomain ) {
        this.newDomain = newDomain.toUpperCase();
        this.newDomainDisplay = newDomain;
        this.existingDomain = existingDomain.toUpperCase();
        this.manager = manager;
        this.alreadyExistingNames = new HashSet<>();
        // The login list is fetched once and used for both passes, so the second pass sees the
        // state from before any change.
        List<UserIterator.AccountLogins> accoutLoginList = new UserIterator().getUserSystemLogins( manager );
        // The first pass collects every name already in the new domain before anything is written.
        // Conflicts are therefore judged against the state before the run.
        for (UserIterator.AccountLogins accountLogins : accoutLoginList) {
            collectAlreadyExistingNames(accountLogins);
        }

        // handleExecution is called while the superclass constructor runs, so a subclass must not
        // depend on its own fields there.
        for (UserIterator.AccountLogins accountLogins : accoutLoginList) {
            executeModification(accountLogins);
        }
    }

    /**
     * Collect already existing data
     * @param accountLogins the current AccountLogins data
     */
    private void collectAlreadyExistingNames(UserIterator.AccountLogins accountLogins) {
        List<UserIterator.LoginData> data = accountLogins.getSystemLogins();
        for( UserIterator.LoginData d : data ) {
            if( newDomain.equals( d.getDomain() ) ) {
                alreadyExistingNames.add( d.getNormalizedUserName() );
            }
        }
    }

    /**
     * Execute the modification
     * @param accountLogins the current AccountLogins data
     */
    private void executeModification(UserIterator.AccountLogins accountLogins) {
        boolean affected = false;
        List<UserIterator.LoginData> data = accountLogins.getSystemLogins();
        for( UserIterator.LoginData d : data ) {
            String domain = d.getDomain();
            if( existingDomain.equals( domain ) ) {
                // The comparison uses the upper-cased form, but the written name keeps the
                // caller's case, e.g. domain "Corp" and user "jdoe" compare as "CORP\JDOE" and are
                // written as "Corp\jdoe".
                String newName = newDomain+"\\"+d.getSimpleUserName().toUpperCase();
                // On a clash the login is left untouched and counted as a problem. The account is
                // not marked affected by it.
                if( alreadyExistingNames.contains( newName ) ) {
                    problemCount++;
                }
                else {
                    handleExecution( manager, accountLogins.getUserAccount(), d.getOriginalName(), newDomainDisplay+"\\"+d.getSimpleUserName() );
                    affected = true;
                    newLoginCount++;
                }
            }
        }
        if( affected ) {
            if( accountLogins.getUserAccount().isActive() ) {
                activeUsers++;
            }
            else {
                inactiveUsers++;
            }
        }
    }

    /**
     * Get the number of handled logins
     * @return number of handled logins
     */
    protected int getHandledLoginsCount() {
        return newLoginCount;
    }

    /**
     * Get the number of already existing logins in the new domain
     * @return number of already existing logins
     */
    protected int getAlreadyExistingCount() {
        // This is the size of the set collected before the run, so logins added during the run are
        // not included.
        return alreadyExistingNames.size();
    }

    /**
     * Get the number of problems
     * @return number of problems
     */
    protected int getProblemCount() {
        return problemCount;
    }

    /**
     * Handle the execution
     * @param manager the UserManager
     * @param userAccount the user account
     * @param oldName the current name
     * @param newName the new name
     */
    protected abstract void handleExecution( UserManager manager, UserAccount userAccount, String oldName, String newName );

    /**
     * Get the results
     * @param msgKey the message key to use
     * @return the results
     */
    protected LoginModificationResultResponseData getResult(String msgKey ) {
        LoginModificationResultResponseData result = new LoginModificationResultResponseData();
        ArrayList<String> resultData = new ArrayList<>();
        resultData.add( HelpDeskMaintenanceServerPlugin.MSG.getMsg( msgKey, getHandledLoginsCount(), newDomainDisplay ) );
        resultData.add( HelpDeskMaintenanceServerPlugin.MSG.getMsg("loginmodification.affected.execution.count", activeUsers, inactiveUsers ) );
        if( problemCount > 0 ) {
            resultData.add( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "loginmodification.problem.execution.count", getProblemCount() ) );
        }
        result.setResult( resultData );
        return result;
    }
}
