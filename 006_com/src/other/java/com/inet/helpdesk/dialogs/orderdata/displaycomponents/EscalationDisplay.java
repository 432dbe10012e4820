package com.inet.helpdesk.dialogs.orderdata.displaycomponents;

import java.sql.Timestamp;
import java.util.Date;

/**
 * The escalation icons within the ticket list. The icons and their state
 * are calculated within this class.
 * 
 */
public class EscalationDisplay implements Comparable<EscalationDisplay>, TimelineImageDisplay {
    /**
     * The image names of the escalation icons, indexed by the image key
     */
    public final static String[] ESCALATION_IMAGES = {//
        null, //-1
        "eskalation_gruen_16.gif", //escalationNotCritical
        "eskalation_gelb_16.gif", //escalationAttention
        "eskalation_rot_16.gif", //escalationCritical
        "iconachtung.gif", //escalationDefinitionProblem
    };
    
    /**
     * Keys index ESCALATION_IMAGES. Key 0 selects the null entry, and key 4 selects the definition
     * problem icon.
     */
    protected final static int NO_ESCALATION_SET = 0;

    protected final static int ESCALATION_POSSIBLE_STATE = 1;

    protected final static int ATTENTION_ESCALATION_STATE = 2;

    protected final static int CRITICAL_ESCALATION_STATE = 3;

    protected final static int DEFINITION_PROBLEM = 4;

    private int lastCalled;

    private GeneralFormattingInformation generalInfos;

    private Timestamp escalationDate;

    private Timestamp lastChange;

    private long timeSwitchWhenYellowEscalationPhaseStarts;

    private long timeSwitchWhenRedEscalationPhaseStarts;

    /**
     * Unlike DeadlineDisplay this starts false. It becomes true only through setLastChanged with a
     * newer date or through timelineMetaDataChanged.
     */
    private boolean calculationDataNeeded;

    private int ticketId;

    /**
     * Creates an empty instance
     */
    public EscalationDisplay() {
        //
    }

    /**
     * @param generalInfos informations that are vital for correct displaying
     *            the escalation dates
     * @param ticketId the id of the ticket that this instance holds the
     *            informations for
     */
    public EscalationDisplay(GeneralFormattingInformation generalInfos, int ticketId) {
        this.generalInfos = generalInfos;
        this.ticketId = ticketId;
    }


    /**
     * Sets the last change date for the ticket.
     * 
     * @param lastChanged the date where the ticket was last changed
     */
    public void setLastChanged(Timestamp lastChanged) {
        // A null date clears the escalation date and both thresholds, so getImageKey returns
        // NO_ESCALATION_SET until setEscalation is called again.
        if(lastChanged == null) {
            escalationDate = null;
            lastChange = null;
            calculationDataNeeded = false;
            timeSwitchWhenYellowEscalationPhaseStarts = 0;
            timeSwitchWhenRedEscalationPhaseStarts = 0;
        } else if (lastChange == null || lastChange.before(lastChanged)) {
            this.lastChange = lastChanged;
            calculationDataNeeded = true;
        }
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     * @param other the object to compare with
     * @return the difference of the escalation date states. The value will
     *         be negative if <code>this</code> object is less than the
     *         <code>other</code> object, zero if this object is equal to the
     *         <code>other</code> object, and a positive value if
     *         <code>this</code> object is greater than <code>other</code>.
     */
    @Override
    public int compareTo(EscalationDisplay other) {
        return getImageKey() - other.getImageKey();
    }

    /**
     * @return the image key depending on the current escalation and deadline
     *         state.
     */
    @Override
    public int getImageKey() {
        if (escalationDate == null) {
            return lastCalled = NO_ESCALATION_SET;
        }
        DeadlineDisplay dedlineData = generalInfos.getDeadlineInformations(ticketId);
        // A deadline earlier than the escalation date, while the deadline is not yet shown as
        // expired, shows the definition problem icon instead of any phase. Calling getImageKey
        // here also updates lastCalled of that DeadlineDisplay.
        if (dedlineData != null && dedlineData.getImageKey() != DeadlineDisplay.IMAGE_KEY_DEALINE_EXPIRED && dedlineData.getDeadline() != null
                && dedlineData.getDeadline().before(escalationDate)) {
            return lastCalled = DEFINITION_PROBLEM;
        }
        // Red is tested before yellow. Thresholds that are not positive never count as passed, and
        // Long.MAX_VALUE for red keeps the red phase from ever starting.
        if (timeSwitchWhenRedEscalationPhaseStarts > 0 && timeSwitchWhenRedEscalationPhaseStarts < generalInfos.getCurrentFormattingTime()) {
            return lastCalled = CRITICAL_ESCALATION_STATE;
        }
        if (timeSwitchWhenYellowEscalationPhaseStarts > 0 && timeSwitchWhenYellowEscalationPhaseStarts < generalInfos.getCurrentFormattingTime()) {
            return lastCalled = ATTENTION_ESCALATION_STATE;
        }
        return lastCalled = ESCALATION_POSSIBLE_STATE;
    }


    /**
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#getLastRequestedKey()
     */
    @Override
    public int getLastRequestedKey() {
        return lastCalled;
    }

    /**
     * @return the date when the escalation starts. Returns null if the ticket
     *         timeline informations are not yet loaded.
     */
    public Date getEscalationDate() {
        return escalationDate;
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#timelineDataNeeded()
     * @return true if the data is needed to be set by the
     *         {@link #setThresholdValues(long,long)} call
     */
    @Override
    public boolean timelineDataNeeded() {
        return calculationDataNeeded;
    }
    
    /** (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#timelineMetaDataChanged()
     */
    @Override
    public void timelineMetaDataChanged() {
        calculationDataNeeded = true;
    }

    /**
     * Sets the new escalation date after it was read from the server
     * 
     * @param esc the new escalation date
     */
    public void setEscalation(long esc) {
        // Leaves calculationDataNeeded unchanged. The loader calls setThresholdValues right after
        // this.
        escalationDate = new Timestamp(esc);
    }

    /**
     * Sets the threshold times of the timeline.
     * 
     * @param time Time after which the yellow state of an escalation phase
     *            will be displayed
     * @param red time after which the red state of an escalation phase will
     *            be displayed. To block the third phase this value must set
     *            to {@link Long#MAX_VALUE}
     */
    @Override
    public void setThresholdValues(long time, long red) {
        // Unlike DeadlineDisplay, this does not track whether the new thresholds differ from the
        // old ones.
        calculationDataNeeded = false;
        timeSwitchWhenYellowEscalationPhaseStarts = time;
        timeSwitchWhenRedEscalationPhaseStarts = red;
    }

    /**
     * @return the ticketId
     */
    @Override
    public int getTicketId() {
        return ticketId;
    }
}
