/*
 * Gathers the start-up settings for the ticket UI, such as layouts, sorting, role and permission
 * flags, dashboard choices and a read duration. Callers fill it field by field through setters;
 * there are no getters and no constructor arguments. Any setter left uncalled leaves its field at
 * the Java default: null for object fields, including the two Integer fields, false for booleans
 * and 0 for readDuration.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

@JsonData
public class InitialDataResponse {

    private TicketListLayoutDescription ticketListLayout;

    private TicketPageLayoutDescription ticketPageLayout;

    private Sorting sorting;

    private String lastViewID;

    private boolean isSupporter;

    private boolean isTicketEditor;

    private boolean canManageTemplates;

    /**
     * Declared as Integer while its setter takes an int, so it is null only while
     * setHelpdeskUserID has not been called.
     */
    private Integer helpdeskUserID;

    private boolean canCreateNewTicket;

    /**
     * Maps a string key to its own Sorting, kept apart from the general sorting field.
     */
    private HashMap<String, Sorting> viewSpecificSorting;

    /**
     * Same pattern as helpdeskUserID: boxed field, int setter, null until set.
     */
    private Integer askNewTicketDestination;

    private boolean hasAccessToUsersAndGroups;

    private int readDuration;

    private Set<String> hiddenDashboards;

    private ArrayList<String> dashboardSorting;

    /**
     * Each setter stores the reference it is given, so later changes to a passed map, set or list
     * show through.
     */
    public void setTicketListLayout( TicketListLayoutDescription ticketListLayout ) {
        this.ticketListLayout = ticketListLayout;
    }

    public void setTicketPageLayout( TicketPageLayoutDescription ticketPageLayout ) {
        this.ticketPageLayout = ticketPageLayout;
    }

    public void setSorting( Sorting sorting ) {
        this.sorting = sorting;
    }

    public void setViewSpecificSorting( HashMap<String, Sorting> viewSpecificSorting ) {
        this.viewSpecificSorting = viewSpecificSorting;
    }

    public void setLastViewID( String lastViewID ) {
        this.lastViewID = lastViewID;
    }

    public void setSupporter( boolean isSupporter ) {
        this.isSupporter = isSupporter;
    }

    public void setTicketEditor( boolean isTicketEditor ) {
        this.isTicketEditor = isTicketEditor;
    }

    public void setCanManageTemplates( boolean canManageTemplates ) {
        this.canManageTemplates = canManageTemplates;
    }

    /**
     * The int argument is autoboxed into the Integer field.
     */
    public void setHelpdeskUserID( int helpdeskUserID ) {
        this.helpdeskUserID = helpdeskUserID;
    }

    public void setCanCreateNewTicket( boolean canCreateNewTicket ) {
        this.canCreateNewTicket = canCreateNewTicket;
    }

    public void setAskNewTicketDestination( int askNewTicketDestination ) {
        this.askNewTicketDestination = askNewTicketDestination;
    }

    public void setHasAccessToUsersAndGroups( boolean hasAccessToUsersAndGroups ) {
        this.hasAccessToUsersAndGroups = hasAccessToUsersAndGroups;
    }

    public void setReadDuration( int readDuration ) {
        this.readDuration = readDuration;
    }

    public void setHiddenDashboards( Set<String> hiddenDashboards ) {
        this.hiddenDashboards = hiddenDashboards;
    }

    public void setDashboardSorting( ArrayList<String> dashboardSorting ) {
        this.dashboardSorting = dashboardSorting;
    }
}
