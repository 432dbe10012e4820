/*
 * Wraps an Addon as a help desk dialog. The constructor reads the addon's title and help file and
 * derives the enabled toolbar actions from them. initDialog then places the addon, which must also
 * be a JPanel, in the centre. Field lookups go to the main tab panel or to the current panel of an
 * options dialog, depending on what parent is. Save only reaches addons that are AddonPanels.
 */
package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.components.Optionen;
import com.inet.helpdesk.core.components.DialogBase;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.util.Addon;
import com.inet.helpdesk.util.AddonPanel;

import inet.HelpDeskClient;

import javax.swing.JPanel;

public class AddonWrapper extends HelpDeskDialog
{
    
    private static final long serialVersionUID = 1L;

    private String titel, help;
    
    private Addon showDialog;
    private Object parent;
    
    public AddonWrapper(HelpDeskClient instance, Object dialogReferenz, Object parent )
    {
        this.parent = parent;
        // dialogReferenz must implement Addon, or this cast throws ClassCastException.
        showDialog = (Addon) dialogReferenz;
        titel = showDialog.getTitle();
        help = showDialog.getHelpFile();
        // Example: an updateable AddonPanel with a non-empty help file gives 2 + 64 = 66, which
        // enables both save and help.
        int possibleActions = 0;
        // action bits: 2 = save, 64 = help
        if (showDialog instanceof AddonPanel && ((AddonPanel) showDialog).isUdateable())
            possibleActions += 2;
        if( help != null && help.length() > 0 )
            possibleActions += 64;
        setPossibleActions(possibleActions);
        init(instance, "", true);
    }
    

    
    public String getReadableName()
    {
        return titel;
    }



    @Override
    public void initDialog()
    {
        if( showDialog instanceof AddonPanel )
        {
            ((AddonPanel)showDialog).setParentDlg(this);
        }
        // The cast requires every wrapped Addon to also be a JPanel. An Addon that is not one
        // fails here.
        add("Center", (JPanel)showDialog);
    }



    @Override
    public DbFieldValues getField(String[] name)
    {
        // Returns null when parent is neither a HelpDeskClient nor an Optionen whose current panel
        // is a HelpDeskDialog.
        if( parent instanceof HelpDeskClient )
            return ((HelpDeskClient)parent).getMainTabPanel().getField(name);
        if( parent instanceof Optionen )
        {
            DialogBase currentPanel = ((Optionen)parent).getCurrentPanel();
            if( currentPanel instanceof HelpDeskDialog )
            {
                HelpDeskDialog hdDlg = (HelpDeskDialog)currentPanel;
                return hdDlg.getField(name);
            }
        }
        return null;
    }



    @Override
    public void dialogActionImpl(int typ)
    {
        // Only type 0 is handled. It pushes this dialog's action bits to the controller, or to the
        // main tab panel when there is no controller.
        if( typ == 0 )
        {
            if(getController() != null)
                getController().setButtonState( getPossibleActions() );
            else
                getStartClass().getMainTabPanel().setButtonState( getPossibleActions() );
        }
    }



    @Override
    public void neu()
    {
    }



    @Override
    public void save()
    {
        // For any Addon that is not an AddonPanel, save does nothing.
        if( showDialog instanceof AddonPanel )
        {
            AddonPanel ap = (AddonPanel)showDialog;
            ap.dataChanged(1);
        }
    }



    @Override
    public void delete()
    {
    }



    @Override
    public void print()
    {
    }



    @Override
    public void help()
    {
        // help was read from the addon in the constructor. The help bit is set only when it is
        // non-empty.
        getStartClass().showHelp(help, this);
    }



    @Override
    public void handleReConnect()
    {
    }



}
