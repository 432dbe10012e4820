/*
 * Shows a modal dialog that collects one or more values for a new entry and records whether it was
 * confirmed. The constructors hand the values to init, which lays out the DbFieldValues in a
 * two-column TableLayout with a button panel beneath them, sizes the window, limits the first text
 * field and wires key listeners. init then calls setVisible(true), which blocks because the dialog
 * is modal, so a constructor returns only after cleanUp has closed it. Key releases rerun
 * checkOkButton, which enables the save button only when every text input holds text; isOk reports
 * the stored outcome.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.FilterDocument;
import com.inet.helpdesk.db.FixLengthDocument;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.Document;

/**
 * Subdialog, in dem neue Eintr&auml;ge hinzugef&uuml;gt werden k&ouml;nnen.
 */
public class NewEntryInputBox extends JDialog
		implements ActionListener, EscapeSupport {

	private static final long serialVersionUID = 1L;

	/**
	 * Column 0 holds a label, column 1 a 10-pixel gap, and column 2 the input, which takes the
	 * remaining width.
	 */
	private double[] columns = {TableLayout.PREFERRED, 10, TableLayout.FILL};

	/**
	 * Content rows alternate with 10-pixel gaps: value i sits in row i*2 and the buttons in the
	 * row after the last value.
	 */
	private double[] one_value_rows = {TableLayout.PREFERRED, 10,
			TableLayout.PREFERRED};

	private double[] two_value_rows = {TableLayout.PREFERRED, 10,
			TableLayout.PREFERRED, 10, TableLayout.PREFERRED};

	private double[] three_value_rows = {TableLayout.PREFERRED, 10,
			TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10,
			TableLayout.PREFERRED};

	/**
	 * Set by cleanUp: true after OK or Enter, false after cancel or Escape.
	 */
	private boolean okMessage = false;

	private ControllerButtonPanel buttonPanel;

	private DbFieldValues[] values;

	// Platzhaltertext, mit dem die Breite des Namensfelds beim pack() bestimmt wird
	static final String SIZE_STRING = "Frau Dr. Leutheuser Schnarrenberger";

	/**
	 * Constructor.
	 */
	public NewEntryInputBox(final JFrame wnd,
			final DbFieldValues[] values, int maxStringLength) {
		// The title uses the first value's text, so values must hold at least one element.
		super(wnd,
				HelpDeskClient.getCombinedTranslation("NeuWert", // $NON-NLS-1$
						values[0].toString()),
				true);
		init(wnd, values, maxStringLength, null);
	}

	/**
	 * Constructor.
	 */
	public NewEntryInputBox(final JDialog startDialog, final DbFieldValues[] values,
			int maxStringLength) {
		this(startDialog, values, maxStringLength, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param forbiddenChars opt. Array mit verbotenen Zeichen, sonst null
	 */
	public NewEntryInputBox(final JDialog startDialog, final DbFieldValues[] values,
			int maxStringLength, char[] forbiddenChars) {
		super(startDialog,
				HelpDeskClient.getCombinedTranslation("NeuWert", // $NON-NLS-1$
						values[0].toString()),
				true);
		setName("NewEntryInputBox");

		init(startDialog, values, maxStringLength, forbiddenChars);		
	}

    
	/**
	 * Baut den Dialog auf und zeigt ihn an.
	 */
	protected void
		init(final Window startDialog, final DbFieldValues[] values, int maxStringLength, char[] forbiddenChars) {
	    this.values = values;
		double[] rows = one_value_rows;
		boolean special = false;

		// With three values, row 4 (the third value) stretches. With two or more values, row 2
		// stretches only when the last value has no label. Either case marks the dialog as
		// special, which enlarges it further down.
		if (values.length == 3) {
			rows = three_value_rows;
			rows[4] = TableLayout.FILL;
			special = true;
		}
		else if (values.length > 1) {
			rows = two_value_rows;
			if (values[values.length - 1]
					.getLeftComponent() == null) {
				rows[2] = TableLayout.FILL;
				special = true;
			}
		}
		JPanel panel = new JPanel(new TableLayout(columns, rows));
		panel.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);

		// A labelled value puts its label in column 0 and its input in column 2; an unlabelled one
		// spans columns 0 to 2. With two values this gives rows 0 and 2, and the buttons go in row
		// 4.
		for (int i = 0; i < values.length; ++i) {
			if (values[i].getLeftComponent() != null) {
				panel.add(values[i].getLeftComponent(), "0," + i * 2); // $NON-NLS-1$
				panel.add(values[i].getRightComponent(), "2," + i * 2); // $NON-NLS-1$
			}
			else {
				JComponent component = values[i].getRightComponent();
				panel.add(component, "0," + i * 2 + ",2," + i * 2); // $NON-NLS-1$
			}
		}
		buttonPanel = new ControllerButtonPanel(36, this);
		// The save button starts in state 0 (off); checkOkButton switches it to 4 once every input
		// is filled.
		buttonPanel.setSaveButtonState(0);

		panel.add(buttonPanel, "0," + values.length * 2 + ",2," + values.length * 2); // $NON-NLS-1$

		getContentPane().add(panel);

		RegisterKeyFunctions.registerEscape(this);

		// Enter submits only while button 4 is enabled, so it follows the same completeness check
		// as the save button state.
		getRootPane().getActionMap().put("submit", new AbstractAction() {     // $NON-NLS-1$

			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
                if (buttonPanel.getButton(4).isEnabled()) {
                  cleanUp(true);
                }
			}
		});

		getRootPane()
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "submit"); // $NON-NLS-1$

		JTextField nameField = values[0].getTextField();
        nameField.setEditable(true);
        // pack() measures the field while it holds the long placeholder, so the window gets wide
        // enough for long entries; the field is emptied right afterwards.
        nameField.setText(SIZE_STRING);
        
        pack();
        nameField.setText(""); //$NON-NLS-1$
        
		Dimension dim = getPreferredSize();
		// The packed size becomes the minimum size. A special layout starts at four times the
		// width and twice the height, so 300x150 becomes 1200x300.
		setMinimumSize(dim);
		if (special) {
			Dimension dimNew = new Dimension(4 * dim.width, 2 * dim.height);
			setSize(dimNew);
			setPreferredSize(dimNew);
		}
	
		SizesAndPositionFunctions.setRelativeLocation(startDialog, this);

	    // With forbidden characters, the filter wraps a fixed-length document whatever
	    // maxStringLength is. Without them, a limit is installed only when maxStringLength is
	    // positive.
	    if (forbiddenChars != null) {
	    	FilterDocument fd = new FilterDocument (new FixLengthDocument(maxStringLength),
	    		forbiddenChars);
	    	nameField.setDocument(fd);
	    }
	    else if (maxStringLength > 0) {
	        nameField.setDocument(new FixLengthDocument(maxStringLength));
	    }

		nameField.addKeyListener(new TextChangesChecker());

		// The loop starts at 1 because the first field already received its checker above. Editors
		// get a checker on their inner editor, and another one each time they report loaded text.
		for (int i = 1; i < values.length; ++i) {
			JComponent component = values[i].getRightComponent();
			if (component instanceof BaseEditor) {
				 final BaseEditor edi = ((BaseEditor) component);
				 edi.getEditor().addKeyListener(new TextChangesChecker());
				 edi.addTextLoadListener(new com.inet.editor.BaseEditor.TextLoadListener() {
					
					public void notifyTextLoaded(Document doc) {
						edi.getEditor().addKeyListener(new TextChangesChecker());						
					}
				});
			}
			else if (component instanceof JTextField) {
				((JTextField) component)
						.addKeyListener(new TextChangesChecker());
			}
		}
		ComponentFocusator.assureFocusation(this, values[0].getRightComponent());

		// Blocks here until cleanUp disposes the dialog.
		setVisible(true);
	}


	public JComponent getRegistrationComponent() {
		return rootPane;
	}

	public void escape() {
		cleanUp(false);
	}

	/**
	 * Resourcen freigeben.
	 */
	protected void cleanUp(boolean status) {
		// The flag is stored before hiding, so isOk is correct as soon as the blocking
		// setVisible(true) in init returns.
		okMessage = status;

		setVisible(false);
		dispose();
	}

	public void actionPerformed(ActionEvent evt) {
		String actionCommand = evt.getActionCommand();
		if ("BUTTON_OK".equals(actionCommand)) //$NON-NLS-1$
        {
			// OK closes the dialog only when checkOkButton confirms that every input is filled;
			// otherwise the dialog stays open.
			if (checkOkButton()) {
                cleanUp(true);
            }
		}
		else if ("BUTTON_CANCEL".equals(actionCommand)) //$NON-NLS-1$
        {
            cleanUp(false);
        }
	}

	/**
	 * Auswertung der &Auml;nderungen von ok.
	 */
	public boolean isOk() {
		return okMessage;
	}

	/**
	 * The result is true only if each BaseEditor input contains text and each JTextField holds
	 * non-blank text after trimming. Other component types, and an empty array, leave it true. The
	 * save state is rewritten only when it differs from the current one. An exception is printed,
	 * and the result computed so far is returned.
	 */
	private boolean checkOkButton() {
		boolean state = true;
		try {
			for (int i = 0; i < values.length; ++i) {
				JComponent component = values[i].getRightComponent();
				if (component instanceof BaseEditor) {
					BaseEditor edi = ((BaseEditor) component);
					if (!UtilSpellAndEditor.containsText(edi))
						state = false;
				}
				else if (component instanceof JTextField) {
					JTextField tf = ((JTextField) component);
					String text = tf.getText().trim();
					if (text.length() < 1)
						state = false;
				}
			}
			if (state != buttonPanel.getSaveButtonState()) {
				buttonPanel
						.setSaveButtonState(state ? 4
								: 0);
			}
		}
		catch (Exception rr) {
			rr.printStackTrace();
		}
		return state;
	}

	/**
	 * Rechecks completeness on every key release, so the save button follows the typing.
	 */
	class TextChangesChecker extends KeyAdapter {
		public void keyReleased(KeyEvent e){
			checkOkButton();
		}
	}
}
