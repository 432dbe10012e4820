/*
 * Shows a single-selection user search field in a panel and exposes the chosen user's database id
 * as the field value. The constructor picks a locale from the session owner, builds the search
 * controller through one of two factory methods and registers itself for user changes. userChanged
 * updates currId, asking the NewUserCreator when the "add new" entry was picked, then notifies the
 * ValueChangeListener and refreshes the boosting conditions. isValueChanged compares currId with
 * initialId, which setInitialValue and setDefault reset together.
 */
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
 * Controller class to handle the panel used in the search function
 */
public class DbFieldValuesUserSearchPanelController implements DbFieldReplacementPanelController, UserChangedListener {

   /**
    * Holds the search pane in the BorderLayout center; getContentPanel hands out this same
    * instance.
    */
   private JPanel contentPanel;

   /**
    * Current id value
    */
   private Integer currId;

   /**
    * Baseline id set by setInitialValue or setDefault; isValueChanged compares currId against it.
    */
   private Integer initialId;

   /**
    * Every display and editing call of this controller is delegated to this search field
    * controller.
    */
   private SearchFieldController se;

   private ValueChangeListener valueChangeListener;

   private NewUserCreator newUserCreator;

   /**
    * Returned by both getTableName and getDisplayTableName until setTableName replaces it.
    */
   private String table = "tblAuftraege";

   /**
    * Constructor
    *
    * @param instance SessionDataProvider. Can be null.
    * @param rpc rpc client
    * @param allowsAddingNew true if adding is allowed
    */
   public DbFieldValuesUserSearchPanelController( SessionDataProvider instance, JsonRpcClient rpc,
                                                  boolean allowsAddingNew )
   {

      Locale locale = Locale.getDefault();
      if( instance != null && instance.getSessionOwner() != null ) {
         String lang = instance.getSessionOwner().getLanguageKey();
         // A language key of null or "xx" keeps the JVM default locale.
         if( !"xx".equals( lang ) && lang != null) {
            locale = new Locale( lang );
         }
      }
      // Without a session owner the default locale is used. Either way allowsAddingNew picks the
      // factory method.
      if( allowsAddingNew ) {
         se = SearchFieldControllerFactory.forSingleSelectionFieldWhichAlwaysContainsUserAndAllowsAddingNewUsers(
                                                                                                                  locale,
                                                                                                                  instance,
                                                                                                                  rpc );
      } else {
         se = SearchFieldControllerFactory.forSingleSelectionFieldWhichAlwaysContainsUserAndDoesNotAllowAddingNewUsers(
                                                                                                                        locale,
                                                                                                                        instance,
                                                                                                                        rpc );
      }

      se.setShouldDisplayArrowIcon( true );

      se.setPromptText( "" );
      // Registering this object routes every selection in the search field to userChanged.
      se.addUserChangedListener( this );

      contentPanel = new JPanel();

      contentPanel.setLayout( new BorderLayout() );
      contentPanel.add( se.getSearchPane(), BorderLayout.CENTER );
   }

   @Override
   public void setValueChangeListener( ValueChangeListener listener )
   {
      valueChangeListener = listener;
   }

   public void setNewUserCreator( NewUserCreator creator )
   {
      newUserCreator = creator;
   }

   @Override
   public boolean isReplacementFor( String[] dbCol )
   {
      // dbCol[0] is the table and dbCol[1] the column, so the array needs at least two elements;
      // for example {"tblSerienaufgaben","UsrID"} matches, while {"tblUser","UsrID"} does not.
      return ( "Username".equals( dbCol[1] ) && "tblUser".equals( dbCol[0] ) ) //regular Username replacement
              //special field containing DBId from tblUser
              || ( "UsrID".equals( dbCol[1] ) && ( "tblAuftraege".equals( dbCol[0] )
              || "tblSerienaufgaben".equals( dbCol[0] ) ) );
   }

   @Override
   public JPanel getContentPanel()
   {
      return contentPanel;
   }

   @Override
   public void setEnabled( boolean b )
   {
      se.getSearchPane().setEnabled( b );
   }

   @Override
   public boolean isValueChanged()
   {
      // Both null gives false, initialId null with currId 5 gives true, and 5 against 5 gives
      // false.
      if( currId != null ) {
         return !currId.equals( initialId );
      }
      return initialId != null;
   }

   @Override
   public Object getValue()
   {
      return currId;
   }

   @Override
   public String getStringValue()
   {
      // The "add new" entry carries the type id as its id, so the typed text is returned instead;
      // a null currId gives the string "null".
      if( Integer.valueOf( UserListEntry.UserListEntryType.AddNew.getTypeId() ).equals( currId ) ) {
         return se.getSearchPane().getSearchField().getText();
      }
      return currId + "";
   }

   /**
    * Get current text entered by user
    *
    * @return current text
    */
   public String getCurrentEntryText()
   {
      return se.getSearchPane().getSearchField().getText();
   }

   @Override
   public void updateTextForObject( Object obj )
   {
      // Objects that are neither String nor null are ignored; null also clears the current id.
      if( obj instanceof String ) {
         se.setText( (String) obj );
      } else if( obj == null ) {
         se.setText( "" );
         currId = null;
      }
   }

   @Override
   public void setInitialValue( Object obj )
   {
      // Both ids are set to the same value so isValueChanged reports false right after; a null
      // value leaves the boosting conditions as they were.
      if( obj instanceof Integer ) {
         initialId = (Integer) obj;
         currId = (Integer) obj;
         updateBoostingConditions();
      } else if( obj == null ) {
         initialId = null;
         currId = null;
      }
   }

   @Override
   public void setEditable( boolean bool )
   {
      se.setEditable( bool );
   }

   @Override
   public void setLabelText( String labtext )
   {
   }

   @Override
   public void setDefault()
   {
      initialId = null;
      currId = null;
      se.setText( "" );
      updateBoostingConditions();
   }

   @Override
   public boolean hasInvalidValue()
   {
      return false;
   }

   @Override
   public void userChanged( UserChangedEvent uce )
   {
      // Kept so a canceled user creation can restore the earlier selection.
      Integer previousCurrId = currId;
      UserListEntry2 newUser = uce.getNewUser();
      if( newUser == null ) {
         return;
      }

      // The id name is parsed as an Integer even for the "add new" entry, so a non-numeric id name
      // throws NumberFormatException.
      currId = Integer.valueOf( newUser.getIdName() );
      if( newUser.getEntryType() == UserListEntry.UserListEntryType.AddNew ) {
         // newUserCreator and valueChangeListener must be set before this branch runs, as neither
         // is checked for null.
         newUser = newUserCreator.createNewUser();
         if( newUser == null ) {
            // User canceled
            currId = previousCurrId;
            return;
         }

         currId = Integer.valueOf( newUser.getIdName() );
         valueChangeListener.valueChanged();
         // Puts the created user into the field, then refocuses it and runs a new search so the
         // result list shows the new user.
         se.getSearchPane().getSearchField().replaceWithUser( currId, newUser.getUserDisplayText(),
                                                              newUser.getToolTipText() );
         se.requestFocusAndPerformNewSearchAfterCreationOfUser();
      } else {
         valueChangeListener.valueChanged();
      }

      // The field text is updated only after listeners were notified, using the created user's
      // text in the "add new" case.
      updateTextForObject( newUser.getUserDisplayText() );
      updateBoostingConditions();
   }

   private void updateBoostingConditions()
   {
      ArrayList<UserListFilterCondition> list = new ArrayList<UserListFilterCondition>();
      // Ranks the entry whose user id equals currId higher; with no current id the operand becomes
      // the text "null".
      UserListFilterCondition cond
              = new UserListFilterCondition( UserListFilterCondition.FilterConditionField.UserField,
                                             UserListFilterCondition.FilterConditionOperator.isEqual, currId + "" );
      cond.setOperand1FieldName( Field.USERDATA_USERID.name() );
      list.add( cond );
      se.setBoostingConditions( list );
   }

   @Override
   public String getColumnName()
   {
      return "UsrID";
   }

   @Override
   public String getDisplayColumnName()
   {
      return "Username";
   }

   @Override
   public String getDisplayTableName()
   {
      return table;
   }

   @Override
   public String getTableName()
   {
      return table;
   }

   public void setTableName( String table )
   {
      this.table = table;
   }

   @Override
   public void notifyDataChanges()
   {
      // Drops cached user details so the next display fetches current data.
      se.clearUserDetailDataCache();
   }

   /**
    * Called from userChanged when the "add new" entry is chosen; a null result counts as
    * cancellation and keeps the previous id.
    */
   public static interface NewUserCreator {

      /**
       * A new user is to be created; must return null if the current user canceled the operation.
       *
       * @return UserListEntry2
       */
      public UserListEntry2 createNewUser();
   }

}
