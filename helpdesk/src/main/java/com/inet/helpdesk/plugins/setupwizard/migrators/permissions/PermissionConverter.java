package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This converts a Bitmask value that previously was used to encode multiple permissions into a list of usergroup
 * permissions.
 */
class PermissionConverter {

    /**
     * A combination of (Bitmask) permissions are needed in order to describe all the Permissions that were previously
     * possible to express.
     */
    PermissionConverter() {
        // These are old bit values, not the bits of PermissionBitmask2. For example, old 16 yields
        // REPORTS, which PermissionBitmask2 encodes as 1024.
        register( 1, HdPermissions.OPTIONS );
        register( 8, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
        register( 16, HdPermissions.REPORTS );
        register( 128, HdPermissions.AUTO_TEXT );
        // single bit permissions can be registered simply
        register( 2048, HdPermissions.ITIL_DEFINITION );
        register( 32768, HdPermissions.FREE_LINKING );
        register( 65536, HdPermissions.ALL_ACTIONS );
        register( 262144, HdPermissions.TEMPLATE_DEFINITION );

        // multi bit permissions are more complex
        registerInventory();
        registerTicketResources();
        registerKnowledgeBase();
        registerItil();
    }
    /** list of converter for permissions */
    private static List<PermissionRule> converters = new ArrayList<>();

    /**
     * Gives back a list of usergroup Permissions that are needed to describe the same permission set as the bitmask
     * value
     * in linked groups.
     *
     * @param permission as bitmask value
     * @param linked     indicator for linked groups that need a special permission
     * @return list of usergroup permissions
     */
    public List<Permission> permissionsFor( int permission, boolean linked ) {
        // Negative values are rejected; 0 yields an empty list.
        if( permission < 0 ) {
            throw new IllegalArgumentException( "given value must not be negative" );
        }
        // Bit 524288 is required before registerTicketResources yields anything. For example, 0
        // with linked becomes 524288, which yields DISPATCHER, TICKET_RESOURCES_READ_WRITE and
        // TICKET_RESOURCES_READ.
        if( linked ) {
            // linked groups get the dispatcher bit
            permission += 524288;
        }
        // The set removes permissions produced by more than one rule. The returned list has no
        // defined order.
        Set<Permission> list = new HashSet<>();
        for( PermissionRule converter : converters ) {
            list.addAll( converter.convert( permission ) );
        }
        return new ArrayList<>( list );
    }

    /**
     * checks if all the bits of other are set in the value
     *
     * @param value original value
     * @param bits  other value
     * @return is the bitmask value in the matchingValue set
     */
    private static boolean hasBits( int value, int bits ) {
        // Every bit of bits must be set. For example, hasBits(5, 4) is true and hasBits(5, 6) is
        // false.
        return ( value & bits ) == bits;
    }

    /**
     * registers a simple bit as a converter for a single permission that is encoded by this bit.
     *
     * @param value      set bit
     * @param permission needed to describe set value
     */
    private static void register( final int value, final Permission... permission ) {
        // The rule matches only when all bits of value are set, and then returns every given
        // permission.
        PermissionRule converter = new PermissionRule() {

            @Override
            public List<Permission> convert( int permissionValue ) {
                if( hasBits( permissionValue, value ) ) {
                    return Arrays.asList( permission );
                }
                return new ArrayList<>();
            }
        };
        converters.add( converter );
    }

    /**
     * registers the permissions of the inventory
     */
    private static void registerInventory() {
        PermissionRule converter = new PermissionRule() {

            @Override
            public List<Permission> convert( int permission ) {
                // Bit 256 withdraws write access rather than granting a right. 4 gives
                // INVENTORY_READ_WRITE and INVENTORY_READ, 260 gives INVENTORY_READ only, and 256
                // alone gives nothing.
                boolean hasInventory = hasBits( permission, 4 );
                boolean hasInventoryCustomer = !hasBits( permission, 256 );
                if( hasInventory && hasInventoryCustomer ) {
                    return Arrays.asList( HdPermissions.INVENTORY_READ_WRITE, HdPermissions.INVENTORY_READ );
                } else if( hasInventory ) {
                    return Arrays.asList( HdPermissions.INVENTORY_READ );
                } else {
                    return new ArrayList<>();
                }

            }
        };
        converters.add( converter );
    }

    /**
     * registers the permissions of the ticket resources
     */
    private static void registerTicketResources() {
        PermissionRule converter = new PermissionRule() {

            @Override
            public List<Permission> convert( int permission ) {
                // Without bit 524288 the ticket resource bits are ignored entirely.
                boolean isDispatcher = hasBits( permission, 524288 );
                if( !isDispatcher ) {
                    return new ArrayList<>();
                }
                // Bits 1024 and 512 are inverted, so setting them removes rights. 524288 gives all
                // three, 524288 + 512 gives DISPATCHER and READ, and 524288 + 1024 gives
                // DISPATCHER only, whatever 512 is.
                boolean isTicketRead = !hasBits( permission, 1024 );
                boolean isTicketWrite = !hasBits( permission, 512 );
                if( isTicketRead && isTicketWrite ) {
                    return Arrays.asList( HdPermissions.DISPATCHER, HdPermissions.TICKET_RESOURCES_READ_WRITE, HdPermissions.TICKET_RESOURCES_READ );
                }
                if( isTicketRead ) {
                    return Arrays.asList( HdPermissions.DISPATCHER, HdPermissions.TICKET_RESOURCES_READ );
                }
                return Arrays.asList( HdPermissions.DISPATCHER );
            }

        };
        converters.add( converter );
    }

    /**
     * registers the permissions of the knowledge database
     */
    private static void registerKnowledgeBase() {
        PermissionRule converter = new PermissionRule() {

            @Override
            public List<Permission> convert( int permission ) {
                List<Permission> list = new ArrayList<>();
                // Bit 2 gates the whole knowledge base. For example, 32 alone gives nothing, while
                // 34 gives knowledgeBase, AllCustomers and Experts.
                if( !hasBits( permission, 2 ) ) {
                    return list;
                }
                list.add( Permission.valueOfExistingOrCreate( "knowledgeBase" ) );
                // Bit 131072 matters only when bit 32 is unset, since 32 already adds
                // AllCustomers.
                boolean isCustomer = hasBits( permission, 131072 );
                if( hasBits( permission, 32 ) ) {
                    list.add( Permission.valueOfExistingOrCreate( "knowledgeBaseAllCustomers" ) );
                    list.add( Permission.valueOfExistingOrCreate( "knowledgeBaseExperts" ) );
                } else if( isCustomer ) {
                    list.add( Permission.valueOfExistingOrCreate( "knowledgeBaseAllCustomers" ) );
                }
                if( hasBits( permission, 64 ) ) {
                    list.add( Permission.valueOfExistingOrCreate( "knowledgeBaseEditDelete" ) );
                }

                return list;
            }

        };
        converters.add( converter );
    }

    /**
     * registers the permissions of ITIL
     */
    private static void registerItil() {
        PermissionRule converter = new PermissionRule() {

            @Override
            public List<Permission> convert( int permission ) {
                // Bit 4096 counts only together with 16384. 4096 alone gives nothing, and 20480
                // gives ITIL_MANAGEMENT and ITIL_PROTECTED.
                boolean isItilManage = hasBits( permission, 16384 );
                boolean isLinkingAllowed = hasBits( permission, 4096 );
                if( isItilManage && isLinkingAllowed ) {
                    return Arrays.asList( HdPermissions.ITIL_MANAGEMENT, HdPermissions.ITIL_PROTECTED );
                }
                if( isItilManage ) {
                    return Arrays.asList( HdPermissions.ITIL_MANAGEMENT );
                }
                return new ArrayList<>();
            }
        };
        converters.add( converter );
    }

    /**
     * to handle converting a permission number to a list of permissions
     */
    private interface PermissionRule {

        /**
         * gives the list of usergroup permissions that is needed to describe the same permission set as the bitmask
         * does
         *
         * @param permission Bitmask permissions (old way)
         * @return list of permissions (in new group style)
         */
        List<Permission> convert( int permission );

    }

}
