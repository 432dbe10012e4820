/*
 * Holds the state shared by the ticket list's cell renderers and by the deadline and escalation
 * displays: one set of renderer instances, a number formatter, the column references, the marked
 * bundle row, and a snapshot of the current time. Ticket models register their DeadlineDisplay and
 * EscalationDisplay objects by ticket id through the add methods. setTimelineMetaDataChanges then
 * marks every registered display for recalculation. getTicketIdsInformationsAreNeededFor and
 * areTicketInformationsNeeded ask those displays which tickets still lack threshold data. The
 * escalation status settings are static, so one call to readEscalateableStatusValues affects every
 * instance.
 */
package com.inet.helpdesk.dialogs.orderdata.displaycomponents;

import com.inet.helpdesk.components.table.DateFormatCellRenderer;
import com.inet.helpdesk.components.table.DurationRenderer;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.NumberRenderer;
import com.inet.helpdesk.components.table.OptionalTooltipTextCellRenderer;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.looks.common.PlasticTableCellRenderer;

import java.text.NumberFormat;
import java.util.Properties;

public class GeneralFormattingInformation {

    /**
     * The number format used to format numbers.
     */
    private NumberFormat numberFormatter;

    /**
     * Holds a text cell renderer for the order list.
     */
    private PlasticTableCellRenderer defaultTableCellRenderer = new OptionalTooltipTextCellRenderer();

    /**
     * Holds an image cell renderer for the order list.
     */
    private ImageDisplayablesRenderer imageDisplayablesRenderer = new ImageDisplayablesRenderer();

    /**
     * Holds a date cell renderer for the order list.
     */
    private DateFormatCellRenderer dateRenderer = new DateFormatCellRenderer();

    /**
     * Holds a centered number cell renderer for the order list.
     */
    private NumberRenderer centeredNumberRenderer = new NumberRenderer();

    private DurationRenderer durationFormat = new DurationRenderer();

    /**
     * Represents the current state of the escalation meta data of the order grid.
     */
    private String timelineMetaDataChanges;

    /**
     * Null until setEscalationColumns is called; the visibility checks below treat a null column
     * as hidden.
     */
    private ExtendedTableColumn escalationImageColumn;

    private ExtendedTableColumn escalationDateColumn;

    private ExtendedTableColumn deadlineImageColumn;

    /**
     * Saves if the order dialog is showing at the moment.
     */
    private boolean orderDialogShowing;

    /**
     * Static, so it is shared by all instances; it changes only in readEscalateableStatusValues.
     */
    private static boolean escalationWarningStatusUsed = false;

    /**
     * Fixed at construction and changed only by setCurrentFormattingTime. The displays compare
     * deadlines and thresholds against this value, not the live clock, so all rows in one pass are
     * judged at the same instant.
     */
    private long currentFormattingTime = System.currentTimeMillis();

    /**
     * Stays null until readEscalateableStatusValues finds the property; while it is null,
     * isEscalateableStatus returns false for every status.
     */
    private static int[] escalateableStatusValues;

    /**
     * Keyed by ticket id. Values can be null because the add methods store whatever the ticket
     * data returns, so every loop over the keys checks for null.
     */
    private TypespecificIntMap<EscalationDisplay> escalationInformations = new TypespecificIntMap<EscalationDisplay>();

    private TypespecificIntMap<DeadlineDisplay> deadlineInformations = new TypespecificIntMap<DeadlineDisplay>();

    /**
     * -1 matches no table row, so by default isSpecialBackgroundRow is false everywhere.
     */
    private int bundleRow = -1;

    public boolean areSpecialColumnsVisible() {
        // True when at least one of the three timeline columns exists and is not marked invisible.
        return isDeadlineImageColumnVisible() || isEscalationImageColumnVisible() || ( escalationDateColumn != null && !escalationDateColumn.isInvisible() );
    }

    public boolean isDeadlineImageColumnVisible() {
        return deadlineImageColumn != null && !deadlineImageColumn.isInvisible();

    }

    public boolean isEscalationImageColumnVisible() {

        return escalationImageColumn != null && !escalationImageColumn.isInvisible();
    }

    public void setEscalationColumns( ExtendedTableColumn escalationImageColumn, ExtendedTableColumn escalationDateColumn, ExtendedTableColumn deadlineImageColumn )
    {
        this.escalationImageColumn = escalationImageColumn;
        this.escalationDateColumn = escalationDateColumn;
        this.deadlineImageColumn = deadlineImageColumn;
    }

    public boolean isOrderViewShowing() {
        return orderDialogShowing;
    }

    public void setOrderDialogShowing( boolean orderDialogShowing ) {
        this.orderDialogShowing = orderDialogShowing;
    }

    public long getCurrentFormattingTime() {
        return currentFormattingTime;
    }

    /**
     * Must be called before a new rendering pass; otherwise deadline and escalation phases stay
     * frozen at the previous time.
     */
    public void setCurrentFormattingTime() {
        this.currentFormattingTime = System.currentTimeMillis();
    }

    public String getTimelineMetaDataChanges() {
        return timelineMetaDataChanges;
    }

    public void setTimelineMetaDataChanges( String timelineMetaDataChanges ) {
        // The first call only records the value, because the field is still null. A later call
        // with a different value, including null, makes each registered display report
        // timelineDataNeeded again. Passing the same string again does nothing.
        if( ( this.timelineMetaDataChanges != null ) && !this.timelineMetaDataChanges.equals( timelineMetaDataChanges ) )
        {
            // The keys are looked up again one by one, because the stored value for a key may be
            // null.
            int[] ids = deadlineInformations.getAllKeys();
            DeadlineDisplay value;
            for( int id : ids )
            {
                value = getDeadlineInformations( id );
                if( value != null )
                {
                    value.timelineMetaDataChanged();
                }
            }
            ids = escalationInformations.getAllKeys();
            EscalationDisplay escValue;
            for( int id : ids )
            {
                escValue = getEscalationInformations( id );
                if( escValue != null )
                {
                    escValue.timelineMetaDataChanged();
                }
            }
        }
        this.timelineMetaDataChanges = timelineMetaDataChanges;

    }

    protected boolean isSpecialBackgroundRow( int row ) {
        return row == bundleRow;
    }

    public void setBundleMasterRow( int bundleRow ) {
        this.bundleRow = bundleRow;
    }

    public static void readEscalateableStatusValues( Properties settingInfos ) {
        // The value is a comma separated list of status ids. If the property is absent, the
        // previously read static array is kept.
        String statusValues = settingInfos.getProperty( "EskalationWerte" ); //$NON-NLS-1$
        if( statusValues != null )
        {
            escalateableStatusValues = UtilFunctions.konvertKommaSeperatedStringToIntArray( statusValues );

        }

        String escalationWarningActionId = settingInfos.getProperty( "escalationWarningAction" ); //$NON-NLS-1$
        // A missing property counts as used, because "-1".equals(null) is false; only the exact
        // value "-1" turns the warning status off.
        escalationWarningStatusUsed = !"-1".equals( escalationWarningActionId );
    }

    public static boolean isEscalateableStatus( StatusModel status ) {
        int[] currentStatus = escalateableStatusValues;
        if( currentStatus == null )
        {
            return false;
        }
        // Finished statuses never count, even when listed. For example, with the setting "1,3", a
        // status with id 3 that is not finished returns true, and a finished one returns false.
        if( !status.isFinishedStatus() )
        {
            for( int currentStatu : currentStatus )
            {
                if( status.getStatusId() == currentStatu )
                {
                    return true;
                }
            }
        }
        return false;

    }

    public boolean isEscalationWarningStatusUsed() {
        return escalationWarningStatusUsed;
    }

    public void addEscalationDisplay( TicketProcessingModelImpl ticket ) {

        // Stores the ticket's own escalation state object and replaces any earlier entry for the
        // same ticket id.
        escalationInformations.put( ticket.getTicketId(), ticket.getData().getEscalationState() );

    }

    public void removeEscalationDisplay( TicketProcessingModelImpl ticket ) {
        escalationInformations.remove( ticket.getTicketId() );
        // Clearing the ticket's reference as well keeps the ticket and the map in step after
        // removal.
        ticket.getData().setEscalationState( null );
    }

    public boolean setEscalationDisplayForTicket( TicketProcessingModelImpl ticket ) {
        // Puts the registered object back on the ticket. If none is registered, the ticket's state
        // becomes null and false is returned.
        EscalationDisplay escalationState = getEscalationInformations( ticket.getTicketId() );
        ticket.getData().setEscalationState( escalationState );
        return escalationState != null;
    }

    public EscalationDisplay getEscalationInformations( int ticketId ) {
        return escalationInformations.get( ticketId );
    }

    public void addDeadlineDisplay( TicketProcessingModelImpl ticket ) {
        deadlineInformations.put( ticket.getTicketId(), ticket.getData().getDeadlineState() );
    }

    public void removeDeadlineDisplay( TicketProcessingModelImpl ticket ) {
        deadlineInformations.remove( ticket.getTicketId() );
        ticket.getData().setDeadlineState( null );
    }

    public boolean setDeadlineDisplayForTicket( TicketProcessingModelImpl ticket ) {
        DeadlineDisplay deadlineState = getDeadlineInformations( ticket.getTicketId() );
        ticket.getData().setDeadlineState( deadlineState );
        return deadlineState != null;
    }

    protected DeadlineDisplay getDeadlineInformations( int ticketId ) {
        return deadlineInformations.get( ticketId );
    }

    protected int[] getTicketIdsInformationsAreNeededFor() {
        // A map is used so that a ticket needing both deadline and escalation data appears only
        // once. The escalation display overwrites the deadline entry for the same id, but only the
        // keys are returned.
        TypespecificIntMap<TimelineImageDisplay> neededData = new TypespecificIntMap<TimelineImageDisplay>();
        DeadlineDisplay deadlineDisplay;
        EscalationDisplay escalationDisplay;
        int[] ids = deadlineInformations.getAllKeys();
        for( int id : ids )
        {
            deadlineDisplay = getDeadlineInformations( id );
            if( ( deadlineDisplay != null ) && deadlineDisplay.timelineDataNeeded() )
            {
                neededData.put( deadlineDisplay.getTicketId(), deadlineDisplay );
            }
        }

        ids = escalationInformations.getAllKeys();
        for( int id : ids )
        {
            escalationDisplay = getEscalationInformations( id );
            if( ( escalationDisplay != null ) && escalationDisplay.timelineDataNeeded() )
            {
                neededData.put( escalationDisplay.getTicketId(), escalationDisplay );
            }
        }

        return neededData.getAllKeys();

    }

    protected boolean areTicketInformationsNeeded() {

        // Runs the same checks as getTicketIdsInformationsAreNeededFor but returns as soon as one
        // display needs data, without building a result.
        int[] ids = deadlineInformations.getAllKeys();
        DeadlineDisplay deadlineDisplay;
        for( int id : ids )
        {
            deadlineDisplay = getDeadlineInformations( id );
            if( ( deadlineDisplay != null ) && deadlineDisplay.timelineDataNeeded() )
            {
                return true;
            }
        }

        ids = escalationInformations.getAllKeys();
        EscalationDisplay escalationDisplay;
        for( int id : ids )
        {
            escalationDisplay = getEscalationInformations( id );
            if( ( escalationDisplay != null ) && escalationDisplay.timelineDataNeeded() )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * @return the numberFormatter
     */
    public NumberFormat getNumberFormatter() {
        return numberFormatter;
    }

    /**
     * @param numberFormatter the numberFormatter to set
     */
    public void setNumberFormatter( NumberFormat numberFormatter ) {
        this.numberFormatter = numberFormatter;
    }

    /**
     * @return the defaultTableCellRenderer
     */
    public PlasticTableCellRenderer getDefaultTableCellRenderer() {
        return defaultTableCellRenderer;
    }

    /**
     * @return the imageDisplayablesRenderer
     */
    public ImageDisplayablesRenderer getImageDisplayablesRenderer() {
        return imageDisplayablesRenderer;
    }

    /**
     * @return the dateRenderer
     */
    public DateFormatCellRenderer getDateRenderer() {
        return dateRenderer;
    }

    /**
     * @return the centeredNumberRenderer
     */
    public NumberRenderer getCenteredNumberRenderer() {
        return centeredNumberRenderer;
    }

    /**
     * @return the durationFormat
     */
    public DurationRenderer getDurationFormat() {
        return durationFormat;
    }

}
