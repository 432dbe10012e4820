/*
 * Drives a Swing user-search field. It turns key, mouse and focus events into delayed background
 * "usersearch" RPC calls, shows the results either in a popup UserListWindow or in an embedded
 * scrolling list, and inserts chosen entries into the field while notifying registered
 * UserChangedListeners. A request runs from requestSearchResults to runRequestThread, then to
 * RequestThread on a worker thread, then back on the event thread to setResult, which builds the
 * rows, fills the model and opens the window. A selection runs from notifySelection to handleUser,
 * handleTag or handleCustomEntry and fireUserSelection. getSearchPane or getSearchAndDisplayPanel
 * must run before the event methods, because they create searchField, list and model.
 * currentString, displayed and lastKeyPressTime are shared between requests to drop repeated or
 * stale searches.
 */
package com.inet.helpdesk.usersearch;

import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;
import com.inet.helpdesk.shared.search.rpc.UserListRequestData;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.helpdesk.usersearch.bubbles.NumberOfInsertedUsersListener;
import com.inet.helpdesk.usersearch.bubbles.UserIdent;
import com.inet.helpdesk.usersearch.bubbles.UserSearchComponent;
import com.inet.helpdesk.usersearch.i18n.LanguageResourceBundleProvider;
import com.inet.shared.search.SearchConstants;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class SearchFieldController extends KeyAdapter implements FocusListener, ActionListener, NumberOfInsertedUsersListener,
                                                                 MouseListener, UserListWindowListener
{

  /**
   * setResult shows min(rows, this) rows: 5 rows show 5, and 12 rows show 8 with scrolling.
   */
  static final public int MAX_NUMBER_OF_RESULT_LIST_ROWS = 8;

  /**
   * Milliseconds runRequestThread waits before it starts the RPC. A newer request stamped within
   * this time stops the older one from being sent.
   */
  private static final int DELAY_BEFORE_SEARCH = 10;

  /**
   * Fallback response RequestThread uses when the RPC returns null. It is static, so setDummyData
   * changes it for every controller.
   */
  private static UserSearchResponse dummy = null;

  private final ResourceBundle m_bundle;

  private ArrayList<UserChangedListener> m_listeners = new ArrayList<UserChangedListener>();

  /**
   * Counter used for single-selection fields only. Multi-selection fields show the count through
   * the search field itself (see setMatchCounterVisible).
   */
  private MatchCountDisplay matchCount;

  /**
   * Last query handed to runRequestThread. null means no query yet or a reset cache, and
   * requestSearchResults then treats the next query as new.
   */
  private String currentString;

  /**
   * Query whose results are currently in the model. setResult compares it with each response to
   * discard responses for older, shorter queries.
   */
  private String displayed = "";

  /**
   * Created in SearchPane.addNotify only when the pane was built through getSearchPane(true). It
   * stays null in embedded-panel mode and is disposed again in removeNotify.
   */
  private UserListWindow listWindow;

  private SearchResultList list;

  private FastListModel model;

  private UserSearchComponent searchField;

  /**
   * nanoTime stamp of the newest request. Each pending request compares its own stamp with it on a
   * worker thread to find out whether it was superseded.
   */
  private long lastKeyPressTime = 0;

  private UserPopupHandler userDisplayer;

  private SearchPane searchPane;

  private JsonRpcClient rpc;

  private SessionDataProvider instance;

  private int maxNumberOfUsers;

  private int minNumberOfUsersInComposite;

  private boolean allowsCustomEntries;

  private boolean allowsAddingNew;

  private String name;

  /**
   * Set by the list mouse adapter. checkSelection moves the selection on hover only while this is
   * true.
   */
  private boolean mouseIsInList = false;

  /**
   * -1 means no arrow step since the last arrow key release. keyPressed then lets the first step
   * through at once.
   */
  private long timeOfLastSelectionChange = -1;

  private boolean isMultiLine;

  /**
   * Either a UserIdent or a String. focusLost puts it back into a field that must not stay empty.
   */
  private Object lastUser;

  boolean canContainNoUsers;

  /**
   * Passed unchanged into every UserListRequestData. It stays null until setBoostingConditions is
   * called.
   */
  private ArrayList<UserListFilterCondition> boostingConditions;

  /**
   * Stays null until setPromptText runs. getSearchPane reapplies it, so null ends up as the
   * default prompt.
   */
  private String promptText;

  private boolean shouldDisplayMagnifierIcon;

  private boolean shouldDisplayArrowIcon;

  private SearchAndDisplayPanel searchAndDisplayPanel;

  private boolean doesFieldParticipateInDragAndDropActionAsSource = false;

  private MultiLineFieldResizer resizer;

  /**
   * Set when hovering changes the selection and cleared on an arrow key release. The Enter
   * handling in keyReleased uses it to accept a hovered AddNew row.
   */
  private boolean lastSelectionWasByMouse;
  
  /**
   * When true, the list mouse adapter holds back a single click for the multi-click interval so
   * that a double click can be told apart from it.
   */
  private boolean checksForDoubleClick = false;

  public SearchFieldController( Locale locale, SessionDataProvider instance, JsonRpcClient rpc, int maxNumberOfUsers, int minNumberOfUsersInComposite,
                                boolean allowsCustomEntries, boolean allowsAddingNew, boolean isMultiLine, boolean canContainNoUsers,
                                String name )
  {


    m_bundle = LanguageResourceBundleProvider.getBundle();

    this.rpc = rpc;
    this.instance = instance;

    this.maxNumberOfUsers = maxNumberOfUsers;

    this.minNumberOfUsersInComposite = minNumberOfUsersInComposite;

    this.allowsCustomEntries = allowsCustomEntries;

    this.allowsAddingNew = allowsAddingNew;

    this.name = name;

    this.isMultiLine = isMultiLine;

    this.canContainNoUsers = canContainNoUsers;
    
    // Only single-user, single-line fields that allow no custom entries, may be empty and have no
    // composite limit (Integer.MAX_VALUE) wait for a double click.
    if( maxNumberOfUsers == 1 && minNumberOfUsersInComposite == Integer.MAX_VALUE && !this.allowsCustomEntries && !isMultiLine && canContainNoUsers ) {
      checksForDoubleClick = true;
    }

  }

  public void setDoesFieldParticipateInDragAndDropActionAsSource( boolean aFlag )
  {
    // A field acting as a drag source closes its windows, and openListWindow refuses to open while
    // this flag is true.
    doesFieldParticipateInDragAndDropActionAsSource = aFlag;
    if( aFlag ) {

      closeWindows();

    }
  }

  public boolean allowsAddingNewEntries()
  {
    return allowsAddingNew;
  }

  public void setAllowsAddingNew( boolean allowsAddingNew )
  {
    // Before getSearchPane runs, searchField is null. The flag then reaches the field through the
    // UserSearchComponent constructor.
    this.allowsAddingNew = allowsAddingNew;
    if( searchField != null ) {
      searchField.setAllowsNewEntries( allowsAddingNew );
    }
  }

  public boolean doesFieldParticipateInDragAndDropActionAsSource()
  {
    return doesFieldParticipateInDragAndDropActionAsSource;
  }

  private String getString( String key )
  {
    return m_bundle.getString( key );
  }

  public boolean shouldDisplayMagnifierIcon()
  {
    return shouldDisplayMagnifierIcon;
  }

  public void setShouldDisplayMagnifierIcon( boolean shouldDisplayMagnifierIcon )
  {
    this.shouldDisplayMagnifierIcon = shouldDisplayMagnifierIcon;
  }

  public boolean isShouldDisplayArrowIcon()
  {
    return shouldDisplayArrowIcon;
  }

  public void setShouldDisplayArrowIcon( boolean shouldDisplayArrowIcon )
  {
    this.shouldDisplayArrowIcon = shouldDisplayArrowIcon;
  }

  public void setPromptText( String text )
  {
    // A null text falls back to the bundle's default prompt. The value is stored so that a field
    // created later still receives it.
    promptText = ( text == null ) ? getString( "DefaultPromptText" ) : text;
    if( searchField != null ) {
      searchField.setPromptText( promptText );
    }
  }

  public SearchPane getSearchPane()
  {
    // Passing true lets the pane create the popup list window when it becomes displayable.
    return getSearchPane( true );
  }

  /**
   * Builds the pane once and caches it, so only the fieldOnly value of the first call counts. When
   * getSearchAndDisplayPanel comes first (false), no popup window is ever created.
   */
  private SearchPane getSearchPane( final boolean fieldOnly )
  {

    if( this.searchPane == null ) {

      if( isMultiLine ) {

        // Multi-line fields get a counter whose showCounter does nothing, so it never appears.
        matchCount = new MatchCountDisplay( shouldDisplayArrowIcon, this ) {

          @Override
          protected void showCounter()
          {
            // multi-linier sollen ihre match counter nicht haben -> Eigenschaft: visible
          }
        };

      } else {

        matchCount = new MatchCountDisplay( shouldDisplayArrowIcon, this );

      }

      searchPane = new SearchPane( isMultiLine ) {

        @Override
        public void addNotify()
        {
          super.addNotify();
          // Runs each time the pane becomes displayable, but creates the window only while none
          // exists. The window's second argument is true for every field that may hold more than
          // one user.
          if( SearchFieldController.this.listWindow == null && fieldOnly ) {

            listWindow = new UserListWindow( this, SearchFieldController.this.maxNumberOfUsers != 1, false, m_bundle );
            listWindow.addUserListWindowListener( matchCount );
            list = listWindow.getList();
            // The cast relies on the UserListWindow list using a FastListModel.
            model = (FastListModel)list.getModel();
            listWindow.addUserListWindowListener( SearchFieldController.this );
            if( isMultiLine ) {
              resizer = new MultiLineFieldResizer( this, listWindow );
              // The resizer follows document changes so that the field height tracks its content.
              // The first resize sizes the field right away.
              getSearchField().getDocument().addDocumentListener( resizer );
              resizer.resize();
            }
          }
          // initListeners reads list, so it must come after the window is created. removeNotify
          // nulls userDisplayer, which lets a later addNotify attach the listeners again.
          if( SearchFieldController.this.userDisplayer == null ) {
            initListeners();
          }
        };

        @Override
        public void removeNotify()
        {
          // Detaches every listener added in addNotify and initListeners, then disposes the
          // window. Nulling listWindow and userDisplayer lets the next addNotify rebuild both. In
          // embedded mode listWindow is null, so nothing is torn down here.
          super.removeNotify();
          if( listWindow != null ) {
            listWindow.removeUserListWindowListener( matchCount );
            listWindow.removeUserListWindowListener( SearchFieldController.this );
            list.removeMouseListener( mouseHandler );
            list.removeMouseMotionListener( mouseHandler );
            // The list sits in a viewport inside a JScrollPane, so two getParent calls reach the
            // scroll pane that holds the wheel listener.
            list.getParent().getParent().removeMouseWheelListener( mousewheelHandler );
            listWindow.dispose();
            listWindow = null;
            userDisplayer.close();
            userDisplayer = null;
          }
        };
      };

      UserSearchComponent fieldToBeAddedToSearchPane =
          new UserSearchComponent( this, maxNumberOfUsers, minNumberOfUsersInComposite, allowsCustomEntries, allowsAddingNew );
      searchPane.addSearchField( this, fieldToBeAddedToSearchPane, matchCount );

      searchField = searchPane.getSearchField();
      // Applies the stored prompt, and a null prompt becomes the bundle default.
      setPromptText( promptText );
      searchField.setName( name );
      // The controller also listens to the field's mouse presses, transfer handler and undo
      // manager.
      searchField.addMouseListener( this );
      searchField.setTransferHandlerListener( this );
      searchField.setUndoManagerListener( this );

    }

    return searchPane;

  }

  public void resizeMultiLineField( int newHeight )
  {

    // The resizer exists only after a multi-line pane was shown in popup mode, so the call does
    // nothing otherwise.
    if( isMultiLine && resizer != null ) {

      resizer.resize( newHeight );

    }

  }

  /**
   * Embedded mode: builds the pane without a popup window, then its own model and list inside a
   * scroll pane with no horizontal bar. isUsingSearchAndDisplayPanel is true from here on.
   */
  public SearchAndDisplayPanel getSearchAndDisplayPanel()
  {

    if( searchAndDisplayPanel == null ) {

      SearchPane sp = getSearchPane( false );

      model = new FastListModel( m_bundle );

      list = new SearchResultList( model );

      list.setCellRenderer( new UserPopupListCellRenderer( sp, m_bundle ) );

      JScrollPane sc = new JScrollPane( null, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
      sc.setViewportView( list );

      searchAndDisplayPanel = new SearchAndDisplayPanel( sp, sc );
    }

    return searchAndDisplayPanel;

  }

  public void notifyWindowIsHidden()
  {

    // When the window hides while a single inserted user is selected, the selection collapses to a
    // caret at offset 1, so the user stays inserted but is no longer highlighted.
    if( searchField.isSingleSelectionWithInsertedUserWhichIsSelected()  ) {
      
      int endPosition = 1;
      searchField.select( endPosition, endPosition );
      
    }

    setMatchCounterVisible( false );

  }

  public void notifyWindowIsShown()
  {

    setMatchCounterVisible( true );

  }

  /**
   * Closes the list window before showing the message so that the two popups do not overlap.
   */
  public void handleErrorMessage( String message )
  {

    closeWindows();
    showErrorMessagePopup( message );

  }

  private void showErrorMessagePopup( String message )
  {

    // The popup is anchored to searchPane, which exists in both modes.
    ErrorMessageDisplayWindow popup = new ErrorMessageDisplayWindow( searchPane, message );
    popup.showErrorMessage();

  }

  public void notifyWhetherLimitOfInsertedUsersIsReachedOrNot( boolean isLimitReached )
  {

    // When the field has room again, openListWindow still checks its own conditions before showing
    // anything.
    if( isLimitReached ) {

      closeWindows();

    } else {

      openListWindow();

    }

  }

  public void notifySingleUserIsInserted( UserIdent userIdent )
  {

    // Only single-selection fields react. Embedded mode searches again for the inserted user's
    // text, while popup mode at once fires a final selection built from the ident, with empty
    // second and third lines.
    if( searchField.isSingleSelection() ) {

      if( isUsingSearchAndDisplayPanel() ) {

        requestSearchResults( true );

      } else {

        UserListEntry2 selection = new UserListEntry2( Integer.toString( userIdent.getId() ), userIdent.getDisplayText(), "", "",
                                                       UserListEntry.UserListEntryType.User );
        selection.setToolTipText( userIdent.getToolTipText() );

        fireUserSelection( selection, true );

      }

    }

  }

  public void setEditable( boolean bool )
  {

    // Needs the pane to be built. A disabled pane also gets the default cursor.
    searchField.setEditable( bool );
    searchField.setEnabled( bool );

    searchPane.setEnabled( bool );
    searchPane.setForcedToUseDefaultCursor( !bool );

  }

  public void setText( String text )
  {
    searchField.setText( text );
    // For a single-selection field that must hold a user, the text is remembered as a String so
    // that focusLost can restore it.
    if( !canContainNoUsers && searchField.isSingleSelection() ) {
      lastUser = text;
    }

  }

  public void clearSearchField()
  {

    // Acts only when searchField.cannotContainUsers() is true. The windows close at once, while
    // the model reset is delayed.
    if( searchField.cannotContainUsers() ) {

      searchField.setText( "" );
      clearResultListAndResetCachedQuery();

    }

  }

  private void clearResultListAndResetCachedQuery()
  {

    // Closes the windows at once, then resets the model and query cache 300 ms later on the event
    // thread.
    closeWindows();

    new Thread( new Runnable()
    {

      @Override
      public void run()
      {

        try {

          Thread.sleep( 300l );

        } catch( Throwable e ) {

          // ignore

        }

        // Swing thread, da sonst ein Fehler auftritt, wenn eine andere
        // Popup-Suche schon eingeleitet wurde

        SwingUtilities.invokeLater( new Runnable()
        {

          @Override
          public void run()
          {

            clearResultListAndResetCachedQueryImmediately();

          }

        } );
      };

    } ).start();

  }

  /**
   * Empties the model and nulls currentString, so the next requestSearchResults treats its query
   * as new even when the text has not changed.
   */
  private void clearResultListAndResetCachedQueryImmediately()
  {

    model.setNewModel( new ArrayList<UserListEntry2>() );
    list.clearSelection();
    currentString = null;

    setMatchCounterValue( 0 );

  }

  private void setMatchCounterVisible( boolean aFlag )
  {

    // Single-selection fields show the count in matchCount, and all others show it in the search
    // field.
    if( searchField.isSingleSelection() ) {

      if( aFlag ) {

        matchCount.showCounter();

      } else {

        matchCount.hideCounter();

      }

    } else {

      searchField.setMatchCounterVisible( aFlag );

    }

  }

  private void setMatchCounterValue( int matchCounterValue )
  {

    if( searchField.isSingleSelection() ) {

      matchCount.setMatchCount( matchCounterValue );

    } else {

      searchField.setMatchCounterValue( matchCounterValue );

    }

  }

  protected void clearUserDetailDataCache()
  {

    // userDisplayer exists only after initListeners ran, so this must not be called earlier.
    userDisplayer.clearSearch();

  }

  public void addUserChangedListener( UserChangedListener listener )
  {

    m_listeners.add( listener );

  }

  private void fireUserSelection( UserListEntry2 selection, boolean finalSelection )
  {

    // Listeners are called synchronously in the order they were added, all with the same event.
    UserChangedEvent uce = new UserChangedEvent( selection, finalSelection );

    for( UserChangedListener listener : m_listeners ) {

      listener.userChanged( uce );

    }

  };
  
  private void fireFinalUserSelection( UserIdent user )
  {

    // The id is turned into the string id, the second and third lines stay empty, and the type is
    // always User.
    UserListEntry2 selected = new UserListEntry2( String.valueOf( user.getId() ), user.getDisplayText(), "", "",
    UserListEntry.UserListEntryType.User );
    selected.setToolTipText( user.getToolTipText() );
    
    fireUserSelection( selected, true );

  }

  /**
   * Expects list to sit in a viewport inside a JScrollPane. In popup mode the controller listens
   * to the window's actions (ADD_ALL), and in embedded mode the panel becomes the detail popup's
   * invoker.
   */
  void initListeners()
  {

    // initMouseListener
    mouseHandler = new IntelligentDoubleClickMouseAdapter();
    list.addMouseListener( mouseHandler );
    list.addMouseMotionListener( mouseHandler );
    final JScrollPane listScrollPane = (JScrollPane)list.getParent().getParent();
    mousewheelHandler = new MouseWheelListener()
    {

      @Override
      public void mouseWheelMoved( MouseWheelEvent mouseWheelEvent )
      {

        // Wheel coordinates are viewport-relative, so the scrollbar value is added to get list
        // coordinates. For example, the wheel at y 20 with the scrollbar at 160 checks list y 180,
        // which keeps hover selection in step while scrolling.
        checkSelection( new MouseEvent( listScrollPane, MouseEvent.NOBUTTON, 0, 0, mouseWheelEvent.getX(), mouseWheelEvent.getY()
                                                                                                            + listScrollPane.getVerticalScrollBar().getValue(),
                                        0, false, MouseEvent.NOBUTTON ) );
      }
    };
    list.getParent().getParent().addMouseWheelListener( mousewheelHandler );

    // initInfoWindow
    userDisplayer = new UserPopupHandler( list, instance, rpc );

    if( listWindow != null ) {

      listWindow.addActionListener( this );

    } else {

      userDisplayer.setInvoker( searchAndDisplayPanel );

    }

  }

  /**
   * More sophisticated reaction to notifySelection - only accept mouseRelease actions, if the following conditions are
   * in place: - the released cell is the selected cell - released pointer is not below the cell
   * 
   * @param event
   */
  protected void handleMouseRelease( MouseEvent event )
  {

    // locationToIndex returns the nearest cell even below the last row, which is why the vertical
    // check below follows.
    int index = list.locationToIndex( event.getPoint() );
    if( index == -1 ) return;

    Point selectedCellLocation = list.indexToLocation( index );
    Rectangle selectedCellBounds = list.getCellBounds( index, index );

    // For example, a cell at y 40 with height 20 ends at 60, so a release at y 70 counts as below
    // it and is ignored.
    boolean releasedBelowSelectedIndex = ( selectedCellLocation.y + selectedCellBounds.height ) < event.getPoint().y;

    if( index == list.getSelectedIndex() && !releasedBelowSelectedIndex ) {

      // A click count above one makes the selection final. reset clears the pending double-click
      // state after an accepted release.
      notifySelection( event.getClickCount() > 1 );
      mouseHandler.reset();

    }

  }

  private void checkSelection( MouseEvent e )
  {

    // ignorieren, wenn nicht sinnvol
    if( !list.hasResults() ) {

      return;

    }

    int selIndex = list.getSelectedIndex();
    int overIndex = list.locationToIndex( e.getPoint() );

    // Hovering over the selected row opens its detail popup. Hovering over another row selects it
    // unless that row's entry type is null.
    if( selIndex == overIndex && !userDisplayer.isShowing() ) {

      userDisplayer.displayFor( list.getElementAt( overIndex ), overIndex );

    } else if( selIndex != overIndex && mouseIsInList && overIndex != -1 ) {

      lastSelectionWasByMouse = true;

      if( list.getElementAt( overIndex ).getEntryType() != null ) {

        list.setSelectedIndex( overIndex );

      }

    }

  }

  /**
   * 
   * @param finalSelection
   *          {@code true} means that the selection is final
   */
  protected void notifySelection( boolean finalSelection )
  {

    // Without a selected row a selection is accepted only when the list holds exactly one row, and
    // that row is used.
    if( !list.hasResults() ) {

      return;

    }

    int selectionIndex = list.getSelectedIndex();
    UserListEntry2 selection = (UserListEntry2)list.getSelectedValue();

    if( selectionIndex == -1 ) {

      if( list.getModel().getSize() != 1 ) {

        return;

      }

      selection = list.getElementAt( 0 );

    }

    closeWindows();

    // Rows that are neither User nor AddNew go to handleTag and handleCustomEntry, and each acts
    // only on its own type. User and AddNew rows notify listeners first and are then inserted,
    // while handleUser ignores AddNew.
    if( selection.getEntryType() != UserListEntry.UserListEntryType.User
        && selection.getEntryType() != UserListEntry.UserListEntryType.AddNew ) {

      handleTag( selection );
      handleCustomEntry( selection );

    } else {

      fireUserSelection( selection, finalSelection );

      handleUser( selection );

      // After a user is inserted into a multi-user field, the cache is reset. A single inserted
      // user, or an AddNew row, instead triggers a fresh search while the list component still
      // reports visible.
      if( !searchField.isSingleSelectionWithInsertedUser()
          && selection.getEntryType() != UserListEntry.UserListEntryType.AddNew ) {

        clearResultListAndResetCachedQuery();

      } else if( isResultListVisible() ) {

        // nach bearbeitung der User-selektion erneut neuen Popup-öffnen
        requestFocusAndSearchResults();
      }

    }

  }

  private void handleCustomEntry( UserListEntry2 selection )
  {

    if( selection.getEntryType() == UserListEntry.UserListEntryType.CustomEntry ) {

      // A valid custom address in the query clears the results, and otherwise the
      // InvalidCustomEmail message is shown.
      boolean customEntriesDetected = searchField.detectCustomEntriesInCurrentQuery();
      if( !customEntriesDetected ) {

        handleErrorMessage( getString( "InvalidCustomEmail" ) );

      } else {

        clearResultListAndResetCachedQuery();

      }
    }

  }

  private void handleUser( UserListEntry2 selection )
  {

    if( selection.getEntryType() == UserListEntry.UserListEntryType.User ) {

      // The id of a User row must parse as an int, otherwise a NumberFormatException is thrown.
      int userId = Integer.parseInt( selection.getIdName() );
      String userDisplayText = selection.getUserDisplayText();
      String toolTipText = selection.getToolTipText();

      if( searchField.isSingleSelection() ) {

        // In embedded mode the whole content is selected first so that replaceWithUser replaces
        // all of it. Afterwards a field that must keep a user remembers the single ident for
        // focusLost.
        if( isUsingSearchAndDisplayPanel() ) {

          searchField.selectAll();

        }

        searchField.replaceWithUser( userId, userDisplayText.trim(), toolTipText );
        List<UserIdent> userIdents = searchField.getUserIdents();
        if( !canContainNoUsers && userIdents.size() == 1 ) {
          lastUser = userIdents.get( 0 );
        }

      } else {

        // The display text may hold several addresses separated by semicolons. For example, "a@x;
        // b@y" replaces the query with a@x and inserts b@y with the same id, grouped into one undo
        // step.
        List<String> emails = getNonEmptyTrimmedTokens( userDisplayText, ";" );

        if( emails.size() > 1 ) {

          searchField.getUndoableListener().startGatheringEventsIntoCompoundEdit();
          searchField.replaceWithUser( userId, emails.get( 0 ), toolTipText );
          for( int index = 1; index < emails.size(); index++ ) {

            searchField.insertUser( userId, emails.get( index ), toolTipText );

          }
          searchField.getUndoableListener().stopGatheringEventsIntoCompoundEdit();

        } else {

          searchField.replaceWithUser( userId, userDisplayText.trim(), toolTipText );

        }

      }

    }

  }

  /**
   * Splits by the regex, trims each part and drops empty parts. For example, " a ; ;b" gives [a,
   * b] and "" gives an empty list.
   */
  private List<String> getNonEmptyTrimmedTokens( String value, String regex )
  {

    List<String> nonEmptyTrimmedTokens = new ArrayList<String>();
    String[] parts = value.split( regex );

    for( int index = 0; index < parts.length; index++ ) {

      String trimmedToken = parts[index].trim();
      // if blank spaces chunk, e.g. "   "
      if( !trimmedToken.isEmpty() ) {

        nonEmptyTrimmedTokens.add( trimmedToken );

      }
    }

    return nonEmptyTrimmedTokens;

  }

  /**
   * Counts the addresses of every User row before inserting anything. For example, rows holding 1
   * and 2 addresses need 3 free slots; with only 2 free, an error shows and nothing is inserted.
   * Otherwise all rows go into one compound undo edit.
   */
  private void addAll()
  {

    List<UserListEntry2> insertableEntries = new ArrayList<UserListEntry2>();
    int numberOfEmailAddresses = 0;

    for( int index = 0; index < list.getModel().getSize(); index++ ) {

      UserListEntry2 entry = list.getElementAt( index );

      if( entry.getEntryType() == UserListEntry.UserListEntryType.User ) {

        insertableEntries.add( entry );

        List<String> emails = getNonEmptyTrimmedTokens( entry.getUserDisplayText(), ";" );
        numberOfEmailAddresses += emails.size();

      }

    }

    if( insertableEntries.isEmpty() ) {

      showErrorMessagePopup( getString( "NoUserEntriesToBeInserted" ) );
      return;

    }

    if( numberOfEmailAddresses > searchField.getNumberOfUsersWhichCanBeInserted() ) {

      showErrorMessagePopup( getString( "TooManyEmailAddressesToBeInserted" ) );
      return;

    }

    searchField.getUndoableListener().startGatheringEventsIntoCompoundEdit();
    for( UserListEntry2 entry : insertableEntries ) {

      handleUser( entry );

    }
    searchField.getUndoableListener().stopGatheringEventsIntoCompoundEdit();

  }

  private void handleTag( UserListEntry2 selection )
  {

    if( selection.getEntryType() == UserListEntry.UserListEntryType.Tag ) {

      // Joins the tag's first line into the query, then searches again and forces the popup open.
      searchField.joinTag( selection.getFirstLine() );
      requestSearchResults( true );

    }

  }

  @Override
  public void keyPressed( KeyEvent e )
  {

    // Escape is only consumed here; keyReleased closes the window.
    if( e.getKeyCode() == KeyEvent.VK_ESCAPE && isListWindowVisible() ) {

      e.consume();

    } else if( e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP ) {

      // Single-line fields always consume up and down. Multi-line fields consume them only while
      // results are shown, so that the caret can otherwise move between lines.
      if( !isMultiLine || isMultiLine && isResultListVisible() ) {

        // es wird verhindert, dass der caret innerhalb des searchFields von
        // oben nach unten springt, wenn das ergebnisLabel aufpoppt und das
        // searchField verkleinert - der event wird in diesem fall
        // konsumiert:

        e.consume();

      }

      if( isResultListVisible() && list.hasResults() ) {

        int index = list.getSelectedIndex();

        int newSelectedIndex;
        if( e.getKeyCode() == KeyEvent.VK_DOWN ) {

          // When the single row is a user, down opens its details instead of moving the selection.
          if( model.getSize() == 1 && list.getNumberOfUserEntries() == 1 && !userDisplayer.isShowing() ) {

            userDisplayer.displayFor( list.getElementAt( 0 ), 0 );
            return;

          }

          // Clamps to the list ends. With 5 rows, down at index 4 stays at 4, up at 0 stays at 0,
          // and down with no selection (-1) goes to 0.
          newSelectedIndex = index < model.getSize() - 1 ? index + 1 : index;

        } else {

          newSelectedIndex = index > 0 ? index - 1 : index;

        }
        // initial event wird stets durchgelassen, danach hoechstens ein
        // Wechsel pro 100 ms
        if( timeOfLastSelectionChange == -1
           || ( System.nanoTime() - timeOfLastSelectionChange ) / ( 1000 * 1000 * 100 ) > 0 ) {

          timeOfLastSelectionChange = System.nanoTime();

          UserListEntry.UserListEntryType typeOfNewSelectedEntry = list.getTypeOfElementAt( newSelectedIndex );

          // The 100 ms throttle is already used up here, yet the selection does not land on rows
          // typed Information or NoResults or on rows with no type.
          if( typeOfNewSelectedEntry == null || typeOfNewSelectedEntry == UserListEntry.UserListEntryType.Information
              || typeOfNewSelectedEntry == UserListEntry.UserListEntryType.NoResults ) {

            return;

          }

          list.setSelectedIndex( newSelectedIndex );

          list.ensureIndexIsVisible( newSelectedIndex );
          list.repaint();
        }
      }
    } else if( e.getKeyCode() == KeyEvent.VK_PAGE_UP || e.getKeyCode() == KeyEvent.VK_PAGE_DOWN ) {

      // verhindern des willkürlichen Verschiebens der Caret innerhalb des
      // searchFields:
      e.consume();
    }
  }

  private boolean isResultListVisible()
  {

    return list.isVisible();

  }

  @Override
  public void keyReleased( KeyEvent e )
  {

    // Down and up releases end the throttle and the mouse flag. Down searches in single-line
    // fields or in fields with one line, while multi-line fields with several lines search only at
    // the first or last line.
    boolean isDownArrowReleased = e.getKeyCode() == KeyEvent.VK_DOWN;

    boolean isUpArrowReleased = e.getKeyCode() == KeyEvent.VK_UP;

    boolean isCaretLocatedInFirstLine = searchField.isCaretLocatedInFirstLine();
    boolean isCaretLocatedInLastLine = searchField.isCaretLocatedInLastLine();

    boolean hasFieldMoreThanOneLine = searchField.hasMoreThanOneLine();

    if( isDownArrowReleased || isUpArrowReleased ) {

      timeOfLastSelectionChange = -1;
      lastSelectionWasByMouse = false;

      boolean isUpArrowReleasedWhenCaretIsLocatedInFirstLine = isUpArrowReleased && isCaretLocatedInFirstLine;
      boolean isDownArrowReleasedWhenCaretIsLocatedInLastLine = isDownArrowReleased && isCaretLocatedInLastLine;

      boolean isAllowedToRequestResultsInMultiLineField =
          hasFieldMoreThanOneLine && ( isUpArrowReleasedWhenCaretIsLocatedInFirstLine
                                       || isDownArrowReleasedWhenCaretIsLocatedInLastLine );

      // In einem mehrzeiligen Feld wird nur angefragt, wenn der Cursor bei
      // Pfeil hoch in der ersten bzw. bei Pfeil runter in der letzten Zeile steht

      if( ( isDownArrowReleased && ( isMultiLine && hasFieldMoreThanOneLine ) == false )
          || isAllowedToRequestResultsInMultiLineField ) {

        requestSearchResults( true );

      }

    } else if( e.getKeyCode() == KeyEvent.VK_ESCAPE && isListWindowVisible() ) {

      closeWindows();
      e.consume();

    } else if( e.getKeyCode() == KeyEvent.VK_ENTER && list.hasSelection() ) {

      if( isUsingSearchAndDisplayPanel() && searchField.isSingleSelectionWithInsertedUser() ) {
        
        // Embedded mode with one inserted user: an empty model, a highlighted row with the same
        // id, or a hovered AddNew row confirms that user as final. Any other highlighted row
        // becomes a non-final selection instead.
        UserIdent user = searchField.getUserIdents().get(0);
        if (model.isEmpty())
        {
          fireFinalUserSelection(user);
        }
        else{
          UserListEntry2 selectedEntry = (UserListEntry2)list.getSelectedValue();
        String entryID = selectedEntry.getIdName(); // ist bei addnew null

        if( String.valueOf( user.getId() ).equals( entryID )
            || ( lastSelectionWasByMouse && selectedEntry.getEntryType() == UserListEntry.UserListEntryType.AddNew ) ) {

          fireFinalUserSelection( user );

        } else {

          notifySelection( false );
          e.consume();

        }
      }
      } else if( isResultListVisible() ) {

        notifySelection( false );
        e.consume();

      }

    } else if( e.getKeyCode() == KeyEvent.VK_PAGE_UP && isResultListVisible() ) {

      list.pageUp();
      e.consume();

    } else if( e.getKeyCode() == KeyEvent.VK_PAGE_DOWN && isResultListVisible() ) {

      list.pageDown();
      e.consume();

    } else {

      // This branch is never reached for up or down, so typing into a single-selection field that
      // holds an inserted user does not search. Otherwise the popup is forced open for a repeated
      // query only by left or right in a field with several lines.
      boolean shouldNotOpenListWindow = !isDownArrowReleased && searchField.isSingleSelectionWithInsertedUser();

      if( searchField.isEditable() && !shouldNotOpenListWindow ) {

        boolean isLeftOrRightArrowReleased = e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_RIGHT;

        requestSearchResults( isDownArrowReleased || ( hasFieldMoreThanOneLine && isLeftOrRightArrowReleased ) );

      }

      if( searchField.isSingleSelectionWithInsertedUser()
          && searchField.getNumberOfInsertedUsersInSelection() == 0 ) {

        // closing resultList and infoPopup (if active) when
        // the inserted User was deleted from the field:

        closeWindows();

      }

    }

  }

  public boolean isListWindowVisible()
  {

    // Always false in embedded mode, where listWindow is null.
    return listWindow == null ? false : listWindow.isVisible();

  }

  private void requestSearchResults( boolean shouldOpenPopupInCaseOfTheSameQueryAsPreviousOne )
  {

    // Example: after "a", the input "ab" is a new query and sends a request. Repeating "ab" sends
    // no request, and only reopens a hidden popup when asked to and the model has rows.
    String input = getTextFromSearchField();

    boolean isInitialQuery = currentString == null;
    boolean isTheSameQueryAsPreviousOne = currentString != null && currentString.equals( input );

    // A single inserted user is searched by its display text. A hidden list selects the field and
    // reopens or searches, while a visible list searches only when the text changed.
    if( searchField.isSingleSelectionWithInsertedUser() ) {

      if( !isResultListVisible() ) {

        selectFieldContentAndRequestSearchResults();

      } else if( isInitialQuery || !isTheSameQueryAsPreviousOne ) {

        runRequestThread( input );

      }

      return;

    }

    // A multi-user field with no free slot sends no new request.
    boolean canInsertUser = searchField.getNumberOfUsersWhichCanBeInserted() != 0;

    boolean isUsingListWindowWhichIsCurrentlyHidden = !isUsingSearchAndDisplayPanel() && !isListWindowVisible();

    if( ( isInitialQuery || !isTheSameQueryAsPreviousOne ) && canInsertUser ) {

      runRequestThread( input );

    } else if( shouldOpenPopupInCaseOfTheSameQueryAsPreviousOne && isTheSameQueryAsPreviousOne
               && isUsingListWindowWhichIsCurrentlyHidden && model.getSize() > 0 ) {
      
      userDisplayer.close();
      
      openListWindow();

    }

  }

  private void selectFieldContentAndRequestSearchResults()
  {

    // After everything is selected, a cached query only shows the window again, and any other
    // query starts a request.
    searchField.selectAll();

    String query = getTextFromSearchField();

    if( currentString != null && currentString.equals( query ) ) {

      if( !isListWindowVisible() ) {

        openListWindow();

      }

    } else {

      runRequestThread( query );

    }

  }

  private boolean isUsingSearchAndDisplayPanel()
  {

    return searchAndDisplayPanel != null;

  }

  private String getTextFromSearchField()
  {

    // The display text of a single inserted user serves as the query. Text made only of characters
    // matched by the tokenizer split regex is sent as "", which setResult handles as an empty
    // query.
    if( searchField.isSingleSelectionWithInsertedUser() ) {

      return searchField.getUserIdents().get( 0 ).getDisplayText();

    } else {

      String searchFieldText = searchField.getText();
      if( searchFieldText.replaceAll( SearchConstants.TEXT_TOKENIZER_SPLIT_REGEX, "" ).isEmpty() ) {

        searchFieldText = "";

      }
      return searchFieldText;
    }

  }

  private void runRequestThread( String query )
  {

    // currentString is set before the RPC so that a repeated query is not sent again while this
    // one is pending.
    currentString = query;
    lastKeyPressTime = System.nanoTime();
    final long thisKeyPressTime = lastKeyPressTime;

    // Sleep briefly - allows other events to be triggered
    new Thread( new Runnable()
    {

      @Override
      public void run()
      {

        try {

          // Example: keystrokes 3 ms apart. The first thread wakes to a newer stamp and sends
          // nothing, so only the last query reaches the server.
          Thread.sleep( DELAY_BEFORE_SEARCH );

          // if rapid key presses, prevent
          // multiple requests
          if( thisKeyPressTime == lastKeyPressTime ) {

            // The constructor starts the thread itself.
            new RequestThread( thisKeyPressTime, query );

          };

        } catch( InterruptedException e ) {

          e.printStackTrace();

        }
      }
    } ).start();

  };

  @Override
  public void actionPerformed( java.awt.event.ActionEvent e )
  {

    String cmd = e.getActionCommand();

    // Only the ADD_ALL command from the list window does anything.
    if( cmd.equals( "ADD_ALL" ) ) addAll();

  }

  
  public void requestFocusAndPerformNewSearchAfterCreationOfUser()
  {
    
    if( !searchField.hasFocus() ) {

      searchField.requestFocusInWindow();

    }
    
    // Resets displayed and the cache at once rather than with the delayed reset, so that the
    // delayed clear cannot wipe the new search's results.
    displayed="";
    clearResultListAndResetCachedQueryImmediately();
    requestSearchResults( true );
    
  }
  
  
  
  public void requestFocusAndSearchResults()
  {

    if( !searchField.hasFocus() ) {

      searchField.requestFocusInWindow();

    }
    requestSearchResults( true );

  }

  @Override
  public void focusGained( FocusEvent e )
  {

    Object source = e.getSource();
    if( source instanceof UserSearchComponent ) {

      // Switches to the focused field. Then every document offset is passed to
      // expandUserComposite, and single-selection fields select all and search.
      searchField = (UserSearchComponent)source;

    }

    for( int index = 0; index < searchField.getStyledDocument().getLength(); index++ ) {

      searchField.expandUserComposite( index );

    }

    if( searchField.isSingleSelection() ) {

      selectFieldContentAndRequestSearchResults();
    }

  }

  @Override
  public void focusLost( FocusEvent e )
  {

    // Focus moving to a CopyTextField, or to no component, leaves the field as it is.
    if( !( e.getOppositeComponent() instanceof CopyTextField ) && e.getOppositeComponent() != null ) {

      // Focus moving into the list window is taken back so that typing continues in the field.
      if( listWindow != null && listWindow.isAncestorOf( e.getOppositeComponent() ) ) {

        searchField.requestFocusInWindow();
        return;

      }

      if( isResultListVisible() ) {

        closeWindows();

      }

      searchField.clearSelectionAndDeselectAllUsers();
      // A field that must hold a user but was emptied gets the remembered user or text back.
      if( !canContainNoUsers && searchField.isSingleSelection() && lastUser != null ) {
        List<UserIdent> userIdents = searchField.getUserIdents();
        if( userIdents.isEmpty() ) {
          if( lastUser instanceof UserIdent ) {
            UserIdent ident = (UserIdent)lastUser;
            searchField.replaceWithUser( ident.getId(), ident.getDisplayText(), ident.getToolTipText() );
          } else if( lastUser instanceof String ) {
            searchField.setText( (String)lastUser );
          }
        }
      }

    }

  }

  /**
   * Sets entries into popup-list.
   * 
   * @param result
   */
  private void setResult( final RequestThread result )
  {

    UserSearchResponse currentResult = result.getSearchResult();
    String query = result.getRequestText();

    // A failed request, or a null RPC answer with no fallback, arrives with a null response and is
    // shown as an empty result.
    int numberOfUserEntries = currentResult != null ? currentResult.calcNumberOfUserEntries() : 0;
    ArrayList<UserListEntry2> data = ( currentResult != null ) ? currentResult.getResult() : new ArrayList<UserListEntry2>();
    int resultCount = data.size();
    boolean isPartialResult = currentResult != null ? currentResult.isPartialResult() : false;

    // align data
    if( isPartialResult ) {

      // A partial answer sets the count to 101, one more than the 100 results requested, which
      // marks the count as truncated.
      numberOfUserEntries = 101;

    }

    // An empty query with a partial answer throws away the rows and shows only AddNew (when
    // allowed) and a two-line hint.
    if( query.isEmpty() && isPartialResult ) {

      data = new ArrayList<UserListEntry2>();
      numberOfUserEntries = 0;

      // add label with text "neuen erstellen"
      if( searchField.allowsNewEntries() ) {

        data.add( createEntryAddNew() );

      }

      data.add( new UserListEntry2( null, "", "<b>" + getString( "EnterQueryLine1" ) + "</b>", "<b>"
                                                                                               + getString("EnterQueryLine2") + "</b>",
                                    UserListEntry.UserListEntryType.Information ) );

    } else if( query.isEmpty() && !isPartialResult && resultCount <= 16 ) {

      // An empty query with at most 16 complete rows gets AddNew appended. With more rows the list
      // stays unchanged.
      if( searchField.allowsNewEntries() ) {

        data.add( createEntryAddNew() );

      }

    } else if( !query.isEmpty() ) {
      
      if( searchField.allowsNewEntries() ) {

        data.add( createEntryAddNew() );

      }

      if( searchField.allowsCustomEntries() ) {
        String status = "";
        List<String> suggestedCustomEmails = searchField.getSuggestedCustomEntriesFromCurrentQuery();

        // With no suggestion and a colon in the query, no custom row is added, because the add
        // sits in the else branch.
        if( suggestedCustomEmails.isEmpty() && query.contains( ":" ) ) {

          status = "";

        } else {

          if( suggestedCustomEmails.isEmpty() ) {
            status = query + "<font color=\"" + "red" + "\"> (" + getString( "Invalid" ) + ")</font>";
          } else {
            // Joins the suggestions with bold breaks. For a, b and c this gives "a</b>, <b>b</b>
            // und <b>c", because only the last suggestion uses the "und" separator.
            int emailCount = suggestedCustomEmails.size();

            for( int index = 0; index < emailCount; index++ ) {

              if( emailCount >= 2 && index == emailCount - 1 ) {

                status += "</b> und <b>";

              } else if( emailCount > 1 && index != 0 ) {

                status += "</b>, <b>";

              }

              status += suggestedCustomEmails.get( index );

            }

          }

          data.add( new UserListEntry2( null, "", "<b>" + getString( "CustomEntry" ) + "</b>", "<b>" + status + "</b>",
                                        UserListEntry.UserListEntryType.CustomEntry ) );

        }
      }

      // The no-results row is added only when the server rows and the extra rows together are
      // empty.
      if( data.isEmpty() ) {

        data.add( new UserListEntry2( null, "", "<b>" + getString( "NoResults" ) + "</b>", "",
                                      UserListEntry.UserListEntryType.NoResults ) );

      }

    }

    setResult( query, numberOfUserEntries, data );

  }

  private UserListEntry2 createEntryAddNew()
  {

    return new UserListEntry2( null, "", "<b>" + getString( "AddNew" ) + "</b>", "", UserListEntry.UserListEntryType.AddNew );

  }

  private void setResult( String query, int resultCount, ArrayList<UserListEntry2> data )
  {

    if( data == null ) return;

    String input = getTextFromSearchField();

    // Drops responses for older queries. For example, with "abc" displayed and "abcd" typed, a
    // late response for "ab" is ignored.
    if( displayed.length() > query.length() && input.startsWith( displayed ) ) return;

    // A response is used only while the current input still begins with its query.
    if( input.equals( query ) || input.startsWith( query ) ) {

      displayed = query;

      model.setNewModel( data );

      final int dataSize = data.size();
      if( dataSize > 0 ) {

        if( dataSize < MAX_NUMBER_OF_RESULT_LIST_ROWS ) {

          list.setVisibleRowCount( dataSize );

        } else {

          list.setVisibleRowCount( MAX_NUMBER_OF_RESULT_LIST_ROWS );

        }

        if( !isListWindowVisible() ) {

          openListWindow();

        } else {

          // if listwindow is visible just resize
          if( listWindow != null ) {

            listWindow.resizeAndRelocate();

          }

        }

        // das Display wird immer an die Anfang zurüclgegesetzt:
        list.setDefaultSelectionAndScrollToTheTop();

        // The counter receives the user-entry count (or 101), not the number of rows.
        setMatchCounterValue( resultCount );

        if( isResultListVisible() ) {

          setMatchCounterVisible( true );

        }

      } else {

        // An empty row list closes the windows instead of showing an empty popup.
        closeWindows();

      }

      // nach jedem keyreleased wird der cursor innerhalb des searchFields zum
      // sinnvollen Ort zurückgesetzt
      searchField.scrollTextToEnsureThatCaretIsVisible();

    }

  }

  public void openListWindow()
  {
    
    // A multi-user field with no free slot does not open, unless a single inserted user is
    // selected.
    boolean isMultiSelectionFieldWithReachedLimitOfInsertedUsers = 
      searchField.getNumberOfUsersWhichCanBeInserted() == 0
        && !searchField.isSingleSelectionWithInsertedUserWhichIsSelected();
    
    
    
    // Does nothing in embedded mode, in a disabled field, for a drag source, or when the window is
    // already open.
    if( doesFieldParticipateInDragAndDropActionAsSource() || listWindow == null || !searchField.isEnabled() 
      || isListWindowVisible() || isMultiSelectionFieldWithReachedLimitOfInsertedUsers ) return;
    
    listWindow.showWindow();
    // nach jedem keyreleased wird der cursor innerhalb des searchFields zum
    // sinnvollen Ort zurückgesetzt
    searchField.scrollTextToEnsureThatCaretIsVisible();

  }

  public void closeWindows()
  {

    // The detail popup is closed here only when there is no list window.
    if( listWindow != null ) {

      listWindow.hideWindow();

    } else if( userDisplayer != null ) {

      userDisplayer.close();

    }

  }

  protected static void setDummyData( UserSearchResponse d )
  {

    // Replaces the fallback response for every controller at once.
    dummy = d;

  }

  /**
   * Carries one RPC. Its fields are written on the worker thread and read on the event thread
   * through invokeLater.
   */
  class RequestThread extends Thread
  {

    private String request;

    private Exception executionError;

    private UserSearchResponse result;

    private long thisKeyPressTime;

    private RequestThread( long thisKeyPressTime, String request )
    {

      this.thisKeyPressTime = thisKeyPressTime;
      this.request = request;
      this.start();

    }

    @Override
    public void run()
    {

      try {

        UserListRequestData requestData =
            new UserListRequestData( request, 100, boostingConditions, !searchField.isSingleSelection() );
        this.result = (UserSearchResponse)rpc.invoke( "usersearch", requestData, UserSearchResponse.class );

        // A request superseded during the RPC returns here, before invokeLater, so it never
        // updates the UI.
        if( thisKeyPressTime != lastKeyPressTime ) return;

        if( this.result == null ) {

          this.result = dummy;

        }

      } catch( Exception ex ) {

        // After an exception the result stays null, and setResult then shows an empty list.
        this.executionError = ex;
        ex.printStackTrace();

      }

      // Swing thread, da sonst ein Fehler auftritt, wenn eine andere
      // Popup-Suche schon eingeleitet wurde

      SwingUtilities.invokeLater( new Runnable()
      {

        @Override
        public void run()
        {

          setResult( RequestThread.this );

        }

      } );
    }

    private String getRequestText()
    {

      return request;

    }

    private Exception getRequestException()
    {

      return executionError;

    }

    private UserSearchResponse getSearchResult()
    {

      return result;

    }
  }

  @Override
  public void mouseClicked( MouseEvent event )
  {
    
  }

  @Override
  public void mousePressed( MouseEvent event )
  {

    boolean isLeftButtonPressed = event.getButton() == MouseEvent.BUTTON1;

    // A left press repeats the search and reopens the popup for an unchanged query, while other
    // buttons only search when the text changed.
    requestSearchResults( isLeftButtonPressed );

  }

  @Override
  public void mouseReleased( MouseEvent e )
  {

  }

  @Override
  public void mouseEntered( MouseEvent e )
  {

  }

  @Override
  public void mouseExited( MouseEvent e )
  {

  }

  SearchResultList getList()
  {
  
    return list;
  
  }

  void setList( SearchResultList list )
  {
  
    this.list = list;
  
  }

  private IntelligentDoubleClickMouseAdapter mouseHandler;

  private MouseWheelListener mousewheelHandler;

  /**
   * Without checksForDoubleClick every left release goes straight to handleMouseRelease. Otherwise
   * the first release schedules a delayed single-click task, and a second release with click count
   * 2 cancels the timer and is handled as a final double click.
   */
  private class IntelligentDoubleClickMouseAdapter extends MouseAdapter
  {

    private boolean waitingForDoubleClick = false;

    private int multiClickInterval;

    private Timer doubleClickTimer;

    private boolean timerCancelled;

    private IntelligentDoubleClickMouseAdapter()
    {

      // The desktop property gives the interval in milliseconds, with 200 as the fallback.
      Object multiClickIntervalObj = Toolkit.getDefaultToolkit().getDesktopProperty( "awt.multiClickInterval" );

      if( multiClickIntervalObj == null ) {
        multiClickInterval = 200;
      } else {
        multiClickInterval = Integer.valueOf( multiClickIntervalObj.toString() );
      }

      doubleClickTimer = new Timer( true );
      timerCancelled = false;

    }

    @Override
    public void mouseReleased( final MouseEvent event )
    {

      // nur Freigaben der linken Maustaste verarbeiten:
      boolean isLeftMouseUsed = ( event.getModifiers() & InputEvent.BUTTON1_MASK ) == InputEvent.BUTTON1_MASK;

      // While the timer is cancelled, releases are ignored until reset runs.
      if( isLeftMouseUsed && !timerCancelled ) {
        
        if( !checksForDoubleClick ) {

          handleMouseRelease( event );

        } else {

          if( waitingForDoubleClick ) {

            // DoulbeClick resetten
            waitingForDoubleClick = false;

            // Ggf. Erkenne DoubleClick erneut!
            if( event.getClickCount() == 2 ) {

              // Timer canceln, damit nicht mehr notifySelection aufgerufen
              // wird
              timerCancelled = true;
              doubleClickTimer.cancel();

              handleMouseRelease( event );
              // handleMouseRelease resets the adapter only when it accepts the release. Otherwise
              // this call resets it, so the adapter does not stay blocked with a cancelled timer.
              if( timerCancelled ) {
                reset();
              }

            }

          } else {

            // Nur bei einem einfachen Mausklick auf das Element den späteren
            // SingleClick ermöglichen
            waitingForDoubleClick = true;
            doubleClickTimer.schedule( new TimerTask()
            {

              @Override
              public void run()
              {

                // Erreicht in gewisser Hinsicht den SingleClick
                try {
                  // Runs the single click on the event thread and checks the flag again there,
                  // because a second click may have cleared it in the meantime.
                  SwingUtilities.invokeAndWait( new Runnable()
                  {

                    @Override
                    public void run()
                    {

                      if( waitingForDoubleClick ) {

                        handleMouseRelease( event );
                        waitingForDoubleClick = false;

                      }

                    }

                  } );
                } catch( Exception e ) {

                  e.printStackTrace();

                }

              }

            }, multiClickInterval );

          }

        }

      }

    }

    @Override
    public void mouseMoved( MouseEvent e )
    {

      if( !mouseIsInList ) {

        // Movement also sets the flag, so hover selection works even without an enter event.
        mouseIsInList = true;

      }
      checkSelection( e );
    }

    @Override
    public void mouseEntered( MouseEvent e )
    {

      mouseIsInList = true;

    }

    @Override
    public void mouseExited( MouseEvent e )
    {

      mouseIsInList = false;
    }

    private void reset()
    {

      this.waitingForDoubleClick = false;

      // A cancelled java.util.Timer cannot schedule again, so a new daemon timer replaces it.
      this.doubleClickTimer = new Timer( true );
      this.timerCancelled = false;

    }

  }

  public void setBoostingConditions( ArrayList<UserListFilterCondition> boostingConditions )
  {

    // The list is stored by reference and used by every later request.
    this.boostingConditions = boostingConditions;

  }

}
