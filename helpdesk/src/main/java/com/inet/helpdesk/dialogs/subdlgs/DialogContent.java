/*
 * Base panel for content shown inside a DialogImpl. Subclasses supply the title, the dialog key,
 * help, init and close handling, and the dialog key also names the stored size option.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.DialogImpl;

import inet.HelpDeskClient;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Basisklasse für Dialoginhalte
 */
public abstract class DialogContent extends JPanel
	implements ActionListener
{
	private static final long serialVersionUID = 1L;

	private DialogImpl jdlg = null;

	/**
	 * Read by setLastDialogsSize and left for subclasses to assign; if it is still null there,
	 * storing the size throws a NullPointerException.
	 */
	protected HelpDeskClient instance;
	protected Window wnd;

	public void setJDialogReferenz( DialogImpl jdlg )
	{
		this.jdlg = jdlg;
	}

	public DialogImpl getJDialogReferenz()
	{
		return jdlg;
	}

	public HelpDeskClient getInstanz()
	{
		return instance;
	}

	public Window getWindow()
	{
		return wnd;
	}

	public abstract void help();

	public abstract String getTitle();

	public abstract void init();

	public abstract void windowClose();

	public abstract String getDialogKey();

	/**
	 * Stored under "SIZE" plus the dialog key as "width;height", so 640 by 480 becomes "640;480".
	 */
	public void setLastDialogsSize( Dimension dim )
	{
		instance.setUserOption( "SIZE" + getDialogKey(), String.valueOf( dim.width ) + ';' + String.valueOf( dim.height ) );
	}

}// end abstract class
