/*
 * Holds one incoming user message parsed from a semicolon-separated string, and for the first
 * message it drives a modal dialog that lists messages, shows the selected text and lets the user
 * reply to the sender. initMessageDlg starts a thread whose run either builds and shows the dialog
 * when none exists, or waits and then closes an existing one. addMessage appends further messages
 * to the same list. The reply button toggles between a read-only view and an editable quoted
 * reply, and the second click sends the text and marks the entry with a result icon.
 */
package com.inet.helpdesk.components;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.SQLException;
import java.text.Format;
import java.util.Date;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialogbox, die Nachrichten anderer Benutzer anzeigt und
 * eine Antwort an den jeweiligen Absender erm&ouml;glicht.
 * 
 */

public class MessageOrCloseBox implements ActionListener, Runnable,
                                          ListSelectionListener
{
    /**
     * In the message dialog the list fills column 0 across both rows and the text spans columns 1
     * to 3. The reply and close buttons sit in columns 2 and 3 of the second row.
     */
    static final double[] COLUMNS_MSGS = {TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED};
    static final double[] COLUMNS = {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED};
    static final double[] ROWS = {TableLayout.FILL, TableLayout.PREFERRED};
    
    private HelpDeskClient clientInstanz = null;
    private Frame parent;
    private JDialog dlg;
    private JList list;
	private TextAreaImplementierung messageText;
	private JButton ok;
	private JButton answerAndSend;
	private JPanel messagePanel;
	private static int kontrollCounter = 0;
	/**
	 * True while the selected message is shown read-only, and false while a reply is being edited.
	 */
	private boolean answerState = true;
	
	private int senderSession;
	private int orderNr;
	private int msgTyp;
	private long sendTime;
	private String displayNameSender;
	private String message;
	
	/**
	 * The format is static, shared by all instances and created on the first dialog build.
	 * toString depends on it, so it must be set before any entry is rendered.
	 */
	private static Format zeitFormat;
	private ImageIcon stateIcon;
	
	/**
	 * Konstruiert ein Objekt:
	 * SenderSession;OrderNr;MsgTyp;Sendezeit;Sendername;Nachricht
	 * @param data Die Nachricht im beschriebenen Stringformat
	 */
	public MessageOrCloseBox(final String data) {
	    // Example: "7;42;1;5000;Sender;Hi;all" gives session 7, order 42, type 1, time 5000,
	    // sender "Sender" and message "Hi;all", because the message is everything after the fifth
	    // semicolon. With fewer than five semicolons indexOf returns -1 and substring throws, and
	    // a non-numeric field throws NumberFormatException.
	    int firstIndex = data.indexOf(';');
	    int secondIndex = data.indexOf(';', firstIndex+1);
	    int thirdIndex = data.indexOf(';', secondIndex+1);
	    int fourthIndex = data.indexOf(';', thirdIndex+1);
	    int fifthIndex = data.indexOf(';', fourthIndex+1);
	    
	    senderSession = Integer.parseInt(data.substring(0, firstIndex));
	    orderNr = Integer.parseInt(data.substring(firstIndex+1, secondIndex));
	    msgTyp = Integer.parseInt(data.substring(secondIndex+1, thirdIndex));
	    sendTime = Long.parseLong(data.substring(thirdIndex+1, fourthIndex));
	    displayNameSender = data.substring(fourthIndex+1, fifthIndex);
	    message = data.substring(fifthIndex+1);
	    stateIcon = ResourceCache.getResourceImage("leer16x16.gif");
	}
	
	/**
	 * Hauptmethode f&uuml;r die Initialisierung der Messagedialogbox.
	 * Die Dialogbox wird in einem eigenen Thread angezeigt.
	 * @param clientInstanz Die Clientinstanz, die f&uuml;r den Ablauf verantwortlich ist
	 */
	public void initMessageDlg(final HelpDeskClient clientInstanz){
	    this.clientInstanz = clientInstanz;
	    if(parent == null) {
	        parent = clientInstanz.getFrame();
	    }
		kontrollCounter++;	
		// If this is called again while the dialog exists, run takes the timed-close branch
		// instead of building a second dialog.
		new Thread(this).start();
	}
	
	/**
	 * Baut die Dialogbox mit der Nachrichtenliste, dem Nachrichtentext
	 * und den Buttons auf und zeigt sie an.
	 */
	private void showMessageAndAnswerDlg() {
	    if(zeitFormat == null){
			zeitFormat = HelpDeskClient.getFormatInstance(5);
		}
		
		// The dialog is modal, so the setVisible at the end blocks this worker thread until the
		// dialog is closed.
		dlg = new JDialog(parent, HelpDeskClient.getTranslation("Benachrichtigung"), true);
		messagePanel = (JPanel)dlg.getContentPane();
		
		TableLayout tl = new TableLayout(COLUMNS_MSGS, ROWS);
		tl.setVGap(10);
		tl.setHGap(10);
		messagePanel.setLayout(tl);
		messagePanel.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
		
		messageText = new TextAreaImplementierung(0);
		messageText.setEditable(false);
		messagePanel.add(messageText, "1,0,3,0");
		
		Vector<MessageOrCloseBox> msgs = new Vector<MessageOrCloseBox>();
		msgs.addElement(this);
		list = new JList(new SharedListModel(msgs));
		list.addListSelectionListener(this);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new MessageRenderer());
		messagePanel.add(new JScrollPane(list), "0,0,0,1");
		
		ok = new JButton(HelpDeskClient.getTranslation("Schließen"));
		ok.addActionListener(this);
		messagePanel.add(ok, "3,1");
		
		answerAndSend = new JButton(HelpDeskClient.getTranslation("EmailUser"));
		answerAndSend.addActionListener(this);
		messagePanel.add(answerAndSend, "2,1");
		
		FontMetrics fontMetrics = ok.getFontMetrics(ok.getFont());
		// The width is 1.5 times the pixel width of a fixed sample sentence and the height is half
		// the width. For example, a 400-pixel sentence gives a 600 by 300 dialog.
		int len = 3 * fontMetrics.stringWidth("- Wenn Sie nicht reagieren, wird nach 1 min. die Bearbeitung freigegeben.")/2;
		allgDlgAction(len, len/2, false);
		// Selecting index 0 fires valueChanged, which fills the text area with the first message.
		list.setSelectedIndex(0);
		ComponentFocusator.assureFocusation(dlg, ok);
		dlg.setVisible(true);
	}
	
	/**
	 * list is created only in showMessageAndAnswerDlg, so this must be called on the instance
	 * whose dialog has been built.
	 */
	public void addMessage(MessageOrCloseBox newMessage) {
		((SharedListModel)list.getModel()).addElement(newMessage);
	}
	
	/**
	 * Wird hier <B><I>true</I></B> geliefert, so ist das Dlg-Objekt
	 * nicht mehr n&ouml;tig, weil es komplett abgearbeitet wurde.
	 * 
	 * @return boolean true, wenn das Objekt abgearbeitet wurde
	 */
	public boolean isClosed(){
	    return dlg == null;
	}
	
	private void allgDlgAction(int width, int height, boolean showForced){
		// A width of 100 or less, or a height of 50 or less, falls back to pack.
		if(width>100 && height>50) {
			Dimension dim = new Dimension(width, height);
			dlg.setMinimumSize(dim);
			dlg.setPreferredSize(dim);
			dlg.setSize(dim);
		}else 
			dlg.pack();
		
		SizesAndPositionFunctions.setRelativeLocation(parent, dlg);
		// Bringing the windows to the front is skipped for operating system code 2 unless
		// showForced is true.
		if(!HelpDeskClient.isOperatingSystem(2) || showForced){
			parent.toFront();
			dlg.toFront();
		}
		
		// Closing through the window frame goes through cleanUp, so dlg becomes null and isClosed
		// turns true.
		dlg.addWindowListener(new WindowAdapter(){
		    public void windowClosing(WindowEvent e){
		        cleanUp();
		        super.windowClosing(e);
		    }
		});
	}
	
	private void cleanUp(){
	    JDialog d;
	    // dlg is swapped to null under the lock, so only one of the closing paths, the timer
	    // thread or the UI, hides and disposes the dialog.
	    synchronized(this) {
	        d = dlg;
	        dlg = null;
	    }
	    if(d != null) {
	        d.setVisible(false);
	        d.dispose();
	    }
	}
	
	/**
	 * Zeigt beim ersten Lauf die Dialogbox an. Existiert die Dialogbox
	 * bereits, wird nach einer Wartezeit geschlossen.
	 */
	public void run(){
		if(dlg == null) {
			showMessageAndAnswerDlg();
		}else {
		    try {
		        // Wartezeit: 60 Sekunden abzüglich der doppelten seit dem Senden
		        // vergangenen Zeit; liegt sie nicht zwischen 10 und 59 Sekunden,
		        // werden 30 Sekunden gewartet.
		        long differenz = System.currentTimeMillis()-sendTime;
		        // For a message sent 10 s ago this gives 60000 - 20000 = 40000 ms. A message sent
		        // 30 s ago gives 0, which is below the range and becomes 30000. A future send time
		        // makes differenz negative and toSleep greater than 59000, which also becomes
		        // 30000.
		        long toSleep = 60000L-(2*differenz);
		        if(toSleep < 10000L || toSleep > 59000L) {
		        	toSleep = 30000L;
		        }
		        Thread.sleep(toSleep);
		    }
		    catch (Exception ex) {
		    	ex.printStackTrace();
		    }
			if(dlg != null) {
				cleanUp();
			}
		}
	}
	
	public void valueChanged(final ListSelectionEvent evt) {
		// In reply mode, selecting another entry drops the reply and returns to the read-only
		// layout showing the new selection.
		if(answerState) {
			MessageOrCloseBox aMessage = (MessageOrCloseBox)list.getSelectedValue();
			messageText.setText(aMessage.message);
		}else {
			answerState = true;
			changePanel(answerState);
		}
	}
	
	private void changePanel(final boolean toAnswerLayout) {
		answerAndSend.setText(HelpDeskClient.getTranslation(toAnswerLayout ? "EmailUser" : "Senden"));
		MessageOrCloseBox aMessage = (MessageOrCloseBox)list.getSelectedValue();
		String text;
		
		if(toAnswerLayout) {
			text = aMessage.message;
		}else {
			// For example, the message "a\nb" becomes "\n\n> a\n> b", which leaves an empty first
			// line for the reply above the quote.
			StringBuilder buf = new StringBuilder();
			buf.append("\n");
			BufferedReader reader = new BufferedReader(new StringReader(aMessage.message));
			try {
				String line;
				while((line=reader.readLine())!= null)
					buf.append("\n> ").append(line);
			}catch (final Exception ex) {
				ex.printStackTrace();
			}
		
			text = buf.toString();
		}
		
		messageText.setText(text);
		messageText.setEditable(!toAnswerLayout);
		if(!toAnswerLayout) {
			messageText.getComponent().requestFocusInWindow();
			messageText.getComponent().setSelectionStart(0);
		}
		
		messagePanel.invalidate();
		messagePanel.validate();
	}

	/**
	 * Der Antwort-Button wechselt zwischen Anzeige und Antwort und
	 * sendet dabei die Antwort; jeder andere Button schlie&szlig;t die Dialogbox.
	 */
	public void actionPerformed(final ActionEvent evt){
		if(evt.getSource() == answerAndSend) {
			// The first click switches to reply mode. The second click switches back, sends the
			// edited text and then restores the read-only view.
			answerState = !answerState;
			if(answerState) {
				senden();
			}
			changePanel(answerState);
		}else {
			cleanUp();
		}
	}
	
	private void senden(){
		// The reply goes to the selected entry's sender session, passed as a string in parameter
		// 6, and that entry need not be this object.
		MessageOrCloseBox aMessage = (MessageOrCloseBox)list.getSelectedValue();
		CommandHandler.PreparedStatementWrapper pst = null;
		int result = 0;
		
		try {
			pst = clientInstanz.getCommandHandler().getPreparedStatement("HDS", "MultiMessage", 
			      6, false);
			pst.setInt(1, clientInstanz.getSessionID());
			pst.setInt(2, 1);
			pst.setString(3, clientInstanz.getUserDisplayName());
			pst.setLong(4, System.currentTimeMillis());
			pst.setString(5, messageText.getText());
			pst.setString(6, String.valueOf(aMessage.senderSession));
			result = pst.executeUpdate();	
		}
		catch (final SQLException e) {
			HelpDeskClient.stacktraceOut(e, "MessageOrCloseBox", clientInstanz);
		}
		finally {
			try {
				pst.close();
			}
			catch (Throwable e){
			}
		}
		
		// A result of 0, which also follows an SQLException, marks the entry with delete_16.gif,
		// and any other row count marks it with ticket_close_16.gif.
		if(result == 0) {
			aMessage.stateIcon = ResourceCache.getResourceImage("delete_16.gif");
		}else {
			aMessage.stateIcon = ResourceCache.getResourceImage("ticket_close_16.gif");
		}
		list.repaint();
	}
	
	public int getOrder() {
		return orderNr;
	}
	
	public int getSession() {
		return senderSession;
	}
	
	public int getTyp() {
		return msgTyp;
	}
	
	public long getCreateTime() {
		return sendTime;
	}
	
	public String getProducer() {
		return displayNameSender;
	}
	
	public String getMessage() {
		return message;
	}
	
	private ImageIcon getStateIcon() {
		return stateIcon;
	}
	
	public String toString(){
		return displayNameSender + " (" + zeitFormat.format(new Date(sendTime)) + ')';
	}
	
	public class MessageRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Renderer-Implementation f&uuml;r die Liste der Nachrichten.
		 * 
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index,boolean isSelected,boolean cellHasFocus){
			// Values that are not messages get no renderer component.
			if(!(value instanceof MessageOrCloseBox)) 
				return null;
			
			MessageOrCloseBox msg = (MessageOrCloseBox)value;
			// The label text comes from toString, which gives the sender name and the formatted
			// send time.
			JLabel lab = (JLabel)super.getListCellRendererComponent(list, msg.toString(), index, isSelected, cellHasFocus);
			lab.setIcon(msg.getStateIcon());
			
			return lab;
		}
	}
}
