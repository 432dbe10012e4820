package com.inet.helpdesk.dialogs;

/**
 * A text of the editor together with its flag whether it is HTML.
 */
public class EditorText {

    private String text;
    private boolean html;

    /**
     * @param text the text
     * @param html true if the text is HTML
     */
    public EditorText( String text, boolean html ) {
        this.text = text;
        this.html = html;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @return true if the text is HTML
     */
    public boolean getHtml() {
        return html;
    }

    /**
     * Replaces text and flag.
     * @param text the new text
     * @param html true if the new text is HTML
     */
    public void set( String text, boolean html ) {
        this.text = text;
        this.html = html;
    }
}
