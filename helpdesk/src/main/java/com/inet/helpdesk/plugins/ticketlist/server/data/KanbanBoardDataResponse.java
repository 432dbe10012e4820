/*
 * Turns a KanbanBoardData into a response with a view id, one column entry per board column and a
 * list of column ids for creatable columns. The static create method walks the board's columns in
 * order, resolves a color for each through KanbanColorDefaults and builds a column response from
 * it. It then hands the result to the constructor, which copies both lists into fresh ArrayLists.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketview.kanban.KanbanBoardData;
import com.inet.helpdesk.core.ticketview.kanban.KanbanColumnDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class KanbanBoardDataResponse {

    private String viewId;

    private ArrayList<KanbanBoardColumnResponse> columns;

    private ArrayList<String> creatableColumnIDs;

    public KanbanBoardDataResponse( String viewId,
                                    List<KanbanBoardColumnResponse> columns,
                                    List<String> creatableColumnIDs ) {
        this.viewId = viewId;
        // Copying here means neither list passed in is shared with this object; a null list would
        // throw a NullPointerException.
        this.columns = new ArrayList<>( columns );
        this.creatableColumnIDs = new ArrayList<>( creatableColumnIDs );
    }

    /**
     * Keeps the board's column order: a board with columns A, B, C gives column responses for A,
     * B, C in that order.
     */
    public static @Nonnull KanbanBoardDataResponse create( @Nonnull String viewId, @Nonnull KanbanBoardData boardData ) {
        // Sized from the column count up front so the list does not have to grow while it is
        // filled.
        List<KanbanBoardColumnResponse> columns = new ArrayList<>( boardData.columns().size() );
        for( KanbanColumnDefinition column : boardData.columns() ) {
            // The color comes from KanbanColorDefaults rather than straight from the column
            // definition, so any defaulting happens there.
            String resolvedColor = KanbanColorDefaults.resolveColor( column );
            columns.add( new KanbanBoardColumnResponse( column.id(),
                                                        column.displayName(),
                                                        column.description(),
                                                        column.iconUrl(),
                                                        column.canCreateTickets(),
                                                        column.groupLabel(),
                                                        resolvedColor ) );
        }
        // creatableColumnIDs is passed on as the board returns it, and the constructor then copies
        // it.
        return new KanbanBoardDataResponse( viewId, columns, boardData.creatableColumnIDs() );
    }

    private KanbanBoardDataResponse() {
       //hide default constructor
    }

    /**
     * One column of the board as sent out; the color field holds the value resolved in create.
     */
    @JsonData
    public static class KanbanBoardColumnResponse {

        private String id;

        private String displayName;

        private String description;

        private String iconUrl;

        private boolean canCreateTickets;

        private String groupLabel;

        private String color;

        /**
         * Description, icon URL, group label and color are marked nullable; id and display name
         * must be non-null.
         */
        public KanbanBoardColumnResponse( @Nonnull String id,
                                          @Nonnull String displayName,
                                          @Nullable String description,
                                          @Nullable String iconUrl,
                                          boolean canCreateTickets,
                                          @Nullable String groupLabel,
                                          @Nullable String color ) {
            this.id = id;
            this.displayName = displayName;
            this.description = description;
            this.iconUrl = iconUrl;
            this.canCreateTickets = canCreateTickets;
            this.groupLabel = groupLabel;
            this.color = color;
        }

        /**
         * Private, so new instances from outside must use the public constructor or reflection.
         */
        private KanbanBoardColumnResponse() {
           //hide default constructor
        }
    }

}
