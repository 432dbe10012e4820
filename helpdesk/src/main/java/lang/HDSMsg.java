/*
 * Supplies the English texts for server-side messages as a list resource bundle. These cover
 * startup and database connection failures, search and indexing aborts, login refusals and notices
 * about saving ServerProperties. It is the base bundle for the name lang.HDSMsg, used when no
 * locale-specific class matches and as parent of the German table, which repeats every key defined
 * here. Several values are patterns with positional placeholders. AufbauServerSocketMsg takes {1}
 * as the TCP/IP port number, ErrParam takes a parameter name and value, and
 * WillBeDownloadedShortly inserts {0} into an HTML link target.
 */
package lang;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle instantiates this class reflectively by name, so it must stay public
 * with its implicit no-argument constructor.
 */
public class HDSMsg extends ListResourceBundle {
	/**
	 * ListResourceBundle reads this once, when it first builds its lookup map. A null key or value
	 * would make that build throw NullPointerException.
	 */
	public Object[][] getContents() { return contents; }
	/**
	 * Values containing \n split into separate lines where they are displayed. The
	 * WillBeDownloadedShortly text embeds HTML markup, so it only appears as a link where HTML is
	 * rendered.
	 */
	static final Object[][] contents = {

		{"AufbauServerSocketMsg", "Can not create ServerSocket\n\n{0}\n TCP/IP port number: {1} is in use.\n\nPlease enter different TCP/IP port number in the i-net HelpDesk Management Console and restart the service \"i-net HelpDesk Server\"."},
		{"DB", "Database: " },

		{"DienstNotInitMsgHost", "i-net HelpDesk service couldn't be initialized.\n\nNo HelpDesk Url available!"},

		{"DienstNotInitMsg", "i-net HelpDesk service couldn't be initialized.\n\nCould not connect to the database."},

		{"DienstNotInitDBMsg", "i-net HelpDesk service couldn't be initialized.\nWrong database version."},



		{"ErrBunIndex", "Indexing aborted: Can't load bundle index"},

		{"ErrDelBunId", "Delete index {0} failed"},

		{"ErrDBTyp", "Indexing aborted: Can't determine the database type"},

		{"ErrIndexTab", "Indexing aborted: Error deleting the index table"},

		{"ErrIndexW", "Search aborted: Error by loading the word index table"},

		{"ErrIndexWIndiz", "Indexing : Word index cannot be loaded"},

		{"ErrIndexWIndiz1", "Indexing aborted: Error loading the word index table"},

		{"ErrIndiz1", "Indexing aborted: No valid BunID from the client"},

		{"ErrIndiz2", "Indexing aborted: Empty bundle list from the client"},

		{"ErrNoOpenConnection", "No open connection to the HelpDesk database." },

		{"ErrNoSearchQuery", "No search query." },

		{"ErrParam", "Search aborted: False value of the parameter {0} : {1}"},

		{"ErrSearch", "Error during search"},

		{"FalscheDB","Wrong i-net HelpDesk database version"},

		{"HDSgestartet","HDS started"},

		{"IndizFehlerAnzahl", "Indexing aborted: Number of errors {0}"},

		{"IndizNotSetFalse", "Indexing-property could  not been set to false"},

		{"IndizSetFalse", "Indexing-property has been set to false"},

		{"InvalidAuthorization","Invalid username/password - login denied"},

		{"InvalidAuthorizationDb","Invalid database/password - login denied"},

		{"LadenServerPropsMsg","Can not load ServerProperties\n\nCan not open the file ServerProperties.\n Please check if the file exists in the directory Server and restart the service \"i-net HelpDesk Server\"."},

		{"NoSrvNameMsg","Can not determine server name\n\n{0}\n Could not determine or save the name of the server where the i-net HelpDesk is installed."},

		{"NoConnYet","Database Connection not initialized yet!"},

		{"ServerStopped","Server has stopped. Please try again later."},

		{"NotSetPriorityName","Could not set the priority or name of this thread" },

		{"PropSaved","ServerProperties have been saved"},
		
		{"PropNotSaved","ServerProperties have not been saved"},

		{"SearchClauseCountMsg","The query is too general and would return too many results.\nPlease enter a more specific query!"},
		
		{"SearchTimeoutMsg","The query seems to be taking very long.\nYou can try to enter a more specific query, or try again."},

		{"Starten", "Start"},

		{"TextLength", "The length of the text to search = 0"},

		{"Treib", "Driver: " },

		{"UnknownHost", "No connection possible - server/host could not be found."},

		{"VerbM", "Connected with:\n"},

		{"WenigParam", "Search aborted: Number of parameters {0}"},
		
		{"WillBeDownloadedShortly","The i-net HelpDesk starter will be downloaded shortly. If it does not, <a href=\"{0}\">restart the download</a>."}
		};
}
