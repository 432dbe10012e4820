/*
 * Previews an add or rename from one system domain into another without changing any account. The
 * constructor upper-cases both domains and makes a single pass over all accounts from
 * UserIterator. For each login it records the target name that the operation would create, or the
 * names the target domain already holds. generateResult then compares the two collections to count
 * collisions and builds the preview messages. It throws when nothing would change.
 */
package com.inet.helpdesk.plugins.maintenance.server.loginmodification;

import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.data.LoginModificationResultResponseData;
import com.inet.helpdesk.usersandgroups.UserIterator;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Analyze data for add and rename task
 */
public class LoginModificationDataAnalyzer {

    private String newDomainDisplay;
    private String newDomain;
    private String existingDomain;
    /**
     * One entry per matching login, built in upper case as NEWDOMAIN\NAME; newDomainDisplay keeps
     * the caller's casing for messages only.
     */
    private List<String> newNames;
    /**
     * Normalized names already present in the target domain; a collision is only found when such a
     * name is spelled exactly like an entry of newNames.
     */
    private Set<String> alreadyExistingNames;
    private int problemCount = 0;
    private int activeUsers = 0;
    private int inactiveUsers = 0;

    /**
     * Create analyzer instance
     * @param manager the UserManager
     * @param newDomain the new domain
     * @param existingDomain the existing domain
     */
    protected LoginModificationDataAnalyzer( UserManager manager, String newDomain, String existingDomain ) {
        // Both domains must be non-null; upper-casing makes the domain checks in handleData
        // case-insensitive toward the input.
        this.newDomain = newDomain.toUpperCase();
        this.newDomainDisplay = newDomain;
        this.existingDomain = existingDomain.toUpperCase();
        this.newNames = new ArrayList<>();
        this.alreadyExistingNames = new HashSet<>();
        List<UserIterator.AccountLogins> accountLoginsList = new UserIterator().getUserSystemLogins( manager );
        for (UserIterator.AccountLogins accountLogins : accountLoginsList) {
            handleData(accountLogins);
        }
    }

    /**
     * Handle the found login data of one account
     * @param accountLogins the data
     */
    public void handleData(UserIterator.AccountLogins accountLogins) {
        boolean affected = false;
        List<UserIterator.LoginData> systemLogins = accountLogins.getSystemLogins();
        for( UserIterator.LoginData systemLogin : systemLogins ) {
            // A login in the source domain is never recorded as already existing, because this
            // branch takes precedence over the else branch.
            if( existingDomain.equals( systemLogin.getDomain() ) ) {
                String newName = newDomain+"\\"+systemLogin.getSimpleUserName().toUpperCase();
                newNames.add( newName );
                affected = true;
            }
            else {
                if( newDomain.equals( systemLogin.getDomain() ) ) {
                    alreadyExistingNames.add( systemLogin.getNormalizedUserName() );
                }
            }
        }
        // Accounts, not logins, feed the active and inactive counters.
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
     * Create result for add and rename task
     * @param msgKey the message key
     * @return the result
     * @throws ClientMessageException if no logins where found
     */
    protected LoginModificationResultResponseData generateResult(String msgKey ) throws ClientMessageException {
        // Counts each existing name at most once, even if several source logins map to it; for
        // example, newNames [NEW\A, NEW\B, NEW\C] with {NEW\B} existing gives problemCount 1.
        for( String existing : alreadyExistingNames ) {
            HelpDeskMaintenanceServerPlugin.LOGGER.debug("EXIST -"+existing+"-");
            if( newNames.contains( existing ) ) {
                problemCount++;
            }
        }
        if( HelpDeskMaintenanceServerPlugin.LOGGER.isDebug() ) {
            for( String newU : newNames ) {
                HelpDeskMaintenanceServerPlugin.LOGGER.debug("NEW -"+newU+"-");
            }
        }
        // Following the example, 3 − 1 = 2 passes; this throws when the source domain has no
        // logins or every candidate collides.
        if( newNames.size() - problemCount < 1 ) {
            throw new ClientMessageException(HelpDeskMaintenanceServerPlugin.MSG.getMsg("loginmodification.error.nousers"));
        }
        LoginModificationResultResponseData result = new LoginModificationResultResponseData();
        ArrayList<String> resultData = new ArrayList<>();
        // The first message reports the logins that would really be created, 2 in the example.
        resultData.add( HelpDeskMaintenanceServerPlugin.MSG.getMsg( msgKey, newNames.size() - problemCount, newDomainDisplay ) );
        resultData.add( HelpDeskMaintenanceServerPlugin.MSG.getMsg("loginmodification.affected.execution.count", activeUsers, inactiveUsers ) );
        if( problemCount > 0 ) {
            resultData.add( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "loginmodification.problem.execution.count", problemCount ) );
        }
        result.setResult( resultData );
        return result;
    }

    /**
     * Normalize a login name
     * @param userName the name
     * @return the normalized name
     */
    public static String normalize( String userName ) {
        // Upper-cases and turns forward slashes into backslashes, so "corp/jdoe" becomes
        // "CORP\JDOE".
        return userName.toUpperCase().replace('/','\\');
    }
}
