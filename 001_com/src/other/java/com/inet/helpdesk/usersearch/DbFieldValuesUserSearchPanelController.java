package com.inet.helpdesk.usersearch;

import com.inet.helpdesk.core.control.DbFieldReplacementPanelController;
import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * Search panel controller for a single selection field which contains a user.<br>
 * This search field is used for replacement of the default user name field.
 */
public class DbFieldValuesUserSearchPanelController implements DbFieldReplacementPanelController, UserChangedListener {

    /**
     * Instance of the {@link JPanel} which is returned to be displayed.
     */
    private JPanel contentPanel;

    /** Current ID of the selected user object */
    private Integer currId;

    /** ID of the user which was selected initially */
    private Integer initialId;

    /**
     * Search panel controller which represents the search field and the
     * search pane for users.
     */
    private SearchFieldController se;

    /** Listener for value changes */
    private DbFieldReplacementPanelController.ValueChangeListener valueChangeListener;

    /** User creator */
    private NewUserCreator newUserCreator;

    /**
     * The default table. setTableName changes both getTableName and getDisplayTableName.
     */
    private String table = "tblAuftraege";

    /**
     * Parameterised constructor. Instance is fully initialised.
     *
     * @param instance Current session data instance
     * @param rpc the RPC client
     * @param allowsAddingNew <code>true</code>, if the search panel should display
     * a menu entry to add a new user
     */
    public DbFieldValuesUserSearchPanelController(SessionDataProvider instance, JsonRpcClient rpc, boolean allowsAddingNew) {
        // The default locale applies when there is no session owner, or when its language is null
        // or "xx".
        Locale locale = Locale.getDefault();

        if ((instance != null) && (instance.getSessionOwner() != null)) {
            // Use the language of the session owner unless it is "xx"
            String lang = instance.getSessionOwner().getLanguageKey();
            if (!"xx".equals(lang) && (lang != null)) {
                locale = new Locale(lang);
            }
        }

        if (allowsAddingNew) {
            se = SearchFieldControllerFactory.forSingleSelectionFieldWhichAlwaysContainsUserAndAllowsAddingNewUsers(locale, instance, rpc);
        } else {
            se = SearchFieldControllerFactory.forSingleSelectionFieldWhichAlwaysContainsUserAndDoesNotAllowAddingNewUsers(locale, instance, rpc);
        }
        // Set after the branch, so every factory variant gets the arrow icon, an empty prompt and
        // this listener.
        se.setShouldDisplayArrowIcon(true);
        se.setPromptText("");
        // Selection changes reach userChanged, which keeps currId up to date.
        se.addUserChangedListener(this);

        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(se.getSearchPane(), BorderLayout.CENTER);
    }

    @Override
    public void setValueChangeListener(ValueChangeListener listener) {
        valueChangeListener = listener;
    }

    /**
     * Sets the creator for new user objects.
     *
     * @param creator Creator, must not be <code>null</code>
     */
    public void setNewUserCreator(NewUserCreator creator) {
        this.newUserCreator = creator;
    }

    @Override
    public boolean isReplacementFor(String[] dbCol) {
        // dbCol[0] is the table and dbCol[1] the column, so at least two elements are required.
        // Only tblUser.Username and tblAuftraege.UsrID match.
        return (("Username".equals(dbCol[1]) && "tblUser".equals(dbCol[0])) || "UsrID".equals(dbCol[1]) && "tblAuftraege".equals(dbCol[0]));
    }

    @Override
    public JPanel getContentPanel() {
        return this.contentPanel;
    }

    @Override
    public void setEnabled(boolean b) {
        this.se.getSearchPane().setEnabled(b);
    }

    @Override
    public boolean isValueChanged() {
        if (currId != null) {
            return !currId.equals(initialId);
        } else {
            return initialId != null;
        }
    }

    @Override
    public Object getValue() {
        return currId;
    }

    @Override
    public String getStringValue() {
        // The user wants to add a new user: the text of the search field is returned
        if (Integer.valueOf(UserListEntry.UserListEntryType.AddNew.getTypeId()).equals(currId)) {
            return se.getSearchPane().getSearchField().getText();
        }
        // Gives "null" when no user is selected.
        return currId + "";
    }

    /**
     * Returns the text in the text field of this search field.
     *
     * @return current text
     */
    public String getCurrentEntryText() {
        return se.getSearchPane().getSearchField().getText();
    }

    @Override
    public void updateTextForObject(Object obj) {
        // Other object types are ignored. Null clears currId but leaves initialId as it was.
        if (obj instanceof String) {
            se.setText((String)obj);
        } else if (obj == null) {
            se.setText("");
            this.currId = null;
        }
    }

    @Override
    public void setInitialValue(Object obj) {
        // An Integer sets both ids, so the field starts unchanged. Other non-null types are
        // ignored.
        if (obj instanceof Integer) {
            initialId = (Integer)obj;
            this.currId = (Integer)obj;
            updateBoostingConditions();
        } else if (obj == null) {
            this.initialId = null;
            this.currId = null;
        }
    }

    @Override
    public void setEditable(boolean bool) {
        se.setEditable(bool);
    }

    @Override
    public void setLabelText(String labtext) {
        // do nothing
    }

    @Override
    public void setDefault() {
        this.initialId = null;
        this.currId = null;
        se.setText("");
        updateBoostingConditions();
    }

    @Override
    public boolean hasInvalidValue() {
        return false;
    }

    @Override
    public void userChanged(UserChangedEvent uce) {
        // Kept so the old id can be restored if creating a new user is cancelled.
        Integer previousCurrId = currId;

        UserListEntry2 newUser = uce.getNewUser();
        // No selection leaves currId unchanged and notifies no listener.
        if (newUser == null) {
            // No user selected
            return;
        }

        this.currId = Integer.valueOf(newUser.getIdName());

        if (newUser.getEntryType() == UserListEntry.UserListEntryType.AddNew) {
            // newUserCreator and valueChangeListener must be set before this is reached. A null
            // result restores the previous id without notifying.
            newUser = newUserCreator.createNewUser();
            if (newUser == null) {
                this.currId = previousCurrId;
                return;
            }

            // currId now holds the id of the created user instead of the AddNew entry.
            this.currId = Integer.valueOf(newUser.getIdName());
            valueChangeListener.valueChanged();
            se.getSearchPane().getSearchField().replaceWithUser(currId, newUser.getUserDisplayText(), newUser.getToolTipText());
            se.requestFocusAndPerformNewSearchAfterCreationOfUser();
        } else {
            valueChangeListener.valueChanged();
        }
        // Runs for both branches, so the field text and the boosting follow the new user.
        updateTextForObject(newUser.getUserDisplayText());
        updateBoostingConditions();
    }

    /**
     * Create boosting conditions for the current user.
     */
    private void updateBoostingConditions() {
        ArrayList<UserListFilterCondition> list = new ArrayList<UserListFilterCondition>();

        // A single condition: user id equals currId. With no user, the operand is the string
        // "null".
        UserListFilterCondition cond = new UserListFilterCondition(UserListFilterCondition.FilterConditionField.UserField,
                                                                   UserListFilterCondition.FilterConditionOperator.isEqual, "" + currId);
        cond.setOperand1FieldName(Field.USERDATA_USERID.name());
        list.add(cond);

        se.setBoostingConditions(list);
    }

    @Override
    public String getColumnName() {
        // The column names are fixed; only the table can be changed.
        return "UsrID";
    }

    @Override
    public String getDisplayColumnName() {
        return "Username";
    }

    @Override
    public String getDisplayTableName() {
        return table;
    }

    @Override
    public String getTableName() {
        return table;
    }

    /**
     * sets the table name which this field belongs to
     *
     * @param table the table name
     */
    public void setTableName(String table) {
        this.table = table;
    }

    @Override
    public void notifyDataChanges() {
        se.clearUserDetailDataCache();
    }

    /**
     * Interface that needs to be implemented by classes that create
     * new user objects of any kind ("New user" - popup menu).
     */
    public interface NewUserCreator {

        /**
         * Creates a new user object.
         *
         * @return new user object. May be <code>null</code>.
         */
        public UserListEntry2 createNewUser();
    }

}
