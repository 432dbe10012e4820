/*
 * Lists deactivated user accounts as a data care preview and deletes deactivated users on request.
 * The preview searches the recovery-enabled user manager for accounts whose active field is "0"
 * and skips locked accounts. It turns each remaining hit into a preview entry and builds a message
 * from the count and a partial-result flag. The delete step hands the work to the registered
 * MaintenanceConnector and does not reuse the preview's results.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare;

import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCarePreview;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.previewentries.UserPreviewEntry;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Collectors;

public class DeactivatedUsersDataCareTask implements DataCareTask {

    /**
     * Caps the search at 100 hits, so the count in the preview message is at most 100, with
     * isPartialResult signalling that more matched.
     */
    private static final int RE_INDEX_LIMIT = 100;

    @Override
    public String getExtensionName() {
        return "datacare.deactivatedusers";
    }

    @Override
    public String getTitle() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.deactivatedusers.title");
    }

    @Override
    public String getDescription() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.deactivatedusers.description");
    }

    @Override
    public int getPriority() {
        return 101;
    }

    @Override
    public DataCarePreview getPreview(HashMap<String, String> parameters) throws ServerDataException {
        var userManager = getUserManager();
        var searchEngine = userManager.getSearchEngine();
        // The active field is compared as the string "0", not as a number or boolean.
        var searchCommand = new SearchCommand("active", SearchCondition.SearchTermOperator.Equals, "0");

        searchCommand.setResultLimit(RE_INDEX_LIMIT);
        var result = searchEngine.search(searchCommand);
        var accounts = result.getEntries().stream().map(r -> {
            try {
                var unrelatedUser = new MaintenanceConnector.UnrelatedUser(r.getId());
                var userAccount = userManager.getUserAccount(r.getId());
                // A locked account yields null here and is dropped by the null filter below, so it
                // counts neither as an example nor in the total.
                if (userAccount.getValue(UsersAndGroups.FIELD_USER_LOCKED) != null) {
                    /* locked users are not listed here */
                    return null;
                }
                UserModelConverter.convertUserAccount(userAccount, unrelatedUser);

                var entry = new UserPreviewEntry();
                return entry.from(unrelatedUser);
            } catch (ServerDataException e) {
                HelpDeskMaintenanceServerPlugin.LOGGER.error(e);
            }
            return null;
        }).filter(e -> e != null).collect(Collectors.toCollection(ArrayList::new));
        DataCarePreview preview = new DataCarePreview();
        // The count is taken before trimming: with 8 usable hits the message reports 8 while only
        // the first six become examples.
        var accountsCount = accounts.size();
        if (accounts.size() > 5) {
            accounts = new ArrayList<>(accounts.subList(0, 6));
        }
        // The plain preview key is used when at least one account remains, otherwise the nopreview
        // key; the last argument is 1 only when the search stopped at its limit.
        var message = HelpDeskMaintenanceServerPlugin.MSG
                .getMsg(accountsCount > 0 ? "dataCare.deactivatedusers.preview" : "dataCare.deactivatedusers.nopreview", accountsCount, result.isPartialResult() ? 1 : 0);
        preview.setPreviewMsg(message);
        preview.setExamples(accounts);
        return preview;
    }

    /**
     * Protected so a subclass can supply a different user manager to getPreview.
     */
    protected UserManager getUserManager() {
        return UserManager.getRecoveryEnabledInstance();
    }

    @Override
    public com.inet.id.GUID executeDelete(HashMap<String, String> parameters) throws ServerDataException {
        var maintenanceConnector = ServerPluginManager.getInstance().getSingleInstance(MaintenanceConnector.class);
        // Deletion runs through the connector singleton and returns null instead of a GUID.
        maintenanceConnector.deleteDeactivatedUsers();
        return null;
    }
}
