package com.inet.helpdesk.plugins.process.server;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;

/**
 * Special ActionVO that is identified by it's taskname and id
 */
public class NextTaskAction extends ActionVO {

    private final String taskName;

    /**
     * Kept apart from the id given to super, so setId changes what getId and getUniqueID report
     * without touching the copied action's id.
     */
    private int id;

    /**
     * @param action    to copy
     * @param text      text suffix
     * @param taskName  of action
     */
    public NextTaskAction(ActionVO action, String text, String taskName) {
        super(action.getId(),
              action.getDisplayValue() + " " + text,
              action.getStatusID(),
              action.isInternal(),
              action.getBillingType(),
              action.getLumpSumType(),
              action.getFixedCharge(),
              action.isDeleted(),
              action.getSpecial(),
              action.isHidden());
        this.taskName = taskName;
        id = action.getId();
    }

    /**
     * @return Task Name
     */
    public String getTaskName() {
        return taskName;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * @param id new
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return unique ID
     */
    public String getUniqueID() {
        // Example: id 7 and task "Review" give "7_Review"; a null task name gives "7_null".
        return id + "_" + getTaskName();
    }

}
