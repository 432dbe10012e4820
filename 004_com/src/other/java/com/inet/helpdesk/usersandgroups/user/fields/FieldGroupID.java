package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.communication.UserGroupDataAccess;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * The field for the Groups in the user management. This is a speciall field which contains the IDs of the other group
 * managemnet (here @{@link UserGroupDataAccess}).
 */
public class FieldGroupID extends UserField<Integer>
{
    /**
     * The KEY for this field to identify it.
     */
    public static final String KEY = "groupid";

    /**
     * This is the default group for a user. 0 passes validate because only null and negative IDs
     * are rejected.
     */
    private static final int DEFAULT_GROUP_ID = 0;

    /**
     * Inits the Filed with a {@link SearchTag} to build the search index.
     */
    public FieldGroupID()
    {
        super( createSearchTag(), DEFAULT_GROUP_ID );
    }

    private static SearchTag createSearchTag()
    {
        // An IntegerMap tag: getMapData supplies the display names keyed by group ID.
        return new SearchTag( KEY, SearchDataType.IntegerMap, 850, KEY, true )
        {
            @Override
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_GROUP_ID );
            }

            @Override
            public Map<Integer, String> getMapData()
            {
                // The data access is fetched from the plugin manager on every call, and its result
                // is not cached.
                UserGroupDataAccess userGroupDataAccess = (UserGroupDataAccess)ServerPluginManager.getInstance().getSingleInstance( UserGroupDataAccess.class );
                try
                {
                    return userGroupDataAccess.getAllDisplayNames( false );
                }
                catch( IOException e )
                {
                    HDLogger.error( e );
                    // An IOException is not passed on. The search instead gets an empty, immutable
                    // map, so no group names are shown.
                    return Collections.emptyMap();
                }
            }
        };
    }

    /**
     * A null or negative group ID throws after the inherited checks. 0 is accepted.
     */
    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfNegative( value );
    }
}
