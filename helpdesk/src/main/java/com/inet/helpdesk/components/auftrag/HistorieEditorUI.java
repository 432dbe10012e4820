/*
 * When installed on a HistorieEditor, sets a white background, makes the toolbar transparent with
 * no border, and puts a 10-pixel left and 2-pixel right empty border around the text.
 */
package com.inet.helpdesk.components.auftrag;

import com.inet.looks.plastic.PlasticLookAndFeel;

import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.PanelUI;

/**
 * ui spezifische Einstellungen für die HistorieEditor Komponente 
 */
class HistorieEditorUI extends PanelUI {
	
	@Override
	public void installUI( JComponent c ) {
		c.setBackground( PlasticLookAndFeel.getWhite() );
		// The cast means this UI can only be installed on a HistorieEditor.
		HistorieEditor editor = (HistorieEditor)c;
		JToolBar toolbar = editor.getToolbar();
		if( toolbar != null ) {
			toolbar.setOpaque( false );
			toolbar.setBorder( null );
		}
		editor.getEditor().setBorder( new EmptyBorder(0, 10, 0, 2));
	}
	
}
