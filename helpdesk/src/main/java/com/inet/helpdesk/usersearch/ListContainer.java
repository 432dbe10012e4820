package com.inet.helpdesk.usersearch;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Interface that needs to be implemented by containers which contain the
 * lists, to provide the list area.
 */
public interface ListContainer {

    /**
     * Returns the size of the list area.
     *
     * @return size of area
     */
    public Dimension getListAreaSize();

    /**
     * Returns the position of the top left corner of the
     * rectangle that represents the list area.
     *
     * @return position top left
     */
    public Point getListAreaPosition();
}
