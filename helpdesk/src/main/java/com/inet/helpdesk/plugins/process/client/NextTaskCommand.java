package com.inet.helpdesk.plugins.process.client;

import java.util.Objects;

import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.StatusModel;

/**
 * Wraps an existing action and replaces its display name. It adds a target task name, and all
 * other properties are delegated to the wrapped action.
 */
public class NextTaskCommand extends ActionModel {
    
    private final ActionModel originalAction;
    private final String name;
    private final String toTaskName;

    /**
     * @param originalAction the original action that should be wrapped
     * @param toTaskName the name of the next task
     * @param name the name of this action (for display purposes)
     */
    public NextTaskCommand( ActionModel originalAction, String toTaskName, String name ) {
        // A null originalAction fails here, before the name check.
        super( originalAction.getActionId() );
        this.originalAction = originalAction;
        this.toTaskName = toTaskName;
        this.name = name;
        // Checked after the fields are set; equals and toString rely on a non-null name.
        if( name == null ) {
            throw new IllegalArgumentException( "name may not be null" );
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getImageName() {
        return originalAction.getImageName();
    }

    @Override
    public int getActionId() {
        return originalAction.getActionId();
    }

    @Override
    public boolean isValid() {
        return originalAction.isValid();
    }

    @Override
    public StatusModel getResultingStatus() {
        return originalAction.getResultingStatus();
    }

    @Override
    public boolean isTextInputNeeded() {
        return originalAction.isTextInputNeeded();
    }

    @Override
    public boolean isIntern() {
        return originalAction.isIntern();
    }

    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof NextTaskCommand ) ) {
            return false;
        }
        NextTaskCommand ac = (NextTaskCommand)obj;
        // Equal only when action id, name and target task all match; the target task name may be null.
        return ac.getActionId() == getActionId() && ac.getName().equals( getName() ) && Objects.equals( ac.getToTaskName(), getToTaskName() );
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The billing and key values below are not supported and return neutral values.
     */
    @Override
    public Number getLumpSumValue() {
        // not supported
        return null;
    }

    @Override
    public int getTypOfBillingLumpSum() {
        // not supported
        return 0;
    }

    @Override
    public int getTypOfBilling() {
        // not supported
        return 0;
    }

    @Override
    public int getObjectKey() {
        // not supported
        return 0;
    }

    @Override
    public boolean isVisibleForSimpleUsers() {
        // not supported
        return false;
    }

    @Override
    public boolean isDeleted() {
    	// not supported
        return false;
    }

    /**
     * @return Returns the toTaskName.
     */
    public String getToTaskName() {
        return toTaskName;
    }

}
