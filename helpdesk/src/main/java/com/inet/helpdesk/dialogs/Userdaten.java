package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.util.UserDataUtilities;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.Icon;

/**
 * Dialog for editing the data of the logged in user
 *
 */

public class Userdaten extends HelpDeskDialog
{
	private static final long serialVersionUID = 1L;// variable only needed for the serializable HelpDeskDlg

	static final double[] COLUMN = { -1 };
	/**
	 * TableLayout sizes: -1 fills the remaining space and -2 takes the preferred size. Row 3 holds
	 * the user data tab, and rows 0 and 2 are 10 pixel gaps.
	 */
	static final double[] ROW = { 10, -2, 10, -1 };

	private Anfrage anfragenDlg; // request dialog passed to the user data tab

	private UserDataTab userDataTab; //TabPanel displayed within the dialog

	/**
	 * user data dialog<br>
	 * <br>
	 * showing the user data based on TableLayout system
	 * 
	 * @param parent HelpDeskClient file the dialog must be attached to (must never be null)
	 * @param dlgName name of dialog
	 * @param anfragenDlg request dialog passed to the user data tab
	 */

	public Userdaten(HelpDeskClient parent, String dlgName, Anfrage anfragenDlg)
	{
		setDefaultButtons(0);
		setPossibleActions(0);
		this.anfragenDlg = anfragenDlg;

		// The layout must be set before initDlg() adds the tab at cell "0,3".
		setLayout(new TableLayout(COLUMN, ROW));

		init(parent, dlgName, false);

		// The save actions are added only when client option 64 is off; otherwise the dialog has
		// no toolbar actions.
		if (!parent.isOptionSet(64))
		{
			setDefaultButtons(getDefaultButtons() + 2 + 64);
			setPossibleActions(getDefaultButtons());
		}

		// Order matters: initDlg() creates userDataTab, which firstVisibleCall() then links to the
		// handler.
		initDlg();
		firstVisibleCall();
	}

	/**
	 * icon of the dialog
	 * 
	 * @return Icon of the dialog
	 */

	@Override
	public Icon getIcon()
	{
		return ResourceCache.getResourceImage("user_options_32.gif");
	}

	/**
	 * sets the given password in the password field and saves the user data
	 *
	 * @param pwd the new password
	 */

	public void savePwd(String pwd) throws SQLException
	{
		// The password goes through the tab's field, so save() writes it with the other user
		// fields.
		DbFieldValues pwdField = userDataTab.getFields()[UserDataTab.getIndexOfField(TBLUSER_FREI5)];
		pwdField.setCurrentValue(pwd);
		save();
	}

	/**
	 * called in the contructor
	 * creates the user data tab and adds it to the dialog
	 */

	private void initDlg()
	{
		userDataTab = createUserDataTab();
		userDataTab.initDataFields(getStartClass(), UserDataTab.USER_DATA_COLUMN_NAMES, 0);

		add(userDataTab, "0,3");

		setDefaultFocusableComponent(userDataTab.getFields()[UserDataTab.getIndexOfField(TBLUSER_NACH)].getTextField());
	}

	protected UserDataTab createUserDataTab()
	{
		return new UserDataTab(getStartClass(), anfragenDlg);
	}

	/**
	 * implement abstract method from HelpDeskDialog.<br>
	 * nothing to do here
	 */

	@Override
	public void initDialog() {}

	/**<br>
	 *
	 * on dialog action 0 the dialog is marked as initialized and the buttons are set<br>
	 *
	 * @param typ value of dialog action
	 */

	@Override
	public void dialogActionImpl(int typ)
	{
		if (typ == 0)
		{
			setInitialized(true);
			getStartClass().getMainTabPanel().setButtonState(getDefaultButtons());
		}
	}

	@Override
	public DbFieldValues getField(String[] name)
	{
		return getInternDataHandler().getField(name);
	}

	/**
	 * called from the constructor<br>
	 * <p>
	 * creates the data handler and loads the data of the session owner
	 */

	@Override
	public void firstVisibleCall()
	{
		// The handler is created here because initDialog() is empty. Loading is keyed by the
		// session owner's id, and errors are only logged.
		setInternDataHandler(new DataEditHandler(getStartClass(), "User_ID", null, false, null));
		getInternDataHandler().setUserDataFlag(); // hint for user specific message in error handling
		userDataTab.setFieldHandler(getInternDataHandler());
		try
		{
			getInternDataHandler().execute(new Integer(getStartClass().getSessionOwner().getUsrId()));
		}
		catch (Exception ex)
		{
			HelpDeskClient.stacktraceOut(ex, "Userdaten", getStartClass());
		}
	}

	/**<br>
	 * implement help desk dialog interface<br>
	 * <br>
	 * saves the user data of the session owner<br>
	 */

	@Override
	public void save()
	{
		try
		{
			UserDataUtilities.saveUserData(this, getStartClass(), getInternDataHandler(), getStartClass().getSessionOwner(), getStartClass().getEncodedSettings());
		}
		catch (Exception ex)
		{
			// Failures are only printed, so callers such as savePwd receive no exception from
			// save().
			ex.printStackTrace();
		}
	}

	public ResultSet getResultSet()
	{
		return getInternDataHandler().getResultSet();
	}

	/**
	 * implement dummy as HelpDesk interface
	 */

	@Override
	public void neu() { /*not available on create panel*/ }

	/**
	 * implement dummy as HelpDesk interface
	 */

	@Override
	public void delete() { /* not available on create panel*/ }

	/**
	 * implement dummy as HelpDesk interface
	 */

	@Override
	public void print() { /* not available on create panel*/ }

	/**
	 * implement help desk dialog interface<br>
	 * <br>
	 * show coresponding help page
	 */

	@Override
	public void help()
	{
		getStartClass().showHelp("userdata", this);
	}

	@Override
	public void handleReConnect() {}
}
