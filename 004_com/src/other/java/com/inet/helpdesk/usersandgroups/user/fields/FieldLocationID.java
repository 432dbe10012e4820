package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.shared.communication.CustomerDataAccess;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The field for location in the user management. This got its own field because it is a speciall field which contains
 * the IDs of the other group managemnet.
 */
public class FieldLocationID extends UserField<Integer>
{
    /**
     * The KEY for this field to identify it.
     */
    public static final String KEY = "location";

    /**
     * Inits the Filed with a {@link SearchTag} to build the search index.
     */
    public FieldLocationID()
    {
        // The default location 0 passes validate, which rejects only null and negative IDs.
        super( createSearchTag(), 0 );
    }

    /**
     * validate runs before storing, so a null or negative default throws and the previous default
     * stays in place.
     */
    @Override
    public void setDefaultValue( @Nonnull Integer value )
    {
        validate( value );
        super.setDefaultValue( value );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, SearchDataType.IntegerMap, 900, KEY, true )
        {
            @Override
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_LOCATION_ID );
            }

            @Override
            public Map<Integer, String> getMapData()
            {
                // The data access is fetched from the plugin manager on every call, and its result
                // is not cached.
                CustomerDataAccess customerDataAccess = (CustomerDataAccess)ServerPluginManager.getInstance().getSingleInstance( CustomerDataAccess.class );
                try
                {
                    return customerDataAccess.getAllDisplayNames( false );
                }
                catch( IOException e )
                {
                    // An IOException is not passed on. A new, mutable empty map is returned, so no
                    // location names are shown.
                    return new HashMap<>();
                }
            }
        };
    }

    /**
     * A null or negative location ID throws after the inherited checks. 0 is accepted.
     */
    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfNegative( value );
    }
}
