package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.authentication.AccessForbiddenException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.quickticket.api.LoadQuickTicketUtil;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Representation of the types that an attachment may belong to. The type of an
 * attachment its context. Also these types check permissions for attachments in
 * their specific context.
 */

@JsonData
@InternalApi
public class AttachmentOwnerType {

    /**
     * Filled by the constructor of every registered type. It is declared before the type constants
     * so that it already exists when their static initializers run.
     */
    private static final Map<Integer, AttachmentOwnerType> types = new HashMap<Integer, AttachmentOwnerType>();
    /**
     * Evaluated once when the class is loaded. A plugin loaded later is not seen by the checks
     * below.
     */
    private static final boolean HAVE_QUICKTICKET_PLUGIN = ServerPluginManager.getInstance().isPluginLoaded( "quickticket" );
    private static final boolean HAVE_INVENTORY_PLUGIN = ServerPluginManager.getInstance().isPluginLoaded( "inventory" );

    /** Attachments are associated with a HdTicket Object. */
    public static AttachmentOwnerType TicketAttachment = new AttachmentOwnerType( 1, "ticket" ) {

        // Read access needs the ticket to be readable. If the key names a step, that step must be
        // readable too.
        @Override
        public void checkPermission( UserAccount userAccount, AttachmentKey key ) throws AccessForbiddenException {
            TicketPermissionChecker permissionChecker = TicketManager.getTicketPermissionChecker();
            if( !permissionChecker.checkCurrentUserCanReadTicket( key.getOwnerId() ) ) {
                throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.ticket.read", key.getOwnerId() ) );
            }
            // A null step id or -1 means the key has no step, so only the ticket is checked.
            if( key.getStepId() != null && key.getStepId().intValue() != -1 ) {
                if( !permissionChecker.checkCurrentUserCanReadReaStep( key.getStepId() ) ) {
                    throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.reastep.read", key.getStepId() ) );
                }
            }
        }

        // Write access needs write permission on the ticket but only read permission on the step.
        @Override
        public void checkWritePermission( UserAccount userAccount, AttachmentKey key ) throws AccessForbiddenException {
            TicketPermissionChecker permissionChecker = TicketManager.getTicketPermissionChecker();
            if( !permissionChecker.checkCurrentUserCanWriteTicket( key.getOwnerId() ) ) {
                throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.ticket.write", key.getOwnerId() ) );
            }
            if( key.getStepId() != null && key.getStepId().intValue() != -1 ) {
                if( !permissionChecker.checkCurrentUserCanReadReaStep( key.getStepId() ) ) {
                    throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.reastep.read", key.getStepId() ) );
                }
            }
        }
    };

    /** Attachments are associated with a HdDevice Object. */
    public static AttachmentOwnerType DeviceAttachment = new AttachmentOwnerType( 2, "device" ) {

        // Checks run in order: plugin present, user known, inventoryRead, then the single asset.
        // Each one fails with its own message.
        @Override
        public void checkPermission( UserAccount userAccount, AttachmentKey key ) throws AccessForbiddenException {
            String inactiveMsg = AttachmentsServerPlugin.MSG.getMsg( "error.permission.inventory.inactive" );
            if( !HAVE_INVENTORY_PLUGIN ) {
                throw new AccessForbiddenException( inactiveMsg );
            }
            if( userAccount == null ) {
                throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.device.access", key.getOwnerId() ) );
            }
            if( !SystemPermissionChecker.checkAccess( Permission.valueOf( "inventoryRead" ) ) ) {
                throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.inventory.access" ) );
            }
            // Users with inventoryAll skip the lookup of the single asset. Everyone else must be
            // able to load the asset itself.
            if( !SystemPermissionChecker.checkAccess( Permission.valueOf( "inventoryAll" ) ) ) {
                AssetManager manager = AssetManager.getInstance();
                IndexSearchEngine<GUID> assetSearch = manager.getSearchEngine();
                Integer assetIntId = key.getOwnerId();
                // Looks up the asset GUID by its integer id, which is passed to the search as a
                // decimal string.
                Object[] results = assetSearch.simpleSearch( new SearchCommand( AssetFields.FIELD_INT_ID.getKey(),
                                                                                SearchCondition.SearchTermOperator.Equals,
                                                                                "" + assetIntId ) ).toArray();
                if( results.length == 0 ) {
                    throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.asset.unknown",
                                                                                            assetIntId ) );
                }
                // Only the first hit is used.
                GUID asset = (GUID)results[0];
                try {
                    AssetView assetView = manager.getAsset( asset );
                    if( assetView == null ) {
                        throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.asset.notexists",
                                                                                                assetIntId ) );
                    }
                } catch( AccessDeniedException e ) {
                    // An AccessForbiddenException is rethrown unchanged, so the not-exists message
                    // from above is not replaced by the generic device-access message.
                    if( e instanceof AccessForbiddenException ) {
                        throw e;
                    }
                    throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.device.access", key.getOwnerId() ) );
                }
            }
        }

        // Needs inventoryReadWrite and then every read check as well, so write access never
        // exceeds read access.
        @Override
        public void checkWritePermission( UserAccount userAccount, AttachmentKey key ) throws AccessForbiddenException {
            String inactiveMsg = AttachmentsServerPlugin.MSG.getMsg( "error.permission.inventory.inactive" );
            if( !HAVE_INVENTORY_PLUGIN ) {
                throw new AccessForbiddenException( inactiveMsg );
            }
            if( userAccount == null ) {
                throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.device.access", key.getOwnerId() ) );
            }
            if( !SystemPermissionChecker.checkAccess( Permission.valueOf( "inventoryReadWrite" ) ) ) {
                throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.inventory.access" ) );
            }
            checkPermission( userAccount, key );
        }
    };

    /**
     * Attachments are associated with a user, as the desktop client lists them for the data of a user. Any logged-in
     * user may read them; write access falls back to the base method, which always denies.
     */
    public static AttachmentOwnerType UserAttachment = new AttachmentOwnerType( 3, "user" ) {

        @Override
        public void checkPermission( UserAccount userAccount, AttachmentKey key ) throws AccessForbiddenException {
            if( userAccount == null ) {
                throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.user.access", key.getOwnerId() ) );
            }
        }
    };

    /**
     * Attachments are associated with HdAutoText Object. In this case the files
     * are intended to be used as templates.
     */
    public static AttachmentOwnerType AutoTextAttachment = new AttachmentOwnerType( 4, "autoText" ) {

        // The lookup uses the current user's account id, not the userAccount parameter. An unknown
        // auto text fails before the per-user list is loaded.
        @Override
        public void checkPermission( UserAccount userAccount, AttachmentKey key ) throws AccessForbiddenException {
            AutoTextManager autoTextManager = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
            AutoTextVO autoTextVO = autoTextManager.get( key.getOwnerId() );
            if( autoTextVO == null ) {
                throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.autotext.unknown", key.getOwnerId() ) );
            } else {
                List<AutoTextVO> availableAutoTextsForUser = autoTextManager.getAvailableAutoTextsForUser( UserManager.getInstance()
                                                                                                                     .getCurrentUserAccountID() );
                // Matched by id, not by object identity, because the list and the looked-up value
                // are separate instances.
                if( !availableAutoTextsForUser.stream().anyMatch( v -> Objects.equals( v.getId(), autoTextVO.getId() ) ) ) {
                    throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.autotext.read",
                                                                                            key.getOwnerId() ) );
                }
            }
        }

        // Write access needs the auto text to be among those the user can configure, not just
        // among those the user can use.
        @Override
        public void checkWritePermission( UserAccount userAccount, AttachmentKey key ) throws AccessForbiddenException {
            AutoTextManager autoTextManager = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
            AutoTextVO autoTextVO = autoTextManager.get( key.getOwnerId() );
            if( autoTextVO == null ) {
                throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.autotext.unknown", key.getOwnerId() ) );
            } else {
                List<AutoTextVO> availableAutoTextsForUser = autoTextManager.getConfigurableAutoTextsForUser( UserManager.getInstance()
                                                                                                                            .getCurrentUserAccountID(),
                                                                                                              AutoTextManager.VisibilityFilter.HAS_PERMISSION );
                if( !availableAutoTextsForUser.stream().anyMatch( v -> Objects.equals( v.getId(), autoTextVO.getId() ) ) ) {
                    throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.autotext.write",
                                                                                            key.getOwnerId() ) );
                }
            }
        }
    };

    /**
     * Attachments are associated with an unknown object. This type does not
     * enforce read permissions for the attachment. Write access is denied.
     */
    public static AttachmentOwnerType Temp = new AttachmentOwnerType( 5, "temp" ) {

        // Every caller may read. Write access falls back to the base method, which always denies.
        @Override
        public void checkPermission( UserAccount userAccount, AttachmentKey key ) throws AccessForbiddenException {
            // no read permission check for temporary attachments
        }
    };

    public static AttachmentOwnerType QuickTicketAttachment = new AttachmentOwnerType( 6, "quickTicket" ) {

        // Resolves the quick ticket UUID from its integer id and checks folder permissions on that
        // UUID. A missing row and a blank UUID are reported separately.
        @Override
        public void checkPermission( UserAccount userAccount, AttachmentKey key ) throws AccessForbiddenException {
            String inactiveMsg = AttachmentsServerPlugin.MSG.getMsg( "error.permission.quickticket.inactive" );
            if( !HAVE_QUICKTICKET_PLUGIN ) {
                throw new AccessForbiddenException( inactiveMsg );
            }
            String sql = "SELECT QuickTicketUUID FROM tblQuickTickets WHERE QuickTicketID = ?";
            try( Connection c = ServerPluginManager.getInstance()
                                                   .getSingleInstance( ConnectionFactory.class )
                                                   .getConnection();
                 PreparedStatement stm = c.prepareStatement( sql ) ) {
                stm.setInt( 1, key.getOwnerId() );
                try( ResultSet rs = stm.executeQuery() ) {
                    if( !rs.next() ) {
                        throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.quickticket.notfound",
                                                                                                key.getOwnerId() ) );
                    }
                    String guid = rs.getString( 1 );
                    if( guid == null || guid.isBlank() ) {
                        throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.quickticket.unknown",
                                                                                                key.getOwnerId() ) );
                    }
                    if( !LoadQuickTicketUtil.checkFolderPermissionsForQuickTicket( GUID.valueOf( guid ) ) ) {
                        throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.quickticket.read",
                                                                                                key.getOwnerId() ) );
                    }
                }
            } catch( SQLException ex ) {
                // SQL failures become unchecked, matching the RuntimeException documented for
                // checkPermission.
                throw new IllegalStateException( ex.getMessage(), ex );
            }
        }

        @Override
        public void checkWritePermission( UserAccount userAccount, AttachmentKey key ) throws AccessForbiddenException {
            // Needs template definition rights, then the full read check, so write access never
            // exceeds read access.
            if( !SystemPermissionChecker.checkAccess( HdPermissions.TEMPLATE_DEFINITION ) ) {
                throw new AccessForbiddenException( AttachmentsServerPlugin.MSG.getMsg( "error.permission.quickticket.write",
                                                                                        key.getOwnerId() ) );
            }
            checkPermission( userAccount, key );
        }

    };

    private int id;
    private String attachmentSubContext;

    /*
     * needed for JSON deserialization
     */
    private AttachmentOwnerType() {
    }

    /**
     * Creates a new type with specific id and expected context to be used in
     * URLs and methods. Every time a new instance is created it adds itself to
     * the static map and can be retrieved by its id.
     */
    public AttachmentOwnerType( int id, String attachmentSubContext ) {
        // Registering by id means a later instance with the same id replaces the earlier one in
        // the map.
        this.id = id;
        this.attachmentSubContext = attachmentSubContext;
        types.put( id, this );
    }

    /**
     * Returns the id.
     * 
     * @return id for this owner type
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the attachments sub context. This context is intended to be used
     * in URLs to group the attachments by their referred to object.
     * 
     * @return the context that this context is meant to be used in.
     */
    public String getAttachmentSubContext() {
        return attachmentSubContext;
    }

    /**
     * Returns the display name. Currently always null.
     * 
     * @return the name to display for this type.
     */
    public String getDisplayName() {
        return null;
    }

    /**
     * retrieves the type with specific id (as in {@link #getId()
     * constructor/getId()})
     * 
     * @param id the id of the type.
     * @return the type associated with this id.
     * @throws IllegalArgumentException if there is no type associated with the given id.
     */
    public static AttachmentOwnerType getTypeForId( int id ) {

        // Ids are looked up in the registry only. An id that was never registered fails here
        // instead of returning null.
        AttachmentOwnerType type = types.get( id );
        if( type != null ) {
            return type;
        } else {
            throw new IllegalArgumentException( "There is no type for given id=" + id );
        }
    }

    /**
     * Returns all values.
     * 
     * @return all values
     */
    public static Collection<AttachmentOwnerType> values() {
        // Returns the map's live view, in no fixed order. Instances created later appear in it.
        return types.values();
    }

    /**
     * Returns the specific type belonging to the context
     * 
     * @param attachmentSubContext the context of the requested type
     * @return the type associated with this context
     * @throws IllegalArgumentException
     *             if there is no such type for the given context.
     */
    public static AttachmentOwnerType getTypeForSubContext( String attachmentSubContext ) {
        // If two types share a context, which one wins depends on map order. A null argument
        // matches nothing and ends in the exception.
        for( AttachmentOwnerType type : values() ) {
            if( type.getAttachmentSubContext().equals( attachmentSubContext ) ) {
                return type;
            }
        }
        throw new IllegalArgumentException( "There is no type for given attachmentSubContext=" + attachmentSubContext );
    }

    /**
     * Uses the same fields as equals: context and id.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( attachmentSubContext == null ) ? 0 : attachmentSubContext.hashCode() );
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        // Compared by id and sub context, not by class: a type read from JSON is a plain
        // AttachmentOwnerType, while each type constant is its own anonymous subclass.
        if( !( obj instanceof AttachmentOwnerType ) ) {
            return false;
        }
        AttachmentOwnerType other = (AttachmentOwnerType)obj;
        if( attachmentSubContext == null ) {
            if( other.attachmentSubContext != null ) {
                return false;
            }
        } else if( !attachmentSubContext.equals( other.attachmentSubContext ) ) {
            return false;
        }
        if( id != other.id ) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "AttachmentType [id=" + id + ", attachmentSubContext=" + attachmentSubContext + "]";
    }

    /**
     * Checks if the user is authorized to GET the attachment with the given key
     * and throws an exception if that is not the case.
     * 
     * @param userAccount the user to check
     * @param key the keys to filter the affected attachments
     * @throws AccessForbiddenException when current user is not allowed to view the object linking to the attachments with this context.
     * @throws RuntimeException
     *             if necessary extra infos for validation cannot be retrieved
     */
    public void checkPermission( UserAccount userAccount, AttachmentKey key ) throws AccessForbiddenException {
        // A type read from JSON checks as the registered type of its id does; the registered
        // types override this method.
        AttachmentOwnerType registered = getRegisteredTypeIfOther();
        if( registered == null ) {
            throw new AccessForbiddenException();
        }
        registered.checkPermission( userAccount, key );
    }

    /**
     * @return the registered type of this type's id if this is another instance (one read from JSON), else null
     */
    private AttachmentOwnerType getRegisteredTypeIfOther() {
        AttachmentOwnerType registered = types.get( id );
        return registered != this ? registered : null;
    }

    /**
     * Checks if the user is authorized to POST the attachment with the given
     * key and throws an exception if that is not the case. By default write
     * access is always denied.
     * 
     * @param userAccount the user to check
     * @param key the keys to affected the affected attachments
     * @throws AccessForbiddenException
     *             when current user is not allowed to write the object linking to
     *             the attachments with this context.
     */
    public void checkWritePermission( UserAccount userAccount, AttachmentKey key ) throws AccessForbiddenException {
        AttachmentOwnerType registered = getRegisteredTypeIfOther();
        if( registered != null ) {
            // a type read from JSON
            registered.checkWritePermission( userAccount, key );
            return;
        }
        // Default for types without write support, for example Temp.
        throw new AccessForbiddenException();
    }
}
