/*
 * Splits client start-up into named jobs, each run on a thread obtained from the client. A shared
 * set tracks running jobs, so the same job never runs twice at once. INIT installs the look and
 * feel and Escape handling for popups, then starts SERVER_PROPERTIES, which checks the server
 * instance and, if the checks pass, starts COMPUTERNAME, OPTIONEN and LATER. RES_MEMBER,
 * BGR_SUPERVISOR, DIALOG_MODIFICATION, TEXTBAUSTEINE and PLUGIN_SINGLETONS are not started within
 * this class. waitForFinished lets a caller poll until a job leaves the set.
 */
package com.inet.helpdesk.loader;

import com.inet.helpdesk.Constants;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.ResourceMembershipHandler;
import com.inet.helpdesk.db.ResourceMembershipModel;
import com.inet.helpdesk.plugin.InjectException;
import com.inet.helpdesk.plugin.InjectingFactory;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.GlobalDataCacheExtension;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.DeadLockDetector;
import com.inet.helpdesk.util.Logging;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPopupMenu;

/**
 * Zerlegt die Initialisierung des HelpDeskClient in einzelne Jobs.
 */
public class JobHandler {

    /**
     * Jobs that executeJob dispatches; each value can be in execution at most once at a time.
     */
    public enum JOB {

        INIT, SERVER_PROPERTIES,

        OPTIONEN, COMPUTERNAME, RES_MEMBER,
        BGR_SUPERVISOR,
        DIALOG_MODIFICATION,
        TEXTBAUSTEINE,
        PLUGIN_SINGLETONS,
        LATER};

    /**
     * Runs one job and removes it from jobsInExecution in finally, even after an exception.
     * Without that, waitForFinished and a later startJob of the same job would see it as still
     * running.
     */
    private class JobRunner implements Runnable {

        private final JOB job;

        public JobRunner(JOB job) {
            this.job = job;
        }

        public void run() {
            try {
                if (HelpDeskClient.isDebugSession()) {
                    debugOut(job, "starts");
                }
                executeJob(job);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (HelpDeskClient.isDebugSession()) {
                    debugOut(job, "finished");
                }

                synchronized (jobsInExecution) {
                    jobsInExecution.remove(job);
                }

            }
        }
    }

    /**
     * Shared by the starting thread and the job threads; every access synchronizes on the set
     * itself.
     */
    private Set<JOB> jobsInExecution = new HashSet<JOB>(JOB.values().length);

    private final HelpDeskClient client;

    public JobHandler(HelpDeskClient client) {
        this.client = client;
    }

    /**
     * The job is added under the lock before its thread starts, so a second call while it is
     * queued or running returns with no effect. Once it has finished, it can be started again.
     */
    public void startJob(JOB job) {

        synchronized (jobsInExecution) {
            if (jobsInExecution.contains(job)) {
                return;
            }
            jobsInExecution.add(job);
        }

        // The job stays in the set until the runner's finally block removes it.
        client.startThread(new JobRunner(job));
    }

    /**
     * Polls every 200 ms, up to 300 times (about 60 seconds), then returns either way; nothing
     * tells the caller whether the job actually finished. A job that is not running returns at
     * once.
     */
    public void waitForFinished(JOB job) {
        // warten bis der job nicht mehr läuft
        int counter = 0;
        while (counter++ < 300) {
            synchronized (jobsInExecution) {
                if (!jobsInExecution.contains(job)) {
                    break;
                }
            }
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                HelpDeskClient.stacktraceOut(e, null, null);
            }
        }

        if (HelpDeskClient.isDebugSession() && counter > 0) {
            System.out.println("wait for " + job + "  loops: " + counter);
        }
    }

    private synchronized void debugOut(JOB key, String description) {
        System.out.println("#" + key.name() + " " + description + " " + new Date());
    }

    /**
     * Every enum constant has a case here, so no started job is silently ignored.
     */
    private void executeJob(JOB job) {
        switch (job) {
            case INIT:
                fetchUserDataAndSettings();
                break;
            case SERVER_PROPERTIES:
                loadServerPropertySettings();
                break;
            case COMPUTERNAME:
                client.fetchComputerName();
                break;
            case OPTIONEN:
                client.loadOptionen();
                break;
            case RES_MEMBER:
                // Loads membership data into the client before the map is read back from it.
                ResourceMembershipHandler.loadMembershipData(client);

                TypespecificIntMap<ArrayList<int[]>> map = client.getMemberShips();
                client.setMemberShips(map);

                ResourceMembershipHandler rmh = client.getDataCache().getResourceMemberships();

                // Counts only those memberships of the current user (UsrID, default -1) that
                // report themselves valid.
                ArrayList<ResourceMembershipModel> memberships = rmh.getMembershipsOfUser(client.getSystemPropertyInt("UsrID", -1));
                int count = 0;
                if (memberships != null) {
                    for (ResourceMembershipModel rmm : memberships) {
                        if (rmm.isValid()) {
                            count++;
                        }
                    }
                }

                // Vorab ermitteln, ob der user gültige Memberships hat
                if (count > 0) {
                    // Hands over the user's entry from the membership map only when at least one
                    // valid membership exists. Otherwise it sets null, even if the map holds an
                    // entry.
                    client.setResourceMemberData(map.get(client.getSystemPropertyInt("UsrID", -1)));
                } else {
                    client.setResourceMemberData(null);
                }

                break;
            case BGR_SUPERVISOR:
                // The comma-joined BgrID list of the current user decides user type 2. A non-empty
                // list adds 2 when isUserOfTyp(2) is false, and an empty list subtracts 2 when it
                // is true, so the change is never applied twice. For example, type 1 with list
                // "4,7" becomes 3 if isUserOfTyp(2) was false.
                String strBgr = getIDstring();
                boolean superVisorFlag = client.isUserOfTyp(2);
                if (strBgr.length() > 0 && !superVisorFlag) {
                    client.setUserTyp(client.getUserTyp() + 2);
                } else if (strBgr.length() == 0 && superVisorFlag) {
                    client.setUserTyp(client.getUserTyp() - 2);
                }
                // Stored even when empty, so the property always holds the latest query result.
                client.setSystemProperty("UsrBgrIDs", strBgr);
                break;
            case DIALOG_MODIFICATION:
                client.loadDialogSettings();
                break;
            case TEXTBAUSTEINE:
                client.setTextBausteinHandler(new TextBausteinHandler(client));
                break;
            case LATER:
                initLater();
                break;
            case PLUGIN_SINGLETONS:
                initPluginSingletons();
                break;
        }

    }

    /**
     * Creates the singleton class of each registered GlobalDataCacheExtension through the
     * injecting factory. An InjectException is logged under the job name and the loop continues
     * with the next extension.
     */
    private void initPluginSingletons() {
        PluginManager manager = client.getPluginManager();
        InjectingFactory factory = manager.getSingletonInjectingFactory();
        List<GlobalDataCacheExtension> extensions = manager.getExtensionsByPoint(GlobalDataCacheExtension.class);
        if (extensions != null) {
            for (GlobalDataCacheExtension e : extensions) {
                String className = e.getSingletonClassName();
                try {
                    factory.createAndInjectInstance(className);
                } catch (InjectException ex) {
                    Logging.getStatic().error(ex, JOB.PLUGIN_SINGLETONS.name());
                }

            }
        }
    }

    /**
     * Runs on the INIT thread. It installs the look and feel, obtains the command handler, prints
     * start-up data and starts SERVER_PROPERTIES, then installs two global AWT listeners.
     */
    private void fetchUserDataAndSettings() {
        new LookAndFeelLoader(client);

        client.getCommandHandler();
        HelpDeskClient.debugOut(this, "after wait for Connection", true);
        client.getUtilInstance().printInitialData(CommandHandler.getDrvVersion(), client.getInstanceCounter());

        // Runs as its own job, so server settings load in parallel while the listeners below are
        // installed.
        startJob(JOB.SERVER_PROPERTIES);

        // Remembers the popup menu that last became the parent in a hierarchy change, as the
        // starting point for Escape handling.
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent event
            ) {
                if (event.getID()
                        == HierarchyEvent.HIERARCHY_CHANGED
                        && event instanceof HierarchyEvent) {
                    java.awt.Container c
                            = ((HierarchyEvent) event).
                            getChangedParent();
                    if (c instanceof javax.swing.JPopupMenu) {
                        popup
                                = (javax.swing.JPopupMenu) c;
                    }
                }
            }
        }, java.awt.
                AWTEvent.HIERARCHY_EVENT_MASK);
        // On Escape, walks up from remembered popups that are already hidden to their parent
        // popups, hides the first visible one, moves the reference to its parent and consumes the
        // key. Each press therefore closes only one popup level.
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent event
            ) {

                // The listener is registered with KEY_EVENT_MASK only, so every event it receives
                // is a KeyEvent and the cast holds.
                java.awt.event.KeyEvent e
                        = (java.awt.event.KeyEvent) event;
                if (java.awt.event.KeyEvent.KEY_PRESSED
                        == e.getID()
                        && e.getKeyCode()
                        == java.awt.event.KeyEvent.VK_ESCAPE) {
                    while (popup
                            != null && !popup.isVisible()) {
                        popup
                                = getParentPopupMenu(popup);
                    }
                    if (popup
                            != null && popup.isVisible()) {
                        popup
                                .setVisible(false);
                        popup
                                = getParentPopupMenu(popup);
                        e
                                .consume();
                    }
                }
            }
        }, java.awt.
                AWTEvent.KEY_EVENT_MASK);

    }

    /**
     * Static, so it is shared by all JobHandler instances and by both listeners.
     */
    private static javax.swing.JPopupMenu popup = null;

    /**
     * Returns the invoker's direct parent if that is a popup, otherwise the nearest popup ancestor
     * above it. Returns null when p, its invoker or any such ancestor is missing.
     */
    private static javax.swing.JPopupMenu getParentPopupMenu(javax.swing.JPopupMenu p
    ) {
        if (p
                != null && p.getInvoker() != null) {
            Container parent = p.getInvoker().getParent();
            if (parent instanceof javax.swing.JPopupMenu) {
                return (javax.swing.JPopupMenu) p.getInvoker().getParent();
            } else {
                if (parent != null) {
                    Container grandParent = parent.getParent();
                    while (grandParent != null) {
                        if (grandParent instanceof javax.swing.JPopupMenu) {
                            return (javax.swing.JPopupMenu) grandParent;
                        } else {
                            grandParent = grandParent.getParent();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Loads server settings, then stops early on an IOException, a missing CurrentVersion, an
     * invalid version or DBaccess "notAvailable". The database type, options and follow-up jobs
     * are set only after all these checks pass.
     */
    private void loadServerPropertySettings() {
        try {
            new ServerSettingsLoader(client).loadServerPropertySettings();
        } catch (IOException re) {
            re.printStackTrace();
            // After this return nothing further starts, so COMPUTERNAME, OPTIONEN and LATER stay
            // unstarted.
            client.handleConnectionError();
            return;
        }

        // ermittle Versioninfos
        if (client.getInstanceProperty("CurrentVersion") == null) {
            client.showMajorError("FehlerTimeout"); // Instanz läuft nicht (Timeout)
            return;
        }

        if (!Constants.isValidVersion(client.getInstanceProperty("CurrentVersion"))) {
            client.showMajorError("FehlerVersion", client.getInstanceProperty("CurrentVersion"), "23.10.241");
            return;
        } // Versionen sind nicht kompatibel
        else if ("notAvailable".equals(client.getInstanceProperty("DBaccess"))) { // DB Zugriff ist nicht gegeben
            client.showMajorError("FehlerDbZugriff");
            return;
        }
        client.getUtilInstance().setDatabaseTyp(client.getInstanceProperty("DBtyp"));

        // 2. Client Startoption setzen
        client.setOptions(client.getSystemPropertyInt("clientstartoption", 0));

        // 3. Computername ermitteln
        startJob(JOB.COMPUTERNAME);

        // 4. Parameter auswerten
        String userName = client.getParameter(0);
        // 5. Optionen des Clients laden
        startJob(JOB.OPTIONEN);

        CachedDataDisposer cache = client.getDataCache();
        // Data handlers 5 and 1 are initialised, in this order, before initClientSettings runs.
        cache.initDataHandler(5, false);
        cache.initDataHandler(1, false);

        client.initClientSettings(userName);

        // 9. folgejobs starten
        startJob(JOB.LATER);
    }

    /**
     * Runs query HDS/BgrID for the current user and joins the BgrID values with commas; rows 4 and
     * 7 give "4,7". A failure is reported, and whatever was collected so far is returned, possibly
     * an empty string.
     */
    private String getIDstring() {
        StringBuffer buf = new StringBuffer();
        CommandHandler.PreparedStatementWrapper pst = null;
        JJResultSet rs = null;
        try {
            CommandHandler dbConnects = client.getCommandHandler();
            pst = dbConnects.getPreparedStatement("HDS", "BgrID", 1, //Query HDS_BgrID
                    false);
            pst.setInt(1, client.getSystemPropertyInt("UsrID", -1));
            rs = pst.executeQuery();
            while (rs.next()) {
                if (buf.length() > 0) {
                    buf.append(',');
                }
                buf.append(rs.getString("BgrID"));
            }
        } catch (Exception e) {
            HelpDeskClient.stacktraceOut(e, "Initialisieren", client);
        } finally {
            // Each close is guarded separately, so a failure closing the result set does not
            // prevent closing the statement.
            try {
                rs.close();
            } catch (Throwable t) {
            }
            try {
                pst.close();
            } catch (Throwable t) {
            }
        }
        return (buf.toString());
    }

    /**
     * Deadlock monitoring starts, with argument 60000, only outside debug sessions; the spell
     * checker is initialised in both cases.
     */
    private void initLater() {
        if (!HelpDeskClient.isDebugSession()) {
            DeadLockDetector.startMonitoring(60000);
        }

        // Aufruf der Init-Methode für den Spell Checker
        UtilSpellAndEditor.initSpellChecker(client);
    }
}
