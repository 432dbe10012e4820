package com.inet.helpdesk.components;

import com.inet.editor.ScrollPopup;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * Das Popup-Men&uuml; des {@link MenuButton}.
 */
public class MenuButtonPopup extends ScrollPopup
{
	private static final long serialVersionUID = 1L;

	private MenuButton button;
	
	/**
	 * Konstruktor f&uuml;r das Popup-Men&uuml;
	 * @param button Der dazugeh&ouml;rende Button
	 */
	protected MenuButtonPopup(MenuButton button) {
		this.button = button;
		
		setName("menuButtonPopup");
		// The menu is empty at this point, so the button starts disabled.
		updateEnableState();
	}
	
	public JMenuItem add(Action a){
		JMenuItem item = super.add(a);
		updateEnableState();
		return item;
	}
	
	public JMenuItem add(JMenuItem menuItem){
		JMenuItem item = super.add(menuItem);
		updateEnableState();
		return item;
	}
	
	public JMenuItem add(String s){
		JMenuItem item = super.add(s);
		updateEnableState();
		return item;
	}
	
	public Component add(Component comp){
		Component c = super.add(comp);
		updateEnableState();
		return c;
	}
	
	/**
	 * Like the add and remove methods, insert updates the enable state of the button.
	 */
	public void insert(Component component, int index){
		super.insert(component, index);
		updateEnableState();
	}
	
	public void remove(int pos){
		super.remove(pos);
		updateEnableState();
	}
	
	/**
	 * Zeigt das Men&uuml; an der Position des Mausereignisses an.
	 */
	public void show(MouseEvent me){
		super.show(me.getComponent(), me.getX(), me.getY());
	}
	
	/**
	 * Der Button ist nur aktiv, wenn das Men&uuml; Eintr&auml;ge enth&auml;lt
	 */
	private void updateEnableState() {
		// The button is enabled exactly when the menu has at least one component.
		button.setEnabled(getComponentCount() > 0);
    }
}
