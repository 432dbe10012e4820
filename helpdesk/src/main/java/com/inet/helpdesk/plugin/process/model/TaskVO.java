package com.inet.helpdesk.plugin.process.model;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * A task (step) of a process of the desktop client: its name, its description, the resource that works on it, the
 * actions allowed in it, and its place in the editor.
 */
public class TaskVO extends VO {

    private String         name;

    private String         info;

    private boolean        start;

    private Rectangle      bounds;

    private ResourceVO     resource;

    private List<ActionVO> actions = new ArrayList<>();

    /** @return the name of the task */
    public String getName() {
        return name;
    }

    /** @param name the name of the task */
    public void setName( String name ) {
        this.name = name;
    }

    /** @return the description of the task */
    public String getInfo() {
        return info;
    }

    /** @param info the description of the task */
    public void setInfo( String info ) {
        this.info = info;
    }

    /** @return whether the process starts with this task */
    public boolean isStart() {
        return start;
    }

    /** @param start whether the process starts with this task */
    public void setStart( boolean start ) {
        this.start = start;
    }

    /** @param bounds the place of the task in the editor */
    public void setBounds( Rectangle bounds ) {
        this.bounds = bounds;
    }

    /** @return the resource that works on the task, or null */
    public ResourceVO getResource() {
        return resource;
    }

    /** @param resource the resource that works on the task */
    public void setResource( ResourceVO resource ) {
        this.resource = resource;
    }

    /** @return the actions allowed in the task */
    public List<ActionVO> getActions() {
        return actions;
    }

    /** @param actions the actions allowed in the task */
    public void setActions( List<ActionVO> actions ) {
        this.actions = actions;
    }

    /**
     * @return whether one of the actions of the task ends the process
     */
    public boolean hasEndAction() {
        if( actions != null ) {
            for( ActionVO action : actions ) {
                if( action != null && action.isEndAction() ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public TaskVO copy() {
        TaskVO copy = new TaskVO();
        copy.name = name;
        copy.info = info;
        copy.start = start;
        copy.bounds = bounds == null ? null : new Rectangle( bounds );
        copy.resource = resource == null ? null : resource.copy();
        if( actions != null ) {
            copy.actions = new ArrayList<>();
            for( ActionVO action : actions ) {
                copy.actions.add( action == null ? null : action.copy() );
            }
        } else {
            copy.actions = null;
        }
        return copy;
    }
}
