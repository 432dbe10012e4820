/*
 * Supplies the English message texts for mail handling as a list resource bundle. These cover
 * sender and subject labels, names of automatic mail actions, subject keyword errors, IMAP and
 * SMTP settings validation messages, and escalation and deadline colour labels. ResourceBundle
 * lookup uses this base bundle for the name lang.EMailMsg when no locale-specific class matches,
 * and makes it the parent of the German variant, so a key that variant lacks is answered here.
 * ListResourceBundle calls getContents lazily on the first lookup and copies the pairs into its
 * own map.
 */
package lang;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle creates this class reflectively from its name, so it has to stay public
 * with its implicit no-argument constructor.
 */
public class EMailMsg extends ListResourceBundle {
	/**
	 * Returns the shared static array itself, not a copy. Every key must be a String, and a null
	 * key or value makes ListResourceBundle throw NullPointerException while it builds its map.
	 */
	public Object[][] getContents() { return contents; }
	/**
	 * Each row is a key/value pair, and if a key appeared twice, the later row would win when the
	 * map is filled. {0} marks a positional argument, for example the reserved subject keyword in
	 * err0, and LOKALE lets a caller read "en" from whichever bundle was selected.
	 */
	static final Object[][] contents = {

       {"Abs", "Sender: " },

       {"AttachmentSee","complete message in attachment "},

       {"Auto0","Automatic escalation dispatcher"},
		 
	     {"Auto1","Automatic escalation ressource"},
		 
	     {"Auto2","Authorization ressource"},
		 
	     {"Auto3","Authorization user"},
		 
	     {"Auto4","Manual escalation dispatcher"},
		 
	     {"Auto5","Manual escalation ressource"},

	     {"Auto6","Finish user"},
		 
	     {"Auto7","Follow-Up ressource"},
		 
	     {"Auto8","New Service Request dispatcher"},

	     {"Auto9","Client Mail"},

	     {"Auto10","Deadline Dispatcher"},

	     {"Auto11","Email answer to existing order ressource"},

	     {"Auto12","Deadline ressource"},

	     {"AutoTemp","New order template user"},

       {"Betreff", "Subject: "},

       {"err0", "Subject contains the key-word \"{0}\" without a valid letter-figure combination\n"},

			{"err1", "The {0} in the Subject of your Email doesn't link to a valid Ticket!"},

			{"err3", "Your Ticket is closed!\nPlease send a new mail without {0} in the subject."},

			{"err4", "Your Ticket is deleted!\nPlease send a new mail without {0} in the subject."},

	    {"IMAPtitel1","Could not to save the input data!"},

	    {"IMAPtitel2","Save changes?"},

	    {"IMAP_F1","Insert an IMAP - account!"},

		{"IMAP_F2","There is no entry far an IMAP server\n"},

	      {"IMAP_F3","Der Default Absender ist dieses IMAP Konto ein Email Rückläufer \nmit dem Default Absender wird vom Helpdesk als neuer Auftrag eingelesen!\n"},


			{"IMAP_F4","Unable to connect to the IMAP - server!\n"},

			{"IMAP_F5", "Do you want to save changes although?"},

			{"IMAP_F6", "Die Absenderangabe ist fehlerhaft!"},

	    {"IMAP_F7", "For client-option an Email is needed!"},

	    {"IMAP_F8", "Remove \"{0}\" from the account name and try again.\n"},

	    {"IMAP_F9","This Account is not accessible!\n"},


	    {"MAILtitel1","Could not to save the input data!"},

	    {"MAILtitel2","Save?"},

		{"MAIL_F1","The name of the default sender is incorrect!"},



	    {"MAIL_F2","Sie haben eine E-Mail Aktion gewählt.\nGeben Sie den Namen des SMTP Servers an!"},

	    {"MAIL_F3","Missing account or password!"},

	    {"MAIL_F4","Unable to connect to the SMTP - server!\n"},

			{"MAIL_F5","Unable to connect to the {0} - server!\n"},

			{"MAIL_F6","Save although?"},

			{"MAIL_F7","For authentification is the name of the account\nand the appropriate password requireded!"},

			{"MAILerr1","Can not accept the following addresse as reciepient for emails: "},

			{"MAILerr2","Technical Problems while sending an email!"},

			{"NewUser","New User with Username \"{0}\" created."},

	    {"LOKALE","en"},

	    {"Esca_Gelb","yellow for escalation"},

		  {"Esca_Rot","red for escalation"},

		  {"Dead_Gelb","yellow for deadline"},

	    {"Dead_Rot","red for deadline"}

     };


}
