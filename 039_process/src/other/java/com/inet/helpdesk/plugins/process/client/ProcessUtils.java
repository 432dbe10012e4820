package com.inet.helpdesk.plugins.process.client;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.components.EditableList;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.Resource;
import com.inet.helpdesk.core.provider.CustomResourceProvider;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.HelpdeskDataProvider;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.CustomResourceExtension;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.client.gui.ProcessComp;
import com.inet.helpdesk.plugins.process.client.gui.ProcessDialog;
import com.inet.helpdesk.plugins.process.client.gui.ProcessEvent;
import com.inet.helpdesk.plugins.process.client.gui.StatusLabel;
import com.inet.helpdesk.plugins.process.client.gui.TaskComp;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;
import com.inet.helpdesk.plugins.process.model.ActionVO;
import com.inet.helpdesk.plugins.process.model.LinkVO;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.ResourceVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.util.Logging;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A utilities class.
 */
public class ProcessUtils {

    /**
     * Shared logger for the debug lines written while collecting actions and resources.
     */
    static private Logger logger = Logger.getLogger(ProcessUtils.class.getName());
    /**
     * Format for the per-action debug lines: action name, id as a String (hence %s), then a
     * free-text suffix.
     */
    static private final String ACTION_LOG_FORMAT = "[ProcessUtils] action: name='%s' id=%s %s";
    /** A color to indicate invalid objects. */
    public static final Color INVALID_COLOR = new Color(255, 179, 179);

    /**
     * Creates the tool bar
     *
     * @param processDialog processDialog {@link ProcessDialog}
     * @return {@link JComponent}
     */
    public static JComponent createToolbar(ProcessDialog processDialog) {
        JToolBar tb = new JToolBar();
        tb.setRollover(true);

        // Each button is built from the Command's own Action, so enabling or disabling that Action
        // anywhere also updates the button.
        for (Command c : new Command[]{Command.NEW, Command.DUPLICATE, Command.SAVE, Command.DELETE, Command.HELP}) {
            c.setActionListener(processDialog);
            JButton button = new JButton(c.getAction());
            button.setName(c.name());
            tb.add(button);
            // The tooltip is stored on the shared Action, so every button built from it shows the
            // same text.
            c.getAction().putValue(Action.SHORT_DESCRIPTION, processDialog.getMsg().getMsg(c.getI18n()));
        }
        // Only NEW and HELP are usable on a freshly built toolbar; the other three start disabled.
        Command.DUPLICATE.getAction().setEnabled(false);
        Command.SAVE.getAction().setEnabled(false);
        Command.DELETE.getAction().setEnabled(false);
        return tb;
    }

    /**
     * Creates a tool bar for tasks.
     *
     * @param processDialog processDialog
     * @return tool bar component
     */
    public static JComponent createTaskToolbar(ProcessDialog processDialog) {
        JToolBar tb = new JToolBar();
        tb.setRollover(true);
        for (Command c : new Command[]{Command.NEW_TASK, Command.COPY_TASK, Command.PASTE_TASK,
            Command.EDIT_TASK, Command.DELETE_TASK, Command.SET_START, Command.EXPAND, Command.REDUCE}) {
            c.setActionListener(processDialog);
            JButton button = new JButton(c.getAction());
            button.setName(c.name());
            tb.add(button);
            c.getAction().putValue(Action.SHORT_DESCRIPTION, processDialog.getMsg().getMsg(c.getI18n()));
            // Every task command starts disabled, whatever state it had before.
            c.getAction().setEnabled(false);
        }
        return tb;
    }

    /**
     * Creates a panel bar for dialog buttons
     *
     * @param processDialog {@link ProcessDialog}
     * @return {@link JPanel}
     */
    public static JPanel createButtonBar(ProcessDialog processDialog) {
        JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        for (Command c : new Command[]{Command.OK, Command.CANCEL, Command.HELP}) {
            // setAction copies name and icon from the Action, so setText and setIcon(null) must
            // come after it or they would be overwritten.
            JButton b = new JButton();
            b.setAction(c.getAction());
            b.setText(processDialog.getMsg().getMsg(c.getI18n()));
            b.setIcon(null);
            b.setName(c.name());
            c.setActionListener(processDialog);
            // A 10 px strut precedes every button, including the first one.
            pButtons.add(Box.createHorizontalStrut(10));
            pButtons.add(b);
        }
        return pButtons;
    }

    /**
     * Returns an icon with the given name
     *
     * @param name
     * @return {@link ImageIcon}
     */
    public static ImageIcon getImageIcon(String name) {
        // The path is resolved relative to this class's package; a missing image gives null rather
        // than an exception.
        URL url = ProcessUtils.class.getResource("images/" + name);
        return url == null ? null : new ImageIcon(url);
    }

    /**
     * Returns an icon for the given item.
     *
     * @param vo
     * @param configProvider
     * @return
     */
    public static ImageIcon getActionIcon(ActionVO vo, HelpdeskConfigurationProvider configProvider) {
        // A null action gives a null icon; for a non-null action, configProvider must not be null.
        if (vo != null) {
            String name = vo.getImageName();
            return configProvider.getImage(name);
        }
        return null;
    }

    /**
     * Creates a list with saved process.
     *
     * @param processDialog processDialog {@link ProcessDialog}
     * @param compProvider
     * @return {@link EditableList}
     */
    public static EditableList createProcessList(final ProcessDialog processDialog,
            HelpdeskComponentProvider compProvider) {
        final EditableList list = compProvider.getEditableList();
        list.setName("processList");
        list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Vetoes in-place renames ("editvalue") that are invalid, and vetoes selection moves
        // ("move") while there are unsaved changes.
        list.addVetoableChangeListener(new VetoableChangeListener() {
            @Override
            public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
                Object oldValue = evt.getOldValue();
                Object value = evt.getNewValue();
                if ("editvalue".equals(evt.getPropertyName())) {
                    // Null, unchanged or blank names are rejected before any lookup.
                    if (value == null || value.equals(oldValue) || value.toString().trim().length() == 0) {
                        throw new PropertyVetoException("", evt);
                    }
                    String name = value.toString();
                    ProcessDataVO vo = processDialog.getCurrentProcessVO();
                    if (vo != null) {
                        ListModel model = ((JList) evt.getSource()).getModel();
                        // A name that equals any existing list entry is rejected. The status line
                        // shows a notice, then runs validateStatus when it expires.
                        for (int i = 0; i < model.getSize(); i++) {
                            if (name.equals(model.getElementAt(i).toString())) {
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        processDialog.validateStatus();
                                    }
                                };
                                processDialog.getStatusLabel().setMessage(processDialog.getMsg()
                                        .getMsg("NameAlreadyExists", "'" + name + "'"),
                                        StatusLabel.Type.INFO, 4, r);
                                throw new PropertyVetoException("", evt);
                            }
                        }
                        vo.setName(name);
                        processDialog.stateChanged(new ProcessEvent("CHANGE_PROCESS_STATE", Boolean.TRUE));
                    } else {
                        // A rename is refused when no process is loaded.
                        throw new PropertyVetoException("", evt);
                    }
                } else if ("move".equals(evt.getPropertyName())) {
                    final Integer selIndex = (Integer) value;
                    // Index -1 means nothing is selected. While SAVE is disabled (no unsaved
                    // changes), the move simply goes through.
                    if (selIndex == null || selIndex.equals(oldValue)
                            || selIndex.intValue() == -1 || !Command.SAVE.getAction().isEnabled()) {
                        return;
                    }
                    // When SAVE is enabled, the move is vetoed here and re-sent as a
                    // CHANGE_SELECTION event. invokeLater lets the veto finish before the dialog
                    // handles the event.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            processDialog.stateChanged(new ProcessEvent("CHANGE_SELECTION", selIndex));
                        }
                    });
                    throw new PropertyVetoException("", evt);
                }
            }
        });
        // Fills the renderer data asynchronously; the list is returned before that completes.
        reloadList(processDialog, list);
        return list;
    }

    /**
     * Loads a list with process into the list.
     *
     * @param processDialog {@link ProcessDialog}
     * @param list {@link EditableList}
     */
    public static void reloadList(final ProcessDialog processDialog, final EditableList list) {

        LockPane.call(processDialog, new AsyncCallback<DataObjectDescription[], Void>() {

            @Override
            public DataObjectDescription[] call() throws Exception {
                // Runs inside LockPane.call; its result reaches onSuccess, and any exception
                // reaches onFailure.
                DataObjectDescription[] descs = getDBAccessor().getIdNamePairs();
                return descs;
                }

            
            @Override
            public void onFailure(Throwable caught) {
                processDialog.logError(caught);
            }

            public void onSuccess(final DataObjectDescription[] descs) {
                
                // A new renderer replaces the old one on every reload. An entry is painted red
                // when its text equals an invalid description, otherwise black. Entries that match
                // no description keep the default colour.
                list.setCellRenderer(new DefaultListCellRenderer() {
                    @Override
                    public Component getListCellRendererComponent(JList list, Object value,
                            int index, boolean isSelected, boolean cellHasFocus) {
                        JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index,
                                isSelected, cellHasFocus);
                        for (DataObjectDescription d : descs) {
                            if (d.toString().equals(value)) {
                                if (d.isValid()) {
                                    l.setForeground(Color.BLACK);
                                } else {
                                    l.setForeground(Color.RED);
                                }
                            }
                        }
                        return l;
                    }
                });
                list.invalidate();
            }
        });
    }

    /**
     * Returns an unique name for a new process vo item.
     *
     * @param name name
     * @param names names
     * @return unique name
     */
    public static String getUnlikeName(String name, String... names) {
        // A trailing "_<number>" is stripped first, so copies of copies grow no longer. The index
        // > 0 check means a leading "_" is never split off. For example, "Order_3" with names
        // {"Order", "Order_2", "Order_5"} gives base "Order" and returns "Order_6".
        int index = name.lastIndexOf('_');
        if (index > 0) {
            try {
                Integer.parseInt(name.substring(index + 1));
                name = name.substring(0, index);
            } catch (NumberFormatException ex) {
            }
        }
        boolean b = false;
        // Starting at 1 means the first clash yields "_1". If the base name itself is not taken,
        // the base is returned even when numbered variants exist: "Order_3" with only {"Order_2"}
        // gives "Order".
        int max = 1;
        for (String s : names) {
            b = b || s.equals(name);
            if (s.startsWith(name + "_")) {
                try {
                    // Only fully numeric suffixes count; "Order_x" is ignored by the
                    // NumberFormatException catch.
                    int n = Integer.parseInt(s.substring(name.length() + 1));
                    max = Math.max(max, n + 1);
                } catch (NumberFormatException ex) {
                }
            }
        }
        return b ? name + "_" + max : name;
    }

    /**
     * Shows a confirm dialog. 'Y' save current vo and create new vo. 'N' create
     * only new vo. 'C' cancel. Does nothing.
     *
     * @param parent a parent of the modal dialog
     * @return <code>Boolean.TRUE</code> if save current is choosen. <code>Boolean.FALSE</code> if discard changes is choosen.
     * <code>null</code> if cancel is choosen.
     */
    public static Boolean processSaveConfirmDialog(ProcessDialog parent) {
        // With no current process, the question is shown with an empty name.
        String name = parent.getCurrentProcessVO() == null ? "" : parent.getCurrentProcessVO().getName();
        Msg msg = parent.getMsg();
        int result = JOptionPane.showConfirmDialog(parent, msg.getMsg("ProcessSave", name),
                msg.getMsg("Save"),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Closing the dialog (CLOSED_OPTION) falls to the default branch and is treated like
        // cancel.
        switch (result) {
            case JOptionPane.YES_OPTION: {
                return Boolean.TRUE;
            }

            case JOptionPane.NO_OPTION: {
                return Boolean.FALSE;
            }

            default: {
                return null;
            }
        }
    }

    /**
     * Logs the error and try to show a dialog with error message and exception.
     *
     * @param ex Exception
     */
    public static void showException(Component parent, Throwable ex) {
        Logging.getStatic().error(ex, "Prozess");
        // The dialog shows only ex.getMessage(), which may be null; the full trace goes to the log
        // only.
        JOptionPane.showMessageDialog(parent, ex.getMessage(), "", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Returns an instance of {@link DBAccessor}.
     *
     * @return {@link DBAccessor}
     */
    public static DBAccessor getDBAccessor() {
        return ProcessAction.getDbAccessor();
    }

    /**
     * Returns the actions which can be used for processing {@link ActionVO}.
     *
     * @param dataProvider
     * @return
     */
    public static List<ActionVO> getAllActions(HelpdeskDataProvider dataProvider) {
        List<ActionVO> result = new ArrayList<>();

        List<ActionModel> aList = dataProvider.getAllActions();
        if (aList != null) {

            for (ActionModel a : aList) {
                int id = a.getActionId();
                String name = a.getName();
                // Invalid actions and actions with no use type are skipped; they are logged at
                // FINE level only.
                if (!a.isValid()) {
                    logger.fine(String.format(ACTION_LOG_FORMAT, name, String.valueOf(id), "- is not valid"));
                    continue;
                }
                Boolean defaultUse = getDefaultUseTypeFor(id);
                if (defaultUse == null) {
                    logger.fine(String.format(ACTION_LOG_FORMAT, name, String.valueOf(id), "- is not main or common action"));
                    continue;
                }
                ActionVO vo = new ActionVO();
                vo.setId(id);
                vo.setName(name);
                vo.setImageName(a.getImageName());
                // getDefaultUseTypeFor returned non-null here; TRUE marks a main action, FALSE a
                // common one.
                boolean mainAction = defaultUse;
                boolean endAction = a.getResultingStatus().isFinishedStatus();
                // An action offered on links must not end in a finished status, must not be
                // internal, and must not lead to status 150.
                boolean linkAction = !endAction && !a.isIntern() && a.getResultingStatus().getStatusId() != 150;
                vo.setMainAction(mainAction);
                vo.setEndAction(endAction);
                vo.setLinkAction(linkAction);
                logger.fine(String.format(ACTION_LOG_FORMAT, vo.getName(), String.valueOf(vo.getId()), "img="
                        + vo.getImageName() + " main=" + vo.isMainAction()
                        + " end=" + vo.isEndAction() + " link=" + vo.isLinkAction() + " default=" + vo.isDefault()));
                result.add(vo);
            }

        }
        return result;
    }

    /**
     * Returns whether the given action is a main action.
     *
     * @param actId the action id
     * @return <code>Boolean.TRUE</code> for a main action, <code>Boolean.FALSE</code> for a common action,
     * <code>null</code> if the action cannot be used in a process
     */
    private static Boolean getDefaultUseTypeFor(int actId) {
        // Every id above 10 counts as a main action. Ids 10 and below are decided by the switch:
        // listed ids are either excluded or main, and all other ids are common.
        if (actId > 10) {
            return Boolean.TRUE;
        }
        switch (actId) {
            case -31:
            case -30:
            case -29:
            case -28:
            case -27:
            case -26:
            case -25:
            case -24:
            case -23:
            case -22:
            case -21:
            case -20:
            case -19:
            case -18:
            case -16:
            case -14:
            case -13:
            case -12:
            case -11:
            case -10:
            case -9:
            case -8:
            case -6:
            case -5:
            case -4:
            case -2:
            case -1:
            case 4:
            case 5:
            case 6:
            case 7:
                return null;
            case -7:
            case 1:
            case 2:
            case 8:
                return Boolean.TRUE;
            default:
                return Boolean.FALSE;
        }
    }

    /**
     * Returns resources for processing.
     *
     * @param dataProvider dataProvider
     * @param pluginManager
     * @return resources als List
     */
    public static List<ResourceVO> getResources(HelpdeskDataProvider dataProvider, PluginManager pluginManager) {
        List<ResourceVO> list = new ArrayList<>();
        DefaultMutableTreeNode root = dataProvider.getResourcesNodes();
        @SuppressWarnings("unchecked")
        Enumeration<TreeNode> en = root.breadthFirstEnumeration();
        // Skips the root node itself; the root must be non-null. The breadth-first walk keeps
        // static resources in level order.
        en.nextElement();
        while (en.hasMoreElements()) {
            Resource r = (Resource) ((DefaultMutableTreeNode) en.nextElement()).getUserObject();
            // Tree nodes without a Resource user object are not offered.
            if (r == null) {
                continue;
            }
            ResourceVO vo = new ResourceVO();
            vo.setId(r.getResourceId());
            vo.setName(r.getName());
            list.add(vo);

            // Static resources never get a plugin id, so it is logged as "null".
            logger.fine(String.format("[ProcessUtils] Resource: name='%s' id=%s pluginID=%s", vo.getName(), String.valueOf(vo.getId()), String.valueOf(vo.getSourcePluginID())));

        }
        // Any failure while loading dynamic resources is only logged. The static list is still
        // returned, and no partial dynamic list is added, because addAll runs only after all
        // providers succeed.
        try {

            List<ResourceVO> dynamicResourceList = new ArrayList<>();

            Map<String, CustomResourceProvider> processDBIList = new HashMap<>();
            List<CustomResourceExtension> extensions = pluginManager.getExtensionsByPoint(CustomResourceExtension.class);
            for (CustomResourceExtension e : extensions) {
                String extensionClass = e.getClassToInstanciate();
                String pluginID = pluginManager.getPluginIDForExtension(e);
                // One provider per plugin id; a second extension from the same plugin replaces the
                // first in the map.
                processDBIList.put(pluginID, (CustomResourceProvider) pluginManager.createInjectingFactory().createAndInjectInstance(extensionClass));
            }

            DataObjectDescription[] idNamePairs = null;

            for (Map.Entry<String, CustomResourceProvider> resExtension : processDBIList.entrySet()) {
                idNamePairs = resExtension.getValue().getIdNamePairs();
                for (DataObjectDescription desc : idNamePairs) {
                    ResourceVO vo = new ResourceVO();
                    vo.setId(desc.getKeyValue());
                    vo.setName(desc.getValueString());
                    vo.setSourcePluginID(resExtension.getKey());
                    dynamicResourceList.add(vo);
                    logger.fine(String.format("[ProcessUtils] Resource(Dynamic): name='%s' id=%s pluginID=%s", vo.getName(), String.valueOf(vo.getId()), String.valueOf(vo.getSourcePluginID())));
                }
            }
            final Comparator<String> stringComparator = dataProvider.getStringComparator();
            // Only the dynamic resources are sorted, by toString; they always follow the static
            // ones in the result.
            Collections.sort(dynamicResourceList, new Comparator<ResourceVO>() {
                @Override
                public int compare(ResourceVO r1, ResourceVO r2) {
                    return stringComparator.compare(r1.toString(), r2.toString());
                }
            });
            list.addAll(dynamicResourceList);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured by dynamic resources: " + ex.getMessage());
        }
        return list;
    }

    /**
     * Passt den {@link ProcessDataVO} an und kopiert diesen. Nimmt nur
     * {@link ActionVO} und {@link ResourceVO} mit die auch in
     * <code>actions</code> und <code>resources</code> vorhanden sind.
     *
     * @param vo vo
     * @param actions {@link ActionVO}
     * @param resources {@link ResourceVO}
     * @return the customized {@link ProcessDataVO}
     */
    @SuppressWarnings("unchecked")
    public static ProcessDataVO customizeProcessVO(ProcessDataVO vo, Map<Integer, ActionVO> actions,
            List<ResourceVO> resources) {
        if (vo == null) {
            return null;
        }
        // A resource is identified by id plus source plugin id. A null plugin id is stored as "",
        // so static resources match one another.
        class Key {

            private int id;
            private String pluginID;

            Key(int id, String pluginID) {
                this.id = id;
                this.pluginID = (pluginID != null) ? pluginID : "";
            }

            @Override
            public boolean equals(Object o) {
                return (o instanceof Key) && ((Key) o).id == id && pluginID.equals(((Key) o).pluginID);
            }

            @Override
            public int hashCode() {
                return id | pluginID.hashCode();
            }
        }

        Map<Key, ResourceVO> map = new HashMap<>();

        // If two resources share a key, the later one wins.
        for (ResourceVO rVO : resources) {
            map.put(new Key(rVO.getId(), rVO.getSourcePluginID()), rVO);
        }

        // All changes below are applied to the object returned by vo.copy(); that copy is what
        // gets returned.
        ProcessDataVO result = vo.copy();
        List<TaskVO> tasks = result.getTasks();
        for (TaskVO task : tasks) {
            ResourceVO oldResVO = task.getResource();
            if (oldResVO != null) {
                ResourceVO newResVO = map.get(new Key(oldResVO.getId(), oldResVO.getSourcePluginID()));
                // A task whose resource no longer exists loses its resource. A resource that still
                // exists is refreshed in place from the current list.
                if (newResVO == null) {
                    task.setResource(null);
                } else {
                    oldResVO.copyFrom(newResVO);
                }
            }
            // Actions missing from the map are dropped; the remaining actions keep their order.
            List<ActionVO> aList = new ArrayList<>();
            for (ActionVO oldActonVO : task.getActions()) {
                ActionVO newActionVO = actions.get(oldActonVO.getId());
                if (newActionVO != null) {
                    oldActonVO.copyFrom(newActionVO);
                    aList.add(oldActonVO);
                }
            }
            task.setActions(aList);
        }
        result.setTasks(tasks);

        List<LinkVO> links = result.getLinks();
        for (LinkVO link : links) {
            // A link whose action is unknown, or is no longer a link action, falls back to action
            // id 1.
            ActionVO aVO = actions.get(link.getActionId());
            if (aVO == null || !aVO.isLinkAction()) {
                link.setActionId(1);
            }
        }
        result.setLinks(links);
        return result;
    }

    /**
     * A <code>ListModel</code> which holds its elements in the order of its comparator.
     *
     * @param <T>
     */
    public static class SortedListModel<T> extends DefaultListModel {

        private Comparator<T> comp;

        /**
         * Creates a <code>SortListModel</code> instance.
         *
         * @param comp a comparator
         */
        public SortedListModel(Comparator<T> comp) {
            this.comp = comp;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void addElement(Object o) {
            int i = 0;
            // Linear scan: a new element goes before the first element it is not greater than, so
            // among equal elements the newest comes first.
            while (i < getSize() && comp.compare((T) o, (T) getElementAt(i)) > 0) {
                i++;
            }
            insertElementAt((T) o, i);
        }
    }

    /**
     * Clips the given string <code>s</code> in desired width <code>maxWidth</code>.
     *
     * @param s string to clip
     * @param maxWidth maxWidth
     * @param fm
     * @param appendPoints if <code>true</code> then <code>...</code> is appended
     * @return clipped string
     */
    public static String clipString(String s, int maxWidth, FontMetrics fm, boolean appendPoints) {
        int sw = fm.stringWidth(s);
        if (sw <= maxWidth) {
            return s;
        }
        String sPoints = "...";
        // With appendPoints, the width of "..." is reserved first. For example, at 7 px per char
        // and 9 px for "...", "Helpdesk" (56 px) clipped to 40 px gives a budget of 31 px, so
        // "Help" (28 px) becomes "Help...".
        int delta = appendPoints ? fm.stringWidth(sPoints) : 0;
        maxWidth -= delta;

        // Characters are removed one at a time. If nothing fits, the result is "" or just "...".
        while (sw > maxWidth && s.length() > 0) {
            s = s.substring(0, s.length() - 1);
            sw = fm.stringWidth(s);
        }
        return appendPoints ? (s + sPoints) : s;
    }

    /**
     * Updates the given component in the GUI.
     * Causes that the component is displayed again in the desired state.
     *
     * @param component a component
     */
    public static void updateGUI(JComponent component) {
        // revalidate redoes the layout; repaint then draws the new state.
        component.revalidate();
        component.repaint();
    }

    /**
     * Moves <code>c</code> to the top of the z-order in its container.
     *
     * @param c a component
     * @return <code>true</code> if the component was moved and overlaps with another component, otherwise <code>false</code>
     */
    public static boolean changeZOrder(Component c) {
        Container parent = c.getParent();
        // Z-order index 0 is painted on top. A component already at 0 returns false even when it
        // overlaps. The component must have a parent.
        if (parent.getComponentZOrder(c) != 0) {
            parent.setComponentZOrder(c, 0);
            Rectangle r = c.getBounds();
            for (Component sibling : parent.getComponents()) {
                if (sibling != c) {
                    Rectangle intersection = SwingUtilities.computeIntersection(r.x, r.y, r.width, r.height,
                            sibling.getBounds());
                    if (!intersection.isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks if a specific connection between <code>from</code> and <code>to</code> can be draw.
     *
     * @param from a start component
     * @param to a destination component
     * @param links currently list of links between tasks
     * @param acceptIfExists if <code>true</code>, then the connection will be accepted,
     * even if it is not really a connection, which is unknown at source location
     * @return true if the link is acceptable, otherwise false
     */
    public static boolean acceptLink(String from, String to, List<LinkVO> links, boolean acceptIfExists) {
        // A link from a task to itself is always refused, even when acceptIfExists is true.
        if (from.equals(to)) {
            return false;
        }
        return acceptIfExists ? true : !links.contains(LinkVO.create(from, to));
    }

    /**
     * Finds links with old name and renames them.
     *
     * @param oldName oldName
     * @param newName newName
     * @param links list of links
     */
    public static void renameInLinks(String oldName, String newName, List<LinkVO> links) {
        if (!oldName.equals(newName)) {
            for (LinkVO link : links) {
                if (oldName.equals(link.getFromTask())) {
                    link.setFromTask(newName);
                } else if (oldName.equals(link.getToTask())) {
                    link.setToTask(newName);
                }
            }
        }
    }

    /**
     * Returns only the selected {@link TaskComp} or <code>null</code>.
     *
     * @param processComp a GUI process
     * @return selected {@link TaskComp} or <code>null</code>
     */
    public static TaskComp getSelectedTaskComp(ProcessComp processComp) {
        for (TaskComp tc : processComp.getTaskComps()) {
            if (tc.isSelected()) {
                return tc;
            }
        }
        return null;
    }

    /**
     * Adapts links in {@link ProcessComp} if it is necessary.
     * Changes the start state if it is necessary.
     *
     * @param taskComp the tasks that needs to be removed
     * @param processComp a GUI process
     */
    public static void adaptLinksAndStartElement(TaskComp taskComp, ProcessComp processComp) {

        // Removes every link that touches the task. If the task was the start, the start passes to
        // the target of its outgoing link; with several outgoing links, the last one seen is used.
        TaskVO vo = taskComp.getTaskVO();

        List<LinkVO> src = processComp.getLinkVOs();
        String to = null;
        if (!src.isEmpty()) {
            List<LinkVO> tmp = new ArrayList<>();
            String name = vo.getName();
            for (LinkVO link : src) {
                boolean b1 = name.equals(link.getFromTask());
                boolean b2 = name.equals(link.getToTask());
                if (!b1 && !b2) {
                    tmp.add(link);
                }
                if (b1) {
                    to = link.getToTask();
                }
            }
            // Cleared and refilled in place, so the list object held by processComp is kept.
            src.clear();
            src.addAll(tmp);
        }

        if (vo.isStart()) {
            TaskComp[] taskComps = processComp.getTaskComps();
            if (taskComps.length > 0) {
                // If the outgoing target is not among the task components, no task becomes the
                // start.
                if (to != null) {
                    for (TaskComp c : taskComps) {
                        if (to.equals(c.getTaskVO().getName())) {
                            c.getTaskVO().setStart(true);
                            updateGUI(processComp);
                            return;
                        }
                    }
                    updateGUI(processComp);
                    return;
                }
                // Without an outgoing link, the first task component becomes the start.
                taskComps[0].getTaskVO().setStart(true);
            }
        }
        updateGUI(processComp);
    }

    /**
     * Logs the given <code>Throwable</code>.
     *
     */
    @SuppressWarnings("deprecation")
    public static void printStackTrace(Throwable th) {
        Logging.getStatic().error(th, "Prozess");
    }

    /**
     * Checks if all of the given objects are not <code>null</code>.
     *
     * @throws IllegalArgumentException if some of given objects is <code>null</code>
     * @param values objects to check
     */
    public static void checkNotNull(Object... values) {
        // An empty argument list passes.
        for (Object v : values) {
            if (v == null) {
                throw new IllegalArgumentException("null argument is not allowed ");
            }
        }
    }

    private static Comparator<ActionVO> actionComparator = null;

    /**
     * Returns a comparator for actions, based on the action comparator of the data provider.
     *
     * @param dataProvider
     * @return actionComparator
     */
    public static Comparator<ActionVO> getActionComparator(final HelpdeskDataProvider dataProvider) {

        // Built once on the first call; later calls return the same comparator, whatever
        // dataProvider they pass.
        if (actionComparator == null) {
            actionComparator = new Comparator<ActionVO>() {

                // The data provider's comparator is fetched once, when this comparator is created,
                // and compares actions by id.
                final Comparator<Integer> aComp = dataProvider.getActionComparator();

                @Override
                public int compare(ActionVO o1, ActionVO o2) {
                    return aComp.compare(o1.getId(), o2.getId());
                }
            };
        }
        return actionComparator;
    }
}
