/*
 * Shows a modal dialog where the user fills in a list of mandatory fields, one label and editor
 * row per field above a button panel. Depending on the constructor, edits go straight into the
 * passed fields or into clones whose values are copied back only on OK. The starting values are
 * kept so that cancel can restore them. While the dialog is open, every field change runs
 * fieldValueChanged, which decides the save button state from the validity of all shown fields.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.FieldUtilFunctions;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog zur Eingabe der Werte von Pflichtfeldern.
 */
public class MandatoryFieldPanel
	extends JDialog
	implements ActionListener, ChangePermission, EscapeSupport
{

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all instances: set once, from the first text field's font metrics, to the pixel
	 * width of a sample name, then used as the preferred width of every text field.
	 */
	private static int MIN_WIDTH = 0;

	public static boolean savingMandatoryValues = false;

	// Wird auf true gesetzt, wenn der Dialog mit OK geschlossen wurde.
	private boolean allSet = false;

	// Layout:
	final static double COLUMNS[] = { -2, 10, -1 };

	/**
	 * Holds the fields the editors are bound to: the same list object as problemFields when
	 * orderListAsParent is set, otherwise clones in the same order, so index i matches in both
	 * lists.
	 */
	private ArrayList<DbFieldValues> workingCopyFields;

	private ArrayList<DbFieldValues> problemFields;

	/**
	 * Internal values of problemFields by index, captured before editing and written back by
	 * resetChanges on cancel.
	 */
	private Object initialValues[];

	private ControllerButtonPanel cbp;

	private boolean orderListAsParent = false;

	/**
	 * When false, fields get no mandatory flag, change listener or document listener, and the save
	 * button state is not set to 0 at start.
	 */
	private boolean listeners = true;

	public MandatoryFieldPanel(JDialog owner, Component parentDlg,
			ArrayList<DbFieldValues> problemFields)
	{
		super(owner, HelpDeskClient.getTranslation("Pflichtfelder"), true);
		init(problemFields, parentDlg);
	}

	public MandatoryFieldPanel(Frame owner, Component parentDlg, ArrayList<DbFieldValues> problemFields, boolean orderList)
	{
		super(owner, HelpDeskClient.getTranslation("Pflichtfelder"), true);
		orderListAsParent = orderList;
		init(problemFields, parentDlg);
	}

	public MandatoryFieldPanel(Frame owner, Component parentDlg, ArrayList<DbFieldValues> problemFields)
	{
		super(owner, HelpDeskClient.getTranslation("WorkFlowDataChangeTit"),
				true);
		// Edits the passed fields directly and attaches no listeners.
		orderListAsParent = true;
		listeners = false;
		init(problemFields, parentDlg);
	}

	private void init(ArrayList<DbFieldValues> problemFields, Component parent)
	{
		this.problemFields = problemFields;
		this.initialValues = new Object[problemFields.size()];
		// Each field takes two rows, an editor row at preferred height and a 10-pixel gap, plus
		// one extra row; the last gap becomes 20 and the extra row holds the buttons, e.g. for two
		// fields {-2, 10, -2, 20, -2}.
		double[] rows = new double[problemFields.size()*2+1];
		for(int i = 0; i < problemFields.size();i++){
			int pos = i*2;
			rows[pos] = -2;
			rows[pos+1] = 10;
		}
		rows[rows.length-2]=20;
		rows[rows.length-1]=-2;

		TableLayout tlLayout = new TableLayout(COLUMNS, rows);
		JPanel pane = (JPanel) getContentPane();
		pane.setLayout(tlLayout);
		pane.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);

		workingCopyFields = orderListAsParent ? problemFields : new ArrayList<DbFieldValues> ();
		Component componentToFocus = null;
		for (int i = 0; i < problemFields.size(); i++)
		{
			// Read from the caller's field before any clone is made, so cancel restores the
			// caller's own values.
			initialValues[i] = problemFields.get(i).getInternValue();
			DbFieldValues field = orderListAsParent ? problemFields.get(i)
					: ((DbFieldValues) problemFields.get(i).clone());
			
			if(!field.isVisible())
				field.setVisible(true);
			if(listeners){
				// Fields without a data provider, or with bit 0 of the field type set, also get a
				// document listener so validity is rechecked on every keystroke.
				if(field.getDataProvider() == null || (field.getFieldTyp() & 1) != 0 )
					new SpecialListener(field);
				field.setMandatoryFlag(true);
				field.setChangeListener(this);
			}
			int row = i * 2;
			if(field.getTextField() != null){
				JTextField tf = field.getTextField();
				if(MIN_WIDTH == 0){
					FontMetrics fm = tf.getFontMetrics(tf.getFont());
					MIN_WIDTH = fm.stringWidth("Frau Dr. Mustermann Beispielsberger");
				}
				Dimension size = tf.getPreferredSize();
				size.width = MIN_WIDTH;
				tf.setPreferredSize(size);

			}
			pane.add(field.getLeftComponent(), "0," + row);
			pane.add(field.getRightComponent(), "2," + row);
			if (i == 0)
			{
				componentToFocus = field.getTextField() != null ? field
						.getTextField() : field.getRightComponent();
			}

			if (!orderListAsParent)
				workingCopyFields.add(field);
		}

		cbp = new ControllerButtonPanel(36, this);
		if(listeners)
			cbp.setSaveButtonState(0);
		pane.add(cbp, "0," + (rows.length - 1) + ",2," + (rows.length - 1));

		pack();
		SizesAndPositionFunctions.setRelativeLocation(parent, this);
		RegisterKeyFunctions.registerEscape(this);

		InputMap inputMap = rootPane
				.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
		ActionMap actionMap = rootPane.getActionMap();

		// Enter loest den OK-Button aus, sofern Speichern erlaubt ist
		AbstractAction action1 = new AbstractAction()
		{

			private static final long serialVersionUID = 0L;

			public void actionPerformed(ActionEvent e)
			{
				if (cbp.getSaveButtonState())
					cbp.getButton(4).doClick();
			}

		};

		actionMap.put("enter", action1);

		ComponentFocusator.assureFocusation(this, componentToFocus);

		setName ("MandatoryFieldDialog");
		
		// On a modal dialog this call blocks until the dialog is closed, so the constructor
		// returns only after OK, cancel or escape.
		setVisible(true);
	}

	public JComponent getRegistrationComponent()
	{
		return rootPane;
	}

	public void escape()
	{
		setVisible(false);
		dispose();
	}

	public void actionPerformed(ActionEvent evt)
	{
		String actionCommand = evt.getActionCommand();
		if ("BUTTON_OK".equals(actionCommand))
		{
			allSet = true;
			// True only when clones were made; with direct editing the values are already in the
			// caller's fields.
			if (workingCopyFields != problemFields)
			{
				for (int i = 0; i < problemFields.size(); i++)
				{
					Object value = (workingCopyFields.get(i)).getValue();
					// Werte übertragen
					problemFields.get(i).setInternValue(value, true);
				}
			}
			close();
		}
		else if ("BUTTON_CANCEL".equals(actionCommand))
		{
			// Matters most for direct editing, where the caller's fields already hold the typed
			// changes.
			resetChanges();
			close();
		}
	}

	private void resetChanges()
	{
		for (int i = 0; i < problemFields.size(); i++)
			problemFields.get(i).setInternValue(initialValues[i], true);

	}

	private void close()
	{
		setVisible(false);
		dispose();
	}

	public boolean allValuesSet()
	{
		// Calls close on each working copy before reporting the result; only meaningful after the
		// constructor has returned.
		for (int i = 0; i < problemFields.size(); i++)
			workingCopyFields.get(i).close();
		return allSet;
	}

	public boolean isAllowed(int changeTyp)
	{
		return true;
	}

	public void notice(int changeTyp, Object source)
	{}

	public void fieldValueChanged(Changeable field)
	{
		// 4 is the state set when every field is valid; a single invalid field is enough to drop
		// it to 0.
		int state = 4;
		DbFieldValues resField = null;
		for (int i = 0; i < workingCopyFields.size(); i++)
		{
			DbFieldValues copyField = workingCopyFields.get(i).getField();
			if(copyField != null){
				if (copyField.hasInvalidValue())
				{
					state = 0;
				}
				if(copyField.isDbField(HelpDeskDialog.TBLAUF_RES))
					resField = copyField;
			}
		}
		// A change to the category field rechecks the resource field against the new category, if
		// a resource field is among the shown fields.
		if(field.isDbField(HelpDeskDialog.TBLAUF_KATEG) && (resField != null)){
			FieldUtilFunctions.checkResourceForCategory (field.getField(), resField);
		}
		cbp.setSaveButtonState(state);
	}
	
	/**
	 * Forwards every insert, remove or attribute change in the field's text document to
	 * fieldValueChanged, passing the field itself as the changed one.
	 */
	private class SpecialListener implements DocumentListener{
		private DbFieldValues field;

		private SpecialListener(DbFieldValues field)
		{
			this.field = field;
			field.getTextField ().getDocument ().addDocumentListener (this);
		}

		public void insertUpdate(DocumentEvent e)
		{
			checkText();
		}

		public void changedUpdate(DocumentEvent e)
		{
			checkText();			
		}

		public void removeUpdate(DocumentEvent e)
		{
			checkText();
		}

		private void checkText()
		{
			fieldValueChanged ((Changeable)field);
		}
		
	}
}
