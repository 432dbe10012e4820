/*
 * Wraps one table column as a label plus an input component: a text field, text area, combo box,
 * check box, text field with a button, or popup drop-down. It keeps the Swing widgets, a current
 * value, an initial value and a change flag in step. setFieldTyp or initJComponent builds the
 * widgets, and setValue loads a value and records it as the initial one. User edits arrive through
 * item and focus listeners and popup property events; they update the current value and run
 * postChanges, which flags the change, re-evaluates dependent slave fields and notifies the
 * listener and handler. isValueChanged compares against the initial value, and updateResultSet
 * writes the value into a row, merging bit fields, then reloads it as the new baseline.
 */
package com.inet.helpdesk.db;

import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.RealtimeValidationPopup;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.components.TextAreaImplementierung;
import com.inet.helpdesk.components.TextButtonField;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.components.popup.DefaultTreeValueRenderer;
import com.inet.helpdesk.core.components.popup.PopupComp;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.dialogs.Anfrage;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.DbFieldValueChangeListener;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Klasse, die n Jcomponente & n label bereit stellt
 */
public class DbFieldValues implements ItemListener, FocusListener, Changeable {


    /**
     * Returned by getValue for a check box: 1 when it is selected and 0 otherwise.
     */
    public static final Integer TRUE_VALUE = new Integer(1);
    public static final Integer FALSE_VALUE = new Integer(0);
    public static final String EMPTY = "";
	/**
	 * Prefix of the action command given to a text-button field's button; initJComponent appends
	 * the column name to it.
	 */
	public static final String VALUE_SELECTION = "SELECTION_";

    /**
     * Type constants are distinct powers of two so they can be masked. setFieldTyp keeps the bits
     * below 128 (feldTyp & 0x7f) as the base type and stores the higher bits, such as
     * CHECKBOX_WITHOUT_TEXT, LABEL_BUTTON or LABEL_IMAGE, as additional type info.
     */
    public final static int TEXTFIELD = 1;
    public final static int TEXTAREA = 2;
    public final static int TEXTAREA_WITHOUT_LABEL = 4;
    public final static int COMBOBOX = 8;
    public final static int CHECKBOX = 16;
    public final static int TEXT_BUTTON_FIELD = 32;
    public final static int DROPDOWN_FIELD = 64;
    
    public final static int CHECKBOX_WITHOUT_TEXT = 128;
    public final static int LABEL_BUTTON = 256;
    public final static int LABEL_IMAGE = 512;
    public final static int RADIO_BUTTON = 1024;
    public final static int PANEL_ADAPTER = 2048;

    /**
     * Types whose value fetchFieldValues exports as a string. A check box (16) ANDed with this
     * mask gives 0, so it is skipped.
     */
    private static final int STRING_COMPONENTS = TEXTFIELD | TEXTAREA
            | TEXTAREA_WITHOUT_LABEL | COMBOBOX | TEXT_BUTTON_FIELD|DROPDOWN_FIELD;

    private HelpDeskClient instance;
    private DbFieldValueChangeListener changeListener;
    
    /**
     * Bounds used by focusLost to clamp Long input and by createTextField and setRange to build a
     * NumberRange. While max is null no range verifier is installed, and input is only raised to
     * the lower bound of 0.
     */
    private Long minValue = new Long(0), maxValue = null;
	/**
	 * Shared by all instances: computed from the first combo box and then applied to every later
	 * one.
	 */
	private static Dimension minComboboxSize;
	private JComponent leftComponent;
    private JComponent rightComponent;
	private JComponent valInputComponent;
    private JTextField tf;
    /**
     * Optional second formatted display created by setSecondFormat. setValue mirrors the value
     * into it, and setEnabled clears it when the field is disabled.
     */
    private JFormattedTextField sekundaereAnzeige;
    private TextAreaImplementierung ta;
    private JCheckBox chb;
    private JComboBox cob;
	private TextButtonField tbf;
	private PopupComp dropDownField;
    private JLabel lab, labTwo;
    private DataEditHandler dependentDataHandler;
	private AbstractButton button;
    
    private String dbTableName;
    private String dbColumnName;
	private String customId;
	
	/**
	 * the field label
	 */
    private String labelText;
    private FieldValueProvider fieldValues;
    /**
     * currentValue follows user edits. initialValue is the value last loaded through setValue or
     * setInitialValue and is the baseline for isValueChanged and setInternValue.
     */
    private Object currentValue, initialValue;
	/**
	 * Text the formatted field showed right after setValue; getValue reparses the text only when
	 * it differs from this.
	 */
	private String initialFormatedStringValue;
    private ImageIcon ico;
    /**
     * bitWert is the value a selected check box stands for. notBitWert is the value of an
     * unselected box, or a mask of stored column bits that updateResultSet and isValueChanged
     * carry over unchanged.
     */
    private int componentTyp, additionalTypInfos, state,
            bitWert, notBitWert;
    /**
     * setvalue is true while setValue or setDefault write to the widgets, so itemStateChanged
     * ignores the events this causes. dataChanged records an edit since the last load.
     */
    private boolean setvalue, dataChanged, suppressAutoDefault, editableData;

    /**
     * this is the number of possible chars in a text field
     */
    private int charCount = -1;
	
	/**
	 * cursor position when EC_TIMESELECTION was pressed in text field 
	 */
    public int initialposition = -1;
    /**
     * Fields whose enabled state slaveDecision derives from this field's state and selection;
     * close closes them together with this field.
     */
    private DbFieldValues[] slaves;
    /**
     * seroCompare selects the slave rule used by slaveDecision. currentState is the effective
     * enabled flag; setComponentState clears it for DISABLED or NOTHING_EDITABLE.
     */
    private boolean seroCompare, currentState = true, fill, mandatoryField;
    

    /**
     * format only affects a text field created after it is set, because getTextField caches the
     * first field it creates.
     */
    private Format format, secondFormat;
	private Object defaultObj;

    /**
     * Konstanten für state:
     * state = 0 
     * temporär nicht disabled
     * state = 2
     * permanent disabled
     * state = 4: 
     * temporär nicht visible
     * state = 8: permanent invisible
     * state = 16: not editable
	 * state = 32: setEditable(true) does not call setEnabled(true)
     */

    public final static int NO_RESTRICTIONS = 0;
    
    /**
     * Visible disabled, the user will see the component and the label of the component 
     */
    public final static int TEMP_DISABLED = 1;

    /**
     * Permanently disabled
     */
    public final static int DISABLED = 2;
    
    /**
     * Temporarily invisible
     */
    public final static int TEMP_INVISIBLE = 4;

    /**
     * Permanently invisible
     */
    public final static int INVISIBLE = 8;

    /**
     * Not editable and disabled, the component and the label of the component have readonly colors
     */
    public final static int NOT_EDITABLE = 16;
    
    /**
     * Viewisble is disabled, but the state can changed by calling {@link #setEditable(boolean)}
     * and will set for {@link #setEditable(boolean)} disabled<br>
     * For readonly fields use:<br><code>setEditable(false);
     *setEnabled(false);</code> <br>
     * To enable the editable state you must first set the filed enabled and then 
     * set the field editable. <code>setEnabled(true); isEditable(true);</code>
     */
    public final static int NOTHING_EDITABLE = 32;


	/**
	 * Takes table and column from dbCol[0] and dbCol[1]. With a client it looks up the display
	 * label and sets charCount from the column's maximum length, so a plain text field later gets
	 * a fixed-length document. The field registers with the handler last, once its name is known.
	 */
	DbFieldValues(int defState, String[] dbCol, HelpDeskClient instance, DataEditHandler deh) {
        setInstance(instance);
        setComponentState(defState);
        if (dbCol != null){
            dbTableName = dbCol[0];
			setColumnName(dbCol[1]);
            if (instance != null) {
				labelText = instance.getDisplayNameForColumn(
				        FieldUtilFunctions.getCodeNameFor(dbTableName, dbColumnName));
                charCount = DatabaseColumnDefinitions.getMaxLength(dbCol);
            }

        }
        if (deh != null){
            deh.addValueField(this);
		}
    }

    /**
     * Builds a field around a ready component. A JLabel with a trailing colon is created only when
     * a label text is given.
     */
    DbFieldValues(String labelText, JComponent compo) {
        this.labelText = labelText;
        if (labelText != null) {
            setLeftComponent(lab = new JLabel(labelText + ':'));
			lab.setName( "lab" + getColumnName() );
        }
        setRightComponent(compo);
    }

	public String toString(){
		return labelText;
	}

    /**
     * Binds an already built field to a column and registers it with the handler; dbCol and deh
     * must not be null. Unlike the constructor, it leaves the label text and character count
     * unchanged.
     */
    public void addToStructure(String [] dbCol, HelpDeskClient instance, DataEditHandler deh) {
        dbTableName = dbCol[0];
		setColumnName(dbCol[1]);
        setInstance(instance);
        deh.addValueField(this);
    }

    /**
     * Does nothing when the state is unchanged. Otherwise the label follows the DISABLED bit. When
     * the state equals NOT_EDITABLE or NOTHING_EDITABLE, text and text-button fields become
     * read-only and other types are disabled. Any other state leaves the component usable unless
     * DISABLED or NOTHING_EDITABLE is set.
     */
    public void setState(int defState) {
        if (defState != getComponentState()) {
            setComponentState(defState);

            if (getLeftComponent() != null) {
                getLeftComponent().setEnabled(notIsDisabled());
			}
            if (getRightComponent() != null) {
                if (getComponentState() == NOT_EDITABLE
						|| getComponentState() == NOTHING_EDITABLE) {
					if(componentTyp == TEXT_BUTTON_FIELD || componentTyp == TEXTFIELD) {
						getTextField().setEditable(false);
						if(getComponentState() == NOTHING_EDITABLE && componentTyp == TEXT_BUTTON_FIELD) {
							getButton().setEnabled(false);
						}
					}
					else {
						getRightComponent().setEnabled(false);
					}
				}
				else {
					if(componentTyp==TEXTFIELD) {
						// Example: state DISABLED (2) gives 2 & 34 = 2, so the field becomes
						// read-only. State 0 makes it editable and re-enables it if it was
						// disabled.
						boolean state=(getComponentState() & (NOTHING_EDITABLE|DISABLED))==0;
						getTextField().setEditable(state);
						if(state && !getTextField().isEnabled() ) {
							getTextField().setEnabled(true);
						}
					}
					else {
						getRightComponent().setEnabled(
							(getComponentState() & (NOTHING_EDITABLE|DISABLED)) == 0);
					}
				}
			}
        }
    }

    /** sets a value for a zero bit
     * name: setForeignRange
     * @param r = Value for a zero bit
     */
    public void setForeignRange(int r) {
        // Stored as notBitWert, the value used by the bit handling in setValue, getIntValue,
        // isValueChanged and updateResultSet.
        setNotBitWert(r);
    }

    /**
     * val2 is Value for a zero bit
     * @param val1 = Value for a 1 bit
     * @param val2 = Value for a 0 bit
     * @param des = Description
     */
    public void setCheckBoxValues(int val1, int val2, String des) {
        // The check box must already exist, that is setFieldTyp with CHECKBOX has run. Otherwise
        // the values are still stored but an IllegalStateException is thrown before the text is
        // set. Example: values 4 and 0 make a selected box stand for 4 and a cleared one for 0.
        labelText = des;
        setBitWert(val1);
        setNotBitWert(val2);
		if (chb == null){ throw new IllegalStateException(
			    "error in dbfieldvalues.setcheckboxvalues");
		}
        chb.setText(des);
    }

    /**
     * names[1] is the column and names[0] the table. Both compare case-insensitively, a null table
     * matches any table, and a null column never matches.
     */
    public boolean isDbField(String[] names) {
        if ((names[1] != null) && names[1].equalsIgnoreCase(getColumnName())) {
            if (names[0] == null) {
                return true;
			}
			else {
				return names[0].equalsIgnoreCase(getTableName());
			}
        }
        return false;
    }

	public JButton getButton(){
		return (tbf!=null)?tbf.getButton():null;
	}
	
	public FieldValueProvider getDataProvider(){
		return this.fieldValues;
	}

	protected void setDataProvider( FieldValueProvider valueProvider ){
		this.fieldValues = valueProvider;
	}
	
    /**
     * An existing JLabel is updated in place, and a new one is created only when no left component
     * exists. A LayoutComponent on the left keeps its old text.
     */
    public void setLabelText(String labtext) {
        labelText = labtext;
        if (getLeftComponent() != null && getLeftComponent() instanceof JLabel) {
			((JLabel) getLeftComponent()).setText(labtext + ':');
		} else if (getLeftComponent() == null) {
			setLeftComponent(lab = new JLabel(labtext + ':'));
			lab.setName("lab" + getColumnName());
		}
	}

    /**
     * Releases the field: the shared combo model drops this instance, slave fields are closed
     * recursively and dropped, listener and handler references are cleared, and the provider is
     * removed as the text field's focus listener and unlinked.
     */
    public void close (){
		if( getComboBox() != null ){
			ComboBoxModel model = getComboBox().getModel();
			if( model instanceof SharedListModel )
				((SharedListModel)model).instanceClose();
		}
        if (getSlaves() != null) {
            for (int i = 0 ; i < getSlaves().length; i++){
                getSlaves()[i].close();
			}
            setSlaves(null);
        }
        changeListener = null;
        dependentDataHandler = null;
		if (fieldValues != null){
			if(getTextField()!=null) {
				getTextField().removeFocusListener(fieldValues);
			}
            fieldValues.setField(null);
			fieldValues = null;
        }
    }

	/**
	 * Sets the Field Type
	 * @param feldTyp a number from the types
	 */
	public void setFieldTyp(int feldTyp, FieldValueProvider valueProvider){

		//  Auswahl-Button?
        setAdditionalTypInfos(feldTyp - (feldTyp & 0x7f));
		
		// The high type bits are stored before a provider's special config option may replace
		// feldTyp. Example: 288 (TEXT_BUTTON_FIELD 32 plus LABEL_BUTTON 256) stores 256 as
		// additional info and 32 as the type. If the provider forces TEXT_BUTTON_FIELD and accepts
		// no new values, a field that is neither invisible nor disabled becomes NOT_EDITABLE.
		if( valueProvider != null && valueProvider.getSpecialConfigOption() > 0 ){	
			feldTyp = valueProvider.getSpecialConfigOption();
			if( (feldTyp == TEXT_BUTTON_FIELD)
				&& !(valueProvider.allowsNewValues() )
				&& ((getComponentState() & (INVISIBLE | DISABLED )) == 0 )
			    ){
				setComponentState(NOT_EDITABLE);
			}
		}
		
		// When the provider limits input to its own list (value types other than 3 and 4, and not
		// a drop-down), this sleeps on the calling thread in 200 ms steps, at most 10 times (about
		// 2 seconds). It waits until a data handler exists or valid items appear. If exactly one
		// valid item exists and the field is not DISABLED, that item is set at the end.
		Object onlyValue = null;
		// wait for the provider data, then preselect a single valid value
		if(valueProvider != null 
		    && !valueProvider.allowsNewValues()
		    && valueProvider.getValueTyp() != 3
		    && valueProvider.getValueTyp() != 4
		    && feldTyp != DROPDOWN_FIELD ) {
			int delay=0;
			while(valueProvider.getDataHandler()==null && delay++ < 10 && valueProvider.getCountOfValidItems() == 0){
				try{Thread.sleep(200);} catch(Throwable th){}
			}
			int count = valueProvider.getCountOfValidItems();
			if(count == 1 && notIsDisabled()){
				onlyValue = valueProvider.getFirstValue();
			}
		}
		
		// componentTyp and the provider must be set before initJComponent runs, because it reads
		// both.
		componentTyp = feldTyp & 0x7f;
		setDataProvider( valueProvider );
		// LABEL_BUTTON or an added button gives a left LayoutComponent holding the label and the
		// button. LABEL_IMAGE gives a LayoutComponent so modifyImageLabel can set an icon. Other
		// fields get a JLabel, except check boxes and TEXTAREA_WITHOUT_LABEL.
		if (getAdditionalTypInfos() == LABEL_BUTTON || getAdditionalButton() != null) {
			setLeftComponent(new LayoutComponent(
					lab = new JLabel(labelText + ':'),
					getAdditionalButton()));
        } else if (getAdditionalTypInfos() == LABEL_IMAGE) {
            setLeftComponent(new LayoutComponent(lab = new JLabel(labelText
                    + ':')));
		} else {
			if(feldTyp != CHECKBOX && feldTyp != TEXTAREA_WITHOUT_LABEL) {
                setLeftComponent(lab = new JLabel(labelText + ':'));
			}
			// Clearing labelText before initJComponent creates the check box without text.
			if(getAdditionalTypInfos()==CHECKBOX_WITHOUT_TEXT) {
				labelText=null;
			}
		}
		if(lab!=null) {
			lab.setName("lab"+getColumnName());
		}
        // The icon must be loaded before initJComponent, which passes it to the TextButtonField.
        ico = valueProvider != null && valueProvider.showsTimeSelection()
				? ResourceCache.getResourceImage("time_selection_16.gif") : null;
		
		setRightComponent(initJComponent(componentTyp));
		// The provider is linked through prepareForUse only for editable data or text-button
		// fields; for a plain TEXTFIELD this also makes the text read-only.
		if (valueProvider !=null && (editableData || componentTyp == TEXT_BUTTON_FIELD ) ) {
			prepareForUse(valueProvider);
		}
		// The single preselected value is set last, once the value component exists.
		if(onlyValue!=null){
			setValue(onlyValue);
		}
    }

    /**
     * changes the component typ and rebuilds the value component
     * 
     * @param componentTyp the components typ
     * @param state the new state
     */
    protected void changeFieldTyp(int componentTyp, int state) {
        // Clears the cached widgets so initJComponent builds fresh ones, and getTextField then
        // creates a new text field. The left component is not rebuilt.
        this.componentTyp = componentTyp;
        this.setComponentState(state);
        setValueComponent(null);
        setTextField(null);
        setTextArea(null);
        this.chb = null;
        setComboBox(null);
        setRightComponent(initJComponent(componentTyp));
    }

    
    // true, if the option for full tree expansion is set and this category field
    // belongs to an Anfrage dialog
    protected boolean isOptionFullTreeExpand() {
        // True only when the client has the checked option set, this field is the category column,
        // and the first HelpDeskDialog found walking up from the label is an Anfrage. A field
        // without a label or outside any dialog gives false.
        if (getInstance() != null
            && getInstance().isOptionSet(262144)) {
            if (isDbField(HelpDeskDialog.TBLAUF_KATEG)) {
                Container compo = getLeftComponent();
                while (compo != null) {
                  if (compo instanceof HelpDeskDialog)  {
                      return compo instanceof Anfrage;
                  }
				  compo = compo.getParent();
                }
            }
        }
        return false;
    }

    /**
     * true, if component should be fill into parentcontainer
     */
    public boolean isRowFill(){
        return fill;
    }

    /**
     * defines, if component should be fill into parentcontainer
     */
    public void setRowFill(boolean b){
        fill=b;
    }

    /**
     * will set any JComponent as left (index 0) or right (index 1) component
     * @param i rowIndex
     * @param komponente the component
     */
    public void setComponent(int i, JComponent komponente) {
		// Marks the row to fill its container. Index 0 sets the label side, 1 the value side, and
		// any other index throws. A JTextField placed here becomes the field's text field and
		// value component, replacing any cached one.
		fill=true;
		if (i == 0) {
			setLeftComponent(komponente);
		} else if (i == 1) {
			setRightComponent(komponente);
		} else {
			throw new ArrayIndexOutOfBoundsException(i);
		}
        if (komponente instanceof JTextField) {
			setValueComponent(setTextField((JTextField) komponente));
		}
    }

    /**
     * JComponente in Zeile 0
     */
    public JComponent getLeftComponent(){
        return leftComponent;
    }

    /**
     * JComponente in Zeile 1
     */
    public JComponent getRightComponent(){
        return rightComponent;
    }

	public void setFormat(Format f) {
        format = f;
    }

	public Format getFormat(){
		return format;
	}

    /**
     * Each call creates a new display. It is laid out next to the text field only if this runs
     * before initJComponent builds a TEXTFIELD.
     */
    public JFormattedTextField setSecondFormat(Format f) {
        secondFormat = f;
        sekundaereAnzeige = new JFormattedTextField(secondFormat);
        sekundaereAnzeige.addMouseListener(new FieldPopupHandler(null, sekundaereAnzeige, this, false));
        return sekundaereAnzeige;
    }
	
	public String getLabelText(){
		return labelText;
	}

    /**
     * executed if {@link com.inet.helpdesk.components.TextButtonField} button is located
     */
    protected void editCommand() {
        // Looks up the dialog definition for the column and opens it with the current DataObject,
        // parented to the frame of the value component; when the first entry is null nothing
        // opens.
        String[] str = HelpDeskDialog.getDialog(getColumnName());
        if (str[0] != null) {
            getInstance().showOptionDialog(null,
                     SizesAndPositionFunctions.getFrame(getRightComponent().getParent()), str, getDataObject());
        }
    }
    
    /**
     * set true if field contents can be deleted or edited
     * @param b true if data may be edited
     */
	public void setEditableContent(boolean b){
        editableData = b;
    }

    /**
     * @return true, if content is editable depending on the current state
	 */
	protected boolean hasEditableContent(){
		return editableData;
    }

    /**
     * Only the DISABLED bit counts; TEMP_DISABLED does not.
     */
    public boolean notIsDisabled() {
        return (getComponentState() & DISABLED) == 0;
    }

    /**
     * indicates, if component is visible
     * @return true, if visible state was set, and invisible state was not set
     */
    public boolean isVisible(){
        // States 0 to 3 are visible. Larger states are visible only when neither invisible bit is
        // set and NOT_EDITABLE or NOTHING_EDITABLE is. Example: 16 is visible, 4 and 8 are not,
        // and 16|4 = 20 is not.
        int s = getComponentState();
        return s < TEMP_INVISIBLE || ((s & INVISIBLE) == 0
            && (s & TEMP_INVISIBLE) == 0 && ((s & NOT_EDITABLE) > 0 || (s
            & NOTHING_EDITABLE) > 0));
    }

    public void setVisible(boolean b) {
        if (b) {
            // Showing keeps only DISABLED, NOT_EDITABLE and NOTHING_EDITABLE, dropping
            // TEMP_DISABLED and both invisible bits. Hiding adds TEMP_INVISIBLE. Example: state
            // 2|4 = 6 becomes 2 when shown.
            setComponentState(getComponentState()
                    & (DISABLED | NOT_EDITABLE | NOTHING_EDITABLE));
        } else {
			setComponentState(getComponentState() | TEMP_INVISIBLE);
		}

        if (getLeftComponent() != null) {
            getLeftComponent().setVisible(b);
        }
        if (getRightComponent() != null) {
			getRightComponent().setVisible(b);
		}
    }

	/**
	 * The requested flag takes effect only when no restriction bit is set, and a combo box stays
	 * disabled with one item or none. A text-button field falls through to the text field case.
	 * Its button follows the raw request when a restriction bit is set, and the combined flag
	 * otherwise.
	 */
	public void setEditable( boolean bool ) {
        boolean b = editableState() && bool;
        if (getLeftComponent() instanceof JLabel
            || getLeftComponent() instanceof LayoutComponent) {
			getLeftComponent().setEnabled(notIsDisabled());
		}
		switch (componentTyp) {
			case CHECKBOX:
				chb.setEnabled(b);
				break;
			case COMBOBOX:
				getComboBox().setEnabled(b && getComboBox().getItemCount() > 1);
				break;
			case TEXTAREA:
			case TEXTAREA_WITHOUT_LABEL:
				getTextArea().setEditable(b);
				break;
			case TEXT_BUTTON_FIELD:
				tbf
				        .getButton()
				        .setEnabled(
				                (getComponentState() & (NOT_EDITABLE | DISABLED | NOTHING_EDITABLE)) != 0 ? bool
				                        : b);
                /* no break */
			case TEXTFIELD:
                 getTextField().setEditable(b);
				break;
			case DROPDOWN_FIELD:
				dropDownField.getTextField().setEditable(b);
				dropDownField.getButton().setEnabled(b);
				break;
				
		}
	}
	
	/**
	 * call {@link JTextField#isEditable()} 
	 * @return value of {@link JTextField#isEditable()} or {@link JCheckBox#isEnabled()} 
	 * dependend of the selected {@link DbFieldValues#componentTyp}
	 */
	public boolean isEditable(){
		// Unknown types report false, and for a combo box the enabled state stands in for
		// editability.
		switch (componentTyp) {
		case CHECKBOX:
			return chb.isEnabled();
		 case TEXTFIELD:
		  case TEXT_BUTTON_FIELD:
		   return getTextField().isEditable();
		case TEXTAREA:
		case TEXTAREA_WITHOUT_LABEL:
			return getTextArea().getComponent().isEditable();
		case COMBOBOX:
				return getComboBox().isEnabled();
			case DROPDOWN_FIELD:
				return dropDownField.getTextField().isEditable();
		}
		return false;
	}
	
	protected boolean editableState(){
		return (getComponentState() & (NOT_EDITABLE|DISABLED|NOTHING_EDITABLE)) == 0;
	}

	/**
	 * enable or disable the field depending the currently possible state
	 * 
	 * <br> setEnabled(isEnabled()) will reset the state colored fields
	 */
    public void setEnabled(boolean b) {
        // The effective state is false whenever DISABLED is set, whatever the argument.
        setCurrentState(b && notIsDisabled());
        if (getLeftComponent() != null) {
			if (getLeftComponent() instanceof JLabel) {
				// With NOT_EDITABLE or NOTHING_EDITABLE a JLabel follows the argument rather than
				// the effective state, so the label stays readable while the value is locked.
				if ((getComponentState() & (NOT_EDITABLE | NOTHING_EDITABLE)) != 0) {
					getLeftComponent().setEnabled(b);
				} else {
					getLeftComponent().setEnabled(isCurrentState());
				}
			} else {
				getLeftComponent().setEnabled(isCurrentState());
			}
		}
		if (getRightComponent() != null) {
			// A combo box is enabled only when the field is enabled, has no restriction bits, and
			// its provider, if any, reports at least two valid items.
			if (componentTyp == COMBOBOX) {
				boolean rightState = isCurrentState() && editableState() && 
						(fieldValues == null || fieldValues.getCountOfValidItems() >= 2);
				getRightComponent().setEnabled(rightState);
            }
			else if((getComponentState() & (NOT_EDITABLE | NOTHING_EDITABLE)) != 0
				&& (componentTyp == TEXT_BUTTON_FIELD || componentTyp == TEXTFIELD)
				&& getTextField().isEditable()) {
				getTextField().setEditable(false); 
				if(componentTyp == TEXT_BUTTON_FIELD) {
					if((getComponentState()&NOTHING_EDITABLE)!=0) {
						getButton().setEnabled(false);
					}
				}
					
			} else if ((getComponentState() & (NOT_EDITABLE | NOTHING_EDITABLE)) != 0
					&& (componentTyp == TEXTAREA || componentTyp == TEXTAREA_WITHOUT_LABEL)
					&& getTextArea().isEditable()) {
				getTextArea().setEditable(false);
			} else if (getRightComponent() instanceof JPanel) {
				getValueComponent().setEnabled(isCurrentState());
				if (isCurrentState() && componentTyp == TEXT_BUTTON_FIELD
				        && (getComponentState() & NOTHING_EDITABLE) != 0) {
					getButton().setEnabled(false);
				}
				else if (isCurrentState() && componentTyp == DROPDOWN_FIELD
					&& (getComponentState() & NOTHING_EDITABLE) != 0) {
					((PopupComp)getRightComponent()).getButton().setEnabled(false);
				}
            } else {
				getRightComponent().setEnabled(isCurrentState());
			}
		}
		// actions for disabled states
		if (!isCurrentState()) {
			if (isSuppressAutoDefault()) {
                if (getTextField() instanceof JFormattedTextField) {
					((JFormattedTextField) getTextField()).setValue(null);
				} else {
					setTextFieldText(EMPTY);
				}
            } else {
				setDefault();
			}
		}

		// The secondary display follows the argument directly and loses its value when disabled.
		if (sekundaereAnzeige != null) {
            sekundaereAnzeige.setEnabled(b);
            if (!b) {
                sekundaereAnzeige.setValue(null);
            }
        }

		// Slaves are re-evaluated last, so they see the new effective state.
		slaveDecision();
    }

    /**
     * check if field is enabled
     * @return the current state of the field
     */
    public boolean isEnabled(){
        return isCurrentState();
    }

	/**
	 * Sets focus to edit field
	 */
	public void requestFocus(){
		// A drop-down takes focus in its own text field; otherwise the text field is used, created
		// if needed.
		if( dropDownField != null ){
			dropDownField.getTextField().requestFocusInWindow();
		}
		else if( (getTextField()!=null) ){
			getTextField().requestFocusInWindow();
		}
	}
 
    public String getColumnName(){
        return dbColumnName;
    }

    public String getTableName(){
		return dbTableName;
    }

    public String getDisplayColumnName(){
		return dbColumnName;
    }

    public String getDisplayTableName(){
        return dbTableName;
    }

    /**
     * Fills out "Properties" with the given values
     * @param props Properties filled by method
     */
	protected void fetchFieldValues(Properties props) {
		// Fields without a table contribute nothing. The key is table.column, and empty strings
		// are not written. For the betid column the value string of the DataObject is written
		// instead of the shown text.
		if(dbTableName == null || dbTableName.length() == 0){
			return;
		}
		
        if ((componentTyp & STRING_COMPONENTS) > 0) {
            String key = dbTableName  + '.' + getColumnName();
			String valueString = getStringValue();
			// for betid the value is taken from the DataObject
			if ("betid".equalsIgnoreCase(getColumnName())) {
				if (getDataObject() != null) {
					props.setProperty(key, getDataObject().getValueString());
				} 
			} else if (valueString != null && valueString.length() > 0) {
				props.setProperty(key, valueString);
			}
        }
    }

	public JLabel getJLabel() {
		return lab;
	}

	public void setSecondLabel(JLabel lab){
        labTwo = lab;
    }

    public JLabel getSecondLabel(){
        return labTwo;
    }

	/**
	 * sets options for {@link DbFieldValues#COMBOBOX}
	 * @param data vector with DataObjects
	 */
	public void setComboBoxData(Vector<DataObject> data){
        // Turns the field into a combo box if none exists, then replaces its model with a new
        // SharedListModel over the given objects; close later releases that model.
        if (getComboBox() == null) {
            componentTyp = COMBOBOX;
            setRightComponent(initJComponent(componentTyp));
        }
        getComboBox().setModel(new SharedListModel(data));
    }

	/**
	 * Builds and records the value component for a base type and returns what goes on the right
	 * side. For a text-button field or a field with a secondary display, that is a wrapper rather
	 * than the value component itself.
	 */
	protected JComponent initJComponent(int typ){
		switch (typ) {
			case TEXTAREA:
			case TEXTAREA_WITHOUT_LABEL:
			// Editable text areas report focus loss to this object so edits become changes;
			// read-only ones get no listener.
			setValueComponent( setTextArea(new TextAreaImplementierung(charCount)));
			if( !editableState() ){
				getTextArea().setEditable(false);
			}
			else {
				getTextArea().getComponent().addFocusListener(this);
                }
				break;
            case COMBOBOX:
                // The provider's model is used when a provider is set. Item events go to
                // itemStateChanged, and the popup handler is attached to the combo box's first
                // child component.
                setValueComponent(setComboBox(new JComboBox()));
                if (fieldValues != null) {
                    getComboBox().setModel(fieldValues.getDataModel());
				}
                setComboboxMinimumSize(getComboBox());
				getComboBox().addItemListener(this);
                getComboBox().getComponent(0).addMouseListener(new FieldPopupHandler(getComboBox(), null, this, true));
                break;
            case CHECKBOX:
				// The check box shows labelText, reports item events to itemStateChanged and is
				// transparent over its row background.
				setValueComponent(chb = new JCheckBox(labelText));
                chb.addItemListener(this);
                chb.setOpaque(false);
				chb.setName("chk" + labelText);
                break;
			case DROPDOWN_FIELD:
				// DROPDOWN_FIELD requires a provider. With a tree root, a tree popup is used whose
				// renderer shows DataObject icons and plain text for non-node values. Otherwise a
				// flat list popup reverts unconfirmed text on focus loss.
				DefaultMutableTreeNode treeRoot = fieldValues.getTreeRoot();
				if(treeRoot!=null){
					setValueComponent( dropDownField = new PopupComp( 1 ) );
					dropDownField.setData( treeRoot );
					dropDownField.setValueRenderer( new DefaultTreeValueRenderer(true) {

						@Override
						public String valueToString(Object value) {
							if( value != null && value instanceof DefaultMutableTreeNode ){
								return super.valueToString(value);
							}
							else {
								return ( value == null ? EMPTY : value.toString() );
							}
						}

						@Override
						public Icon valueToIcon(Object value) {
							if( value instanceof DefaultMutableTreeNode ){
								Object userobj = ((DefaultMutableTreeNode)value).getUserObject();
								if( userobj instanceof DataObject ){
									return ((DataObject)userobj).getIcon();
								}
							}
							return super.valueToIcon(value);
						}
						
					} );
				}
				else {
					setValueComponent( dropDownField = new PopupComp( 0 ) );
					dropDownField.setRevertByFocusLost(true);
					dropDownField.setData( fieldValues.getValues(fieldValues.getZeroNeeded()) );
				}
				
				dropDownField.getTextField().addFocusListener( this );
				// Text changes arrive as a property event carrying an ActionEvent whose source is
				// the chosen value. Tree nodes are unwrapped to their user object. For provider
				// value type 2 a DataObject is reduced to its value string, and the result is
				// stored and announced via setInternValue.
				dropDownField.addPropertyChangeListener( new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if( "PROPERTY_TEXT_CHANGED".equals( evt.getPropertyName() ) ){
							Object value = ( (ActionEvent) evt.getNewValue() ).getSource();
							if( value instanceof DefaultMutableTreeNode ){
								value = ((DefaultMutableTreeNode) value).getUserObject();
							}
							if( value instanceof DataObject && fieldValues.getValueTyp() == 2 ){
								value = ( (DataObject) value ).getValueString();
							}
							setInternValue( value, true );
							switch (((ActionEvent) evt.getNewValue()).getID()) {
							case 0:
								//model change
								break;
							case 1:
								//selection change
								break;
							case 2:
								//text change
								break;
							}
						}
					}
				} );
				break;
			default:
				// Covers TEXTFIELD, TEXT_BUTTON_FIELD and any other type value, creating the text
				// field on demand. When a provider exists this object does not listen for focus
				// itself; close removes the provider as that field's focus listener.
				setValueComponent( setTextField( getTextField() ) );
				getTextField().setName("txt" + getColumnName());
				if( !editableState() ){
                    getTextField().setEditable(false);
                }
                else if (fieldValues == null) {
                    getTextField().addFocusListener(this);
				}
                
				// Wraps the text field and optional time icon in a TextButtonField and returns
				// that wrapper. Its button is disabled for NOTHING_EDITABLE or DISABLED states.
				if( typ == TEXT_BUTTON_FIELD) {
					tbf = new TextButtonField(getTextField(), ico);
					tbf.getButton().setActionCommand(VALUE_SELECTION + getColumnName());
                    if ((getComponentState() & (NOTHING_EDITABLE | DISABLED)) != 0) {
                        tbf.getButton().setEnabled(false);
					}
					tbf.getButton().setName("btn" + getColumnName());
					return tbf;
				}
                else if (sekundaereAnzeige != null) {
                    return new LayoutComponent(getTextField(), sekundaereAnzeige);
                }
				break;
		}
		// Unnamed value components are named after the column, or after the label when no column
		// is set.
		if(getValueComponent().getName()==null) {
			getValueComponent().setName(getColumnName()!=null?getColumnName():labelText);
		}
		return getValueComponent();
	}

	/**
	 * @return the text field, created on first access
	 */
	public JTextField getTextField() {
		// Never returns null, because the first call creates and caches the field. format,
		// charCount and state must therefore be set before the first call.
		if (tf != null) { 
			return this.tf;
		}
		tf = createTextField();
		return tf;
	}

	/** Creates a new text field onstance, sets length and adds mouseListener
	 * 
	 */
	protected JTextField createTextField(){
		// Creates one of three variants: a formatted field when a format is set, a fixed-length
		// field when charCount is positive, or a plain field. Formatted fields that are not
		// NOT_EDITABLE get live validation and a verifier, with a number range only if both bounds
		// are set. Each variant gets the field popup handler.
		JTextField newField = null;
		if (format != null) {
			JFormattedTextField formattedTextField = new JFormattedTextField(format);
            formattedTextField.setName("txtField" + labelText);
            if ((getComponentState() & NOT_EDITABLE) == 0) {
                new RealtimeValidationPopup(getInstance(), formattedTextField, null);
                FormatInputVerifier inputVerifier = new FormatInputVerifier(getInstance());
                formattedTextField.setInputVerifier(inputVerifier);
				if( minValue != null && maxValue != null ){
					inputVerifier.setRange( new NumberRange( minValue, maxValue ) );
                } 
			}
			newField = formattedTextField;
        } else if (charCount > 0) {
            newField = new JTextField(new FixLengthDocument(charCount), null, 0);
            newField.setName("txtField" + labelText);
        } else {
			newField = new JTextField();
			newField.setName("txtField"+labelText);
		}
		newField.addMouseListener(new FieldPopupHandler(null, newField, this, true));
		return newField;
	}

	/**
	 * checks if dependent objects should be enabled or disabled<br>
	 * checks sorted by mandatory attributes:<br>
	 * - isEnableded<br>
     * - for typecombobox is selectItem sero => true, idx >0 =false<br>
     * - for checkbox is selected => true
     *
	 */
    protected void slaveDecision() {
        // Example: with compare true, a combo box enables its slaves only when an entry other than
        // index 0 is selected; with compare false, only index 0 enables them. A check box enables
        // them when selected (true) or cleared (false). A disabled master always disables its
        // slaves, and other types pass their enabled state through.
        if (getSlaves() == null) {
            return;
        }
        boolean val = isCurrentState();
        if (val) {
            if (componentTyp == COMBOBOX) {
                int selection = getComboBox().getSelectedIndex();
                if (getCompareType()) {
                    val = selection > 0;
				} else {
                    val = selection == 0;
				}
            } else if (componentTyp == CHECKBOX) {
                if (getCompareType()) {
                    val = chb.isSelected();
                } else {
                    val = !chb.isSelected();
				}
            }
        }
        for (int i = 0; i < getSlaves().length; i++) {
            getSlaves()[i].setEnabled(val);
		}
    }

	/** sets the dependend field, which will be check to be enabled or disabled
	 * 
	 * @param dbf field
	 * @param compare if true, than index 0 for other dependents will direct disabled, if false the opposite for will enabled
	 */
	public void setDependentComponent(DbFieldValues dbf, boolean compare){
					// Appends the slave by copying into an array one longer. The compare flag is a
					// single value for the whole field, so the last call sets it for every slave.
					if (getSlaves() == null){
						setSlaves(new DbFieldValues[1]);
						getSlaves()[0] = dbf;
					}else{
						DbFieldValues[] neuVektor = new DbFieldValues[getSlaves().length + 1];
						System.arraycopy(getSlaves(), 0, neuVektor, 0, getSlaves().length);
						neuVektor[getSlaves().length] = dbf;
						setSlaves(neuVektor);
					}
					setCompareType(compare);
	}

    public DbFieldValues clone(){
        // The factory builds the copy with the same state, column, client and type, a cloned
        // provider and no edit handler. The copy's current value becomes its initial value.
        DbFieldValues myCopy = DbFieldValuesFactory.createDbFieldValues(getComponentState(),
                new String[]{getTableName(), getColumnName()}, getInstance(), null, getFieldTyp(),
				fieldValues==null?null:fieldValues.getClone());
        myCopy.setLabelText(getLabelText());
        myCopy.setValue(getValue());
        myCopy.setCustomId(getCustomId());
        myCopy.setDefaultObject(getDefaultObject());
        return myCopy;
    }

	public boolean hasInvalidValue(){
		// With a default object, the value is invalid when it equals the default, or when the
		// default is a DataObject but the field holds a string. Without one: null or blank is
		// invalid, a number only when zero, and a string when the provider accepts no new values
		// and finds no matching DataObject. Anything else counts as valid.
		Object wert = getValue();
		if (getDefaultObject() != null){
			boolean result = UtilFunctions.objectsEqual(getDefaultObject(), wert);
            if (!result && getDefaultObject() instanceof DataObject && wert instanceof String) {
                result = true;
            }
            return result;
		}
        else if (wert == null || wert.toString().trim().length() == 0) {
            return true;
		}
        else if (wert instanceof Number) {
            return ((Number) wert).intValue() == 0;
		}
		else if (wert instanceof String && fieldValues != null) {
            if (fieldValues.allowsNewValues()) {
                return false;
            }
            return fieldValues.findDataObject(wert.toString().trim(), true) == null;
		}
		return false;
    }

	/**setzt default value aus dem DataObject zum key
	 */
    public void setDefault(int key) {
		// Loads the provider's DataObject for the key as current and initial value, or an empty
		// string when none exists, and makes that the default.
		getFieldValue(key);
		setDefaultObject(getInitialValue());
    }

	public Object getDefault(){
		return getDefaultObject();
	}

	/**sets default value
	 * @param defO the default value
	 * @param triggerValue if true, the default value is set to the component, otherwise auto default is suppressed
	 */
	public void setDefault(Object defO, boolean triggerValue){
		// With triggerValue false, auto defaults are also suppressed from then on, so later null
		// values empty the field instead of restoring the default.
		setDefaultObject(defO);
		if( triggerValue ){
			setDefault(); //set default values
        } else {
			setSuppressAutoDefault(true);
		}
	}

    /**
     * setzt Default-Wert für Komponente, logs a deprecation warning
     */
    public void setDefault() {
        // Each call writes a deprecation notice: a stack trace in debug sessions, a single line
        // otherwise.
        if (HelpDeskClient.isDebugSession()) {
            new Throwable("DbFieldValues.setDefault() called, but is deprecated.").printStackTrace();
        } else{
            System.err.println("[DbFieldValues]: setDefault() called, but is deprecated.");
        }
        
		try {
			// The setValueSet flag wraps the widget updates, so itemStateChanged posts nothing. A
			// combo box selects the default or its first item, a check box is cleared, text areas
			// are emptied, and text-like fields show the default or empty text.
			setValueSet(true);
			switch (componentTyp) {
				case COMBOBOX:
					if (getDefaultObject() != null) {
						getComboBox().setSelectedItem(getDefaultObject());
					} else {
						if (getComboBox().getItemCount() > 0) {
                            getComboBox().setSelectedIndex(0);
                        }
					}
					break;
				case CHECKBOX:
					chb.setSelected(false);
					break;
				case TEXTAREA:
				case TEXTAREA_WITHOUT_LABEL:
					getTextArea().setText(EMPTY);
					break;
				case TEXTFIELD:
            case TEXT_BUTTON_FIELD:
				case DROPDOWN_FIELD:
					if (getTextField() instanceof JFormattedTextField) {
						((JFormattedTextField) getTextField()).setValue(getDefaultObject());
					} else {
						if (getDefaultObject() != null) {
						    setCurrentValue(getDefaultObject());
                            setTextFieldText(getCurrentValue().toString());
						} else {
							currentValue = null;
							setTextFieldText(EMPTY);
						}
					}
					break;
			}
			setValueSet(false);
            // An image label loses its icon, since modifyImageLabel treats the empty name as no
            // image.
            if (getAdditionalTypInfos() == LABEL_IMAGE) {
                modifyImageLabel(EMPTY);
            }
        } catch (Exception er) {
            // Any exception is reported through the client's stack trace output instead of
            // propagating.
            HelpDeskClient.stacktraceOut(er, "DbFieldValues ", getInstance());
		}
	}

	/** Sets range of allowed numbers. Values must be numbers and <b>NOT</b> longer than the double range
	 * <p>For range checking only number values are used</p>
	 * @param min min value
	 * @param max max value
	 */
	public void setRange(int min, int max){
		// Bounds are stored for fields created later and pushed into an existing formatted field's
		// verifier. Call setFormat first: getTextField here creates and caches the field if none
		// exists.
		minValue = new Long(min);
		maxValue = new Long(max);
		if( (getTextField()!=null) && (getTextField() instanceof JFormattedTextField) ){
			JFormattedTextField formattedTextField = ( (JFormattedTextField) getTextField() );
			InputVerifier inputVerifier = formattedTextField.getInputVerifier();
			if( inputVerifier instanceof FormatInputVerifier ){
				FormatInputVerifier fInputVerifier = (FormatInputVerifier)inputVerifier;
				if( minValue != null && maxValue != null ){
					fInputVerifier.setRange( new NumberRange( minValue, maxValue ) );
				}
			}
		}
}

    protected void modifyImageLabel(String imageName) {
		// Null names and names of five characters or fewer clear the icon; longer names are loaded
		// through the client. The left component must be a LayoutComponent, as setFieldTyp creates
		// for LABEL_IMAGE.
		Icon ico =  imageName!=null&&imageName.length()>5 ? getInstance().getImage(imageName) : null;
		((LayoutComponent) getLeftComponent()).setIcon(ico);
	}
	
	public JComboBox getComboBox(){
		return cob;
	}

    @Deprecated
    private void setComboBoxSelection(int wert) {
        // With a shared model, the notBitWert bits are stripped before selecting by key: 51 with
        // notBitWert 48 selects key 3. Otherwise, with a DataObject default the model is searched
        // for a matching key. Without one the number is used as an index, and an out-of-range
        // index only prints a message.
        if (getComboBox().getModel() instanceof SharedListModel) {
            if (getNotBitWert() != 0){
                wert -= (wert & getNotBitWert());
			}
            ((SharedListModel) getComboBox().getModel()).selectDataObject(wert);
        } else {
			if (getDefaultObject() != null && getDefaultObject() instanceof DataObject) {
				for (int i = 0; i < getComboBox().getModel().getSize(); i++) {
					if (((DataObject) getComboBox().getModel().getElementAt(i)).key == wert) {
						getComboBox().setSelectedIndex(i);
						return;
					}
				}
			} else if (wert < getComboBox().getItemCount()) {
				getComboBox().setSelectedIndex(wert);
			} else {
			 System.out.println("Fehlerhafter index: " + wert);
			}
		}
    }

	/**
	 * action handler for
	 * <br>
	 * onSelection listener from Combobox and also from checkbox
	 */
	public void itemStateChanged(ItemEvent evt) {
		// Events caused by setValue or setDefault are ignored. A combo box posts only on SELECTED,
		// so the paired deselect event does not post twice; a check box posts on both states.
		if ( isValueSet() ) {
			return;
		}
		if (evt.getStateChange() == ItemEvent.SELECTED || componentTyp == CHECKBOX ) {
			postChanges();
		}
	}

	/** returns dataObject or null
	 * 
	 */
	private DataObject getDataObject(){
		// The current value wins. A combo box falls back to its selected item; anything else
		// yields null.
		if( getCurrentValue() instanceof DataObject ){
			return ((DataObject)getCurrentValue());	
		}
		else if( componentTyp == COMBOBOX ){
			Object obj = getComboBox().getSelectedItem();
			if( obj instanceof DataObject ){
				return (DataObject) obj;
			}				
		}
		return null;
	}

    /**
     * returns the value as int, -333 if no int value can be determined
     * 
     * @see #TEXTFIELD
     */
	public int getIntValue(){
		// A formatted text field falls back to the default object and reports 0 when empty. A
		// combo box gives the selected DataObject's key, else the selected index (-1 with no
		// selection). A check box gives bitWert (1 when bitWert is 0) when selected and notBitWert
		// otherwise, for example 4 or 0.
		switch(componentTyp) {
			case TEXTFIELD:
			if (getTextField() instanceof JFormattedTextField) {
				Object obj = ((JFormattedTextField) getTextField()).getValue();
				if (obj == null && getDefaultObject() != null) {
					obj = getDefaultObject();
				}
				if (obj == null) {
					return 0;
				}
				if (obj instanceof Number) {
					return ((Number) obj).intValue();
				}
			}
			break;
			case COMBOBOX: {
				Object obj = getComboBox().getSelectedItem();
				if( obj instanceof DataObject ){
					return ((DataObject)obj).key;
				}
				return getComboBox().getSelectedIndex();
			}
			case CHECKBOX: {
                // sanity check
                int compare = getBitWert() != 0 ? getBitWert() : 1;
                return chb.isSelected() ? compare : getNotBitWert();
			}
		}
        // Other types, and text fields without a numeric value, fall through: a DataObject yields
        // its key, a Number its int value, and anything else the sentinel -333.
        Object obj = getValue();
        if (obj == null && getDefaultObject() != null) {
            obj = getDefaultObject();
        }
		if( obj instanceof DataObject ){
			return ((DataObject)obj).key;
		}
		else if (obj instanceof Number) {
			return ( (Number) obj ).intValue();
		}
		return -333;
	}

    public String getStringValueIfVisible() {
        // A visible field must have a right component, since its showing state is checked here.
        if (isVisible() &&  getRightComponent().isShowing()) {
            return getStringValue();
        }
        return EMPTY;
    }

    /**
     * Text fields are trimmed and text areas are not. Check boxes give true or false, and a
     * drop-down reports its current value rather than its text. Unlisted types return null.
     */
    public String getStringValue() {
        switch (componentTyp) {
            case TEXT_BUTTON_FIELD:
            case TEXTFIELD:
                return getTextField().getText().trim();
            case TEXTAREA:
            case TEXTAREA_WITHOUT_LABEL:
                return getTextArea().getText();
            case COMBOBOX:
                if (getComboBox().getSelectedItem() == null) {
                    return EMPTY;
				}
                return getComboBox().getSelectedItem().toString();
            case CHECKBOX:
                return String.valueOf(chb.isSelected());
			case DROPDOWN_FIELD:
				return (getCurrentValue() != null) ? getCurrentValue().toString() : EMPTY;
            }
        return null;
    }

	/**
	 * sets current and initial value to the DataObject of the key
	 * @param key the key
	 * @return the value string of the DataObject, or an empty string if none was found
	 */
	protected String getFieldValue(int key) {
        // Both current and initial value are set, so the looked-up value also becomes the baseline
        // for change detection.
        DataObject dao = getDataObjectValue(key);
        if (dao != null) {
            setCurrentValue(dao);
            setInitialValue(dao);
            return dao.getValueString();
        }
        setCurrentValue(EMPTY);
        setInitialValue(EMPTY);
        return EMPTY;
    }

    /**
     * @param key
     * @return DataObject for the key or null
     */
    protected DataObject getDataObjectValue(int key) {
        if (fieldValues != null) {
            return fieldValues.getDataObject(key);
        } 
        return null;
    }

    public Object getValue() {
        // A formatted field yields null when its text is empty, even if it holds a value. If the
        // text differs from the text shown at load time, it is reparsed with the format from
        // position 0, which gives null for text that does not parse; otherwise the held value is
        // returned. Unformatted fields return a DataObject or Number current value as is, else the
        // trimmed text.
        switch (componentTyp) {
            case TEXTFIELD:
            case TEXT_BUTTON_FIELD:
                if (getTextField() instanceof JFormattedTextField) {
                    Object obj = ((JFormattedTextField) getTextField()).getValue();
                    String str = getStringValue();
                    if (obj != null && str.length() == 0) {
                        obj = null;
                    } else if (!str.equals(getInitialFormatedStringValue())) {
                        obj = format.parseObject(str, new ParsePosition(0));
                    }
                    return obj;
                }
                if (getCurrentValue() instanceof DataObject || getCurrentValue() instanceof Number) {
                    return getCurrentValue();
                }
                return getStringValue();
            case TEXTAREA:
            case TEXTAREA_WITHOUT_LABEL:
                return getTextArea().getText();
            case COMBOBOX:
            	return getComboBox().getSelectedItem(); // es wird ein DataObject zurückgegeben oder String
            case CHECKBOX:
            	return chb.isSelected() ? TRUE_VALUE : FALSE_VALUE;
            case DROPDOWN_FIELD: {
                // The popup's selected value is returned, unwrapped from its tree node when
                // needed.
                Object val = ((PopupComp) getValueComponent()).getSelectedValue();
                if (val instanceof DefaultMutableTreeNode) {
                    val = ((DefaultMutableTreeNode) val).getUserObject();
                }
                return val;
            }
        }
        return null;
    }
    
    /**
     * Setting a new baseline also clears the change flag.
     */
    public void setInitialValue(Object obj) {
        initialValue = obj;
    	setDataChanged(false);
    }

    /**
     * Loads a value as both current and initial and clears the change flag, making it the baseline
     * for isValueChanged. Null without suppression delegates to setDefault. Widget writes are
     * wrapped in the setValueSet flag so item events are not posted as user changes.
     */
    public void setValue(Object obj) {
		setCurrentValue(obj);
        setInitialValue(obj);
		setDataChanged(false);
        if (obj == null && !isSuppressAutoDefault()) {
            setDefault();
            return;
        }
        setValueSet(true);

        switch (componentTyp) {
            case COMBOBOX:
            // A DataObject is selected directly, a Number by key or index via
            // setComboBoxSelection, and a string through the provider's lookup. Without a
            // provider, the shared model is scanned for a DataObject with an equal value string,
            // stopping at the first element that is not a DataObject.
            if (obj instanceof DataObject) {
                    getComboBox().setSelectedItem(obj);
            } else if (obj instanceof Number) {
                    setComboBoxSelection(((Number) obj).intValue());

                } else if ((obj == null) || (obj instanceof String)) {
                    if (fieldValues != null && obj != null) {
						getComboBox().setSelectedItem(fieldValues.findDataObject(obj.toString(), true));
                    } else {
                        // check cobmo
				        if (getComboBox().getModel() instanceof SharedListModel) {
    						SharedListModel slm = (SharedListModel) getComboBox().getModel();
                            for (int i = 0; i < slm.size(); i++) {
                                Object value = slm.elementAt(i);
                                if (!(value instanceof DataObject)) {
                                    break;
							    }
                                if (UtilFunctions.objectsEqual(((DataObject) value).getValueString(), obj)) {
                                    getComboBox().setSelectedItem(value);
                                    break;
							}
						}
                        }
                    }
				}
				slaveDecision();
                break;
            case CHECKBOX:
				// With notBitWert nonzero, the box is selected only when the value equals bitWert
				// exactly. Otherwise, with bitWert 4, a stored 6 is masked to 4 and selects the
				// box, while 2 gives 0 and clears it. With bitWert 0, any nonzero value selects
				// it.
				if ( obj instanceof Number) {
					int val = ( (Number) obj ).intValue();
						if (getNotBitWert() != 0 ) {
						chb.setSelected(val == getBitWert());
						} else {
                            if (getBitWert() != 0) {
							val = val & getBitWert();
                            }
	    			chb.setSelected(val != 0);
				}
                } else if (obj instanceof Boolean) {
                    chb.setSelected(((Boolean) obj).booleanValue());
                }

				slaveDecision();
                break;
            case TEXTAREA:
            case TEXTAREA_WITHOUT_LABEL:
                getTextArea().setText(obj != null ? obj.toString() : EMPTY);
                break;
		case TEXTFIELD:
            case TEXT_BUTTON_FIELD:
                // Without a format, a number is treated as a provider key and replaced by the
                // matching value string, or empty text if none exists.
                if (format == null && obj instanceof Number) {
                    obj = getFieldValue(((Number) obj).intValue());
                }

                if (getTextField() instanceof JFormattedTextField) {
                    ((JFormattedTextField) getTextField()).setValue(obj);
					// The shown text is remembered so getValue can tell later edits from the
					// loaded value.
					setInitialFormatedStringValue(getStringValue());
                    if (sekundaereAnzeige != null) {
                        sekundaereAnzeige.setValue(obj);
					}
				}
				else {
					if(obj==null){
						obj="";
					}
					setTextFieldText( obj.toString() );
					try{
					// The caret is moved to the start so long texts show their beginning; a
					// failure here is only printed.
					getTextField().setCaretPosition(0);
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
                    if (getAdditionalTypInfos() == LABEL_IMAGE) {
                    modifyImageLabel(getTextField().getText());
					}
				}
				break;
			case DROPDOWN_FIELD:
			// As for text fields, a number is resolved through the provider, and the renderer
			// turns the value into the popup's text.
			if(obj instanceof Number){
				obj = getFieldValue(((Number) obj).intValue());
				}
				else if(obj == null) {
					obj="";
				}
				dropDownField.setText(dropDownField.getValueRenderer().valueToString(obj));
				slaveDecision();
				break;
				
        }
        setValueSet(false);
    }

	/** 
	 * access to private field {@link #charCount}
	 * @return the maximum number of chars, -1 if not set
	 */
	protected int getCharacterCount(){
		return charCount;
	}

	public int getFieldTyp() {
		return componentTyp;
	}

    /**
     * setzt wert zurück (initial)
     */
    public void resetChanges() {
        // Reloads the initial value, which also clears the change flag. A null initial value
        // resets to the default unless auto default is suppressed.
        setValue(getInitialValue());
    }

    /** intern value. see {@link DbFieldValues#setInternValue(Object, boolean)}
     * get the current intern value
	 *
	 */
    public Object getInternValue() {
        return getCurrentValue();
    }

	public void setCurrentValue( Object obj ){
        // Also writes the value into the widgets via updateTextForObject; setInternCurrentValue
        // stores it without touching them.
        currentValue = obj;
        updateTextForObject(obj);
    }

    /**
     * sets Text of textfield
     * @param obj
     */
    public void updateTextForObject(Object obj) {
        // Formatted fields take the object itself. A DataObject is selected in a combo box or
        // shown as its value string elsewhere; other objects show their toString. Null resets to
        // the default unless auto default is suppressed, in which case the text is emptied.
        if (obj != null) {
            if (getTextField() instanceof JFormattedTextField) {
                ((JFormattedTextField) getTextField()).setValue(obj);
			} else if (obj instanceof DataObject) {
				if (componentTyp == COMBOBOX) {
					getComboBox().setSelectedItem(obj);										 
                } else {
                    setTextFieldText(((DataObject) obj).getValueString());
				}
            } else {
                setTextFieldText(obj.toString());
            }
        } else if (!isSuppressAutoDefault()) {
            setDefault();
        } else {
            if (getTextField() instanceof JFormattedTextField) {
                ((JFormattedTextField) getTextField()).setValue(null);
            } else if (getTextField() != null) {
                getTextField().setText(EMPTY);
            }
        }
    }
	
	protected void setInternCurrentValue( Object newCurrentValue ){
        currentValue = newCurrentValue;
    }
	
	/** Method to hide if the component has a textfield or not
	 * 
	 * @param str text for the field
	 */
	protected void setTextFieldText(String str) {
        // Text equal to the current text is not written again. A drop-down's text goes through its
        // value renderer.
        if (getTextField() != null && !str.equals(getStringValue())) {
			getTextField().setText( str );
        } else if (dropDownField != null && !str.equals(dropDownField.getTextField().getText()) ) {
			dropDownField.setText( dropDownField.getValueRenderer().valueToString(str) );
		}
    }

	public boolean isMandatoryField(){
		return mandatoryField;
	}

	public void setMandatoryFlag(boolean b){
		this.mandatoryField=b;
	}
	
    /**
	 * sets internValue.
	 * @param obj
     * @param sendMessage true, if changed value should be sent with listener
	 * @see DbFieldValues#getInternValue()
	 */
    public void setInternValue(Object obj, boolean sendMessage) {
        // Returning to the initial value updates the current value only if it differs, and posts
        // only for non-mandatory fields when asked. Example: initial 5 and current 7; setting 5
        // makes current 5 without flagging a change. Any other value becomes current and is either
        // posted, which flags an enabled field, or only flagged as changed.
        if (UtilFunctions.objectsEqual(obj, getInitialValue())) {
            if (!UtilFunctions.objectsEqual(obj, getCurrentValue())) {
                setCurrentValue(obj);
                if (!mandatoryField && sendMessage) {
                    postChanges();
                }
            }
            if (getInitialValue() != null || obj == null) {
				setDataChanged(false);
			}
            return;
        }
        setCurrentValue(obj);
        if (sendMessage) {
            postChanges();
        } else {
            setDataChanged(true);
		}
    }
	
	/**
	 * aktualisiert die column anhand werte im field
	 * @param rs ResultSet
	 */
	protected void updateResultSet(JJResultSet rs) throws SQLException{
		// Writes this field's value into the current row, then reads the column back and loads it
		// with setValue, so the stored value becomes the new initial value. Combo boxes and check
		// boxes write their int value, or a string when getIntValue gives -333.
		switch (componentTyp) {
			case COMBOBOX:
            case CHECKBOX:
                int ownValue = getIntValue();
                if (ownValue == -333) {
                    Object obj = getValue();
                    if (obj instanceof DataObject) {
                        rs.updateString(getColumnName(), ((DataObject) obj).getValueString());
                    } else {
					rs.updateString(getColumnName(), obj != null ? obj.toString() : EMPTY);
                    }
                } else {
                    // With only bitWert set, the column is a bit field and only that bit changes.
                    // Example: bitWert 4, stored 6 and box cleared gives 6 & ~4 = 2; stored 2 and
                    // box set gives 2 | 4 = 6. Otherwise the stored value is kept.
                    if (getNotBitWert() == 0 && getBitWert() != 0) {
                        /*
                         * In der Datenbank wird ein Bitfeld gespeichert, das an der angegebenen
                         * BitWert Stelle sich verhalten soll. (ODER-Verknüpfung)
                         */
                        int columnValue = rs.getInt(getColumnName());
                        // wenn gespeichertes Bit auf 1, ownValue auf 0
                        if ((columnValue & getBitWert()) != 0 && ownValue == 0) {
						ownValue = columnValue & ~getBitWert();
                        // wenn gespeichertes Bit auf 0, ownValue auf 1
                        } else if ((columnValue & getBitWert()) == 0 && ownValue != 0) {
						ownValue = columnValue | getBitWert();
                        // Sonst, ownValue bleibt unter den bedingungen auf dem alten Wert
                        } else {
                            ownValue = columnValue;
					}
					} else if (getBitWert() == 0 && getNotBitWert() != 0) {
                        // With only notBitWert set, the stored bits inside that mask are added to
                        // the own value: stored 53, mask 48 and own value 3 give 3 + 48 = 51.
                        ownValue += rs.getInt(getColumnName()) & getNotBitWert();
                	}
                    rs.updateInt(getColumnName(), ownValue);
                }
				break;
			case TEXTFIELD:
            case TEXT_BUTTON_FIELD:
                // Formatted fields write their parsed object. Otherwise a DataObject writes its
                // key, or its value string when the key is -333, and plain text is written as a
                // string.
                if (getTextField() instanceof JFormattedTextField) {
                    Object obj = getValue();
                    rs.updateObject(getColumnName(), obj);
                } else {
                    if (getCurrentValue() instanceof DataObject) {
                        if (-333 != ((DataObject) getCurrentValue()).key) {
                            rs.updateInt(getColumnName(), ((DataObject) getCurrentValue()).key);
                    } else {
                            rs.updateString(getColumnName(), ((DataObject) getCurrentValue()).getValueString());
                        }
				} else {
                        rs.updateString(getColumnName(), getStringValue());
				}
				}
                break;
            case DROPDOWN_FIELD:
            	if (getCurrentValue() instanceof DataObject) {
                    if (-333 != ((DataObject) getCurrentValue()).key) {
                        rs.updateInt(getColumnName(), ((DataObject) getCurrentValue()).key);
            		} else {
                        rs.updateString(getColumnName(), ((DataObject) getCurrentValue()).getValueString());
            	}
            	} else {
                    rs.updateString(getColumnName(), getStringValue());
            	}
            	break;
            case TEXTAREA:
            case TEXTAREA_WITHOUT_LABEL:
                rs.updateString(getColumnName(), getTextArea().getText());
                break;
        }
        Object neuerWert = rs.getObject(getColumnName());
        setValue(neuerWert);
		setDataChanged(false);
	}

	public boolean isValueChanged() {
		// Without a table nothing counts as changed. A field with no change flag that is disabled,
		// or not editable and neither a check box nor a text-button field, is reported unchanged
		// without comparing.
		if (dbTableName == null) {
			return false; //some times, there may be no db table active
		}
		if (!isDataChanged() &&	(!isEnabled() ||
            !isEditable() && (componentTyp != CHECKBOX && componentTyp != TEXT_BUTTON_FIELD))) {
            return false;
        }
		switch (componentTyp) {
		case COMBOBOX:
            // A string initial value is resolved through the provider before comparing with the
            // selection. Otherwise, with notBitWert set, the selection is rebuilt as a full column
            // value: initial 51, mask 48 and selected key 3 give 48 + 3 = 51, so nothing changed.
            if (getInitialValue() instanceof String && fieldValues != null) {
				return !UtilFunctions.objectsEqual(getComboBox().getSelectedItem(), 
                        fieldValues.findDataObject(getInitialValue().toString(), true));
			} else {
			Object obj = getComboBox().getSelectedItem();
			if (getNotBitWert() != 0 && obj instanceof DataObject) {
                    int otherBits = 0;
                    if (getInitialValue() != null) {
					otherBits = ((Number) getInitialValue()).intValue() & getNotBitWert();
				}
					obj = new Integer(otherBits + ((DataObject) obj).key);
				}
				return !UtilFunctions.objectsEqual(obj, getInitialValue());
			}
			case TEXTAREA:
            case TEXTAREA_WITHOUT_LABEL:
				return !UtilFunctions.objectsEqual(getTextArea().getText(), getInitialValue());
			case  TEXT_BUTTON_FIELD:
            // A pending provider edit is flushed through focusLost before comparing, so typed but
            // unconfirmed text counts.
            if (fieldValues!=null && fieldValues.hasFocus()) {
                fieldValues.focusLost(null);
            }
            // no break
		case TEXTFIELD:
				// Editable fields compare getValue with the initial value. When nothing was loaded
				// but a default exists, a value equal to the default is not a change. Read-only
				// fields rely on the change flag.
				if (getTextField().isEditable() || 
						(tbf!=null && tbf.getButton().isEnabled()) ) {
					boolean simpleChange = !UtilFunctions.objectsEqual(getValue(), getInitialValue());
					if (simpleChange && getDefaultObject() != null && getInitialValue() == null) {
						simpleChange = !UtilFunctions.objectsEqual(getValue(), getDefaultObject());
					}
					return simpleChange;
				}
				return isDataChanged();
			case CHECKBOX:
				// A numeric initial value is decoded as in setValue: with notBitWert, getIntValue
				// is compared with the whole number; otherwise the number is masked with bitWert.
				// A missing initial value counts as cleared.
				boolean compareValue = false;
				if (getInitialValue() != null) {
                    if (getInitialValue() instanceof Number) {
                    int val = ((Number) getInitialValue()).intValue();
						if (getNotBitWert() != 0) {
                        return val != getIntValue();
						}
                        if (getBitWert() != 0) {
                        val = val & getBitWert();
                        }
					compareValue = val != 0;
                    } else if (getInitialValue() instanceof Boolean) {
                        compareValue = ((Boolean) getInitialValue()).booleanValue();
                    }
				}
				return compareValue != chb.isSelected();
			 }
            // Other types fall back to the change flag.
            return isDataChanged();
	}

	/**
	 * Only focus loss is handled.
	 */
	public void focusGained(FocusEvent event) {
	}

    /*
     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
     * Bei textfields wird das editieren eines values überwacht. Wenn
     * solche stattgefunden haben, wird demnach ein value changed gesetzt.
     */
	public void focusLost( FocusEvent event ) {
        // Restricted fields ignore focus loss. A null event, as isValueChanged sends through the
        // provider, uses the value component as source.
        if ((getComponentState() & (NOTHING_EDITABLE | NOT_EDITABLE | DISABLED)) != 0) {
			return;
		}
		Object source = ( event == null ? null : event.getSource() );
        if (source == null) {
			source = getValueComponent();
                    }
        Object wert;
		// Formatted fields commit their text first; a parse error keeps the previous value, and
		// empty text clears it. Long values below minValue become the default object, or minValue
		// when there is none, and values above maxValue become maxValue. With min 0 and max 10, 15
		// becomes 10 and -3 becomes 0.
		if( source instanceof JFormattedTextField ){
            // Es wird überprüft, ob der String dem Objekt entspricht, damit nicht unter dem value
            // rumgesprungen wird (zur Fehlervermeidung)
			try { ((JFormattedTextField) getTextField()).commitEdit(); } catch (ParseException e) { }
            String str = getStringValue();
            if (str.length() == 0) {
                ((JFormattedTextField) getTextField()).setValue(null);
			}
            wert = ((JFormattedTextField) getTextField()).getValue();
            if (wert instanceof Long) {
                Long lng = (Long) wert;
                if (lng.compareTo(minValue) < 0){
                    if(getDefaultObject()!=null) {
						wert=getDefaultObject();
					} else {
						wert=minValue;
					}
                } else if (maxValue != null && lng.compareTo(maxValue) > 0) {
                    wert = maxValue;
                }
            }
        } else if( source instanceof JTextComponent ) {
            wert = ((JTextComponent)source).getText();
		}
		else if( source instanceof JTextArea ){
			wert = ((JTextArea)source).getText();
        } else {
            wert = null;
        }
		// A change is posted only when the value differs from the current value. For formatted
		// fields a null value also counts, so clearing the text is posted.
		if( (wert != null || source instanceof JFormattedTextField)
               && !UtilFunctions.objectsEqual(wert,getCurrentValue()) ){
		    setCurrentValue(wert);
            postChanges();
		}
    }

    /**
     * The change flag is set only for enabled fields. Then slaves, the image label, the change
     * listener and the dependent handler run in that order. The handler receives a DataObject's
     * key as an Integer, otherwise the raw value, and its exceptions are reported, not thrown.
     */
    protected void postChanges() {
        if (isEnabled()) {
            setDataChanged(true);
        }
        slaveDecision();
        if (getAdditionalTypInfos() == LABEL_IMAGE) {
            modifyImageLabel(getStringValue());
        }
        if (changeListener != null) {
            changeListener.fieldValueChanged(this);
        }
        if (dependentDataHandler != null) {
            try {
                if (getCurrentValue() instanceof DataObject) {
                    dependentDataHandler.execute(Integer.valueOf(((DataObject) getCurrentValue()).key));
                } else {
                    dependentDataHandler.execute(getCurrentValue());
                }
            } catch (Exception ex) {
                HelpDeskClient.stacktraceOut(ex, "DbFieldValue", getInstance());
            }
        }
    }


	public boolean isDataChanged(){
		return dataChanged;
	}

	public Object getInitialValue(){
		return initialValue;
	}

	protected Object getCurrentValue(){
		return currentValue;
    }

    protected void setInitialFormatedStringValue(String initialFormatedStringValue) {
        this.initialFormatedStringValue = initialFormatedStringValue;
    }

	protected String getInitialFormatedStringValue(){
		return initialFormatedStringValue;
    }

    /**
     * Returns its argument so the caller can pass it straight to setValueComponent.
     */
    protected JTextField setTextField(JTextField tf) {
        this.tf = tf;
        return tf;
    }

    protected void setAdditionalTypInfos(int additionalTypInfos) {
        this.additionalTypInfos = additionalTypInfos;
    }

    protected int getAdditionalTypInfos() {
        return additionalTypInfos;
    }

    protected JComboBox setComboBox(JComboBox cob) {
		this.cob = cob;
		return cob;
    }

	public int getComponentState(){
		return state;
    }

    /**
     * will disable autofix of invalid values, for invalid values the text of this field
     * will set on empty string
     * @param suppressAutoDefault flag if the default value should not be set automatically
     */
    public void setSuppressAutoDefault(boolean suppressAutoDefault) {
        this.suppressAutoDefault = suppressAutoDefault;
    }

    protected boolean isSuppressAutoDefault() {
                return suppressAutoDefault;
        }

    protected JFormattedTextField getSecondaryDisplay() {
        return sekundaereAnzeige;
    }

	private void setValueComponent(JComponent valInputComponent){
		this.valInputComponent = valInputComponent;
	}

	public void setCustomId(String customId){
		this.customId = customId;
	}
	
	/**
	 * @return {@link #customId} value or {@link #dbTableName}.{@link #dbColumnName} if customId is null
	 */
	public String getCustomId(){
		// Example: table t and column c with no custom id give t.c.
		return this.customId == null ? dbTableName + "." + dbColumnName : customId;
	}

	protected JComponent getValueComponent(){
		return valInputComponent;
	}

	public void setDataChanged( boolean dataChanged ){
		this.dataChanged = dataChanged;
	}

	protected void setValueSet(boolean setvalue) {
		this.setvalue = setvalue;
	}

	protected boolean isValueSet(){
		return setvalue;
	}

	protected void setInstance(HelpDeskClient instance) {
		this.instance = instance;
    }

	protected HelpDeskClient getInstance(){
		return instance;
    }

	protected void setLeftComponent( JComponent leftComponent ){
		this.leftComponent = leftComponent;
    }

	public void setComponentState( int state ){
		// DISABLED or NOTHING_EDITABLE switches the effective state off. Clearing those bits later
		// does not switch it back on; that needs setEnabled.
		if( (state & ( NOTHING_EDITABLE | DISABLED ) ) != 0 ){
			setCurrentState(false);
                  }
		this.state = state;
            }

	protected void setNotBitWert(int notBitWert) {
		this.notBitWert = notBitWert;
            }

	protected int getNotBitWert(){
		return notBitWert;
            }

	protected void setBitWert(int bitWert) {
		this.bitWert = bitWert;
            }

	protected int getBitWert(){
		return bitWert;
            }

	protected void setDefaultObject(Object defaultObj) {
		this.defaultObj = defaultObj;
            }

	protected Object getDefaultObject(){
		return defaultObj;
            }

	protected void setColumnName(String dbColumnName) {
		this.dbColumnName = dbColumnName;
            }

	public void setDependentHandler( DataEditHandler dh ){
		this.dependentDataHandler = dh;
	}
	
	public void setChangeListener( DbFieldValueChangeListener cl ){
		this.changeListener = cl;
	}
	
	protected void setRightComponent(JComponent rightComponent) {
		this.rightComponent = rightComponent;
	}

	protected void setSlaves(DbFieldValues[] slaves) {
		this.slaves = slaves;
	}

	protected DbFieldValues[] getSlaves() {
		return slaves;
	}

	protected void setCompareType(boolean seroCompare) {
		this.seroCompare = seroCompare;
	}

	protected boolean getCompareType() {
		return seroCompare;
	}

	protected void setCurrentState(boolean currentState) {
        this.currentState = currentState;
	}

    protected boolean isCurrentState() {
		return currentState;
    }

	public void addAdditionalButton( AbstractButton button ){
		this.button = button;
	}
	
	public AbstractButton getAdditionalButton(){
		return this.button;
	}

	/**
	 * Links the provider to this field; for a plain TEXTFIELD the text also becomes read-only.
	 */
	public void prepareForUse( FieldValueProvider valueProvider ){
		valueProvider.setField(this);
		if(this.getFieldTyp() == TEXTFIELD) {
			getTextField().setEditable(false);
		}
	}

	protected TextAreaImplementierung setTextArea(TextAreaImplementierung ta) {
		this.ta = ta;
		return ta;
	}

	protected TextAreaImplementierung getTextArea() {
		return ta;
	}
	
	public static DbFieldValues getDisplayField( String labelText, boolean translate ){
        // Builds a label and text field without a column, translating the label when asked. It is
        // then marked NOT_EDITABLE and given a small empty border.
        DbFieldValues dfv = DbFieldValuesFactory.createDbFieldValues(
				translate?HelpDeskClient.getTranslation(labelText):labelText, -1, TEXTFIELD, null,
                null);
        dfv.setComponentState(DbFieldValues.NOT_EDITABLE);
        dfv.getTextField().setBorder(new EmptyBorder(2, 2, 2, 0));
        return dfv;
	}

    /**
     * get a date component with a date with setted calender format
     * 
     * @param labelText the label text
     * @param dateKalenderFormat the calender format
     * @param datetimeFormatedField true > date and time, false > date only
     * @return a new DbFieldValues component
     */
    public static DbFieldValues getDateFormatedField(String labelText, int dateKalenderFormat,
            boolean datetimeFormatedField, boolean pastValues) {
        // Picks the date-and-time or date-only client format and builds a text-button field with a
        // provider made from the calendar format and past-values flag. The text field is sized to
        // fit the formatted reference date.
        Format f = datetimeFormatedField ? HelpDeskClient
                .getFormatInstance(8) : HelpDeskClient
                .getFormatInstance(2);
        DbFieldValues dfv = DbFieldValuesFactory
                .createDbFieldValues(labelText, -1, TEXT_BUTTON_FIELD, new FieldValueProvider(dateKalenderFormat, pastValues), f);
        ComponentAdjustment.setFieldLength(dfv.getTextField(), dfv.getFormat().format(UtilFunctions.getReferenzDate()));
        return dfv;
    }

	public void setFormatedDate(Date date){
		// Formats the date and parses it back, so the field holds only what the format keeps; a
		// date-only format drops the time. The field must be a formatted text field, and any
		// exception leaves its value unset.
		try {
		JFormattedTextField field ;
		if (getTextField() != null) {
			field = (JFormattedTextField) getTextField();
		} else {
			field = (JFormattedTextField) tbf.getField();
		}
		String str;
		try {
				str = format.format(date);
				field.setValue(format.parseObject(str));
			}
			catch (Exception e) {
		}
			}
			catch (Exception e) {
			}
    }

    /**
     * Time definition with intervall of one minute (hh:mm)<br>
     * 
     * @param dbCol the db table and column name
     * @param instance the HelpDeskClient object
     * @return FieldValues object
     */
    public static DbFieldValues getMinuteField(String[] dbCol, HelpDeskClient instance) {
        // The right component is replaced by a wrapper of the text field and a format hint label,
        // which is also kept as the second label.
        DbFieldValues feld = DbFieldValuesFactory.createDbFieldValues(0, dbCol, instance, null,
                TEXTFIELD, null);
        feld.setFormat(HelpDeskClient.getFormatInstance(16));
        ComponentAdjustment.setFieldLength(feld.getTextField(), " 00:00 ");
        feld.setRightComponent(new LayoutComponent(feld.getTextField(), feld.labTwo = new JLabel(
                "Format \"hh:mm\""), false));
        return feld;
	}

	public void setCharCount(int charCount){
		this.charCount = charCount;
	}

	public TextButtonField getTextButtonField(){
		return this.tbf;
    }

    private static void setComboboxMinimumSize(JComboBox combo) {
    	// Computed once from the first combo box: its minimum size with the width capped at one
    	// eighth of the screen width, for example 240 pixels on a 1920-pixel screen. Every combo
    	// box then gets this size.
    	if(minComboboxSize==null) {
        Dimension dim = combo.getMinimumSize();
        int screenWidth = SizesAndPositionFunctions.getScreenSize().width;
        if (dim.width > screenWidth / 8) {
            dim.width = screenWidth / 8;
        }
        	minComboboxSize=dim;
        }
        combo.setMinimumSize(minComboboxSize);
    }

	public DbFieldValues getField() {
		return this;
	}
}
