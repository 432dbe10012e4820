package srv.controller;

public class UserMessage
{
	private int senderSession;
	private int orderNr;
	private int msgTyp;
	private long sendTime;
	private String displayNameSender;
	private String message;
	
	/**
	 * Erzeugt aus den uebergebenen Daten eine Nachricht.
	 * Alle Strings sollten verifiziert sein. Ein Delimiter im Namen des Senders wird eliminiert.
	 * @param senderSession
	 * @param orderNr
	 * @param msgTyp
	 * @param sendTime
	 * @param displayNameSender nicht null, nicht leer
	 * @param message nicht null
	 */
	UserMessage(int senderSession, int orderNr, int msgTyp, long sendTime, String displayNameSender, String message)
	{
		this.senderSession = senderSession;
		this.orderNr = orderNr;
		this.msgTyp = msgTyp;
		this.sendTime = sendTime;
		// toString joins the fields with ';', so a ';' in the name would shift the fields. Only
		// the message comes last and may keep ';'.
		if (displayNameSender.indexOf(';') > -1)
		{
			displayNameSender = displayNameSender.replace(';', ',');
		}
		this.displayNameSender = displayNameSender;
		this.message = message;
	}
	
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		// Format sender;ticket;type;time;name;message, for example "7;42;1;1000;A, B;hi".
		buf.append(senderSession).append(';');
		buf.append(orderNr).append(';');
		buf.append(msgTyp).append(';');
		buf.append(sendTime).append(';');
		buf.append(displayNameSender).append(';').append((message != null) ? message : "");
		return buf.toString();
	}
}
