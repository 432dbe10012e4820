package com.inet.helpdesk.dialogs.resources;

import com.inet.helpdesk.db.DataObject;
import com.inet.looks.plastic.PlasticLookAndFeel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renderer für Listen mit {@link DataObject}-Einträgen. Wenn
 * die Liste als inActive dargestellt werden soll, wird {@link #setInactiveDisplaymode(boolean)} mit true
 * aufgerufen.
 */
public class ResourceReadMembershipRenderer extends DefaultListCellRenderer
{
	/**
	 * true, wenn inActive dargestellt werden soll, sonst false
	 */
	private boolean inactiveDisplaymode = false;
	
	/**
	 * Hintergrundfarbe für die Darstellung des InActive-Modes
	 */
	public static final Color BGCOLOR_INACTIVE = new Color( 0.95f, 0.95f, 0.95f );
	
	/**
	 * Setzt der Darstellungsmodus. Wenn der Wert true ist, wird die Liste inActiv dargestellt.
	 * @param inactiveDisplaymode
	 */
	public void setInactiveDisplaymode( boolean inactiveDisplaymode )
	{
		this.inactiveDisplaymode = inactiveDisplaymode;
	}
	
	/**
	 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	@Override
	public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
	{
		// Values that are not a DataObject, null included, are rendered as they are; DataObject
		// entries show their rendererString instead.
		if ( !(value instanceof DataObject) )
			super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
		else
			super.getListCellRendererComponent( list, ((DataObject)value).rendererString, index, isSelected, cellHasFocus );
		
		Color fg;
		if ( this.inactiveDisplaymode )
		{
			// This sets the background of the whole list, not just this cell, and does so on every
			// render call.
			list.setBackground( BGCOLOR_INACTIVE );
			fg = Color.GRAY;
		}
		else
		{
			list.setBackground( PlasticLookAndFeel.getWhite() );
			fg = Color.black;
		}
		// This overrides the selection foreground that super just set, so selected cells keep the
		// mode colour too.
		setForeground( fg );
		
		return this;
	}
}
