package com.inet.helpdesk.core.ticketview;

import com.inet.helpdesk.core.ticketview.kanban.KanbanBoardData;

import java.util.Collection;

/**
 * Listens for ticket view changes.
 */
public interface ViewUpdateListener
{

    /**
     * On the change of data inside a view.
     * 
     * @param newViewData the new view data
     */
    public void viewContentChanged( TicketViewState newViewData );

    /**
     * On a change of view properties that impacts all users.
     * 
     * @param ticketViewTree the tree with changed views.
     */
    public void viewStructureChanged( Collection<TicketViewState> ticketViewTree );

    /**
     * On a change of board column structure for a Kanban view.
     *
     * @param viewID the view identifier
     * @param boardData the changed board data
     */
    default void kanbanBoardDataChanged( String viewID, KanbanBoardData boardData )
    {
    }
}
