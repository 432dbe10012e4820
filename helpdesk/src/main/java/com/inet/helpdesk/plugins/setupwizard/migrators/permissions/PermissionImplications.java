package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.permissions.Permission;

import java.util.List;

/**
 * This class modifies permission lists by checking for implication regarding the "upper" permissions.
 * This is necessary to obtain the correct group memberships when converting them to the new usergroups.
 * "Upper" permissions are with respect to a permission hierarchy (set by HD) that is as follows:
 * <p>
 * <pre>
 * inventory_manage -> inventory
 * itil_protected -> itil_manage
 * ressourcen_manage -> ressourcen
 * knowledgeBaseExperts -> knowledgeBaseAllCustomers -> knowledgeBase
 * knowledgeBaseEditDelete -> knowledgeBase
 * </pre>
 */
class PermissionImplications {

    /**
     * Modifies permission list of arbitrary length by adding all implied "upper" permissions.
     *
     * @param list of permissions (can be of length 0)
     * @throws IllegalArgumentException if list is null or contains null elements
     */
    public void expand( List<Permission> list ) {

        // Validation comes first, so nothing is added to an invalid list. The list is changed in
        // place and must accept add.
        checkNotNull( list );

        // The call order does not matter. Each rule adds only permissions of its own family, and
        // no rule tests a permission that another rule adds.
        addKnowledgeBaseImplications( list );
        addInventoryImplication( list );
        addItilImplication( list );
        addTicketResourceImplication( list );
    }

    /**
     * modifies permissions to add implied "upper" permissions (in case the upper not present)
     * TICKET_RESOURCES_READ_WRITE -> TICKET_RESOURCES_READ
     */
    private void addTicketResourceImplication( List<Permission> list ) {

        // READ is added only if missing, so the list gains no duplicate.
        if( list.contains( HdPermissions.TICKET_RESOURCES_READ_WRITE ) ) {
            if( ! list.contains( HdPermissions.TICKET_RESOURCES_READ ) ) {
                list.add( HdPermissions.TICKET_RESOURCES_READ );
            }
        }

    }

    /**
     * modifies permissions to add implied "upper" permissions (in case the upper not present)
     * knowledgeBaseExperts -> knowledgeBaseAllCustomers -> knowledgeBase
     * knowledgeBaseAllCustomers -> knowledgeBase
     * knowledgeBaseEditDelete -> knowledgeBase
     */
    private void addKnowledgeBaseImplications( List<Permission> list ) {

        // Experts must be expanded before the early return below, or a list already holding
        // knowledgeBase would never gain AllCustomers. For example, [Experts] becomes [Experts,
        // AllCustomers, knowledgeBase].
        if( list.contains( Permission.valueOfExistingOrCreate( "knowledgeBaseExperts" ) ) ) {
            if( ! list.contains( Permission.valueOfExistingOrCreate( "knowledgeBaseAllCustomers" ) ) ) {
                list.add( Permission.valueOfExistingOrCreate( "knowledgeBaseAllCustomers" ) );
            }
        }

        // If knowledgeBase is already present, nothing more needs adding.
        if( list.contains( Permission.valueOfExistingOrCreate( "knowledgeBase" ) ) ) {
            return;
        }
        if( list.contains( Permission.valueOfExistingOrCreate( "knowledgeBaseAllCustomers" ) )
            || list.contains( Permission.valueOfExistingOrCreate( "knowledgeBaseEditDelete" ) ) ) {
            list.add( Permission.valueOfExistingOrCreate( "knowledgeBase" ) );
        }

    }

    /**
     * modifies permissions to add implied "upper" permissions (in case the upper not present)
     * INVENTORY_READ_WRITE -> INVENTORY_READ
     */
    private void addInventoryImplication( List<Permission> list ) {
        // The early return keeps INVENTORY_READ from being added twice.
        if( list.contains( HdPermissions.INVENTORY_READ ) ) {
            return;
        }
        if( list.contains( HdPermissions.INVENTORY_READ_WRITE ) ) {
            list.add( HdPermissions.INVENTORY_READ );
        }
    }

    /**
     * modifies permissions to add implied "upper" permissions (in case the upper not present)
     * ITIL_PROTECTED -> ITIL_MANAGEMENT
     */
    private void addItilImplication( List<Permission> list ) {
        // The early return keeps ITIL_MANAGEMENT from being added twice.
        if( list.contains( HdPermissions.ITIL_MANAGEMENT ) ) {
            return;
        }
        if( list.contains( HdPermissions.ITIL_PROTECTED ) ) {
            list.add( HdPermissions.ITIL_MANAGEMENT );
        }
    }

    /**
     * checks if the list is null or contains Permissions that are null
     *
     * @param list a list of permissions
     * @throws IllegalArgumentException if list is null or contains null elements
     */
    private void checkNotNull( List<Permission> list ) {
        if( list == null ) {
            throw new IllegalArgumentException( "list of permissions must not be null" );
        }

        if( list.contains( null ) ) {
            throw new IllegalArgumentException( "list of permissions must not contain null elements" );
        }
    }

}
