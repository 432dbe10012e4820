/*
 * Editor built on BaseEditor that passes the client, text module key and dialog through and sets
 * all four boolean options to true. Changing anti-aliasing also updates the view factory when the
 * pane uses an InetHtmlEditorKit. Inserting a parameter only writes a debug message.
 */
package com.inet.helpdesk.components.editor;

import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.InetHtmlFactory;

import inet.HelpDeskClient;

import javax.swing.text.EditorKit;

public class SimpleEditor extends BaseEditor {

    /**
     * Last value given to setTextAntiAlias; it starts as true.
     */
    private boolean textAntiAlias = true;

    public SimpleEditor(HelpDeskClient startClass, String textBausteinKey,
                        HelpDeskDialog hdDlg)
    {
        super( startClass, textBausteinKey, hdDlg,
               true,
               true,
               true,
               true );
    }

    public void setTextAntiAlias( boolean antialias ) {
        textAntiAlias = antialias;
        super.setTextAntiAlias( textAntiAlias );
        // Other kits get only the BaseEditor setting. For an InetHtmlEditorKit, the view factory
        // is cast to InetHtmlFactory so that its anti-alias flag matches as well.
        EditorKit kit = getEditor().getEditorKit();
        if( kit instanceof InetHtmlEditorKit ) {
            InetHtmlEditorKit inetKit = (InetHtmlEditorKit)kit;
            InetHtmlFactory factory = (InetHtmlFactory)inetKit.getViewFactory();
            factory.setUseTextAntiAlias( textAntiAlias );
        }
    }

    /**
     * Called to insert a parameter; currently only writes a debug message.
     * @param anzeigeWert the display value of the parameter
     * @param contentTag the tag of the parameter
     */
    protected void insertParameter( String anzeigeWert, String contentTag ) {
        HelpDeskClient.debugOut( this, "Du sollst einen Parameter einf\u00fcgen: " + anzeigeWert + "  Tag: " + contentTag,
                                 true );
    }

}
