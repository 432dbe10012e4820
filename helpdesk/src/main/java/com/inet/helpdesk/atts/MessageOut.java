package com.inet.helpdesk.atts;

import com.inet.helpdesk.HelpDeskClientSig;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * Management der Tray-Benachrichtigungen
 *
 */
public class MessageOut implements ActionListener {

	/**
	 * Tray-Icon-Bereich, im Windows ist dies der Bereich neben der Start-Leiste zB für Uhr
	 */
	private SystemTray tray;
	/** Das aktuell angezeigte Tray-Icon, wird nur dann gesetzt, wenn es Meldungen gibt
	 */
	private TrayIcon trayIcon;
	/** Popup-Menu mit der Ticket-Liste, per Rechtsklick aktiv
	 */
	private PopupMenu popup;
	/**
	 * Menu-Eintrag zum Beenden der Benachrichtigungen
	 */
	private MenuItem exitItem;
	/**
	 * Menü-Eintrag um Benachrichtigungen so zu quittieren, da\u00df sie alle nicht mehr angezeigt werden.
	 */
	private MenuItem clearItem;
	/**
	 * aktuelle Liste mit den Ticket-Infos
	 */
	private ArrayList<String[]> currentItems;

	/**
	 * Referenz auf die Hauptklasse
	 */
	private HelpDeskClientSig startClass;
	/**
	 * Flag zum Vermerken, da\u00df die Benachrichtigungen nicht mehr angezeigt werden sollen
	 */
	private boolean isclosed = false;

	/**
	 * Das Bild fr das Icon
	 */
	private Image myImage;

	public MessageOut(HelpDeskClientSig parent, Image image, ArrayList<String[]> newList) {
		myImage = image;
		startClass = parent;
		currentItems = newList;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		if (source == trayIcon){
			// The default action on the icon opens the topmost popup entry.
			execute(popup.getItem(0));
		} else if (source == this.exitItem || source == this.clearItem){
			// Exit switches notifications off for good. Clear only removes the icon until new
			// messages arrive.
			isclosed = (source == this.exitItem);
			startClass.setClearState(isclosed ? 2 : 1);
			removeTrayIcon();
		} else if (source instanceof MenuItem){
			execute((MenuItem) source);
		}
	}

	public void validateMessages() {
		// Once switched off, or when the tray is unusable, notifications are never shown again.
		if (this.isclosed) {
			return;
		}
		boolean changes = false;
		boolean newItems = false;
		// Walks backwards so that remove(i) does not shift entries that are still to be checked.
		// Index 3 holds the status: INVALID entries are dropped, and NEW or ERROR entries count as
		// news.
		for (int i = currentItems.size() - 1 ; i > -1 ; i--) {
			if ("INVALID".equals(currentItems.get(i)[3])){
				currentItems.remove(i);
				changes = true;
			} else if ("NEW".equals(currentItems.get(i)[3])
					|| "ERROR".equals(currentItems.get(i)[3])){
				newItems = true;
				changes = true;
			}
		}
		if (currentItems.size() == 0) { // keine Nachrichten mehr zu zeigen?
			if (trayIcon != null){
				removeTrayIcon();
			}
			return;
		}
		if (changes == false){
			return;
		}
		if (trayIcon == null){
			showTrayIcon();
		} else { // Systray-Icon existiert schon, also ToolTip editieren
			initShow(newItems);
		}
	}

	/**
	 * @param change true, wenn eine Benachrichtigung gezeigt werden soll
	 */
	private void initShow(boolean change) {
		int tipIndex = 0;
		if (trayIcon == null) {
			// create a action listener to listen for default action executed on the tray icon
			try {
				popup = new PopupMenu();
				popup.addSeparator();

				// Menu items
				exitItem = new MenuItem(startClass.getTranslationSig("BenachrichtiExit"));
				exitItem.addActionListener(this);
				popup.add(exitItem);
				clearItem = new MenuItem(startClass.getTranslationSig("BenachrichtiClose"));
				clearItem.addActionListener(this);
				popup.add(clearItem);

				trayIcon = new TrayIcon(myImage, getToolTip(), popup);

				trayIcon.setImageAutoSize(true);
				trayIcon.addActionListener(this);
				tray.add(trayIcon);
			} catch (AWTException e) {
				// The tray refused the icon, so notifications stay off for good.
				this.isclosed = true;
				trayIcon = null;
				System.err.println("TrayIcon could not be added.");
				return;
			}
		} else {
			trayIcon.setToolTip(getToolTip());
			// The popup holds the ticket entries first, then the separator, Exit and Clear, so the
			// last ticket entry is at count - 4. Walking backwards keeps indices valid while
			// removing. ERROR entries are always kept.
			for (int i = popup.getItemCount() - 4; i >=0 ; i--) { // vorher gelsche Tickets erkennen!
				MenuItem menItem = popup.getItem(i);
				boolean found = false;
				for (int n = 0 ; n < currentItems.size() ; n++) {
					Object[] objs = currentItems.get(n);
					if (menItem.getActionCommand().equals("ERROR") || menItem.getActionCommand().equals(objs[0])){
						found = true;
						break;
					}
				}
				if (!found){
					popup.remove(menItem);
				}
			}
		}
		StringBuffer buf = new StringBuffer();
		int counter = 0;
		// Each new entry is inserted at position 0 while the list is walked from its end, so the
		// popup ends up in list order.
		for (int i = currentItems.size() - 1 ; i > -1 ; i--) {
			String[] objs = currentItems.get(i);
			boolean toInsert = true;
			for (int n = 0 ; n < popup.getItemCount() - 3; n++) {
				MenuItem menItem = popup.getItem(n);
				if (menItem.getActionCommand().equals(objs[0]) ){
					toInsert = false;
					break;
				}
			}
			if (toInsert) { // evtl knnen werden ja mehrere gleichzeitig erzeugt
				//Bereitstellen des Menü-Eintrags im Popup-Menü
				if (counter == 0){
					tipIndex = i;
				} else {
					if(buf.length() == 0){
						buf= new StringBuffer(currentItems.get(tipIndex)[0]);
					}
					buf.append(", ").append(objs[0]);
				}
				counter++;
				MenuItem itemMenu;
				if ("ERROR".equals(objs[0])){
					itemMenu = new MenuItem(objs[1] + " " + objs[2]);
				} else {
					itemMenu = new MenuItem("#" + objs[0] + " " + objs[1]);
				}
				itemMenu.setActionCommand(objs[0]);
				itemMenu.addActionListener(this);
				popup.insert(itemMenu, 0);
			}
		}
		if (change){
			// show the notification for the first new ticket
			showTrayMessage(tipIndex, counter, buf);
		}
	}

	/**
	 * Zeigen einer Windows-Benachrichtigung
	 */
	private void showTrayMessage(int index, int counter, StringBuffer msgs) {
		String[] objs = currentItems.get(index);
		if (counter > 1){
			trayIcon.displayMessage(counter + " Messages", msgs.toString(),	TrayIcon.MessageType.INFO);
		} else {
			trayIcon.displayMessage("#" + objs[0] + " " + objs[1], objs[2],	TrayIcon.MessageType.INFO);
		}
	}


	/**
	 * @return der ToolTip mit der Anzahl der Meldungen
	 */
	private String getToolTip() {
		return "i-net HelpDesk (" + currentItems.size() + ")";
	}


	private void showTrayIcon() {
		if(tray == null){
			// Without a system tray, notifications are switched off permanently.
			if (!SystemTray.isSupported()) {
				this.isclosed = true;
				return;
			}
			tray = SystemTray.getSystemTray();
		}
		initShow(true);
	}

	private void execute(MenuItem mi) {
		popup.remove(mi);
		// Below 4 entries, only the separator and the two fixed entries are left.
		if (popup.getItemCount() < 4) { // nur noch Trennstrich und die beiden festen Einträge vorhanden
			removeTrayIcon();
		}
		// ERROR entries only disappear from the menu and open no ticket.
		if ("ERROR".equals(mi.getActionCommand()) == false){ // kein Fehler?
			startClass.showMainWindow(mi.getActionCommand());
		}
	}

	private void removeTrayIcon(){
		if (trayIcon == null){//schon entfernt?
			return;
		}
		tray.remove(trayIcon);
		// Und aufrumen...
		trayIcon = null;
		popup = null;
	}

}
