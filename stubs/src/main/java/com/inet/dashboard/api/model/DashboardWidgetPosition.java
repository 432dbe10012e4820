// Stand-in for the platform's dashboard widget position, written from the program's calls; not the maker's code.
package com.inet.dashboard.api.model;

import java.io.Serializable;

/**
 * Where a widget is on the grid of a dashboard.
 */
public class DashboardWidgetPosition implements Serializable {

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /**
     * @param x the column
     * @param y the row
     * @param width the width in columns
     * @param height the height in rows
     */
    public DashboardWidgetPosition( int x, int y, int width, int height ) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
