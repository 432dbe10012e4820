package com.inet.helpdesk.util;

import com.inet.helpdesk.core.HelpFileSupplier;
import com.inet.helpdesk.dialogs.HelpDeskDialog;

import inet.HelpDeskClient;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Hilfsinterface um mittels Addon weitere Komponenten in
 * ein HelpDeskDialog einzubinden.
 */
public interface Addon extends HelpFileSupplier
{
	/**
	 * Konstante fuer Interface call, bei dem die Daten des uebergebenen
	 *  Dialogs gespeichert wurden.
	 */
	public static final int SAVE_MESSAGE = 1;
	/**
	 * Konstante fuer Interface call, bei dem Daten in des uebergebenen
	 * Dialog neu geladen wurden.
	 */
	public static final int LOAD_MESSAGE = 2;
	/**
	 * Konstante fuer Interface call, bei dem alle Felder des uebergebenen
	 * Dialogs auf leer gesetzt werden.
	 */
	public static final int NULL_VALUE_MESSAGE = 3;
	/**
	 * Konstante fuer Interface call, bei dem der uebergebene Dialog geschlossen wird.
	 */
	public static final int CLOSE_MESSAGE = 4;

	/**
	 * Entscheidet, welcher Dialog bearbeitet wird. Wird vor den jeweiligen Daten uebergeben.
	 * @param inst Die Instanz des Programms.
	 */
	public void init(HelpDeskClient inst, HelpDeskDialog dialog, String executionParameter);

	/**
	 * Wird nach dem Aendern der Daten einer Tabelle aufgerufen.
	 * @param flag  Flag, dass bezeichnet, wie die letzte Aenderung an der Tabelle erfolge.
	 */
	public void dataChanged(int flag);

	/**
	 * Liefert den Titel fuer das Panel als String.
	 * @return Der Titel.
	 */
	public String getTitle();

	/**
	 * Liefert die Komponente, die anzuzeigen ist, und ggf. noch anzupassen. Es wird immer
	 *  eine vorhergehende init() aufgerufen.
	 * @param type Die Art des Addons. Gueltige Werte sind dabei TOOLBAR_BUTTON und TAB_DIALOG.
	 * @param image Ein Image fuer den Button.
	 * @param title Ein Titel fuer den Button.
	 * @return Die Komponente. Muss ein Button sein, wenn 'type'
	 *  TOOLBAR_BUTTON entspricht und einen Titel bzw. icon besitzen.
	 * @throws Exception 
	 */
	JComponent getComponent(int type, ImageIcon image, String title) throws Exception;

	/**
	 * Liefert einen Wert des Addons. Wird z.B. fuer Erweiterungen bei Combo-Boxen
	 *  verwendet.
	 * @param keys Die Schluessel.
	 * @return Ein Wert-
	 */
	public Object getFieldValue(String[] keys);

	/**
	 * Hier sollen Konfigurationsfehler (insb. falsche Tabellen-Dialog-Zuordnung) ueberprueft werden.
	 */
	void checkConfiguration(HelpDeskDialog dialog) throws IllegalArgumentException;

}
