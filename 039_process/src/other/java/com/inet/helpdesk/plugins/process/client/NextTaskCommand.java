package com.inet.helpdesk.plugins.process.client;

import java.util.Objects;

import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.StatusModel;

/**
 * gibt an, dass die ticket eigenschaft die angegebene task bekommt und propagiert einfach alle
 * informationen der parent action
 */
public class NextTaskCommand extends ActionModel
{

    private final ActionModel originalAction;

    private final String name;

    private final String toTaskName;

    /**
     * @param originalAction die aktion von der alle daten übernommen werden
     * @param toTaskName der name der nächsten task
     * @param name der anzuzeigende name für diese aktion
     */
    public NextTaskCommand(ActionModel originalAction, String toTaskName, String name)
    {
        // getActionId is overridden below to read from originalAction, so this value is not what
        // callers see.
        super(originalAction.getActionId());
        this.originalAction = originalAction;
        this.toTaskName = toTaskName;
        this.name = name;
        // Only the display name is checked. toTaskName may be null.
        if (name == null)
            throw new IllegalArgumentException("name may not be null");
    }

    /**
     * Billing values are fixed here and are not taken from originalAction.
     */
    public int getTypOfBillingLumpSum()
    {
        return 0;
    }

    public Number getLumpSumValue()
    {
        return null;
    }

    public boolean isDeleted()
    {
        return false;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getImageName()
    {
        return originalAction.getImageName();
    }

    @Override
    public int getActionId()
    {
        return originalAction.getActionId();
    }

    public boolean isVisibleForSimpleUsers()
    {
        return false;
    }

    @Override
    public boolean isValid()
    {
        return originalAction.isValid();
    }

    @Override
    public StatusModel getResultingStatus()
    {
        return originalAction.getResultingStatus();
    }

    @Override
    public boolean isTextInputNeeded()
    {
        return originalAction.isTextInputNeeded();
    }

    @Override
    public boolean isIntern()
    {
        return originalAction.isIntern();
    }

    public int getObjectKey()
    {
        return 0;
    }

    public int getTypOfBilling()
    {
        return 0;
    }

    /**
     * @return der Name-Wert der nächsten task
     */
    public String getToTaskName()
    {
        return toTaskName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof NextTaskCommand))
            return false;
        NextTaskCommand ac = (NextTaskCommand)obj;
        // Actions with the same id but a different label or target task are not equal.
        return ac.getActionId() == getActionId() && ac.getName().equals(getName()) && Objects.equals(ac.getToTaskName(), getToTaskName());
    }

    @Override
    public String toString()
    {
        return name;
    }
}
