/*
 * Holds a user's numeric id, display text and tool-tip text, all set in the constructor and only
 * read afterwards. The transfer handler treats a negative id as a custom entry.
 */
package com.inet.helpdesk.usersearch.bubbles;

import java.io.Serializable;

public class UserIdent implements Serializable
{

    private static final long serialVersionUID = -4150492761640418583L;

    private int id;

    private String displayText;

    private String toolTipText;

    public UserIdent(int id, String displayText, String toolTipText)
    {
        this.id = id;
        this.displayText = displayText;
        this.toolTipText = toolTipText;
    }

    public int getId()
    {
        return id;
    }

    public String getDisplayText()
    {
        return displayText;
    }

    public String getToolTipText()
    {
        return toolTipText;
    }
}
