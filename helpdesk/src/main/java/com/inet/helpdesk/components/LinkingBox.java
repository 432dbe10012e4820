/*
 * Shows a modal dialog where the user enters an order number and picks one of three link
 * directions for manually linking two orders. The constructor lays out the input field and radio
 * buttons, sizes and positions the dialog, and then blocks in setVisible until actionPerformed or
 * escape closes it. A caller should read okOption, getValue and getLinkTyp only after the
 * constructor returns, because actionPerformed stores the result in them.
 */
package com.inet.helpdesk.components;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Dialog zum h&auml;ndischen Verlinken von zwei Vorg&auml;ngen
 * 
 */

public class LinkingBox extends JDialog implements ActionListener, EscapeSupport{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Column 2 indents the radio buttons and column 4 takes the remaining width for the input
	 * component. The field label spans columns 1 to 2.
	 */
	static final double[] COLUMNS = {10, 10, TableLayout.PREFERRED, 10, TableLayout.FILL, 10};
	/**
	 * Components sit in the PREFERRED rows 1, 3, 5, 7, 9 and 11, and the even rows are fixed gaps
	 * of 10 or 20 pixels.
	 */
	static final double[] ROWS = {10, TableLayout.PREFERRED, 20, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 20, TableLayout.PREFERRED, 10};
	
	private boolean ok = false;
	private Object value = null;
	private int linkDir;
	private DbFieldValues aufNr;
	private JRadioButton linkNach;
	private JRadioButton linkVon;
	private JRadioButton linkBoth;
	
	/**
	 * Konstruktor
	 * @param instance die Client-Instanz
	 * @param dlg der Dialog, der die Dialogbox anzeigt
	 * @param id wird nicht ausgewertet
	 * @param hostComp die Komponente, an der die Dialogbox ausgerichtet wird, oder null
	 */
	public LinkingBox(final HelpDeskClient instance, final Auftragsbearbeitung dlg, int id, Object hostComp){
		// The dialog is modal, so the setVisible call at the end of the constructor does not
		// return until the dialog is closed.
		super(SizesAndPositionFunctions.getFrame(dlg), HelpDeskClient.getTranslation("LinkTitel"), true);
		JPanel pane = (JPanel)getContentPane();
		pane.setLayout(new TableLayout(COLUMNS, ROWS));
		
		aufNr = DbFieldValuesFactory.createDbFieldValues(0, HelpDeskDialog.TBLAUF_AUFNR, instance, null, null); 
		pane.add(aufNr.getLeftComponent(), "1,1,2,1");
		pane.add(aufNr.getRightComponent(), "4,1");
				
		pane.add(new JLabel(HelpDeskClient.getTranslation("LinkVis") + ':'), "1,3,4,3");
		ButtonGroup viewGroup = new  ButtonGroup();
		linkBoth = new JRadioButton(HelpDeskClient.getTranslation("LinkBoth"), true);
		viewGroup.add(linkBoth);
		pane.add(linkBoth, "2,5,4,5");
		
		linkNach = new JRadioButton(HelpDeskClient.getTranslation("LinkFrom"), false);
		viewGroup.add(linkNach);
		pane.add(linkNach, "2,7,4,7");
		
		linkVon = new JRadioButton(HelpDeskClient.getTranslation("LinkTo"), false);
		viewGroup.add(linkVon);
		pane.add(linkVon, "2,9,4,9");	
		
	    ControllerButtonPanel cbp = new ControllerButtonPanel(36, this);
		pane.add(cbp, "1,11,4,11");
	    
		// pack sizes the dialog from its preferred sizes, and then only the width is widened by 10
		// pixels.
		pack();	 
		Dimension dim = getSize();
		setSize(dim.width+10, dim.height);
		
		setResizable(false);
		// A hostComp that is not a Component is treated like null, and the dialog is then placed
		// relative to dlg.
		if(hostComp == null || !(hostComp instanceof Component))
			SizesAndPositionFunctions.setRelativeLocation(dlg, this);
		else
			SizesAndPositionFunctions.setRelativeComponentLocation((Component)hostComp, this);
		
		RegisterKeyFunctions.registerEscape(this);
		ComponentFocusator.assureFocusation(this, aufNr.getRightComponent());
		
		setVisible(true);
	}
	
	public JComponent getRegistrationComponent() {
		return (JComponent)getContentPane();
	}
	    
    public void escape(){
    	setVisible(false);
    	dispose();
    }
    
	public void actionPerformed(ActionEvent evt) {
		String acc = evt.getActionCommand();
		
		// Any command other than BUTTON_OK leaves ok false, value null and linkDir at its initial
		// 0.
		ok = "BUTTON_OK".equals(acc);
		if(ok) {
			value = aufNr.getValue();
			// The button group allows only one selection and linkBoth starts selected, so the
			// final else can only mean linkVon, which maps to 1.
			if(linkBoth.isSelected())
				linkDir = 3;
			else if(linkNach.isSelected())
				linkDir = 2;
			else
				linkDir = 1;
			
			// An empty order field turns OK into a cancel, although linkDir has already been set.
			if(value == null)
				ok = false;
		}
		
		setVisible(false);
		dispose();
	}
	
	public boolean okOption() {
		return ok;
	}
	
	public Object getValue() {
		return value;
	}
	
	/**
	 * Gibt die gew&auml;hlte Verlinkungsrichtung zur&uuml;ck:
	 * <ul>
	 * <li>2: Option "LinkFrom"</li>
	 * <li>1: Option "LinkTo"</li>
	 * <li>3: Beide</li>
	 * </ul>
	 * @return Den gew&uuml;nschten Linking-Typ
	 */
	public int getLinkTyp() {
		return linkDir;
	}
}
