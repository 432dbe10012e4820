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

/**
 * Holds general Information about things that can affect all rows within the
 * ticket list when they are right for all others too.
 * 
 */
public class GeneralFormattingInformation {
    /**
     * Static and shared by all instances; only readEscalateableStatusValues sets it.
     */
    private static boolean escalationWarningStatusUsed = false;

    private boolean orderDialogShowing;

    private NumberFormat numberFormatter;

    private PlasticTableCellRenderer defaultTableCellRenderer = new OptionalTooltipTextCellRenderer();

    private ImageDisplayablesRenderer imageDisplayablesRenderer = new ImageDisplayablesRenderer();

    private DateFormatCellRenderer dateRenderer = new DateFormatCellRenderer();

    private NumberRenderer centeredNumberRenderer = new NumberRenderer();

    private DurationRenderer durationFormat = new DurationRenderer();


    /**
     * One snapshot per formatting pass. Display objects compare against this value instead of the
     * clock, so all rows of a pass agree. setCurrentFormattingTime refreshes it.
     */
    private long currentFormattingTime = System.currentTimeMillis();


    private String timelineMetaDataChanges;

    /**
     * Static and null until readEscalateableStatusValues finds the property. isEscalateableStatus
     * reads it for every status that is not finished.
     */
    private static int[] escalateableStatusValues;

    private TypespecificIntMap<EscalationDisplay> escalationInformations = new TypespecificIntMap<EscalationDisplay>();

    private TypespecificIntMap<DeadlineDisplay> deadlineInformations = new TypespecificIntMap<DeadlineDisplay>();


    /**
     * -1 means no bundle headline row, since no row index matches it.
     */
    private int bundleRow = -1;
    private ExtendedTableColumn escalationImageColumn;
    private ExtendedTableColumn escalationDateColumn;
    private ExtendedTableColumn deadlineImageColumn;

    /**
     * @return true if column with escalation or deadline information are
     *         visible.
     */
    public boolean areSpecialColumnsVisible() {
        // A column that was never set counts as invisible.
        return isDeadlineImageColumnVisible() || //
               isEscalationImageColumnVisible() || //
               (escalationDateColumn != null && !escalationDateColumn.isInvisible());
    }

    /**
     * @return true if the column displaying the deadline information is visible
     */
    public boolean isDeadlineImageColumnVisible() {
        return deadlineImageColumn != null && !deadlineImageColumn.isInvisible();
    }

    /**
     * @return true if the column displaying the escalation information is
     *         visible
     */
    public boolean isEscalationImageColumnVisible() {
        return escalationImageColumn != null && !escalationImageColumn.isInvisible();
    }
    

    /**
     * Sets the column references for later determination of their visibility
     * 
     * @param colEsc The column for the escalation icon
     * @param colEscText The column for the escalation date
     * @param colDead The column for the deadline icon
     */
    public void setEscalationColumns(ExtendedTableColumn colEsc, ExtendedTableColumn colEscText, ExtendedTableColumn colDead) {
        escalationImageColumn = colEsc;
        escalationDateColumn = colEscText;
        deadlineImageColumn = colDead;
    }

    /**
     * @return orderDialogShowing
     */
    public boolean isOrderViewShowing() {
        return orderDialogShowing;
    }

    /**
     * @param orderDialogShowing Set orderDialogShowing.
     */
    public void setOrderDialogShowing(boolean orderDialogShowing) {
        this.orderDialogShowing = orderDialogShowing;
    }

    /**
     * @return the currentFormattingTime
     */
    public long getCurrentFormattingTime() {
        return currentFormattingTime;
    }


    /**
     * Sets the current formatting time to the actual time
     */
    public void setCurrentFormattingTime() {
        this.currentFormattingTime = System.currentTimeMillis();
    }

    /**
     * If this string is changing then all the data with information about
     * ticket timelines must be updated.
     * 
     * @return the state information of the timeline meta informations
     */
    public String getTimelineMetaDataChanges() {
        return timelineMetaDataChanges;
    }

    /**
     * See {@link #getTimelineMetaDataChanges()}
     * 
     * @param timelineMetaDataChanges the state information of the timeline meta
     *            informations
     */
    public void setTimelineMetaDataChanges(String timelineMetaDataChanges) {
        // The first value after null is only recorded. Any later different value, null included,
        // marks every registered deadline and escalation entry for reload. Setting the same string
        // again does nothing.
        if(this.timelineMetaDataChanges != null && !this.timelineMetaDataChanges.equals(timelineMetaDataChanges)) {
            int[] ids = deadlineInformations.getAllKeys();
            for (int id : ids) {
                DeadlineDisplay value = getDeadlineInformations(id);
                // Entries may be null because the add methods store whatever the ticket data
                // holds.
                if(value != null) {
                    value.timelineMetaDataChanged();
                }
            }
            ids = escalationInformations.getAllKeys();
            for (int id : ids) {
                EscalationDisplay value = getEscalationInformations(id);
                if(value != null) {
                    value.timelineMetaDataChanged();
                }
            }
        }
        this.timelineMetaDataChanges = timelineMetaDataChanges;
    }


    /**
     * Tests if the given row is the special (headline) row of the bundle
     * 
     * @param row the row to check
     * @return true if row is the special row of the bundle
     */

    protected boolean isSpecialBackgroundRow(int row) {
        return row == bundleRow;
    }

    /**
     * Sets the row that is holding the headline of a ticket bundle
     * 
     * @param bundleRow the row to set
     */
    public void setBundleMasterRow(int bundleRow) {
        this.bundleRow = bundleRow;
    }


    /**
     * Sets the escalation state field values to be loaded within this class.
     * 
     * @param settingInfos the client settings holding the values.
     */
    public static void readEscalateableStatusValues(Properties settingInfos) {
        // A missing property leaves the previously loaded array unchanged.
        String test = settingInfos.getProperty("EskalationWerte");
        if (test != null)
            escalateableStatusValues = UtilFunctions.konvertKommaSeperatedStringToIntArray(test);

        String warning = settingInfos.getProperty("escalationWarningAction");
        // A missing property counts as used, because only the exact string "-1" turns it off.
        escalationWarningStatusUsed = !"-1".equals(warning); //$NON-NLS-1$ //-1 means no action is set

    }

    /**
     * Checks if the given status is escalateable
     * 
     * @param status the status to check
     * @return true if the given status is escalateable
     */
    public static boolean isEscalateableStatus(StatusModel status) {
        int[] currentStatus = escalateableStatusValues;
        // Finished statuses are never escalateable, whatever the configured list contains.
        if (status.isFinishedStatus() || currentStatus == null) {
            return false;
        }

        for (int i = 0; i < currentStatus.length; i++) {
            if (status.getStatusId() == currentStatus[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests if the escalation warning status is used
     * 
     * @return true if the escalation warning status is used
     */
    public boolean isEscalationWarningStatusUsed() {
        return escalationWarningStatusUsed;
    }

    /**
     * Adds a new escalation display informations instance for the given ticket bundle.
     *
     * @param ticketModelImpl the master data instance of the ticket bundle to add the
     *            informations for
     */
    public void addEscalationDisplay(TicketProcessingModelImpl ticketModelImpl) {
        // Stores whatever the ticket data currently holds, which may be null. Lookups skip null
        // entries.
        escalationInformations.put(ticketModelImpl.getTicketId(), ticketModelImpl.getData().getEscalationState());
    }

    /**
     * Removes the escalation display informations instance for the given ticket bundle.
     *
     * @param ticketModelImpl the master data instance of the ticket bundle to remove the
     *            informations for
     */
    public void removeEscalationDisplay(TicketProcessingModelImpl ticketModelImpl) {
        escalationInformations.remove(ticketModelImpl.getTicketId());
        // Also clears the ticket data's reference, so the map and the ticket agree.
        ticketModelImpl.getData().setEscalationState(null);
    }

    /**
     * Attaches the registered instance, or null, to the ticket data and reports whether one was
     * registered.
     */
    public boolean setEscalationDisplayForTicket(TicketProcessingModelImpl ticketModelImpl) {
        EscalationDisplay escalationState = getEscalationInformations(ticketModelImpl.getTicketId());
        ticketModelImpl.getData().setEscalationState(escalationState);
        return escalationState != null;
    }
    /**
     * Gets the escalation display informations instance for the given ticket bundle.
     * 
     * @param ticketId the id of the ticket bundle to get the
     *            informations for
     * @return the escalation display informations instance
     */
    protected EscalationDisplay getEscalationInformations(int ticketId) {
        return escalationInformations.get(ticketId);
    }

    /**
     * Adds a new deadline display informations instance for the given ticket bundle.
     *
     * @param ticketModelImpl the master data instance of the ticket bundle
     */
    public void addDeadlineDisplay(TicketProcessingModelImpl ticketModelImpl) {
        deadlineInformations.put(ticketModelImpl.getTicketId(), ticketModelImpl.getData().getDeadlineState());
    }

    /**
     * Removes the deadline display informations instance for the given ticket bundle.
     *
     * @param ticketModelImpl the master data instance of the ticket bundle to remove the
     *            informations for
     */
    public void removeDeadlineDisplay(TicketProcessingModelImpl ticketModelImpl) {
        deadlineInformations.remove(ticketModelImpl.getTicketId());
        ticketModelImpl.getData().setDeadlineState(null);
    }

    public boolean setDeadlineDisplayForTicket(TicketProcessingModelImpl ticketModelImpl) {
        DeadlineDisplay deadlineState = getDeadlineInformations(ticketModelImpl.getTicketId());
        ticketModelImpl.getData().setDeadlineState(deadlineState);
        return deadlineState != null;
    }

    
    /**
     * Gets the deadline display informations instance for the given ticket bundle.
     * 
     * @param ticketId the id of the ticket bundle to get the
     *            informations for
     * @return the deadline display informations instance
     */
    protected DeadlineDisplay getDeadlineInformations(int ticketId) {
        return deadlineInformations.get(ticketId);
    }

    /**
     * Gets the ticket Ids the informations are needed for
     *
     * @return the ticket ids where informations are needed for
     */
    protected int[] getTicketIdsInformationsAreNeededFor() {
        // Keying by ticket id merges ids needed for deadlines and escalations, so each id is
        // requested only once.
        TypespecificIntMap<TimelineImageDisplay> neededData = new TypespecificIntMap<TimelineImageDisplay>();
        int[] ids = deadlineInformations.getAllKeys();
        for (int id : ids) {
            DeadlineDisplay value = getDeadlineInformations(id);
            if(value != null && value.timelineDataNeeded()) {
                neededData.put(value.getTicketId(), value);
            }
        }
        ids = escalationInformations.getAllKeys();
        for (int id : ids) {
            EscalationDisplay value = getEscalationInformations(id);
            if(value != null && value.timelineDataNeeded()) {
                neededData.put(value.getTicketId(), value);
            }
        }

        
        return neededData.getAllKeys();
    }

    /**
     * Tests if any ticket informations are needed.
     * 
     * @return true if any ticket informations are needed
     */
    protected boolean areTicketInformationsNeeded() {
        // Same test as getTicketIdsInformationsAreNeededFor, but it stops at the first match
        // without building the id list.
        int[] ids = deadlineInformations.getAllKeys();
        for (int id : ids) {
            DeadlineDisplay value = getDeadlineInformations(id);
            if(value != null && value.timelineDataNeeded()) {
                return true;
            }
        }
        ids = escalationInformations.getAllKeys();
        for (int id : ids) {
            EscalationDisplay value = getEscalationInformations(id);
            if(value != null && value.timelineDataNeeded()) {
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
     * @param numberFormatter the numberFormatter
     */
    public void setNumberFormatter(NumberFormat numberFormatter) {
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
