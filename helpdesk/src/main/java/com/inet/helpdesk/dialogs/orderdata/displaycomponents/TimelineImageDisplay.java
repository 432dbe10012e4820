/*
 * Cell value for timeline image columns; TimelineDataLoader skips null cells and redraws one whose
 * getImageKey differs from getLastRequestedKey.
 */
package com.inet.helpdesk.dialogs.orderdata.displaycomponents;

import com.inet.helpdesk.components.table.TypeSpecificImages;

public interface TimelineImageDisplay extends TypeSpecificImages {

    public void setThresholdValues( long firstThreshold, long secondThreshold );

    public int getTicketId();

    public boolean timelineDataNeeded();
    
    public void timelineMetaDataChanged();

    public int getImageKey();
    
    public int getLastRequestedKey();

}
