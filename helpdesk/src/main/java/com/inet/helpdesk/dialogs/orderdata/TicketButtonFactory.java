/*
 * Builds the toolbar's new-ticket control: an image button with a translated HTML tooltip naming
 * the shortcut, wrapped in a DropDownButton whose ScrollPopup is filled through
 * PrepareQuickticketMenuShow.
 */
package com.inet.helpdesk.dialogs.orderdata;

import com.inet.editor.ScrollPopup;
import com.inet.helpdesk.components.DropDownButton;
import com.inet.helpdesk.dialogs.orderdata.threadactions.PrepareQuickticketMenuShow;
import com.inet.helpdesk.util.I18N;

import inet.HelpDeskClient;

import java.awt.event.ActionListener;

import javax.swing.AbstractButton;

public class TicketButtonFactory
{
    public TicketButtonFactory()
    {
        
    }
    
    
    
    public static DropDownButton getNewTicketButton(HelpDeskClient instance, ActionListener acListener)
    {
        ScrollPopup pop = new ScrollPopup();
        AbstractButton btn = HelpDeskClient.getToolBarImageButton("neues_ticket_24.gif", "NeuAuftrag", 10, acListener ); 
        // The bold tooltip line is the translated label plus the platform shortcut label and "+N";
        // the second paragraph is the translated description.
        String tooltipMainText = HelpDeskClient.getTranslation("NeuAuftrag")+" ("+I18N.getShortcutLabel()+"+N)";
        String tooltipSubText = HelpDeskClient.getTranslation("NeuAuftragTT");
        btn.setToolTipText("<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>"+tooltipMainText+"</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"+tooltipSubText+"</p></html>");
        btn.setName("NeuAuftrag"); //$NON-NLS-1$
        DropDownButton ddb = new DropDownButton(btn, pop);
        ddb.setName("DropDownButtonNeuAuftrag"); //$NON-NLS-1$
       // The same listener is attached to both the inner button and the drop-down button.
       ddb.addActionListener( acListener );
        // The object is not kept; only its construction with the button and popup takes effect
        // here.
        new PrepareQuickticketMenuShow(instance, ddb, pop, true, acListener);
        return ddb;
    }

}
