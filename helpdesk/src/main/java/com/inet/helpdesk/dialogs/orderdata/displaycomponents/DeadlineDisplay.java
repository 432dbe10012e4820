package com.inet.helpdesk.dialogs.orderdata.displaycomponents;

import java.sql.Timestamp;

/**
 * Contains the time information about the deadline of a ticket and the logical
 * information about what to display related to those information. This class is
 * intended for display in the ticket list.
 */
public class DeadlineDisplay implements Comparable<DeadlineDisplay>, TimelineImageDisplay {
    /**
     * The available image names depending on the current deadline status
     */
    public final static String[] DEADLINE_IMAGES = {//
        null, //-1
        "deadline_gruen_16.gif", //deadlineNotCritical
        "deadline_yellow_16.gif", //dedlineAttention
        "deadline_red_16.gif", //deadlineCritical
        "deadline_bomb_16.gif", //deadlineFailed
    };
    
    /**
     * Image keys index DEADLINE_IMAGES, so key 0 selects the null entry and shows no icon.
     * compareTo orders rows by these keys, so a higher key sorts after a lower one.
     */
    protected final static int IMAGE_KEY_NO_THRESHOLD_SET = 0;
    
    protected final static int IMAGE_KEY_DEALINE_SET = 1;
    
    protected final static int IMAGE_KEY_DEALINE_ATTENTION = 2;
    
    protected final static int IMAGE_KEY_DEALINE_CRITICAL = 3;
    
    protected final static int IMAGE_KEY_DEALINE_EXPIRED = 4;

    /**
     * Starts true so that a new instance asks for threshold values on its first load.
     */
    private boolean calculationDataNeeded = true;

    private boolean checkChanges;

    private boolean deadlineFailed = false;

    private boolean isActive = true;

    private int lastCalled;

    private GeneralFormattingInformation generalInfos;

    private Timestamp deadline;

    private int ticketId;

    /**
     * A value of 0 means no threshold has arrived yet. getImageKey skips values that are not
     * positive and treats -1 for red as "no threshold set".
     */
    private long timeSwitchWhenYellowDeadlinePhaseStarts = 0;

    private long timeSwitchWhenRedDeadlinePhaseStarts = 0;

    /**
     * Creates an empty instance
     * 
     */
    public DeadlineDisplay() {
        //
    }

    /**
     * Creates an instance and sets both relevant informations
     * 
     * @param generalInfos the class holding information to display dates in the
     *            right format
     * @param ticketId the id of the ticket holding this information instance
     */
    public DeadlineDisplay(GeneralFormattingInformation generalInfos, int ticketId) {
        this.generalInfos = generalInfos;
        this.ticketId = ticketId;
    }

    /**
     * Sets the current Deadline to the information
     * 
     * @param time the time of the deadline
     */
    public void setDeadlineValue(Timestamp time) {
        if (time == null) {
            checkChanges = false;
        } else {
            // An unchanged deadline keeps its threshold state, so no new threshold request is made
            // for the same value.
            if (!time.equals(deadline)) {
                deadline = time;
                long timeMillis = time.getTime();
                //to display an icon the deadline must explicitly set
                //and in the future. If time is already overdue then
                //nothing is to do.
                if (timeMillis < generalInfos.getCurrentFormattingTime()) {
                    checkChanges = false;
                } else {
                    //there might be something to do in setThresholdValues()
                    calculationDataNeeded = true;
                    checkChanges = true;
                }
            }
        }
    }

    /**
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#timelineDataNeeded()
     * @return true if the data is needed to be set by the
     *         {@link #setThresholdValues(long, long)} call
     */
    @Override
    public boolean timelineDataNeeded() {
        // A failed deadline, or one already before the formatting time, needs no thresholds
        // because getImageKey then returns the expired key whatever the thresholds are.
        if (deadlineFailed || (calculationDataNeeded && deadline != null && deadline.getTime() < generalInfos.getCurrentFormattingTime())) {
            return false;
        }
        return calculationDataNeeded;
    }
    
    /** (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#timelineMetaDataChanged()
     */
    @Override
    public void timelineMetaDataChanged() {
        calculationDataNeeded = true;
    }
    
    /** (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#setThresholdValues(long, long)
     */
    @Override
    public void setThresholdValues(long yellowLine, long redLine) {
        calculationDataNeeded = false;
        // Once checkChanges is true it stays true here. It also becomes true when either threshold
        // differs from the stored one.
        checkChanges = checkChanges || //
            timeSwitchWhenYellowDeadlinePhaseStarts != yellowLine || //
            timeSwitchWhenRedDeadlinePhaseStarts != redLine;
        timeSwitchWhenYellowDeadlinePhaseStarts = yellowLine;
        timeSwitchWhenRedDeadlinePhaseStarts = redLine;
    }
    
    /** (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#getTicketId()
     */
    @Override
    public int getTicketId() {
        return ticketId;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     * @param other the deadline information instance to compare with
     * @return the difference between this class getImageKey() and the argument
     *         classes getImageKey() return value.
     */
    @Override
    public int compareTo(DeadlineDisplay other) {
        // Keys range from 0 to 4, so the subtraction cannot overflow. Both calls also update
        // lastCalled on each instance.
        return getImageKey() - other.getImageKey();
    }

    /**
     * @return the image key depending on the current state
     */
    @Override
    public int getImageKey() {
        // Expired wins over every threshold. It applies to an active ticket whose deadline is
        // before the formatting time, or to an inactive ticket flagged as failed. An inactive
        // ticket that is past its deadline but not flagged falls through to the threshold checks.
        if ((isActive && deadline.getTime() < generalInfos.getCurrentFormattingTime()) || (deadlineFailed && !isActive)) {
            checkChanges = false;
            return lastCalled = IMAGE_KEY_DEALINE_EXPIRED;
        }
        // -1 for red yields key 0 (no icon) rather than the green key 1.
        if (timeSwitchWhenRedDeadlinePhaseStarts == -1) {
            return lastCalled = IMAGE_KEY_NO_THRESHOLD_SET;
        }
        // Red is tested before yellow, so red wins when both times have passed. Example:
        // formatting time 1000, yellow 500 and red 800 give critical; with red at 1500 the result
        // is attention.
        if (timeSwitchWhenRedDeadlinePhaseStarts > 0 && timeSwitchWhenRedDeadlinePhaseStarts < generalInfos.getCurrentFormattingTime()) {
            return lastCalled = IMAGE_KEY_DEALINE_CRITICAL;
        }
        if (timeSwitchWhenYellowDeadlinePhaseStarts > 0 && timeSwitchWhenYellowDeadlinePhaseStarts < generalInfos.getCurrentFormattingTime()) {
            return lastCalled = IMAGE_KEY_DEALINE_ATTENTION;
        }
        return lastCalled = IMAGE_KEY_DEALINE_SET;
    }

    /**
     * Sets whether the deadline has failed
     * @param deadline true if the deadline has failed
     */
    public void setDeadlineFailed(boolean deadline) {
        this.deadlineFailed = deadline;
    }

    /**
     * @param active true if the ticket is active
     */
    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * @return the deadline
     */
    protected Timestamp getDeadline() {
        return deadline;
    }
    
    /** (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#getLastRequestedKey()
     */
    @Override
    public int getLastRequestedKey() {
        return lastCalled;
    }
}
