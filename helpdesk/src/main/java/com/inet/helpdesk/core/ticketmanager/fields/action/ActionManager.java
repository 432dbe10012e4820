package com.inet.helpdesk.core.ticketmanager.fields.action;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ActionCreationNotificator;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.net.URL;
import java.sql.SQLException;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Singleton manager for actions stored in table "tblAktionen".
 */
public class ActionManager extends GenericFieldsManager<ActionVO>
{

    /**
     * Created eagerly when the class loads; getInstance always returns this one instance.
     */
    private static ActionManager manager = new ActionManager();

    private ActionManager()
    {
        super( ActionVO.class, "tblAktionen" );
    }

    /**
     * Get the manager.
     * 
     * @return the manager
     */
    public static ActionManager getInstance()
    {
        return manager;
    }

    @Override
    public URL getIcon( int id, int size )
    {
        return null;
    }

    @Override
    public int add( ActionVO vo ) throws SQLException
    {
        // Defaults to granting the new action to the supporter group.
        return add( vo, true );
    }

    /**
     * Add a new action.
     * 
     * @param vo the value object
     * @param grantToSupporters If true, the newly created action is automatically granted to users of the supporter group.
     * @return the id of the new action
     * @throws SQLException there was an error
     */
    public int add( ActionVO vo, boolean grantToSupporters ) throws SQLException
    {
        return add0( vo, grantToSupporters );
    }

    /**
     * Add an action with a predefined ID, as a plugin's setup brings it along.
     *
     * @param vo the value object with its fixed ID
     * @param grantToSupporters If true, the newly created action is automatically granted to users of the supporter group.
     * @return the id of the new action
     * @throws SQLException there was an error
     */
    public int addPredefined( ActionVO vo, boolean grantToSupporters ) throws SQLException
    {
        return add0( vo, grantToSupporters );
    }

    private int add0( ActionVO vo, boolean grantToSupporters ) throws SQLException
    {
        // The row is stored first, so the grant and the notification below refer to an action that
        // already exists.
        int actionID = super.add( vo );

        if( grantToSupporters )
        {
            // Read, extend and write back: the whole allowed-actions set is stored again with the
            // new id added.
            Set<Integer> allowedActions = UserGroupManager.getInstance().getGroup( HDUsersAndGroups.GROUPID_SUPPORTERS )
                                                          .getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS );
            allowedActions.add( vo.getId() );

            MutableUserGroupData data = new MutableUserGroupData();
            data.put( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS, allowedActions );

            UserGroupManager.getInstance().updateGroupData( HDUsersAndGroups.GROUPID_SUPPORTERS, data );
        }

        // The notification runs for every add, whether or not the action was granted.
        ActionCreationNotificator acn = ServerPluginManager.getInstance().getSingleInstance( ActionCreationNotificator.class );
        acn.notifyAboutNewlyCreatedAction( actionID );

        return actionID;
    }

    public Set<Integer> getAllValidIds()
    {
        return getAll( true ).stream().map( FieldVO::getId ).collect( Collectors.toSet() );
    }

    @Override
    public void update( ActionVO vo ) throws SQLException
    {
        // Both flags are read before super.update replaces the stored state; afterwards the old
        // value is lost.
        boolean willDelete = vo.isDeleted();
        boolean wasDeleted = get( vo.getId() ).isDeleted();
        super.update( vo );
        // Listeners fire only on the change from not deleted to deleted. Repeated saves of a
        // deleted action and undeleting fire nothing.
        if( willDelete && !wasDeleted )
        {
            for( ActionListener l : ServerPluginManager.getInstance().get( ActionListener.class ) )
            {
                try
                {
                    l.actionDeleted( vo.getId() );
                }
                catch( Throwable th )
                {
                    HDLogger.error( th );
                }
            }
        }
    }
}
