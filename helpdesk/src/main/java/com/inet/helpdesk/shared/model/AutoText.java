package com.inet.helpdesk.shared.model;

import com.inet.annotations.JsonData;
import java.util.ArrayList;

/**
 * An auto text (text block) as the ticket list shows it: a text, or a group of auto texts.
 */
@JsonData
public class AutoText {

    private String label;

    private String htmlContent;

    private boolean group;

    private ArrayList<AutoText> children;

    /**
     * @return the label of the auto text or group
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the text as HTML, null for a group
     */
    public String getHtmlContent() {
        return htmlContent;
    }

    /**
     * @param htmlContent the text as HTML, null for a group
     */
    public void setHtmlContent( String htmlContent ) {
        this.htmlContent = htmlContent;
    }

    /**
     * @return whether this is a group of auto texts
     */
    public boolean isGroup() {
        return group;
    }

    /**
     * @return the auto texts of a group
     */
    public ArrayList<AutoText> getChildren() {
        return children;
    }
}
