package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersearch.SearchAndDisplayPanel;
import com.inet.helpdesk.usersearch.SearchFieldController;
import com.inet.helpdesk.usersearch.SearchFieldControllerFactory;
import com.inet.helpdesk.usersearch.UserChangedEvent;
import com.inet.helpdesk.usersearch.UserChangedListener;
import com.inet.helpdesk.usersearch.bubbles.UserSearchComponent;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UserDataUtilities;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Modal dialog for picking one user. The result is read through getSelectedUser after
 * showUsersDialog returns, and it is null unless the choice was confirmed.
 */
public class UserSearchSelectionDialog extends WindowAdapter
                                       implements UserChangedListener, EscapeSupport, ActionListener
{
    private JDialog usrDisplayDialog;
    private SearchFieldController      se;
    private ControllerButtonPanel      buttonPanel;
    private UserModel                  selectedUser;
    private HelpDeskClient             instance;
    private Window                     parent;
    /**
     * Set only by the OK button or a final selection. windowClosing clears selectedUser whenever
     * this is still false.
     */
    private boolean                    success = false;

    static final        double[]  COLUMNS   = { TableLayout.FILL };
    static final        double[]  ROWS      = { TableLayout.PREFERRED, TableLayout.PREFERRED };

    public UserSearchSelectionDialog(HelpDeskClient instance, Window parent, JsonRpcClient rpc) {
        this.instance = instance;
        this.parent = parent;

        Locale      locale  = Locale.getDefault();

        if (instance != null  &&  instance.getSessionOwner() != null) {
            String      lang    = instance.getSessionOwner().getLanguageKey();
            // The language key "xx" keeps the JVM default locale; any other key becomes the dialog
            // locale.
            if (!"xx".equals(lang)) {
                locale = new Locale(lang);
            }
        }

        //  Single selection search field which also offers the Add New option.
        se = SearchFieldControllerFactory.forSingleSelectionFieldWhichAllowsAddingNewUsers(locale, this.instance,
                                                                                           rpc);
        //  The magnifier icon marks the field as a search box.
        se.setShouldDisplayMagnifierIcon(true);
        // Routes every selection in the field to userChanged.
        se.addUserChangedListener(this);
    }


    /**
     * Enables/ disables the controller buttons according to whether any valid users are provided in the Bubble Box.
     */
    private void updateButtonStates() {
        // The panel gets one of two states: one for at least one inserted user bubble, one for an
        // empty field. Typed text alone counts as empty.
        if (se.getSearchPane().getSearchField().getNumberOfInsertedUsers() > 0) {
            buttonPanel.setEnabled(100);
        } else {
            buttonPanel.setEnabled(96);
        }
    }


    /**
     * If the UserChanged Event provides a user already existing in the system, then that user is inserted into the
     * Bubble Box. Otherwise, if the Add New Option was selected, then the Add New User Panel is shown and gathers the
     * necessary information from the user to create a new user. Once this new user is created, same thing as before
     * happens and new user is inserted into the Bubble Box under the hood. We then update the button states.
     *
     * @see com.inet.helpdesk.usersearch.UserChangedListener#userChanged(com.inet.helpdesk.usersearch.UserChangedEvent)
     */
    @Override
    public void userChanged(UserChangedEvent uce) {
        if (UserListEntry.UserListEntryType.AddNew.equals(uce.getNewUser().getEntryType())) {
            //  Check if a new user is possible
            if (!LicenceInfo.getInstance().newUserPossible()) {
                //  Show error
                UserDataUtilities.showLicenceError(usrDisplayDialog, LicenceInfo.getInstance());
            } else {
                UserSearchComponent textPane = se.getSearchPane().getSearchField();
                String              text     = textPane.getText();

                //  The NewUserPanel is prefilled with the text entered in the search field.
                final NewUserPanel   nup       = new NewUserPanel(instance, usrDisplayDialog, text,
                                                                  null, null);
                // A null result leaves the field, the selection and the button states unchanged.
                final UserModel      newUser   = nup.getNewUser();

                if (newUser != null) {
                    selectedUser = newUser;

                    //  Inserting the newly created user into the search field.
                    String toolTipText = UtilityFunctions.getDisplayNameWhichIncludesUserName(newUser.getUsername(),
                                                                                              newUser.getSurname(),
                                                                                              newUser.getFirstname());
                    textPane.setText("");       // removing the auto-complete text which was being shown
                    textPane.insertUser(newUser.getUsrId(), newUser.getUsername(), toolTipText);

                    //  Performing searches using the newly inserted user
                    se.requestFocusAndPerformNewSearchAfterCreationOfUser();
                    updateButtonStates();
                }
            }
        } else {
            // A non-numeric id or a failing cache lookup is only printed. The dialog then
            // continues with the fallback below.
            try {
                int id = Integer.parseInt(uce.getNewUser().getIdName());
                selectedUser = instance.getDataCache().getUser(id);
                se.setBoostingConditions(new ArrayList<UserListFilterCondition>()
                                         {
                    {
                        //  Boost users whose id starts with the selected user's id
                        UserListFilterCondition c1 = new UserListFilterCondition(
                                                                UserListFilterCondition.FilterConditionField.UserField,
                                                                UserListFilterCondition.FilterConditionOperator.startsWith,
                                                                "" + id);

                        // The condition matches on USERDATA_USERID by string prefix. For id 42,
                        // users 42, 420 and 4215 are boosted.
                        c1.setOperand1FieldName("USERDATA_USERID");
                        add(c1);
                    }
                });
                se.requestFocusAndPerformNewSearchAfterCreationOfUser();
            } catch (Throwable er) {
               er.printStackTrace();
            }

            // The cache had no entry for the id, so only the id is kept.
            if (selectedUser == null) {
                //  Fall back to a model which only holds the user id
                selectedUser = new UserModel(Integer.valueOf(uce.getNewUser().getIdName()));
            }

            // A final selection confirms like OK, so the user survives windowClosing.
            if (uce.isFinalSelection()) {
                success = true;
                windowClosing(null);
            }
        }
    }


    /**
     * @see com.inet.helpdesk.util.EscapeSupport#escape()
     */
    public void escape() {
        // Escape acts as cancel unless a selection was already confirmed.
        windowClosing(null);
    }


    /**
     * Closes the dialog
     */
    @Override
    public void windowClosing(WindowEvent windowEvent) {
        // Called with a null event by the buttons, escape and final selection, so the event is
        // never read. Anything not confirmed is dropped here.
        if (!success) {
            selectedUser = null;

        }
        // Needs the dialog created by showUsersDialog. Disposing it ends the blocking
        // setVisible(true) call there.
        usrDisplayDialog.setVisible(false);
        usrDisplayDialog.dispose();
    }


    /**
     * @see com.inet.helpdesk.util.EscapeSupport#getRegistrationComponent()
     */
    public JComponent getRegistrationComponent() {
        return usrDisplayDialog.getRootPane();
    }


    /**
     * Shows the modal user search dialog.
     *
     * @param keyTitle translation key of the dialog title
     * @param searchText initial text of the search field
     * @param allowsAddingNew whether the Add New option is offered
     */
    public void showUsersDialog(String keyTitle, String searchText, boolean allowsAddingNew) {
        se.setAllowsAddingNew(allowsAddingNew);
        // Clears any result left over from an earlier call on this instance.
        selectedUser = null;
        success = false;

        String      titel = HelpDeskClient.getTranslation(keyTitle);

        // Any parent that is not a JDialog is cast to Frame. Other Window types throw
        // ClassCastException here.
        if (parent instanceof JDialog) {
            usrDisplayDialog = new JDialog((JDialog) parent, titel, true);
        } else {
            usrDisplayDialog = new JDialog((Frame) parent, titel, true);
        }

        usrDisplayDialog.setName("UserSearchSelectionDialog");

        JPanel      contentPane      = (JPanel) usrDisplayDialog.getContentPane();
        TableLayout l                = new TableLayout(COLUMNS, ROWS);

        l.setVGap(10);
        contentPane.setLayout(l);
        contentPane.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));

        SearchAndDisplayPanel sadp = se.getSearchAndDisplayPanel();
        contentPane.add(sadp, "0,0");

        int      options          = 65636;

        buttonPanel = new ControllerButtonPanel(options, this);
        buttonPanel.setSaveButtonState(4);
        // Starts in the same state updateButtonStates sets for an empty field.
        buttonPanel.setEnabled(96);

        contentPane.add(buttonPanel, "0,1");

        // Packing first gives the dialog a real size before it is positioned relative to its
        // owner.
        usrDisplayDialog.pack();
        SizesAndPositionFunctions.setRelativeLocation(usrDisplayDialog.getOwner(), usrDisplayDialog);
        RegisterKeyFunctions.registerEscape(this);
        // The title-bar close button then does nothing by itself. The listener added next routes
        // it through windowClosing, so the selection is cleared as on cancel.
        usrDisplayDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        usrDisplayDialog.addWindowListener(this);

        //  Overriding the default help action of the dialog with this dialog's help action (specific to searches)
        usrDisplayDialog.getRootPane().getActionMap().put("hilfe",
                                                          new AbstractAction() {
                                                              private static final long serialVersionUID = 1L;


                                                              @Override
                                                              public void actionPerformed(ActionEvent e) {
                                                                  showHelp();
                                                              }
                                                          });
        // F1 anywhere in the dialog runs the "hilfe" action registered above.
        usrDisplayDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
                                                                                          "hilfe");

        final UserSearchComponent usc = se.getSearchPane().getSearchField();

        // searchText must not be null. An empty string leaves the field as it is.
        if (searchText.length() > 0) {
            usc.setText(searchText);
        }

        //  Adding a key listener to listen for the ENTER key event to press the save button
        final KeyAdapter enterKeyListener = new KeyAdapter() {
                               @Override
                               public void keyReleased(KeyEvent keyEvent) {
                                   // Enter triggers the button only if no earlier listener
                                   // consumed the key event.
                                   if ((keyEvent.getKeyCode() == KeyEvent.VK_ENTER) && !keyEvent.isConsumed()) {
                                       buttonPanel.getButton(4).doClick();
                                   }
                               }
                           };
        usc.addKeyListener(enterKeyListener);

        //  Adding a document listener to enable or disable the save button according to whether it has user data that's
        //  sent
        final DocumentListener buttonStateListener = new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent documentEvent) {
                    updateButtonStates();
                }


                @Override
                public void removeUpdate(DocumentEvent documentEvent) {
                    updateButtonStates();
                }


                @Override
                public void changedUpdate(DocumentEvent documentEvent) {
                    updateButtonStates();
                }
        };
        usc.getDocument().addDocumentListener(buttonStateListener);


        //  Triggers the initial list of users by simulating a key release on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // setVisible(true) on this modal dialog blocks, but its nested event loop
                    // still runs queued tasks. This fake key release therefore fires once the
                    // dialog is showing.
                    se.keyReleased(new KeyEvent(se.getSearchPane(), 0, 0, 0, KeyEvent.VK_DOWN, '\0'));
                }
        });

        // Fixes the preferred size at the packed size, and the dialog is not resizable.
        sadp.setPreferredSize(sadp.getSize());

        usrDisplayDialog.setResizable(false);
        //  Request the focus for the search field once the dialog is shown
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                 usrDisplayDialog.requestFocusInWindow();
                 usc.requestFocusInWindow();
            }
        });
        // Blocks until windowClosing disposes the dialog.
        usrDisplayDialog.setVisible(true);
        usc.removeKeyListener(enterKeyListener);
        usc.getDocument().removeDocumentListener(buttonStateListener);
    }


    /**
     *  @return the selected user, or null if no user was selected
     */
    public UserModel getSelectedUser() {
        return selectedUser;
    }


    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        String ac = evt.getActionCommand();

        // Only OK marks the selection as confirmed. Cancel and help leave success unchanged.
        if ("BUTTON_OK".equals(ac)) {
            success = true;
            this.windowClosing(null);
        } else if ("BUTTON_CANCEL".equals(ac)) {
            this.windowClosing(null);
        } else if ("BUTTON_HELP".equals(ac)) {
            showHelp();
        }
    }


    /**
     * Gets the Application wide help dialog in focus and gives it the identifier for an online help. After that
     * happens the focus is set back to the search field in the dialog.
     */
    private void showHelp() {
        instance.showHelp("usersearchdialog", usrDisplayDialog);

        // Returns focus to the search field after the help call.
        final UserSearchComponent usc = se.getSearchPane().getSearchField();
        usc.requestFocusInWindow();
    }
}
