/*
 * Applies server-sent properties to a HelpDeskClient: a close command closes the client, an
 * auto-process error opens one message box, and the LostConnection flag switches between
 * lost-connection and reconnect handling. The handler also listens for that box's button.
 */
package inet;

import com.inet.helpdesk.components.UserBlockBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JOptionPane;

public class ServerMessageHandler implements ActionListener {

	private static final String SESSION_CLOSE_COMMAND = "SESSION_CLOSE_COMMAND";

	protected static final String AUTO_PROCESS_ERROR_MESSAGE = "AUTO_PROCESS_ERROR_MESSAGE";

	private UserBlockBox mainProblemBox;
	
	private boolean lostConnection = false;

	protected ServerMessageHandler() {
	}

	public void checkInformations(HelpDeskClient instance, Properties serverInformations) throws SQLException {
		// Checks run in order and the first two return early, so a close command wins over an
		// error report.
		if(SESSION_CLOSE_COMMAND.equals(serverInformations.getProperty(SESSION_CLOSE_COMMAND))) {
			instance.applicationClose(false);
			return;
		}
		
		if(AUTO_PROCESS_ERROR_MESSAGE.equals(serverInformations.getProperty(AUTO_PROCESS_ERROR_MESSAGE))) {
			// Only one box exists at a time; repeated error reports while it is open are ignored.
			if(mainProblemBox == null) {
				mainProblemBox = new UserBlockBox(instance.getFrame(), this, HelpDeskClient.getTranslation("msgServerError"),
						HelpDeskClient.getTranslation("Fehler"), JOptionPane.YES_OPTION, new Object[]{"OK"}, instance.getIconified());
			}
			return;
		}
		
		if("true".equals(serverInformations.getProperty("LostConnection"))) {
			this.lostConnection = true;
			instance.handleConnectionLost();
			
			throw new SQLException("Server without database connetion!");
		}
		else if(this.lostConnection) {
			this.lostConnection = false;
			instance.handleReconnect();
		}
	}

	protected boolean problemShowing() {
		return mainProblemBox != null;
	}

	public void removeProblemBox() {
		if(mainProblemBox != null) {
			mainProblemBox.removeBox();
			mainProblemBox = null;
		}
	}

	protected void noticeWindowActivated() {
		if(mainProblemBox != null) {
			mainProblemBox.noticeWindowActivated();
		}
	}

	public void actionPerformed(ActionEvent e) {
		mainProblemBox.removeBox();
	}
}
