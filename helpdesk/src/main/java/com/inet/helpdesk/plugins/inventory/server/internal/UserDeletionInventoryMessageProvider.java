/*
 * Supplies a message for the deletion of a user account. It searches the asset index for assets
 * whose owner field equals the user's ID and, if there are any, returns a localized warning that
 * includes their count.
 */
package com.inet.helpdesk.plugins.inventory.server.internal;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;

import java.util.Set;

public class UserDeletionInventoryMessageProvider implements UserDeletionMessageProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUserDeletionMessage( UserAccount user )
    {
        IndexSearchEngine<GUID> searchEngine = AssetManager.getInstance().getSearchEngine();
        SearchCondition condition = new SearchCondition( AssetFields.FIELD_OWNER.getKey(), SearchCondition.SearchTermOperator.Equals, user.getID() );
        Set<GUID> assetsOfUser = searchEngine.simpleSearch( new SearchCommand( new SearchExpression[] { condition } ) );
        if( assetsOfUser.isEmpty() )
        {
            // Null means the user owns no assets and no message is added.
            return null;
        }
        else
        {
            // The number of owned assets is passed as the message argument.
            return InventoryServerPlugin.CLIENT_MSG.getMsg( "inventory.userdeletionwarningmessage", assetsOfUser.size() );
        }
    }
}
