/*
 * Hands out per-user ad-hoc stores that share one ConnectionFactory. getUserStoreAccess first
 * checks operational(). Without a connection factory it returns a store whose add always fails,
 * whose remove does nothing and whose listing is empty. Otherwise it binds a new HDDatabaseStore
 * to the current user account, so each call yields a store for whoever is current at that moment.
 */
package com.inet.helpdesk.adhoc.server.store;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.server.cache.impl.userstore.UserStoreException;
import com.inet.adhoc.server.cache.intf.IUserStore;
import com.inet.adhoc.server.cache.intf.IUserStoreFactory;
import com.inet.adhoc.server.cache.intf.IUserStoredSettings;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Factory for DB based Ad Hoc user store.
 *
 */
public class HDDatabaseStoreFactory implements IUserStoreFactory {
    private ConnectionFactory connectionFactory;

    /**
     * Creates a new factory
     * 
     * @param connectionFactory
     *            the connection factory used for DB access
     */
    public HDDatabaseStoreFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public IUserStore getUserStoreAccess() {
        if (!operational()) {
            // Lets callers keep working without a database; only add reports the problem, by
            // throwing UserStoreException with errorUserStoreGeneralError.
            return new IUserStore() {
                @Override
                public IUserStoredSettings add(String name, String path, List<Page> pages) throws UserStoreException {
                	throw new UserStoreException(ErrorCodes.errorUserStoreGeneralError, true);
                }
                @Override
                public void remove(IUserStoredSettings fileRef) {
                }
                @Override
                public List<? extends IUserStoredSettings> getStoredFiles() {
                    return new ArrayList<>();
                }
            };
        }
        GUID userID = UserManager.getInstance().getCurrentUserAccountID();
        // Without a current user there is no identifier to filter rows by, so access is refused.
        if (userID == null) {
            throw new IllegalStateException("Cannot access stored ad-hoc layouts without a current user");
        }
        return new HDDatabaseStore(connectionFactory, userID);
    }

    @Override
    public boolean operational() {
        // Only checks that a connection factory is present; no connection is opened.
        return connectionFactory != null;
    }

    public ConnectionFactory getSessionFactory() {
        return connectionFactory;
    }
}
