package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.editor.ScrollPopup;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.LineBorder;

/**
 * Ein <code>JPanel</code>, welches die Datenfelder aus dem Grunddatenber-
 * eich auf eine bestimmte Weise dar stellt und die Aktualisierung der
 * Layout und die dazugeh&ouml;rige Verwaltung &uuml;bernimmt
 */
public class FieldContainer extends JPanel implements ItemListener {
    /** serialVersionUID */
    private static final long serialVersionUID = 1L;
    /** Positionierung zweispaltig links */
    static final int[] TWO_DATA_COLUMNS = { 0, 2, 4, 6 };
    /** Positionierung einspaltig rechts */
    static final int[] ONE_DATA_COLUMN = { 0, 2 };

    /**
     * Option two columns (column 0 .. 6 and border columns 1 and 5)
     * @see #setFields(DbFieldValues[], int)
     */
    public static final int TWO_COLUMNS = 0;
    /**
     * Option one column (column 0 .. 2)
     * @see #setFields(DbFieldValues[], int)
     */
    public static final int ONE_COLUMN = 1;
    
    /** <code>Dialog</code>, welches dieses Objekt verwaltet */
    protected HelpDeskDialog parentDlg;

    private TableLayout tableLayout;
    private JCheckBox[] fieldOptions;
    protected DbFieldValues[] fields;
    /**
     * Holds the TableLayout constraint of each field's label (index 0) and value (index 1). Only
     * visible fields get entries; a null label entry means the value spans the whole row.
     */
    private String[][] fieldLayoutPositions;
    private Object[] endObjects;
    /**
     * Must be set through setStates before initDataFields, which reads it and may resize it.
     */
    protected int[] fieldState;
    private int layoutTyp;
    /**
     * Grid rows alternate: even rows hold content (PREFERRED) and odd rows are 10-pixel gaps, so
     * positions step by 2. Columns alternate label and value, with gap columns between them.
     */
    private int startoffset = 0;
    /**
     * Counts logical rows including the startoffset ones. endObjects are laid out upward from the
     * last grid row, so these extra rows keep them off the field rows.
     */
    private int additionalRows = 0;
    /**
     * Applies when positive and the last field is not a visible text area. The grid row this many
     * places from the end gets FILL, so 1 stretches the last row.
     */
    private int rowFill = 0;
    private boolean fillColumnsInLastRow = true;
    private String optionsKey;
    private boolean produceFlag = true;
    /**
     * Index of the first field written to the saved visibility string.
     */
    private int writeOff = 0;

    /**
     * Konstruktor
     * 
     * @param parentDlg
     *            <code>Dialog</code>, welches dieses Objekt verwaltet
     */
    public FieldContainer(HelpDeskDialog parentDlg) {
        // Starts without a layout manager; setFields installs the TableLayout.
        super(null);
        this.parentDlg = parentDlg;
    }

    /**
     * Registriert alle vom Objekt verwalteten Felder beim &uuml;bergebenen
     * <code>DataEditHandler</code>
     * 
     * @param deh
     *            Handler zum verwalten der Daten
     */
    public void setFieldHandler(DataEditHandler deh) {
        // Precondition: fields were set by initDataFields or setFields.
        for (int i = 0; i < fields.length; i++) {
            deh.addValueField(fields[i]);
        }
    }
    
    /**
     * Set to false to avoid that the last field is expanded to full width
     * unless it is a text area
     * @param fillColumnsInLastRow
     *            fillColumnsInLastRow
     */
    public void setFillColumnsInLastRow(boolean fillColumnsInLastRow) {
		this.fillColumnsInLastRow = fillColumnsInLastRow;
	}

    /**
     * Konfiguriert das PopUp-Menu zur Auswahl der in diesem <code>Container</code>,
     * anzuzeigenden Felder
     * 
     * @param fieldsPopup
     *            PopUp-Menu (wird bei <code>init == false</code> nicht benötigt)
     * @param init
     *            boolean, ob die Initialisierungsphase l&auml;uft
     */
    public void configPopUp(JPopupMenu fieldsPopup, boolean init) {
        if (init) {
            fieldsPopup.setBorder(BorderFactory.createCompoundBorder(
                    new LineBorder(Color.black, 1, false), UtilFunctions.DIALOG_CENTER_BORDER));
            if (fieldsPopup instanceof ScrollPopup) {
            	((ScrollPopup) fieldsPopup).setMenuPanelBackground(Color.white);
            }
            // Fields that parentDlg does not allow to hide get no check box, so their slots stay
            // null.
            this.fieldOptions = new JCheckBox[fields.length];
        }
        for (int i = 0; i < fields.length; i++) {
            if (parentDlg.canHideField(fields[i])) {
                if (init) {
                    this.fieldOptions[i] = new JCheckBox(fields[i].getLabelText());
                    this.fieldOptions[i].setBackground(Color.WHITE);
                    this.fieldOptions[i].setSelected(fields[i].isVisible());
                    this.fieldOptions[i].addItemListener(this);
                    fieldsPopup.add(this.fieldOptions[i]);
                }
                else {
                    // Reached with init false from itemStateChanged, where the popup argument is
                    // null. Every check box is re-read, not only the one that changed.
                    fields[i].setVisible(this.fieldOptions[i].isSelected());
                }
            }
        }
        if (!init) {
            handleLayoutChange();
        }
    }
    
    /**
     * Konfiguriert das Menu zur Auswahl der in diesem <code>Container</code>,
     * anzuzeigenden Felder
     * 
     * @param fieldsPopup
     *            Menu, zu dem die Auswahlfelder hinzugef&uuml;gt werden
     */
    public void configPopUp(JMenu fieldsPopup) {
        // Check boxes are created on the first call only. Later calls add the same instances to
        // the given menu, and since a Swing component has a single parent, this moves them out of
        // any earlier menu.
        boolean init = fieldOptions == null;
        if (init) {
            this.fieldOptions = new JCheckBox[fields.length];
        }
        for (int i = 0; i < fields.length; i++) {
            if (parentDlg.canHideField(fields[i])) {
                if (init) {
                    this.fieldOptions[i] = new JCheckBox(fields[i].getLabelText());
                    this.fieldOptions[i].setName("chkConfig"+fields[i].getLabelText());
                    this.fieldOptions[i].setBackground(Color.WHITE);
                    this.fieldOptions[i].setSelected(fields[i].isVisible());
                    this.fieldOptions[i].addItemListener(this);
                    // Not focusable, so clicking it leaves keyboard focus where it was.
                    this.fieldOptions[i].setFocusable(false);
                }
                fieldsPopup.add(this.fieldOptions[i]);
            }
        }
    }    

    /**
     * Wird nach dem Abschalten eines Datenfeldes aufgerufen um die Tabellen-
     * struktur neu zu berechnen
     */
    private void handleLayoutChange() {
        // The row spec and fieldLayoutPositions must be recomputed before produceFieldLayout,
        // which reads both.
        this.tableLayout.setRow(getRowTableLayoutAndSetPositions());
        produceFieldLayout();
        if (optionsKey != null) {
            // Writes one char per field from writeOff on, placed by initialposition so a field
            // keeps its slot after others are removed. E.g. writeOff 2 with five states gives
            // three chars for initial positions 2 to 4. Slots of fields no longer present stay
            // '0'.
            char[] chars = new char[fieldState.length - writeOff];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = '0';
            }
            for (int i = writeOff; i < fields.length; i++) {
                chars[fields[i].initialposition - writeOff] = fields[i].isVisible() ? '1' : '0';
            }
            parentDlg.getStartClass().setUserOption(optionsKey, new String(chars));
        }
        // Requires this panel to be inside a parent container.
        getParent().validate();
        repaint();
    }

    /**
     * Setts the optional layout options
     * 
     * @param produce
     *            boolean produche
     * @param rowFill
     *            int rowFill
     * @param startoffset
     *            = 0
     * @param additionalRows
     *            = 0
     */
    public void setOptions(boolean produce, int rowFill, int startoffset, int additionalRows) {
        this.produceFlag = produce;
        this.rowFill = rowFill;
        this.startoffset = startoffset;
        this.additionalRows = additionalRows;
    }
    
    /**
     * Setzt die Datenfeld-Zustände
     * 
     * @param states
     *            int[] Zustände
     * @param optionsKey 
     *            Name of property for saving the state or null if save isn't wanted
     * @param offset
     *         offset in states for saving the array
     */
    public void setStates(int[] states, String optionsKey, int offset) {
        this.optionsKey = optionsKey;
        // Without a key nothing is loaded or saved, and the states are used as given.
        if (optionsKey == null) {
            this.fieldState = states;
        }
        else {
            this.writeOff = offset;
            String vals = parentDlg.getStartClass().getUserOption(optionsKey);
            if (vals == null) {
                this.fieldState = states;
            }
            else {
                // The passed array is modified in place and returned.
                this.fieldState = setStates(vals, states, offset);
            }
        }
    }     

    /**
     * Setzt die Attribute der einzelnen Datenfelder anhand der geladenen Pro-
     * file-Daten
     * 
     * @param propsWerte
     *            <code>String</code> mit den Attributen der einzelnen
     *            Datenfelder
     * @param arrayDefault
     *            Binärcode der Felder
     * @param offset
     *            offset in arrayDefault
     * @return state array
     */
    private int[] setStates(String propsWerte, int[] arrayDefault, int offset) {
        // Saved chars map onto arrayDefault from offset on. A shorter string leaves later entries
        // untouched, and surplus chars are ignored.
        for (int i = 0; i < propsWerte.length() && i + offset < arrayDefault.length; i++) {
            // Only bits in 0x33 survive; 0x04 is then added for every char other than '1'. E.g.
            // 0x07 with '1' gives 0x03, and with '0' gives 0x07.
            int disabledState = arrayDefault[i + offset] & 0x33;
            arrayDefault[i + offset] = disabledState
                    + (propsWerte.charAt(i) == '1' ? 0 : 4);
        }
        return arrayDefault;
    }
    

    /**
     * Erzeugt die Datenfelder und das Layout
     * 
     * @param instance
     *            Referenz auf das <code>HelpDeskClient</code>-Objekt
     * @param dbColumnNames
     *            String[][], welches die Daten der Felder enthält
     * @param columnLayOut
     *            Layout der Datenfelder
     * @return das erzeugte <code>TableLayout</code>
     */
    public TableLayout initDataFields(HelpDeskClient instance, String[][] dbColumnNames, int columnLayOut) {
    	// Initialize the fields aray
        fields = new DbFieldValues[dbColumnNames.length];
        fieldLayoutPositions = new String[dbColumnNames.length][2];
        // Initialize the states if needed
        if (this.fieldState.length != dbColumnNames.length) {
        	// Initialize the new field states
        	int[] old = fieldState;
        	// The state count is adapted to the column count. Growing copies the old states and
        	// sets only the first new entry to 4; later new entries stay 0. Shrinking by one
        	// copies the prefix and moves the old last state into the new last slot.
        	fieldState = new int[dbColumnNames.length];
        	if (old.length < dbColumnNames.length) {
                for (int i=0; i < old.length; i++) {
                	fieldState[i] = old[i];
                }
                fieldState[old.length] = 4;      	    
        	}
        	else {
                for (int i=0; i < fieldState.length; i++) {
                	fieldState[i] = old[i];
                }
                fieldState[old.length-2] = old[old.length-1];      	    
        	}
        }
        // Initialize all fields
        for (int i = 0; i < dbColumnNames.length; i++) {
            // The index in dbColumnNames later selects this field's char in the saved visibility
            // string.
            fields[i] = DbFieldValuesFactory.createDbFieldValues(
            	fieldState[i], dbColumnNames[i], instance, null, parentDlg);
            // Remember initial position for state changes
            fields[i].initialposition = i;
        }
        // set fields layout and the component
        return this.setFields(fields, columnLayOut);
    }
    
    /**
     * Setzt die Felder und erzeugt das Layout
     * 
     * @param fields
     *            DbFieldValues[] Felder des Containers
     * @param columnLayOut
     *            Layout der Datenfelder
     * @return das erzeugte <code>TableLayout</code>
     */
    public TableLayout setFields(DbFieldValues[] fields, int columnLayOut) {
    	// Initialize the fields aray
        this.fields = fields;
        // fields must hold at least one entry, since the row computation reads the last one.
        // endObjects must already be set for their rows to be reserved.
        fieldLayoutPositions = new String[fields.length][2];
        // Only TWO_COLUMNS and ONE_COLUMN are handled; any other value leaves the column and
        // position arrays null.
        this.layoutTyp = columnLayOut;
        // set fields layout
        this.tableLayout =
            new TableLayout(getColumnTableLayout(), getRowTableLayoutAndSetPositions());
        setLayout(tableLayout);
        // if fields are wanted set the components
        if (this.produceFlag) {
            // With produceFlag false only the layout is computed and installed; no components are
            // added here.
            produceFieldLayout();
        }
        return tableLayout;
    }    
  
    /**
     * Entfernt Felder aus dem Container
     * 
     * @param fieldKeys Array of the fields to remove
     * @return the removed fields 
     */
    public DbFieldValues[] removeFields(String[][] fieldKeys) { 
        // Both arrays are sized from fieldKeys.length, so each key has to match exactly one field.
        DbFieldValues[] newFields = new DbFieldValues[fields.length - fieldKeys.length];
        DbFieldValues[] returnValue = new DbFieldValues[fieldKeys.length];
        int writePos1 = 0;
        int writePos2 = 0;
        for (int i = 0; i < fields.length; i++) {
        	if (isInList(fields[i], fieldKeys)) {
                returnValue[writePos2++] = fields[i];
        	}
        	else {
            	newFields[writePos1++] = fields[i];
        	}
        }
        // This also drops the endObjects components. They come back only through
        // produceFieldLayout when produceFlag is set.
        removeAll();
        fields = newFields;
        fieldLayoutPositions = new String[fields.length][2];
        this.tableLayout =
            new TableLayout(getColumnTableLayout(), getRowTableLayoutAndSetPositions());
        setLayout(tableLayout);
        // if fields are wanted set the components
        if (this.produceFlag) {
            produceFieldLayout();
        }
        return returnValue;
    }   
    
    
    /**
     * Checks if the dbfv is in the list
     * @param dbfv
     * @param fieldKeys
     * @return true if isDbField returns ture
     */
    private boolean isInList(DbFieldValues dbfv, String[][] fieldKeys) {
    	for (String[] fieldKey : fieldKeys) {
            if (dbfv.isDbField(fieldKey)) {
                return true;
            }
		}
    	return false;
    }
    
    /**
     * Fügt JComponenten hinzu, welche sich nicht auf das Model beziehen
     * 
     * @param objectsAfter Nach allen Feldern hinzu fügen 
     * @param objectsBefore Noch nicht verwendet
     */
    public void addOtherFields(Object[] objectsAfter, Object[] objectsBefore) {
    	// Must be set before setFields or initDataFields so the row computation reserves rows for
    	// these objects. Entries must be DbFieldValues or JComponent.
    	this.endObjects = objectsAfter;
    }  
    
    
    /**
     * Liefert die Felder des Containers
     * @return DbFieldValues[] fields
     */
    public DbFieldValues[] getFields() {
    	return this.fields;
    }
    
    /**
     * <p>Setzt das Layout der Datenfelder neu.</p>
     * <p>Muss ausgeführt werden wenn ein Feld gelöscht, hinzugefügt oder verschoben wurde.</p>
     */
    private void produceFieldLayout() {
        // Container.add moves a component already in this panel, so running this again with new
        // constraints repositions it. Components of hidden fields are removed.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].isVisible()) {
                // Skipped when the value spans the whole row, as for a last field of type 4.
                if (fields[i].getLeftComponent() != null && fieldLayoutPositions[i][0] != null) {
                    add(fields[i].getLeftComponent(), fieldLayoutPositions[i][0]);
                }
                add(fields[i].getRightComponent(), fieldLayoutPositions[i][1]);
            }
            else {
                Component leftComponent = fields[i].getLeftComponent();
                Component rightComponent = fields[i].getRightComponent();
                if (leftComponent != null) {
                    remove(leftComponent);
                }
                if (rightComponent != null) {
                    remove(rightComponent);
                }
            }
        }
        if (endObjects != null) {
        	// Walks endObjects from the last one upward, starting at the bottom grid row.
        	// DbFieldValues pair up two per row: the later one goes right (columns 4 and 6), the
        	// earlier one left (0 and 2). A row-fill field, or the one at index 0, takes the left
        	// cell alone, and a row-fill value spans columns 2 to 6. Any other object gets a full
        	// row of its own, after skipping the row of a pending right-half field. This walk must
        	// match the one in getRowTableLayoutAndSetPositions.
        	boolean start = false;
        	int row = tableLayout.getRow().length - 1;
            for (int i = endObjects.length - 1; i >= 0; i--) {
                if (endObjects[i] instanceof DbFieldValues) {
                	DbFieldValues dbf = (DbFieldValues) endObjects[i];
                	if (!start && (i == 0 || dbf.isRowFill())) {
                		start = true;
                	}
                    String layout0;
                    String layout1;
                	if (start) {
                        layout0 = "0,"+row;
                		if (dbf.isRowFill()) {
                            layout1 = "2,"+row+",6,"+row;
                		}
                		else {
                            layout1 = "2,"+row;
                		}
               	    	row -= 2;
                	}
                	else {
                        layout0 = "4,"+row;
                        layout1 = "6,"+row;
                	}
                	start = !start;
                    add(dbf.getLeftComponent(), layout0);
                    add(dbf.getRightComponent(), layout1);
                }
                else {
                	if (start) {
                   	    row -= 2;
                   	    start = false;
                	}
                    add((JComponent) endObjects[i], "0,"+row+",6,"+row);                	
            	    row -= 2;
                }
            }
        }
    }

    /* (non-Javadoc)
     * Handles changes in the popup menu
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     * 
    */
    public void itemStateChanged(ItemEvent e) {
        Object o = e.getSource();
        if (o instanceof JCheckBox) {
            configPopUp(null, false);
        }
    }

    /**
     * Liefert das <code>TableLayout</code> der einzelnen Spalten
     * 
     * @return Spalten-Layout
     */
    private double[] getColumnTableLayout() {
        double[] columnLayout = null;
        if (this.layoutTyp == TWO_COLUMNS) {
            columnLayout = new double[] { TableLayout.PREFERRED, 20.0, TableLayout.FILL, 30.0, TableLayout.PREFERRED,
                    20.0, TableLayout.FILL };         
        }
        else if (this.layoutTyp == ONE_COLUMN) {
            columnLayout = new double[] { TableLayout.PREFERRED, 20.0, TableLayout.FILL };
        }        
        return columnLayout;
    }

    /**
     * Liefert das Sowie die <code>TableLayout</code> der einzelnen Zeilen
     * 
     * @return Zeilen-Layout
     */
    protected double[] getRowTableLayoutAndSetPositions() {
        int[] xPositions = null;
        // field types 2 and 4 are text areas
        boolean textareaLast = fields[fields.length-1].isVisible() && (fields[fields.length-1].getFieldTyp() == 2 || fields[fields.length-1].getFieldTyp() == 4);
        if (this.layoutTyp == TWO_COLUMNS) {
        	xPositions = TWO_DATA_COLUMNS;
        }   
        else if (this.layoutTyp == ONE_COLUMN) {
        	xPositions = ONE_DATA_COLUMN;
        }   
        int xPos = 0;
        int yPos = startoffset*2;
        for (int i = 0; i < fields.length; i++) {
        	if (fields[i].isVisible()) {
        		// A new row starts when no label/value pair fits after xPos, or for a row-fill
        		// field. E.g. in two-column mode xPos 2 still fits and xPos 4 does not.
        		if (xPos >= xPositions.length-1 || fields[i].isRowFill()) {
        			xPos = 0;
        		    yPos += 2;
        		}
        		// The last field starts its own row and spans to the last column. Type 4 has no
        		// label and covers the full width. A text area covers two grid rows, so the gap
        		// row below it can take the FILL.
        		if (i == fields.length -1 && (textareaLast || fillColumnsInLastRow)) {
        			if (xPos > 0) {
        			    xPos = 0;
            		    yPos += 2;
        			}
        			if (fields[i].getFieldTyp() == 4) {
                        fieldLayoutPositions[i][0] = null;
                        fieldLayoutPositions[i][1] = xPositions[0]+","+yPos+","+xPositions[xPositions.length-1]+","+yPos;
        			}
            		else if (textareaLast) {
                        fieldLayoutPositions[i][0] = xPositions[0]+","+yPos;
                        fieldLayoutPositions[i][1] = xPositions[1]+","+yPos+","+xPositions[xPositions.length-1]+","+(yPos+1);
                        yPos ++;
        			}
           			else {
						fieldLayoutPositions[i][0] = xPositions[0]+","+yPos;
						fieldLayoutPositions[i][1] = xPositions[1]+","+yPos+","
								+ xPositions[xPositions.length - 1] + "," + yPos;
					}
        		}
        		else if (fields[i].isRowFill()) {
                    fieldLayoutPositions[i][0] = xPositions[xPos++]+","+yPos;
                    // A row-fill value spans to the last column and also covers the following gap
                    // row; yPos then points at the next content row.
                    fieldLayoutPositions[i][1] = xPositions[xPos++]+","+yPos+","+xPositions[xPositions.length-1]+","+(++yPos);
                    yPos ++;
                    xPos = 0;
        		}
        		else {
                    fieldLayoutPositions[i][0] = xPositions[xPos++]+","+yPos;
                    fieldLayoutPositions[i][1] = xPositions[xPos++]+","+yPos;        			
        		}
        	}
        }
        // startoffset is already in yPos, so it is subtracted from additionalRows. Example: two
        // columns, startoffset 0, additionalRows 0 and three fields. The third field wraps to yPos
        // 2, giving 3 grid rows (content, gap, content).
        int nededRows = yPos+1+ (additionalRows-startoffset)*2;
        double[] rowLayout = new double[nededRows];
        for (int i = 0; i < rowLayout.length; i++) {
        	rowLayout[i] = i % 2 == 0 ? TableLayout.PREFERRED : 10.0;
        }
        if (textareaLast) {
            rowLayout[rowLayout.length-1] = TableLayout.FILL;
        }
        else if (rowFill > 0 ) {
            rowLayout[rowLayout.length-rowFill] = TableLayout.FILL;
        }
        if (endObjects != null) {
        	boolean start = false;
        	// Same walk as in produceFieldLayout, used here only to locate the rows of
        	// SimpleEditor end objects and make them FILL.
        	int row = nededRows -1;
            for (int i = endObjects.length - 1; i >= 0; i--) {
                if (endObjects[i] instanceof DbFieldValues) {
                	if (!start && (i == 0 || ((DbFieldValues) endObjects[i]).isRowFill())) {
                		start = true;
                	}
                	if (start) {
                	    row -= 2;
                	}
                    start = !start;
                }
                else {
                	if (start) {
                	   row -= 2;
                	   start = false;
                	}
                    if (endObjects[i] instanceof SimpleEditor) {
                    	rowLayout[row] = TableLayout.FILL;
                    }
            	    row -= 2;
                }
            }
        }
        return rowLayout;
    }
}
