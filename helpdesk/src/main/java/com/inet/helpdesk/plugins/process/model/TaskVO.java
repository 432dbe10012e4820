package com.inet.helpdesk.plugins.process.model;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Classes of this type model a process task.
 *
 */
public class TaskVO extends VO {

    private boolean start;
    private String name;
    private String info;
    private ResourceVO resource;
    private Rectangle bounds;
    /**
     * Starts as an empty list and setActions maps null to an empty list, so getActions never
     * returns null and hasEndAction can iterate without a check.
     */
    private List<ActionVO> actions = new ArrayList<>();

    /**
     * sets this task as start of the process.
     *
     * @param start if true this is a start task (the process will be applied to tickets at this task)
     */
    public void setStart(boolean start) {
        this.start = start;
    }

    /**
     * Getter
     *
     * @return true if this is the start step of the process.
     */
    public boolean isStart() {
        return start;
    }

    /**
     * Getter
     *
     * @return the name (short label) of this task
     */
    public String getName() {
        return name;
    }

    /**
     * Setter
     *
     * @param name the new name of this task
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getter - A task can have a longer description of its function/responsibility.
     *
     * @return this task's infostring, <code>null</code> if not set
     */
    public String getInfo() {
        return info;
    }

    /**
     * Setter/A task can have a longer description of its function/responsibility.
     *
     * @param info the new description of this task
     */
    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Getter
     *
     * @return the resourceVO set for this task, <code>null</code> if not
     */
    public ResourceVO getResource() {
        return resource;
    }

    /**
     * Setter
     *
     * @param resource the new resource to be set for this task.
     */
    public void setResource(ResourceVO resource) {
        this.resource = resource;
    }

    /**
     * Setter
     *
     * @param bounds the new bounds of this task
     */
    public void setBounds(Rectangle bounds) {
        this.bounds = bounds;
    }

    /**
     * Getter
     *
     * @return the current position and size of this task. <code>null</code> if not set
     */
    public Rectangle getBounds() {
        return bounds;
    }

    /**
     * Setter
     *
     * @param actions the new actions of this task, <code>null</code> sets an empty list
     */
    public void setActions(List<ActionVO> actions) {
        // The given list is stored as is, not copied, so later changes by the caller show up in
        // this task.
        this.actions = actions == null ? new ArrayList<>() : actions;
    }

    /**
     * get the actions perform able from this task, never <code>null</code>
     *
     * @return a list of actions available at this task
     */
    public List<ActionVO> getActions() {
        return actions;
    }

    /**
     * determines if this task has an "end" ActionVO (as opposed to actions(like forward, reject) that lead to other tasks).
     *
     * @return true if this task has such an EndVO set.
     */
    public boolean hasEndAction() {
        // Stops at the first end action. A task with no actions yields false.
        for (ActionVO aVO : getActions()) {
            if (aVO.isEndAction()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public TaskVO copy() {
        // Null resource and bounds stay null in the copy. Set fields get their own copies, so
        // editing the copy does not change this task.
        TaskVO copy = new TaskVO();
        copy.setStart(isStart());
        copy.setName(name);
        copy.setInfo(info);
        if (resource != null) {
            copy.setResource(resource.copy());
        }
        if (bounds != null) {
            // A new Rectangle, so moving or resizing the copy leaves the original's geometry
            // unchanged.
            copy.setBounds(new Rectangle(bounds));
        }
        copy.setActions(VO.copy(actions));
        return copy;
    }

}
