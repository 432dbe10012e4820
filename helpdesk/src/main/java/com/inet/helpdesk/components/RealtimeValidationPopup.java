/*
 * Watches one text component or combo box and shows a small popup below it. The popup either
 * reports invalid or incomplete input or shows how typed text will be reinterpreted. Document
 * edits, combo actions and focus gain all lead to checkContent, which reads the current value and
 * parses and reformats it with the field's Format, trying fallback number or date formats first.
 * It can also require that a configured class be built from the text. The result decides the
 * background colour and which popup shows; isPopupError must be set before showPopup because
 * encapsulateInHtml reads it to choose the wording.
 */
package com.inet.helpdesk.components;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.FormatInputVerifier;
import com.inet.helpdesk.db.NumberRange;

import inet.HelpDeskClient;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.DateFormatter;
import javax.swing.text.InternationalFormatter;
import javax.swing.text.JTextComponent;
import javax.swing.text.NumberFormatter;

/**
 * One instance is registered as every kind of listener it needs, and the Timer also reports to
 * actionPerformed, so one handler covers both combo selections and the popup timeout.
 */
public class RealtimeValidationPopup implements DocumentListener , ActionListener, FocusListener, PopupMenuListener {

	private JComponent component;
	/**
	 * Set true by showErrorPopup and showIncompletePopup and reset only when a check in
	 * checkContent succeeds; the empty-input path leaves it unchanged.
	 */
	private boolean isPopupError;
	/**
	 * Fires once after 5 s with the Timer as event source, which actionPerformed turns into
	 * hidePopup; showPopup restarts it so the popup stays 5 s after the latest update.
	 */
	private Timer timer;

	private Popup popup;
	private JLabel popupLabel;
	private JPanel popupPanel;
	private boolean isPopupVisible;
	private Point popupLocation;

	/**
	 * Optional combo box that wraps the text component; getValue may report its selected item
	 * instead of the raw text.
	 */
	private JComboBox surroundingBox;

	/**
	 * Set only through setCheckClassType; when on and classtype is non-null, checkContent requires
	 * classtype to have a public constructor taking one String that accepts the text.
	 */
	private boolean checkClassType;
	private Class<?> classtype;

	private Constructor<?> constructor;
	private Class<?>[] argTypes = { String.class };

	/**
	 * Background captured in the constructors before any recolouring; restored for empty or
	 * accepted input, on focus loss and in unregister.
	 */
	private Color originalColor;

	private static final int POPUP_DELAY_IN_MS = 5000;
	public static final Color POPUP_BGCOLOR_NORMAL = new Color(255,255,225);
	public static final Color POPUP_BGCOLOR_ERROR = UIManager.getColor("ErrorBackground");
	public static final Color POPUP_BGCOLOR_INCOMPLETE = new Color(255,227,119);
	public static final Color LAYOUT_ERROR_BACKGROUND = UIManager.getColor("ErrorBackground");

	/**
	 * Stays null with the combo-box constructor; it is read only in getInterpretedText, which
	 * checkContent reaches only for JFormattedTextField components.
	 */
	private HelpDeskClient instance;

	

	/**
	 * Konstruktor
	 */
	private RealtimeValidationPopup() {

		// label und panel fuer das popup
		popupLabel = new JLabel();
		// Panel and label are built once and reused for every popup; only text and background
		// change per call.
		popupPanel = new JPanel();
		popupPanel.setOpaque(true);
		popupPanel.add(popupLabel);
		// A click on the popup closes it early and is consumed so it goes no further.
		popupPanel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				hidePopup(); 
				e.consume();
			}
		});

		popupPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.GRAY, Color.BLACK));

		timer = new Timer(POPUP_DELAY_IN_MS,this);
	}

	/**
	 * Konstruktor
	 * @param instance
	 * @param textcomponent
	 * @param surroundingCombo
	 */
	public RealtimeValidationPopup( HelpDeskClient instance, JTextComponent textcomponent, JComboBox surroundingCombo) {	
		this();
		this.instance = instance;
		// Every insert or remove in the document triggers a new check while the user types.
		textcomponent.getDocument().addDocumentListener(this);
		// With a surrounding combo, selecting an item rechecks through actionPerformed and opening
		// its list hides the popup.
		if (surroundingCombo != null) {
			surroundingCombo.addActionListener(this);
			surroundingCombo.addPopupMenuListener(this);
			this.surroundingBox = surroundingCombo;
		}
		component = textcomponent;
		component.addFocusListener(this);	
		originalColor = component.getBackground();
	}

	/**
	 * Konstruktor
	 * @param combobox
	 */
	public RealtimeValidationPopup(JComboBox combobox) {
		// A plain combo box gets no document listener; checks come only from actionPerformed and
		// focusGained.
		this();
		combobox.addActionListener(this);
		combobox.addPopupMenuListener(this);
		component = combobox;
		component.addFocusListener(this);
		originalColor = component.getBackground();
	}

	/**
	 * Ueberprueft ob ggf. ein Popup angezeigt werden soll
	 */
	private void checkContent() {
		// Calls from outside the event dispatch thread return with no effect, so every Swing
		// access below runs on that thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}

		// Password fields are never checked, so their content never appears in a popup.
		if(component instanceof JPasswordField) {
			return;
		}

		if (component instanceof JTextComponent) {
			if( ! ((JTextComponent)component).isEditable() ) {
				return;
			}
		}
		
		// A null value becomes "", which takes the reset branch below.
		Object value = getValue();
		String valueStr = value == null ? "" : value.toString();
		String textToCheck = valueStr;
		String origText = valueStr;
		
		// getLocationOnScreen, used later, needs a showing component, so hidden components must
		// leave here.
		if (!component.isShowing() || valueStr.length() == 0 
				|| (component instanceof JComboBox && ((JComboBox)component).isPopupVisible()) 
				|| valueStr.equals("-")) {
			
			if( ! component.isEnabled() ) {
				component.setBackground(  UIManager.getDefaults().getColor("TextField.disabledBackground")  );
			}
			else {
				// originale Farbe wiederherstellen
				component.setBackground(originalColor); 
			}
			
			// kein Popup anzeigen oder ggf. existierendes verstecken, weil:
			// - Komponente nicht gezeigt wird
			// - keine Eingabe
			// - ComboBox ausgeklappt
			// - Bindestrich als Eingabe 
			// diese aber wird vom Popup nicht weiter interpretiert
			hidePopup();
			return;
		}
		
		Format format = null;

		// The verifier's result is ignored; textToCheck is replaced by the text after fallback
		// parsing and range limits, so later steps judge the normalised input.
		if (component instanceof JFormattedTextField) {
			InputVerifier inputVerifier = ((JFormattedTextField)component).getInputVerifier();
			if (inputVerifier != null) {
				inputVerifier.verify(component);
			}
			JFormattedTextField.AbstractFormatter formatter = ((JFormattedTextField)component).getFormatter();
			format = determineFormat(formatter);
			textToCheck = getInterpretedText(formatter, valueStr,inputVerifier);
		}

		try {
			// Without a Format, the text is its own parse result and format output, so only the
			// class check can fail.
			Object parsedObject = format == null ? textToCheck : format.parseObject(textToCheck); // kann Exception werfen
			String formattedText = format == null ? textToCheck : format.format(parsedObject);
			
			
			if (this.checkClassType && classtype != null) {

				// This assignment changes the field itself, so later checks look up the String
				// constructor directly.
				if (classtype == Object.class) {
					// Object wird mit getSelectedItem() durch ein String zurück geliefert
					classtype = String.class;
				}
				// A missing String constructor or a constructor that rejects the text ends in the
				// catch block. With classtype Integer, "12a" makes the constructor throw and leads
				// to the error popup.
				constructor = classtype.getConstructor(argTypes);
				constructor.newInstance(textToCheck);

			}

			// keine Fehlerbehandlung, jetzt werden noch die Popups gezeigt
			isPopupError = false;
			// The input is accepted here. If the reformatted text differs from what was typed, the
			// "interpreted as" popup appears. A grouping NumberFormat in US English turns "1000"
			// into "1,000".
			component.invalidate();
			component.setBackground(originalColor);

			// Popup anzeigen wenn das Ergebnis der Formatierung (parse --> format) abweicht, 
			// so erhaelt der Benutzer ein direkt sichtbares Feedback ueber das was ihm das System "untergeschoben" hat
			if(formattedText.equals(origText)) {
				// Popup nur verstecken wenn der Text sich nicht aenderte
				hidePopup();
			}
			else {
				// Position links-unterHALB der Komponente errechnen
				Point p = component.getLocationOnScreen();
				p.y += component.getHeight();
				
				// Popup anzeigen
				showPopup(formattedText, POPUP_BGCOLOR_NORMAL, p);
				// Hintergrund wie das Popup faerben
				component.setBackground(POPUP_BGCOLOR_NORMAL);
			}
		}
		catch (Exception e ) {
			// Fehlerbehandlung. etwa: Aenderung der Hintergrundfarbe und Anzeigen eines Popups
			if( checkForIncompleteInput(format,textToCheck)) {
				// Only date formats can count as incomplete; any other failure is shown as an
				// error.
				showIncompletePopup();
			}
			else {
				showErrorPopup();
			}
		}

	}

	/**
	 * Tries every contiguous part of the date pattern as its own SimpleDateFormat, shortest first.
	 * For pattern "dd.MM.yyyy" and text "05.03", the part "dd.MM" parses and formats back to
	 * "05.03", so the input counts as incomplete. The break leaves only the inner loop, but b
	 * stays true. Non-date formats return false.
	 */
	private boolean checkForIncompleteInput(Format format, String textToCheck) {
		boolean b = false;
		if(format instanceof SimpleDateFormat) {
			SimpleDateFormat sdf = (SimpleDateFormat)format;
			String pattern = sdf.toPattern();
			// Interpretation nun fuer die Fehlermeldung

			SimpleDateFormat subsdf = null;
			String subpattern = pattern;
			for(int s = 1; s <= pattern.length(); s++) {
				for(int i = 0; i <= pattern.length()-s; i++) {

					subpattern = pattern.substring(i,i+s);
					subsdf = new SimpleDateFormat(subpattern);
					try {
						Date parsedDate = subsdf.parse(textToCheck);
						String reformated = subsdf.format(parsedDate);

						String textToCheckNoNull = textToCheck;
						String reformatedNoNull = reformated;

						// Removing every '0' lets unpadded input match. "5.3" against the
						// reformatted "05.03" gives "5.3" on both sides.
						textToCheckNoNull = textToCheckNoNull.replaceAll("0", "");
						reformatedNoNull = reformatedNoNull.replaceAll("0", "");

						if(textToCheck.equalsIgnoreCase(reformated) 
								|| textToCheckNoNull.equalsIgnoreCase(reformated)
								|| textToCheck.equalsIgnoreCase(reformatedNoNull) 
								|| textToCheckNoNull.equalsIgnoreCase(reformatedNoNull)
								) {
							b = true;
							break;
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return b;
	}

	/**
	 * Precondition: the component is showing, since getLocationOnScreen throws otherwise. Setting
	 * isPopupError first makes showPopup wrap the message in HTML instead of the "interpreted as"
	 * text.
	 */
	public void showErrorPopup() {

		// Position links-unterhalb der Komponente errechnen
		Point p = component.getLocationOnScreen();
		p.y += component.getHeight();

		isPopupError = true;

		String msg = HelpDeskClient.getTranslation("verifier.invalid_input"); 
		msg += getExtraMsg();
		showPopup(msg,POPUP_BGCOLOR_ERROR, p);

		component.setBackground(LAYOUT_ERROR_BACKGROUND);
		component.invalidate();	
	}

	/**
	 * Works the same way as showErrorPopup but with the incomplete-input message and colour, and
	 * it also counts as an error for isPopupError.
	 */
	public void showIncompletePopup() {

		// Position links-unterhalb der Komponente errechnen
		Point p = component.getLocationOnScreen();
		p.y += component.getHeight();

		isPopupError = true;

		String msg = HelpDeskClient.getTranslation("verifier.incomplete_input"); 
		msg += getExtraMsg();
		showPopup(msg,POPUP_BGCOLOR_INCOMPLETE, p);

		component.setBackground(POPUP_BGCOLOR_INCOMPLETE);
		component.invalidate();
	}

	/**
	 * Adds a hint for the expected format, or "" when the component has no recognised Format. For
	 * dates, every 'a' in the pattern is written as AM/PM, so "hh:mm a" becomes "hh:mm AM/PM".
	 */
	private String getExtraMsg() {
		Format format = null;
		if (component instanceof JFormattedTextField) {
			JFormattedTextField.AbstractFormatter formatter = ((JFormattedTextField)component).getFormatter();
			format = determineFormat(formatter);
		}
		
		
		if (format instanceof SimpleDateFormat) {
			return HelpDeskClient.getTranslation("verifier.format_must_be", new Object[] {((SimpleDateFormat)format).toPattern().replace("a", "AM/PM")}, null);
		}
		else if (format instanceof NumberFormat) {
			return HelpDeskClient.getTranslation("verifier.expected_number"); 
		}
		else if( format instanceof MinutenFormat) {
			return HelpDeskClient.getTranslation("verifier.format_must_be", new Object[] {"hh:mm"}, null);
		}
		
		return "";
	}

	/**
	 * Zeigt das popup an
	 * @param text der anzuzeigende Text (evtl. HTML)
	 * @param bgColor die Hintergrundfarbe des Popup
	 * @param loc
	 */
	private void showPopup(String text,Color bgColor,Point loc) {

		// HTML-Text verpacken
		text = encapsulateInHtml(text);

		popupLabel.setText(text);
		popupPanel.setBackground(bgColor);
		
		if(!isPopupVisible) {
			popupLocation = loc;
		}
		else {
			loc = popupLocation;
		}
		// popup anzeigen
		// an der Position loc bzw. popupLocation
		if(popup != null) {
			// An open popup is hidden before a new one is made, because each show builds a fresh
			// Popup from the factory. hidePopup also stops the timer, which is started again
			// below.
			hidePopup();
		}
		loc = SizesAndPositionFunctions.getRelativeComponentLocation(component, popupPanel);
		// The popup is owned by component and placed at the screen coordinates from
		// getRelativeComponentLocation.
		popup = PopupFactory.getSharedInstance().getPopup(component, popupPanel , loc.x , loc.y);
		
		// Popup anzeigen
		popup.show();
		isPopupVisible = true;
		
		//timer jedesmal neu starten
		if(timer.isRunning()) {
			timer.restart();
			
		}
		else {
			timer.start();
		}

	}

	/**
	 * Gibt einen String zurueck der in einem Html-Tag steckt. 
	 * Wenn es sich um eine Fehlermeldung auf Grund einer ungueltigen Eingabe handelt,
	 * so wird der Text anderenfalls sagen, dass die Eingabe "zuvor" anders gestanden habe
	 * und "jetzt" so interpretiert worden sei.
	 * @param text
	 * @return
	 */
	private String encapsulateInHtml(String text) {

		//HTML

		if(isPopupError) {
			// Error and incomplete messages get HTML tags so the JLabel renders their markup.
			// Other text goes into the translated "interpreted as" message as its argument.
			text = "<html>" + text + "</html>";
		}
		else {
			text = HelpDeskClient.getTranslation("verifier.interpreted_as", new Object[]{text} , null); 
		}
		return text;
	}

	/**
	 * Returns a String for text components, the selected item for a plain combo box, and null
	 * otherwise, which checkContent treats as empty.
	 */
	private Object getValue() {
		if (component instanceof JPasswordField) {
			return new String(((JPasswordField)component).getPassword());
		}
		else if (component instanceof JTextComponent) {
			String text = ((JTextComponent)component).getText();
			if(surroundingBox == null) {
				return text;
			}
			// For an editable surrounding combo, text that differs from the selected item's string
			// is returned, so typing wins over the selection. Otherwise the item itself is
			// returned, or "" when nothing is selected.
			Object obj = surroundingBox.getSelectedItem();
			if( component != null && surroundingBox.isEditable() && obj != null) {
				String repr = obj.toString();
				if(!repr.equals(text)) {
					return text;
				}
			}
			if( obj == null) {
				obj = "";
			}
			return obj;
		}
		else if (component instanceof JComboBox) {
			return ((JComboBox)component).getSelectedItem();
		}
		return null;
	}

	/**
	 * Called from many paths, also when nothing is visible. The popup field stays set, and
	 * showPopup hides it again before making a new one.
	 */
	public void hidePopup() {

		if (popup != null) {
			popup.hide();
		}
		isPopupVisible = false; 
		if(timer.isRunning()) {
			timer.stop();
		}
	}

	/**
	 * Takes effect with the next checkContent call.
	 */
	public void setCheckClassType(boolean checkClassType, Class<?> classtype) {
		this.checkClassType = checkClassType;
		this.classtype = classtype;
	}

	/**
	 * Removes the listeners the constructors added and restores the original background.
	 */
	public void unregister() {
		if (component instanceof JTextComponent) {
			((JTextComponent)component).getDocument().removeDocumentListener(this);
		}
		else if (component instanceof JComboBox) {
			((JComboBox)component).removeActionListener(this);
			((JComboBox)component).removePopupMenuListener(this);
		}
		component.removeFocusListener(this);
		if (surroundingBox != null) {
			surroundingBox.removeActionListener(this);
			surroundingBox.removePopupMenuListener(this);
		}
		component.setBackground(originalColor);
	}

	/**
	 * NumberFormatter and DateFormatter both extend InternationalFormatter, so every branch reads
	 * the same getFormat. Other formatters give null, and checkContent then does no parsing.
	 */
	private Format determineFormat(JFormattedTextField.AbstractFormatter formatter) {

		if (formatter instanceof NumberFormatter) {
			NumberFormatter nformatter = (NumberFormatter)formatter;
			return nformatter.getFormat();
		}
		else if (formatter instanceof DateFormatter) {
			DateFormatter nformatter = (DateFormatter)formatter;
			return nformatter.getFormat();
		}
		else if (formatter instanceof InternationalFormatter) {
			InternationalFormatter nformatter = (InternationalFormatter)formatter;
			return nformatter.getFormat();
		}
		return null;
	}

	/**
	 * Number input is tried with the field's format, the client's currency format, then the shared
	 * NUMBER_FORMATS. The first successful parse is limited to the verifier's range if there is
	 * one, then formatted with the field's own format. If nothing parses, currentText is returned
	 * unchanged.
	 */
	private String getInterpretedText(JFormattedTextField.AbstractFormatter formatter, String currentText, InputVerifier inputVerifier) {

		if (formatter instanceof NumberFormatter) {
			NumberFormatter nformatter = (NumberFormatter)formatter;
			Format format = nformatter.getFormat();
			if(format instanceof NumberFormat) {
				ArrayList<Format> formats = new ArrayList<Format>();
				formats.add(format);

				Format f = instance.getCurrencyFormat();
				formats.add(f);

				formats.addAll(FormatInputVerifier.NUMBER_FORMATS);


				for(Format nformat : formats ) {
					try {
						Object parseObject = nformat.parseObject(currentText);
						if(inputVerifier instanceof FormatInputVerifier && parseObject instanceof Number) {
							Number number = (Number)parseObject;
							NumberRange range = ((FormatInputVerifier)inputVerifier).getRange();
							if(range != null) {
								parseObject = range.checkRange(number);
							}
						}
						return format.format(parseObject);
					} catch (Exception e) {
					}						
				}
			}
		}
		else if (formatter instanceof DateFormatter) {
			DateFormatter nformatter = (DateFormatter)formatter;
			Format format = nformatter.getFormat();
			if(format instanceof SimpleDateFormat) {
				// Time fallbacks are added only when the pattern has an hour letter and lowercase
				// m. "dd.MM.yyyy HH:mm" qualifies, but "dd.MM.yyyy" does not, since 'M' is
				// uppercase.
				boolean withTime = false;
				String pattern = ((SimpleDateFormat)format).toPattern();
				if( (pattern.contains("H") || pattern.contains("h") ) && pattern.contains("m") ) {
					withTime = true;
				}

				ArrayList<Format> formats = new ArrayList<Format>();
				formats.add(format);

				formats.addAll(FormatInputVerifier.DATE_FORMATS);

				if(withTime) {
					formats.addAll(FormatInputVerifier.DATETIME_FORMATS);
				}

				// setLenient(false) changes each format object in the list, including the field's
				// own format and the shared list entries.
				for(Format dateInstance : formats ) {

					((DateFormat)dateInstance).setLenient(false);

					try {
						Object parseObject = dateInstance.parseObject(currentText);

						//TODO Das ueberprueft nur ansatzweise ... Probleme beim Konvertieren
						Calendar calendar = ((DateFormat)dateInstance).getCalendar();

						if( parseObject instanceof Date && calendar != null) {
							int year = calendar.get( Calendar.YEAR );
							// A year below 100 gets the current century added and is moved back
							// 100 years if that lands more than 50 years ahead. With a current
							// year ending in 30, a parsed 95 is 65 years ahead and goes back a
							// century, while 40 stays in the current one.
							if(year < 100) {
								// Bemerkung: hoechst wahrscheinlich das Ergebnis eines unvollstaendigen Datums ("nur Jahr eingegeben")
								// (oder dass nur ein ganz komisches Datum eingegeben wurde)
								// nun wird das Datum auf das aktuelle Jahr normiert
								int currentYear;
								int delta;
								Calendar newcal = (Calendar)calendar.clone();
								Date currentDate = new Date();
								newcal.setTime( currentDate );
								currentYear = newcal.get( Calendar.YEAR );	
								int calculatedYear = (currentYear/100)*100+year;
								delta = calculatedYear - currentYear; // bei formatsanalysen wird bis auf 50 akzeptiert
								if(delta > 50) {
									calculatedYear -= 100; // turn back
								}

								calendar.set(Calendar.YEAR, calculatedYear);
								parseObject = calendar.getTime();

							}
						}

						// The result is always written in the field's own pattern, whatever format
						// parsed it.
						return format.format(parseObject);
					} catch (Exception e) {
					}
				}						
			}
		}
		else if (formatter instanceof InternationalFormatter) {
			// Other formatters, such as one using MessageFormat, get a plain round trip. If
			// parsing fails, the text comes back unchanged, and the parse in checkContent then
			// fails and reports it.
			InternationalFormatter nformatter = (InternationalFormatter)formatter;
			Format format = nformatter.getFormat();
			// sowas wie = MessageFormat
			// wird vom FormatInputVerifier nicht analysiert, deshalb primitive Maessnahme
			try {
				Object parseObject = format.parseObject(currentText);
				return format.format(parseObject);
			}
			catch (Exception e){
				return currentText;
			}
		}
		return currentText;
	}
	
	public boolean isPopupError() {
		return isPopupError;
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		checkContent();
		
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		checkContent();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		checkContent();
	}

	/**
	 * Combo selections recheck the value; any other source, in practice the Timer, hides the
	 * popup.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof JComboBox) {
			checkContent();
		}
		else {
			hidePopup();
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
		checkContent();
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Read-only text components keep their current background; all others get the original
		// colour back.
		hidePopup();
		
		if (component instanceof JTextComponent) {
			if( ! ((JTextComponent)component).isEditable() ) {
				return;
			}
		}
		component.setBackground(originalColor);
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {

	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

	}

	/**
	 * The popup is hidden while a combo list opens, and checkContent keeps it hidden while the
	 * list is open.
	 */
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		hidePopup();

	}

}
