/*
 * Supplies server-side display values for the helpdesk: whether ticket text is HTML, which icon to
 * show for a ticket field value, whether a user may write to a resource, the default ticket font
 * and whether supporter names are shown. Most answers come from static ConfigValue settings that
 * are read on every call. Icon names come from the field managers, the image resolver and, for
 * type ids without a fixed case, from AdditionalFieldSetting plugins. init() is what fills the
 * plugin list, so it must run before getNodeImageName can consult those plugins.
 */
package com.inet.helpdesk.data;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.AdditionalFieldSetting;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.AbstractData;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.GroupAvatar;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import srv.ServerUtilities;

/**
 * Server implementation of {@link ServerValuesConnector}
 */
public class ServerValuesConnectorImpl implements ServerValuesConnector
{

    /**
     * Maps a numeric type id to a field key name. The default branch of getNodeImageName uses it
     * to turn an unmatched type id into a field name, which it then compares with the category
     * field and passes to the plugin settings.
     */
    private TypespecificIntMap<String> idToKey = new TypespecificIntMap<String>();

    /**
     * Filled only by init(). While it is empty, the default branch of getNodeImageName returns
     * null for every field other than the category field.
     */
    private List<AdditionalFieldSetting> additionalFieldSettings = new ArrayList<>();

    /**
     * Ticket columns for the end-user context, built once when the class loads.
     */
    private static final ArrayList<Field> TICKET_COLUMNS_ENDUSER = new ArrayList<>();

    private static final ConfigValue<Integer> DEFAULT_TICKET_FONT_SIZE_VALUE =
                                                                             new ConfigValue<>(HDConfigKeys.DEFAULT_TICKET_FONT_SIZE);

    private static final ConfigValue<String> DEFAULT_TICKET_FONT_NAME_VALUE =
                                                                            new ConfigValue<>(HDConfigKeys.DEFAULT_TICKET_FONT_NAME);

    private static final ConfigValue<Boolean> DEFAULT_TICKET_PLAINTEXT_REASTEP =
                                                                               new ConfigValue<>(HDConfigKeys.DEFAULT_TICKET_PLAINTEXT_REASTEP);

    private static final ConfigValue<String> DEFAULT_COMPANY_ADDRESS =
                                                                     new ConfigValue<>(HDConfigKeys.DEFAULT_COMPANY_ADDRESS);

    private static final ConfigValue<Integer> DEFAULT_EMAIL_SEND_CLOSE_TIME =
                                                                            new ConfigValue<>(HDConfigKeys.DEFAULT_EMAIL_SEND_CLOSE_TIME);

    /**
     * The order of these additions is the order of the list.
     */
    static
    {
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TICKETID);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_HASATTACHMENTS);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_SUBJECT);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_STATUSID);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_RESOURCEID);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_INQUIRYDATE);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_CATEGORYID);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_PRIORITYID);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_CLASSIFICATIONID);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_ITILID);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_DEADLINE);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TERMINVEREINBARUNG);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_SPECIALFIELD);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_LASTTEXTEDITOR);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_LASTMODIFIED);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TICKETFIELD1);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TICKETFIELD2);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TICKETFIELD3);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TICKETFIELD4);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TICKETFIELD6);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_TICKETFIELD7);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_SUMTIMES);
        TICKET_COLUMNS_ENDUSER.add(Field.TICKETDATA_DUETIME);
    }

    @Override
    public boolean isHtmlContent()
    {
        // The plain-text setting is inverted: a stored true means the content is not HTML.
        return !DEFAULT_TICKET_PLAINTEXT_REASTEP.get();
    }

    /**
     * Picks an icon name from the value's type id, its deleted and access flags, and its id or
     * string key. Null is a normal result meaning no image, so callers must accept it.
     */
    @Override
    public String getNodeImageName( AbstractData res )
    {
        switch (res.getTypeId())
        {
            // Cases 0, 2, 3 and 7 each look up the value object by id in its own manager and use
            // that object's image name. An unknown id yields null.
            case 0:
            {
                StatusVO st = StatusManager.getInstance().get(res.getId());
                return st == null ? null : st.getImageName();
            }
            case 2:
            {
                PriorityVO p = PriorityManager.getInstance().get(res.getId());
                return p == null ? null : p.getImageName();
            }
            case 3:
            {
                ClassificationVO c = ClassificationManager.getInstance().get(res.getId());
                return c == null ? null : c.getImageName();
            }
            case 7:
            {
                ItilVO itiltype = ItilManager.getInstance().get(res.getId());
                return itiltype == null ? null : itiltype.getImageName();
            }
            // A deleted value always gets the delete icon. Otherwise a custom image under
            // data/<typeId>/<id> is used if the resolver finds it at size 16; for example, type 4
            // with id 12 gives "data/4/12". If no image is found, the fixed fallback icon is
            // returned. Case 5 follows the same steps with a different fallback.
            case 4:
            {
                if (res.isDeleted())
                {
                    return "delete_16.gif";
                }
                String relativePath = "data/" + res.getTypeId() + "/" + res.getId();
                if (TicketValuesImageResolver.getInstance().resolveDataImage(relativePath, 16) == null)
                {
                    return "kategorie_16.gif";
                }
                return relativePath;
            }
            case 5:
            {
                if (res.isDeleted())
                {
                    return "delete_16.gif";
                }
                String relativePath = "data/" + res.getTypeId() + "/" + res.getId();
                if (TicketValuesImageResolver.getInstance().resolveDataImage(relativePath, 16) == null)
                {
                    return "folder_closed_16.gif";
                }
                return relativePath;
            }
            case 9:
                return "user_16.gif";
            case 8:
                return "frei_16.gif";
            // The deleted check comes before the fixed icon, as in the other cases.
            case 6:
                if (res.isDeleted())
                    return "delete_16.gif";
                return "benutzergr_16.gif";
            // An existing resource with an avatar yields "groupavatar:" followed by the group id.
            // An unknown resource, or one without an avatar, ends at resources_16.gif.
            case 47123:
                if (res.isDeleted())
                {
                    return "delete_16.gif";
                }
                else
                {
                    UserGroupInfo resource = HDUsersAndGroups.getResource(res.getId());
                    if (resource != null && GroupAvatar.hasAvatar(resource))
                    {
                        return "groupavatar:" + resource.getID();
                    }
                }
                return "resources_16.gif";
            // The checks run in a fixed precedence: deleted, then writeable (avatar or writable
            // icon), then readable, and finally the last icon for values that are neither
            // writeable nor readable.
            case 1:
                if (res.isDeleted())
                {
                    return "delete_16.gif";
                }
                else
                {
                    if (res.isWriteable())
                    {
                        UserGroupInfo resourceGroup = HDUsersAndGroups.getResource(res.getId());
                        if (resourceGroup != null && GroupAvatar.hasAvatar(resourceGroup))
                        {
                            return "groupavatar:" + resourceGroup.getID();
                        }
                        else
                        {
                            return "resources_16.gif";
                        }
                    }
                    if (res.isReadable())
                    {
                        return "resources_read_16.gif";
                    }
                    return "resource_forign_16.gif";
                }
            // An empty key is replaced by "alllanguages", and the key "xx" returns no image. Any
            // other key k becomes "flags/k.png"; for example, "de" gives "flags/de.png".
            case 18:
                      {
                    String val = res.getStringKey();
                    if ("".equals(val)) {
                        val = "alllanguages";
                    }
                    // Do not assign image, if language not available
                    if ("xx".equals(val)) return null;
                      return "flags/" + val + ".png";
                }
            default:
                // field types without a fixed type id are resolved by field name and plugin settings
                String fieldName = idToKey.get(res.getTypeId());

                // The category field gets its fixed icon before any plugin is asked.
                if( Field.TICKETDATA_CATEGORYID.name().equals( fieldName ) )
                    return "kategorie_16.gif";

                // The first plugin that returns a non-null name wins. When several plugins answer,
                // the order in which init() added them decides the result.
                for( AdditionalFieldSetting additionalFieldSetting : additionalFieldSettings )
                {
                    String imageName =
                            additionalFieldSetting.getImageName( fieldName, res.getTypeId(),
                                                                 res.getId(), res.getStringKey() );
                    if(imageName != null)
                        return imageName;
                }

                return null;
        }
    }

    /**
     * A user who holds both the resource read permission and the read-write permission may write
     * to every resource, whatever its id. Otherwise the resource must exist, and the per-resource
     * write check decides.
     */
    @Override
    public boolean isResourceWritable( int resourceId, int userId, int searchDirection )
    {

        UserAccount account = HDUsersAndGroups.getUserAccount( userId );
        if( SystemPermissionChecker.hasAnyPermission( account, new Permission[] { HdPermissions.TICKET_RESOURCES_READ } )
            && SystemPermissionChecker.hasAnyPermission( account,
                                                         new Permission[] { HdPermissions.TICKET_RESOURCES_READ_WRITE } ) )
            return true;
        UserGroupInfo resource = HDUsersAndGroups.getResource( resourceId );
        if( resource == null )
            return false;
        return HDUsersAndGroups.hasWritePermissionInResource( account.getID(), resource );
    }

    /**
     * Appends every AdditionalFieldSetting registered with the plugin manager. Each call appends
     * again rather than replacing the list.
     */
    public void init()
    {
        additionalFieldSettings.addAll( ServerPluginManager.getInstance().get( AdditionalFieldSetting.class ) );
    }

    /**
     * @see com.inet.helpdesk.core.data.ServerValuesConnector#getDefaultFont()
     */
    @Override
    public Font getDefaultFont() throws ServerDataException
    {
        // An empty configured name falls back to the default of the config key.
        String fontname = DEFAULT_TICKET_FONT_NAME_VALUE.get();
        // The Integer setting is auto-unboxed here.
        int fontsize = DEFAULT_TICKET_FONT_SIZE_VALUE.get();
        if( StringFunctions.isEmpty( fontname ) )
        {
            fontname = HDConfigKeys.DEFAULT_TICKET_FONT_NAME.getDefault();
        }
        // A size of zero or less is replaced by the parsed default of the key. For example, a
        // configured 0 becomes the default size, and the font style is always plain.
        if( fontsize <= 0 )
        {
            fontsize = Integer.parseInt( HDConfigKeys.DEFAULT_TICKET_FONT_SIZE.getDefault() );
        }
        return new Font( fontname, Font.PLAIN, fontsize );
    }

    /**
     * @see com.inet.helpdesk.core.data.ServerValuesConnector#isSupporterNameDisplayable(com.inet.helpdesk.shared.model.general.ContextType)
     */
    @Override
    public boolean isSupporterNameDisplayable( ContextType contextType ) throws ServerDataException
    {
        // The server setting governs only the end-user context. Every other context value,
        // including null, returns true.
        if( contextType == ContextType.enduser )
        {
            return ServerUtilities.CLIENT_ENDUSER_SHOWBEARBEITER.get();
        }
        else
        {
            return true;
        }
    }

}
