/*
 * Lets the user pick users and their sessions from a tree and send them one text message. The
 * button or menu item made by getComponent opens a modal dialog in executeShow, which also starts
 * a polling thread. Roughly every eight seconds, run reads the FetchUsers rows. On the Swing
 * thread, sortIn merges those rows into two group nodes and checkNode removes entries not seen in
 * the latest poll, using a generation counter. Document and selection listeners keep the send
 * button and the recipient count current. Any other action event stops polling and closes the
 * dialog, and the send button also writes the selected session IDs with the MultiMessage
 * statement.
 */
package addons;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.TextAreaImplementierung;
import com.inet.helpdesk.components.tree.ExecuteTreeModelAction;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.components.tree.TreeNodeRenderer;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.util.Addon;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class MessageDeliverer implements Addon, ActionListener, DocumentListener, TreeSelectionListener, Runnable, PropertyChangeListener {

    /**
     * Cells in the fill column and fill row take the spare space. The message area spans both
     * columns of row 0 and the button panel spans both columns of row 1.
     */
    static final double[] COLUMNS =
                          { TableLayout.FILL, TableLayout.PREFERRED};
    static final double[] ROWS =
                          { TableLayout.FILL, TableLayout.PREFERRED};

    private HelpDeskClient instanceVar;
    private HelpDeskDialog parentDlg;
    private JComponent activationComponente;
    private JDialog showDialog;
    private JSplitPane horizontalSplit;
    private JTree tree;
    private DefaultTreeModel model;
    private GroupNode supporter, others;
    private TextAreaImplementierung messageText;
    private JLabel infoLabel;
    private JButton sendButton;
    /**
     * Set by the dialog buttons, by window closing and by the Close property event; together with
     * pollThread it ends the polling loop.
     */
    private boolean stopped = false;
    /**
     * Generation number, raised once per successful poll. Each UserNode stores the generation in
     * which it was last seen, so checkNode drops nodes whose value is lower.
     */
    private int counter = 0;
    /**
     * The thread that currently owns polling. Each executeShow replaces it, and isStopped then
     * makes any older thread leave its loop because it no longer matches.
     */
    private volatile Thread pollThread;

    public void init(HelpDeskClient instanceVar, HelpDeskDialog parentDlg, String additinalSettings) {

        this.instanceVar = instanceVar;
        this.parentDlg = parentDlg;
        // The listener is needed for the Close event handled in propertyChange.
        instanceVar.addPropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent evt) {

        // The null check makes a Close event do nothing when no dialog is open.
        if ("Close".equals(evt.getPropertyName()) && showDialog != null) {
            System.out.println("### Force dialog close");
            stopped = true;
            showDialog.setVisible(false);
            showDialog.dispose();
            showDialog = null;
        }
    }


    public String getHelpFile() {
        return null;
    }

    public Object getFieldValue(String[] fieldName) {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public void dataChanged(int how) {}

    public JComponent getComponent(int requestedTyp, ImageIcon icon, String tooltip) throws Exception {

        // Types 2 and 3 give a button and type 1 a menu item; any other type throws. Either way
        // the returned component is stored as activationComponente, which is how actionPerformed
        // tells the opening click apart from the dialog buttons.
        if (requestedTyp == 2
            || requestedTyp == 3) {

            JButton but = new JButton() {

                // Undoes the registration made in init once the button leaves its component
                // hierarchy.
                public void removeNotify() {
                    super.removeNotify();
                    instanceVar.removePropertyChangeListener(MessageDeliverer.this);
                }
            };

            if (icon != null) {

                but.setIcon(icon);
                // With an icon, a non-empty tooltip becomes the tooltip when there is no parent
                // dialog, and the visible button text inside one.
                if (tooltip.length() > 0) {
                    if (parentDlg == null) {
                        but.setToolTipText(tooltip);
                    }
                    else {
                        but.setText(tooltip);
                    }
                }
            }
            else {
                but.setText(tooltip);
            }
            but.addActionListener(this);
            activationComponente = but;
            return but;
        }
        else if (requestedTyp == 1) {

            JMenuItem menItem = new JMenuItem(tooltip, icon);
            menItem.addActionListener(this);
            activationComponente = menItem;
            return menItem;
        }
        throw (new Exception("Unsupported configuration typ"));
    }

    private void executeShow() {

        Frame frm = parentDlg != null ? SizesAndPositionFunctions.getFrame(parentDlg) : instanceVar.getFrame();
        // The dialog is modal, so setVisible(true) at the end blocks; the polling thread therefore
        // has to be started before that call.
        showDialog = new JDialog(frm, HelpDeskClient.getTranslation("Benachrichtigung"),true);

        // Die Haupteinteilung -------------------------------------------------------------
        TableLayout tl = new TableLayout(COLUMNS, ROWS);
        tl.setHGap(5);
        tl.setVGap(5);
        JPanel centerPanel = new JPanel(tl);
        centerPanel.setBorder(UtilFunctions.DIALOG_LEFT_BORDER);

        messageText = new TextAreaImplementierung(0);
        // Each edit of the text re-runs checkSendButton.
        messageText.addDocumentListener(this);

        centerPanel.add(messageText, "0,0,1,0");

        ControllerButtonPanel buttonPanel = new ControllerButtonPanel(40, this);
        infoLabel = buttonPanel.getInfoLabel();
        setInfoText(0);
        centerPanel.add(buttonPanel, "0,1,1,1");
        sendButton = buttonPanel.getButton(8);
        // Stays disabled until checkSendButton finds enough text and at least one recipient.
        sendButton.setEnabled(false);

        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("ROOT");

        supporter = new GroupNode("Supporter");
        rootNode.add(supporter);

        others = new GroupNode(HelpDeskClient.getTranslation("AndereUser"));
        rootNode.add(others);

        model = new DefaultTreeModel(rootNode);
        tree = new JTree(model);
        tree.setCellRenderer(new TreeNodeRenderer());
        tree.setBorder(UtilFunctions.EMPTY_TREE_BORDER);
        tree.setShowsRootHandles(true);
        // The hidden root leaves the two groups as the top-level rows.
        tree.setRootVisible(false);
        tree.getSelectionModel().addTreeSelectionListener(this);

        horizontalSplit = new JSplitPane();

        horizontalSplit.add(new JScrollPane(tree), JSplitPane.LEFT);
        horizontalSplit.add(centerPanel, JSplitPane.RIGHT);
        horizontalSplit.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
        showDialog.getContentPane().add("Center", horizontalSplit);

        // Reset before the thread starts, so a flag left over from an earlier close does not end
        // the new poller at once.
        stopped = false;
        try {
            // pollThread is assigned before start, so the new thread's isStopped check sees itself
            // as the owner.
            pollThread = new Thread(this);
            pollThread.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        showDialog.addWindowListener(new WindowAdapter() {

            // Stops polling and drops the reference, so a later Close event finds no dialog to
            // close.
            public void windowClosing(WindowEvent e) {

                stopped = true;
                super.windowClosing(e);
                showDialog = null;
            }
        });

        showDialog.setPreferredSize(new Dimension(650, 400));

        showDialog.pack();
        // Set after pack because a proportional divider location depends on the split pane already
        // having a size.
        horizontalSplit.setResizeWeight(0.33);
        horizontalSplit.setDividerLocation(0.33);
        SizesAndPositionFunctions.setRelativeLocation(frm, showDialog);
        ComponentFocusator.assureFocusation(showDialog, buttonPanel.getButton(32));
        showDialog.setVisible(true);
    }

    private void setInfoText(int count) {

        infoLabel.setText("<html><b>" + HelpDeskClient.getTranslation("Empfaenger") + ":&nbsp;&nbsp;" + count + "</html></b>");
    }

    public void checkConfiguration(HelpDeskDialog parentDialog) throws IllegalArgumentException {

        // Nothing is done or checked in this instance
    }

    public void run() {

        // Copied once because showDialog is set to null on close while this loop may still be
        // changing the cursor.
        final JDialog dialog = showDialog;
        while (!isStopped()) {

            // The wait cursor covers the fetch and the tree merge; it is reset after each pass.
            dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            try {
                Thread.sleep(500);
            }
            catch (Exception e1) {
            }

            CommandHandler.PreparedStatementWrapper pst = null;
            ResultSet rs = null;
            final ArrayList<int[]> rows = new ArrayList<int[]>();
            boolean fetched = false;

            try {
                // Rows are read into a local list on this thread, so the tree itself is only
                // touched on the Swing thread. Reading stops early once polling is stopped.
                pst = instanceVar.getCommandHandler().getPreparedStatement("HDS", "FetchUsers", 1, false);
                pst.setInt(1, instanceVar.getSessionID());
                rs = pst.executeQuery();
                while (rs.next() && !isStopped()) {

                    int user = rs.getInt("UsrID");
                    int session = rs.getInt("SeesionID");
                    int isSupporter = rs.getInt("Member");
                    // Row layout: membership flag, user ID, session ID.
                    rows.add(new int[] { isSupporter, user, session });
                }
                fetched = true;
            }
            catch (SQLException e1) {

                HelpDeskClient.stacktraceOut(e1, "MessageDeliverer", instanceVar);
            }
            finally {

                // Catching Throwable also swallows the NullPointerException raised when rs or pst
                // was never assigned.
                try {
                    rs.close();
                }
                catch (Throwable e2) {
                }
                try {
                    pst.close();
                }
                catch (Throwable e2) {
                }
            }

            // Only a completed query is merged. Otherwise the counter would advance with no rows
            // stamped, and checkNode would remove every node as stale.
            if (fetched && !isStopped()) {
                try {
                    // invokeAndWait keeps the model changes on the Swing thread and makes the next
                    // poll wait until the merge is done.
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {

                            // The selection is captured before the structure changes, which can
                            // lose it, and is handed back to the selection model afterwards.
                            TreePath[] tps = tree.getSelectionModel().getSelectionPaths();
                            int startCount = supporter.getChildCount();

                            // Raised before sortIn so that every row in this poll gets the new
                            // generation. For example, with counter going from 4 to 5, a session
                            // still present is stamped 5, while one that is gone keeps 4 and is
                            // removed.
                            counter++;
                            for (int[] row : rows) {
                                sortIn(row[0] != 0, row[1], row[2]);
                            }

                            checkNode(supporter);
                            checkNode(others);
                            // This applies only the first time the supporter group gains children.
                            if (startCount == 0 && supporter.getChildCount() > 0) {
                                new ExecuteTreeModelAction(tree, new TreePath(supporter.getPath()));
                            }

                            if (tps != null && tps.length > 0) {
                                new ExecuteTreeModelAction(tree.getSelectionModel(), tps);
                            }
                        }
                    });
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // The count label is refreshed even when the fetch failed.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {

                    setInfoText(getUserCount());
                }
            });
            dialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            if (!isStopped()) {
                try {
                    // The long wait is skipped once stopped, so the thread exits promptly.
                    Thread.sleep(7500);
                }
                catch (Exception e1) {
                }
            }
        }
    }

    private boolean isStopped() {

        // True when polling was stopped or when a newer executeShow has replaced this thread.
        return stopped || pollThread != Thread.currentThread();
    }

    private void checkNode(GroupNode toCheck) {

        // The loop walks backwards, so removing child i does not shift children that have not been
        // visited yet.
        for (int i = toCheck.getChildCount() - 1; i > -1; i--) {

            DefaultMutableTreeNode aNode = (DefaultMutableTreeNode) toCheck.getChildAt(i);
            UserNode userSession = (UserNode) aNode.getUserObject();
            if (userSession.version < counter) {

                toCheck.remove(i);
                toCheck.changed = true;
            }
        }
        // The changed flag is also set by sortIn for additions, so this step publishes both new
        // and removed entries. It re-sorts, updates the group label and notifies the model.
        if (toCheck.changed) {

            toCheck.resetChanges();
            model.nodeStructureChanged(toCheck);
        }
    }

    /**
     * A node is identified by user and session within one group, so a user with two sessions gets
     * two nodes. If a session's membership flag changes, a new node is made in the other group and
     * the old one is later pruned as stale.
     */
    private void sortIn(boolean isMember, int usrID, int session) {

        GroupNode parent = isMember ? supporter : others;
        DefaultMutableTreeNode node = findNode(parent, usrID, session);
        UserNode userSession;
        if (node == null) { // Neuer User?

            // The display name of a new node is looked up once from the data cache; existing nodes
            // keep their name.
            UserModel user = instanceVar.getDataCache().getUser(usrID);
            userSession = new UserNode(UtilityFunctions.getDisplayNameFor(user.getUsername(), user.getSurname(), user.getFirstname()), usrID, session);
            node = new DefaultMutableTreeNode(userSession);
            parent.add(node);
            parent.changed = true;
        }
        else {

            userSession = (UserNode) node.getUserObject();
        }
        userSession.version = counter;
    }

    private DefaultMutableTreeNode findNode(GroupNode parent, int usrID, int sessionID) {

        for (int i = 0; i < parent.getChildCount(); i++) {

            DefaultMutableTreeNode aNode = (DefaultMutableTreeNode) parent.getChildAt(i);
            UserNode userSession = (UserNode) aNode.getUserObject();
            if (userSession.usrID == usrID && userSession.sessionID == sessionID) {

                return aNode;
            }
        }
        return null;
    }

    /**
     * Enabled only with more than three characters of text and at least one selected path that is
     * a user node or a group with children. For example, "Hi!" has three characters and keeps the
     * button disabled.
     */
    private void checkSendButton() {

        boolean enabled = false;
        if (messageText.getText().length() > 3) {

            TreePath[] paths = tree.getSelectionPaths();
            if (paths != null && paths.length > 0) {

                for (int i = 0; i < paths.length; i++) {

                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
                    if (node.getChildCount() > 0 || !(node instanceof GroupNode)) {

                        enabled = true;
                        break;
                    }
                }
            }
            else {

                enabled = false;
            }
        }
        sendButton.setEnabled(enabled);
    }

    public void insertUpdate(DocumentEvent e) {

        checkSendButton();
    }

    public void removeUpdate(DocumentEvent e) {

        checkSendButton();
    }

    public void changedUpdate(DocumentEvent e) {

        checkSendButton();
    }

    public void valueChanged(TreeSelectionEvent evt) {

        checkSendButton();
        setInfoText(getUserCount());
    }

    public void actionPerformed(ActionEvent event) {

        // Any event not coming from the activation component comes from the dialog's buttons. It
        // closes the dialog, and only the send button goes on to send.
        if (event.getSource() == activationComponente) {

            executeShow();
        }
        else {

            stopped = true;
            showDialog.setVisible(false);
            showDialog.dispose();
            showDialog = null;
            if (event.getSource() == sendButton) {

                // The tree and text area stay reachable after dispose, so the selection and text
                // can still be read here.
                ArrayList<int[]> daten = fetchNodeData();
                if (daten.size() > 0) {

                    // Builds a comma-separated list of session IDs; for example, sessions 12 and
                    // 17 give "12,17".
                    StringBuilder buf = new StringBuilder();
                    for (int i = 0; i < daten.size(); i++) {

                        int[] values = daten.get(i);
                        if (i > 0) {
                            buf.append(',');
                        }
                        buf.append(values[0]);
                    }

                    CommandHandler.PreparedStatementWrapper pst = null;

                    try {
                        // Parameters: own session ID, recipient count, sender display name,
                        // current time in milliseconds, message text and the ID list.
                        pst = instanceVar.getCommandHandler().getPreparedStatement("HDS", "MultiMessage", 6, false);
                        pst.setInt(1, instanceVar.getSessionID());
                        pst.setInt(2, daten.size());
                        pst.setString(3, instanceVar.getUserDisplayName());
                        pst.setLong(4, System.currentTimeMillis());
                        pst.setString(5, messageText.getText());
                        pst.setString(6, buf.toString());
                        pst.executeUpdate();
                    }
                    catch (SQLException e) {

                        HelpDeskClient.stacktraceOut(e, "MessageDeliverer", instanceVar);
                    }
                    finally {

                        try {
                            pst.close();
                        }
                        catch (Throwable e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * A selected group expands to its children and a selected user is added directly; a childless
     * group contributes nothing. Duplicates are dropped, so selecting a group together with one of
     * its users yields that session once.
     */
    private ArrayList<int[]> fetchNodeData() {

        ArrayList<int[]> targets = new ArrayList<int[]>();
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null && paths.length > 0) {

            for (int i = 0; i < paths.length; i++) {

                DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
                if (node.getChildCount() > 0 && node instanceof GroupNode) {

                    for (int n = 0; n < node.getChildCount(); n++) {
                        addNodeToSelektion(targets, (DefaultMutableTreeNode)node.getChildAt(n));
                    }
                }
                else if (!(node instanceof GroupNode)) {

                    addNodeToSelektion(targets, node);
                }
            }
        }
        return targets;
    }

    /**
     * With several paths selected, the count is the deduplicated size from fetchNodeData. A single
     * selected group counts its children, and a single user counts as 1.
     */
    private int getUserCount() {

        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {

            if (paths.length > 1) {

                return fetchNodeData().size();
            }
            else if (paths.length == 1) {

                DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[0].getLastPathComponent();
                return node instanceof GroupNode ? node.getChildCount() : 1;
            }
            else {

                return 0;
            }
        }
        else {

            return 0;
        }
    }

    private void addNodeToSelektion(ArrayList<int[]> targets, DefaultMutableTreeNode node) {

        // Entries are deduplicated by session ID alone; a node without a UserNode contributes
        // session 0.
        int session = 0;
        Object obj = node.getUserObject();
        if (obj instanceof UserNode) {

            session = ((UserNode) obj).sessionID;
        }
        for (int i = 0; i < targets.size(); i++) {

            int[] compare = targets.get(i);
            if (compare[0] == session) {

                return;
            }
        }
        targets.add(new int[] { session });
    }

    /**
     * User object stored in each leaf node; version holds the poll generation in which the session
     * was last seen.
     */
    private class UserNode {

        private String displayString;
        private int usrID;
        private int sessionID;
        private int version;

        private UserNode(String displayString, int usrID, int sessionID) {

            this.displayString = displayString;
            this.usrID = usrID;
            this.sessionID = sessionID;
        }

        public String toString() {

            return displayString;
        }
    }

    /**
     * Group row whose label shows its child count, for example "Supporter (3)". The label is
     * cached in displayString and only refreshed by resetChanges, so it lags until checkNode sees
     * the changed flag.
     */
    private class GroupNode extends SorterTreeNode {

        private static final long serialVersionUID = 1L;

        private boolean changed;
        private String description;
        private String displayString;

        private GroupNode(String description) {

            super(description);
            this.description = description;
            resetChanges();
        }

        private void resetChanges() {

            // Children are re-sorted before the count is taken for the label.
            sortChildren(true);
            displayString = description + " (" + getChildCount() + ")";
            changed = false;
        }

        public String toString() {

            return displayString;
        }
    }
}
