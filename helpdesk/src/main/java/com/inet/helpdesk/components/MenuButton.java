package com.inet.helpdesk.components;

import com.inet.helpdesk.core.components.CompleteAction;
import com.inet.helpdesk.core.provider.ResourceCache;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Toggle-Button, der beim Ausw&auml;hlen ein Popup-Men&uuml; anzeigt
 * und optional einen Pfeil nach unten zeichnet.
 * 
 */

public class MenuButton extends JToggleButton 
                        implements MouseListener, DelayedPopup
{
	private static final long serialVersionUID = 1L;
	
	private final static int GAP = 3;
	
 	private MenuButtonPopup menu;
 	/**
 	 * -1 means no modifier has been set.
 	 */
 	private int modifier = -1;
 	private ImageIcon downArrow;
 	private PopupMenuListener hideListener;
 	private boolean isDropper = true;
 	
 	private CompleteAction preMenuShowOperation;
	
	/**
	 * Konstruktor mit Icon
	 * @param ico Das zu verwendende Icon
	 * @param text Der Button-Text
	 */
    public MenuButton(Icon ico, String text)
    {
		super((text != null) ? text : null, ico);
		init();
	}
	
	public MenuButton(Icon ico, String text, boolean dropper) {
		super((text != null) ? text : null, ico);
		isDropper = dropper;
		init();
	}
	
	private void init() {
		setHorizontalAlignment(SwingConstants.LEFT);
		setName("MenuButton");
		addMouseListener(this);
		
		downArrow = ResourceCache.getResourceImage("arrow_down.gif");
		
		hideListener = new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {};
			// Deselects the button whenever the popup hides, so the toggle state follows the menu.
			// The click is deferred so that the hide has finished first, and the isSelected check
			// stops it from selecting the button again.
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if(isSelected())
							doClick();
					}
				});
			};
			public void popupMenuCanceled(PopupMenuEvent e) {};
		};
		
		// Must run before the item listener is added, because that listener uses menu. An empty
		// popup disables the button, so a new MenuButton stays disabled until an entry is added.
		setPopupMenue(new MenuButtonPopup(this));
		
		addItemListener(new ItemListener() {
		     public void itemStateChanged(ItemEvent e) {
				// Selection opens the menu and deselection closes it, keeping the toggle and the
				// popup in step.
				if(e.getStateChange() == ItemEvent.SELECTED) {
		            if(!menu.isVisible()) {
		            	showMenu();
		            }
				}
				else {
					if(menu.isVisible())
						menu.setVisible(false);
				} 
		     }
		 });
	}

	/**
	 * Setzt f&uuml;r diesen Men&uuml;-Button einen beliebigen Aktions-Modifier
	 * @param modi Ein g&uuml;ltiger Modifier
	 */
	public void setModifier(int modi) {
		modifier = modi;
	}
	
	/**
	 * Liefert den f&uuml;r diesen Men&uuml;-Button eingestellten Aktions-Modifier
	 * @return der Modifier, ohne Einstellung -1
	 */
	public int getModifier() {
		return modifier;
	}
	
	/**
	 * Liefert das Men&uuml;-Objekt
	 * @return {@link MenuButtonPopup}
	 */
	public MenuButtonPopup getPopup() {
		return menu;
	}
	
	/**
	 * Setzt ein neues Popup-Men&uuml;-Objekt, und entfernt daf&uuml;r die Listener von
	 * dem alten Objekt
	 * @param newMenu Das neue Popup-Men&uuml;-Objekt
	 */
	public void setPopupMenue(MenuButtonPopup newMenu){
		// Removes the hide listener from the old popup, so that popup can no longer toggle this
		// button.
		if(menu != null)
			menu.removePopupMenuListener(hideListener);
			
		menu = newMenu;
		menu.addPopupMenuListener(hideListener);
	}
	
	/**
	 * Zeigt das Men&uuml; an oder startet stattdessen die
	 * vor dem Anzeigen auszuf&uuml;hrende Aktion.
	 */
	private void showMenu() {
		// With a pre-show action set, the menu is not opened here; it only appears once
		// executeShowMenu() is called.
		if(preMenuShowOperation == null)
			executeShowMenu();
		else
			preMenuShowOperation.startExecution();
	}
	
	public void executeShowMenu() {
		Component invoker = this;
		int locX = 0;
		int height = getHeight();
		
		// If the button itself is not showing, climbs to the first showing ancestor and opens the
		// menu at that ancestor's right edge and bottom. If no ancestor is showing, no menu
		// appears.
		while(!invoker.isShowing()) {
			invoker = invoker.getParent();
			if(invoker == null)
				return;
			
			if(invoker.isShowing()) {
				locX = invoker.getWidth();
				height = invoker.getHeight();
			}
		}
		
		try {
			menu.show(invoker, locX, height);
		}
		catch (Exception ex) {
		}
	}

	public void setBeforeShowMenuAction(CompleteAction preMenuShowOperation) {
		this.preMenuShowOperation = preMenuShowOperation;		
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		if(!isDropper)
			return;
		
		// Centres the arrow vertically; for example, height 24 and icon height 8 gives y = 8.
		int center = getHeight()/2-(downArrow.getIconHeight()/2);
		Insets ins = getBorder().getBorderInsets(this);
		// Places the arrow at the right edge, inside the border's right inset.
		int negativOffset = downArrow.getIconWidth() + ins.right;
		
		if(isEnabled())
			g.drawImage(downArrow.getImage(), getWidth()-negativOffset, center, null);
	}
	
	public Dimension getMaximumSize() {
		Dimension dim = super.getMaximumSize();
		if(!isDropper)
			return dim;
		
		// Adds the arrow width plus GAP (3 px) so the text never runs under the arrow. The same
		// rule applies to the preferred and minimum sizes.
		return new Dimension(dim.width + downArrow.getIconWidth() + GAP, dim.height);
	}
	
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		if(!isDropper)
			return dim;
		
		return new Dimension(dim.width + downArrow.getIconWidth() + GAP, dim.height);
	}
	
	public Dimension getMinimumSize() {
		Dimension dim = super.getMinimumSize();
		if(!isDropper)
			return dim;
		
		return new Dimension(dim.width + downArrow.getIconWidth() + GAP, dim.height);
	}

	public void setEnabled(boolean b) {
		// Deselecting first makes the item listener hide an open menu before the button is
		// disabled.
		if(isSelected())
			setSelected(false);
		
		super.setEnabled(b);
	}
	
	/**
	 * F&uuml;gt dem Men&uuml; eine beliebige Buttonkomponente an
	 * @param button Die Buttonkomponente
	 */
	public void addAbstractButton(AbstractButton button){
		menu.add(button);
	}
	
	/**
	 * F&uuml;gt dem Men&uuml; eine beliebige Buttonkomponente
	 * an einer bestimmten Stelle ein
	 * @param ab Die Buttonkomponente
	 * @param pos Die Position innerhalb des Men&uuml;s
	 */
	public void insertAbstractButton(AbstractButton ab, int pos){
		menu.insert(ab, pos);
	}
	
	/**
	 * F&uuml;gt ein beliebiges {@link JMenuItem} hinzu
	 * @param menItem Das Men&uuml;item
	 */
	public void addMenuItem(JMenuItem menItem){
		menu.add(menItem);
	}
	
	/**
	 * F&uuml;gt dem Men&uuml; ein Trennelement hinzu, sofern
	 * dies dort passend ist
	 */
	public void addSeparator() {
		menu.addSeparatorIfProper();
	}
	
	/**
	 * Liefert die Anzahl der Elemente im Men&uuml; selber
	 * @return Anzahl aller Elemente
	 */
	public int getMenuSize() {
		return menu.getSubElements().length;
	}
	
	/**
	 * Reagiert beim Dr&uuml;cken auf die Maustaste dieses Buttons.
	 * Ist eine vor dem Anzeigen auszuf&uuml;hrende Aktion gesetzt,
	 * wird der Button ausgew&auml;hlt.
	 */
	public void mousePressed(MouseEvent e) {
		// With a pre-show action, a press selects the button at once, which starts showMenu()
		// through the item listener.
		if(preMenuShowOperation != null && isEnabled() && !isSelected() && !(e.getSource() instanceof JMenuItem))
				doClick();
	}
	
	/**
	 * Reagiert beim Loslassen der Maustaste. Wird sie &uuml;ber einem
	 * Men&uuml;item losgelassen, werden dessen Listener ausgel&ouml;st.
	 */
	public void mouseReleased(MouseEvent e) {
		e.consume();
		
		if(e.getSource() instanceof JMenuItem)
			return;
		
        if(menu.isVisible()) {
	        int x = e.getX();
	        int y = e.getY();
	        
		    // Assumes the menu lies directly below this button, starting at x = 0, as
		    // executeShowMenu() places it when the button is showing. Subtracting the button
		    // height turns button coordinates into menu coordinates.
		    if(x>0 && x<menu.getWidth() &&
		       y>getHeight() && y<getHeight()+menu.getHeight())
		    {
		    	Component c = menu.getComponent().getComponentAt(new Point(x, y-getHeight()));
		    	if(c instanceof JMenuItem) {
		    		JMenuItem mj = (JMenuItem)c;
		    		ActionListener[] ac = mj.getActionListeners();
		    		// Fires the item's listeners directly, so that press, drag and release on an
		    		// item selects it.
		    		ActionEvent ae = new ActionEvent(mj, ActionEvent.ACTION_PERFORMED, mj.getActionCommand());
		    		for(int i=0;i<ac.length;i++)
		    			ac[i].actionPerformed(ae);
		    	}
		    }
        }
	}
	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	
	/**
     * Liefert das Men&uuml;panel dieses Men&uuml;buttons
     * @return MenuButtonPopup
     */
    public MenuButtonPopup getMenu(){
		return menu;
	}
}
