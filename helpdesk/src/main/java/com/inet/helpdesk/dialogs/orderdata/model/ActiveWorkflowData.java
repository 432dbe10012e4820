/*
 * Plain holder for two numeric values and a latest start date; the fields start as null and the
 * setters store whatever they are given without checks.
 */
package com.inet.helpdesk.dialogs.orderdata.model;

import java.util.Date;

public class ActiveWorkflowData
{
    private Number afterExecutionOfOne;
    private Number afterExecutionOfTwo;
    private Date latestStart;
    
    public Number getAfterExecutionOfOne()
    {
        return afterExecutionOfOne;
    }

    public void setAfterExecutionOfOne( Number afterExecutionOfOne )
    {
        this.afterExecutionOfOne = afterExecutionOfOne;
    }

    public Number getAfterExecutionOfTwo()
    {
        return afterExecutionOfTwo;
    }

    public void setAfterExecutionOfTwo( Number afterExecutionOfTwo )
    {
        this.afterExecutionOfTwo = afterExecutionOfTwo;
    }

    public Date getLatestStart()
    {
        return latestStart;
    }

    public void setLatestStart( Date latestStart )
    {
        this.latestStart = latestStart;
    }
}
