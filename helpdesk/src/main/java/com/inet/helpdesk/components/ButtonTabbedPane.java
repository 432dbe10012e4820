/*
 * Tabbed pane that forces its own UI delegate, a scrolling tab layout and top placement. It
 * carries an extra toolbar and lets vetoable-change listeners block tab switches. The logo image
 * is stored as the "logo" client property for the UI to use.
 */
package com.inet.helpdesk.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Insets;
import java.beans.PropertyVetoException;

import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.plaf.TabbedPaneUI;

public class ButtonTabbedPane extends JTabbedPane {
	private static final long serialVersionUID = 1L;
	/**
	 * Ein Tab wurde an eine neue Stelle gesetzt.
	 */
	public static final String TAB_POSITION_CHANGE = "TAB_POSITION_CHANGE";

	private Color tabAreaColor;

	private ButtonTabbedPaneUI paneUI = new ButtonTabbedPaneUI();
	private TabbedPaneToolBar toolBar = new TabbedPaneToolBar();

	private Image tabMoveImage;

	

	public ButtonTabbedPane(Image logoImage) {
		super();
		putClientProperty("logo", logoImage);
		add(toolBar);
		setUI(paneUI);
	}

	/**
	 * Fires a vetoable "TabIndex" change carrying the old and new tab components. A listener's
	 * PropertyVetoException is swallowed, so the selection stays as it was. Reselecting the
	 * current index returns without firing.
	 */
	@Override
	public void setSelectedIndex(int index) {
		try {
			int currentIndex = getSelectedIndex();
			if(currentIndex == index){
				return;
			}
			// Erstmal Versuchen zu wechseln, geht nicht im veto-Fall
			fireVetoableChange("TabIndex", currentIndex > -1 ? getComponentAt(currentIndex) : null, getComponentAt(index));
			super.setSelectedIndex(index);
		} catch (PropertyVetoException e) {
			// Wechsel abgelehnt, Auswahl bleibt
		}
	}

	/**
	 * Das UI kommt von mir!
	 */
	@Override
	public final void setUI(TabbedPaneUI ui) {

		// Any UI passed in is ignored. During the JTabbedPane constructor this runs before field
		// initializers, so paneUI is still null then; the explicit setUI call in this class's
		// constructor installs the real delegate.
		super.setUI(paneUI);
	}

	/**
	 * Das UI kommt von mir!
	 */
	@Override
	public final TabbedPaneUI getUI() {
		return paneUI;
	}

	/**
	 * Layout is always scrolling and placement always top, whatever value is requested.
	 */
	@Override
	public final void setTabLayoutPolicy(int tabLayoutPolicy) {
		super.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
	}

	@Override
	public final void setTabPlacement(int tabPlacement) {
		super.setTabPlacement(JTabbedPane.TOP);
	}

	public void addToToolBar(Component comp){
		toolBar.add(comp);
	}

	public JToolBar getToolBar(){
		return toolBar;
	}

	public Color getTabAreaColor() {
		return tabAreaColor;
	}

	public void setTabAreaColor(Color tabAreaColor) {
		this.tabAreaColor = tabAreaColor;
	}

	/**
	 * A null insets value is ignored, so the UI keeps its current insets.
	 */
	public void setContentBorderInsets(Insets insets) {
		if (insets != null) {
			paneUI.setContentBorderInsets(insets);
		}
	}

	public Image getTabMoveImage() {
		return tabMoveImage;
	}

	public void setTabMoveImage(Image tabMoveImage) {
		this.tabMoveImage = tabMoveImage;
	}
}
