/*
 * Periodically asks the server whether data has changed, and then pushes each reply into the
 * client's caches, dialogs, tab panel and plugins. The constructor picks the polling interval and
 * loads the update-cycle plugins. start() launches a thread whose run() loop calls timeProcessCall
 * on a fixed time grid. Each call builds the shared questions Properties, sends it through
 * timeProcessExecution with one retry, clears it, and hands the answers to
 * checkPropertiesForChanges and the plugins. The work is done while holding the
 * ServerMessageHandler's lock. shutDown() ends the loop through the stopped flag and an interrupt.
 */
package com.inet.helpdesk.util;

import com.inet.helpdesk.Constants;
import com.inet.helpdesk.components.MessageOrCloseBox;
import com.inet.helpdesk.core.control.PluginDataCacheUpdater;
import com.inet.helpdesk.core.control.PluginMessageEvaluater;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.loader.MajorTabPanelConstructor;
import com.inet.helpdesk.loader.ServerSettingsLoader;
import com.inet.helpdesk.plugin.InjectingFactory;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.UpdateCycleExtension;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.helpdesk.shared.communication.ServerDataAccess;

import inet.HelpDeskClient;
import inet.ServerMessageHandler;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
    Kommuniziert alle 5 bzw. 10 Sekunden mit dem Server um festzustellen,
    ob sich Aenderungen in der Datenbank ergeben haben.
 */
public class TimeProcess implements Runnable
{

    /**
     * Shared by all instances, so each started thread gets a distinct "TimeProcess #n" name.
     */
    private final static AtomicInteger THREAD_COUNTER = new AtomicInteger();

    /**
     * The error was triggered by update process, show warnings and logging messages with this category.
     */
    protected final static String ERROR_CATEGORY = "Aktualisierung";//$NON-NLS$;

    /**
     * Prefix for numbered message keys in a server reply: MESSAGE_TO_DELIVER0,
     * MESSAGE_TO_DELIVER1, and so on, read until the first missing index.
     */
    public final static String MESSAGE_TO_DELIVER = "MESSAGE_TO_DELIVER";

    /**
     * Milliseconds between polls. It stays at 5000 for resource dispatchers and is raised to 10000
     * for everyone else in the constructor.
     */
    private long timeInterval = 5000;
    private HelpDeskClient startClass;
    /**
     * stopped starts true, so start() creates a thread on its first call. errorCaught survives
     * across calls, so the first successful reply after any failed exchange triggers the version
     * check.
     */
    private boolean stopped = true, errorCaught = false;
    private Thread thread;
    /**
     * counter counts grid slots in which the loop was on time; failureCounter counts skipped slots
     * and failed exchanges, and a successful reply resets it to 0.
     */
    private int counter = 0, failureCounter = 0;
    private long start;
    /**
     * Starts true, so the first non-forced call is skipped. A forced call sets it back to true, so
     * the periodic call after it is skipped as well.
     */
    private boolean aussetzen = true;
    /**
     * The systray-message check runs only while this is below 2.
     */
    private int clear = 1; //wie oft wird ein lesekontakt nach aussen durchgelassen, z. B. Rücksprache
    /**
     * Request payload reused by every cycle. It is cleared after each exchange, and anything put
     * in it between cycles is sent with the next request.
     */
    private Properties questions = new Properties();
    private boolean isResourceDispatcher;
    private ServerMessageHandler serverMessageHandler;
    private CachedDataDisposer dataCache;
    private MajorTabPanelConstructor majorTabPanel;
    private MessageOrCloseBox currentBox;
    private String userID;
    /**
     * Keyed by plugin ID. The same keys are used as request and answer property names, so two
     * extensions from one plugin leave only the last one loaded.
     */
    private Map<String, PluginMessageEvaluater> plugins = new HashMap<String, PluginMessageEvaluater>();
    /**
        Standard Konstrukor
        @param startObj Client-Instanz.
        @param hdHandler Handler für die Server-Nachrichten.
     */
    public TimeProcess(HelpDeskClient startObj, ServerMessageHandler hdHandler)
    {
        startClass = startObj;
        this.serverMessageHandler = hdHandler;
        // Users who pass this type or privilege check poll twice as often and send the
        // resource-related questions.
        isResourceDispatcher = startClass.isUserOfTyp(12) ||
                                startClass.hasPrivilege( 1572864);
        if(!isResourceDispatcher)
            timeInterval = 10000;
        userID = String.valueOf(startClass.getSessionOwner().getUsrId());
        dataCache = startClass.getDataCache();
        majorTabPanel =  startClass.getMainTabPanel();

        PluginManager pluginManager = startClass.getPluginManager();
        InjectingFactory factory = startClass.createInjectingFactory();
        List<UpdateCycleExtension> extensions = pluginManager.getExtensionsByPoint(UpdateCycleExtension.class);
        // Each failing extension is logged and skipped, so one broken plugin does not stop the
        // others from loading.
        for (UpdateCycleExtension ext : extensions)
        {
            try
            {
                String className = ext.getExtensionClass();
                Object instance = factory.createAndInjectInstance(className);
                if (instance instanceof PluginMessageEvaluater)
                {
                    plugins.put(pluginManager.getPluginIDForExtension(ext), (PluginMessageEvaluater)instance);
                }
                else
                {
                    // Thrown only so that the catch below logs the wrong type together with the
                    // other load failures.
                    throw new IllegalArgumentException(className + " is not a " + PluginMessageEvaluater.class.getName());
                }
            }
            catch (Throwable th)
            {
                Logging.getStatic().error(th, "TimeProcess");
            }
        }
    }

    /**
        Startet den Thread, der regelmäßig Kontakt zum Server aufnimmt, um nach
        Aenderungen in DB zu schauen.
     */
    public void start()
    {
        // A new thread is created only if none exists or the last one was stopped.
        if(stopped || thread == null)
        {
            thread = new Thread(Thread.currentThread().getThreadGroup(), this, getClass().getName());
            thread.start();
        }
    }

    /**
     * Keeps polls on the grid start + n * timeInterval, and skips slots that a slow exchange has
     * overrun instead of firing them in a burst.
     */
    public void run()
    {
        stopped = false;
        start = System.currentTimeMillis();
        int additionalOffset = 0;
        try
        {
            Thread.currentThread().setName("TimeProcess #" + THREAD_COUNTER.incrementAndGet());
        }
        catch(SecurityException ex)
        {
        }
        while(!stopped)
        {
            boolean success = true;
            try
            {
                // A Throwable is printed and counted as success, so the loop keeps its normal
                // rhythm; if shutDown() happened meanwhile, the thread simply ends.
                success = timeProcessCall( false);
            }
            catch(Throwable ex)
            {
                if(stopped)
                    return;
                ex.printStackTrace();
            }

            // skip all intervals that have already passed
            long nextStep = ((counter + additionalOffset) * timeInterval) + start;
            int intervalCounter = 0;
            while( nextStep < System.currentTimeMillis())
            {
                failureCounter++;
                intervalCounter++;
                nextStep = ((counter + additionalOffset + intervalCounter) * timeInterval) + start;
            }
            additionalOffset += intervalCounter;
            if(intervalCounter > 0)
                HelpDeskClient.debugOut(this, intervalCounter + " additional Intervall", true);

            try
            {
                // A failed exchange does not advance counter and retries after one second, off the
                // grid.
                if(!stopped && success)
                {
                    counter++;
                    Thread.sleep(Math.max(0,nextStep - System.currentTimeMillis()));
                }
                else if (!stopped){
                    Thread.sleep(1000);
                }
            }
            catch(InterruptedException e)
            {
                return;
            }
        }
    }

    public String getLoopInformations()
    {
        // Example: counter 12 and failureCounter 3 give "12(3)"; with no failures it is just "12".
        return counter + (failureCounter>0 ? "(" + failureCounter + ")" : "");
    }

    /**
        Beendet den Thread.
     */
    public void shutDown()
    {
        // The interrupt wakes a sleeping run() loop, which then returns from its
        // InterruptedException handler.
        stopped = true;
        if(thread != null)
        {
            thread.interrupt();
            thread = null;
        }
    }

    /**
        Daten-Abgleich mit dem Server starten
        @param  forced confirmed update, no question queues are pooled or grouped (when updating user properties)
        @return true, if the process was finished correctly.
     */
    public boolean timeProcessCall( boolean forced)
    {
        // Users whose type is 3 or lower are stopped with a major error unless the instance
        // property equals "1". In that case the method returns false and nothing is sent.
        if(!"1".equals(startClass.getInstanceProperty("ShowStartingVersion")) && startClass.getUserTyp() <= 3)
        {
            startClass.showMajorError( "ShowStartingVersion");
            return false;
        }
        boolean success = true;
        // Requests are sent and answers handled one at a time, on the same lock that the server
        // message handler uses.
        synchronized(serverMessageHandler)
        {
            if(forced || !aussetzen)
            {
                // A non-forced call clears the skip flag, and a forced call sets it, so the next
                // periodic cycle is skipped.
                aussetzen = forced;  // bei forced bleibt es true
                questions.setProperty("UsrID", userID);
                questions.setProperty("hdsession", startClass.getSessionID().toString());
                questions.setProperty("MODIFIED_USERS", startClass.getChangedUsers());
                if(isResourceDispatcher)
                {
                    questions.put("DIALOG101", "");
                }
                boolean sysTrayMsgs = false;
                // At most one systrayMsgs question is added: the search stops at the first listed
                // resource whose deliver flags have bit 4 set.
                if(isResourceDispatcher)
                {
                    if(clear < 2)
                    {
                        String ressources = startClass.getInstanceProperty("UsrResIDs");
                        int[] ids = UtilFunctions.konvertKommaSeperatedStringToIntArray(ressources);
                        for(int i=0; i<ids.length; i++)
                        {
                            ResourceModel res = (ResourceModel)dataCache.getResource(ids[i]);
                            if((res.getMessagesToDeliver() & 4) != 0)
                            {
                                String treeSelection = startClass.getUserOption("ETreeSel", "15");
                                questions.put("systrayMsgs", treeSelection );
                                sysTrayMsgs = true;
                                break; // <= es reicht, wenn es einmal gebraucht wird
                            }
                        }
                    }
                    LicenceInfo.getInstance().requestLicenceInformations( questions);
                }
                majorTabPanel.cycleMessagesToServer( questions);

                // A cache-updating plugin sends the version of its cached data under its plugin
                // ID, so the server only needs to return newer entries.
                if(plugins.size() > 0)
                {
                    for(Map.Entry<String, PluginMessageEvaluater> plugin : plugins.entrySet())
                    {
                        try
                        {
                            if(plugin.getValue() instanceof PluginDataCacheUpdater)
                            {
                                // request the offset version of the plugin cached data, so we only request changed entries.
                                long version = ((PluginDataCacheUpdater)plugin.getValue()).getCachedDataVersion();
                                questions.put(plugin.getKey(), Long.toString(version));
                            }
                        }
                        catch(Throwable th)
                        {
                            Logging.getStatic().error(th, "TimeProcess");
                        }
                    }
                }
                Properties answers = null;
                try
                {
                    // The first failure marks errorCaught and retries once after one second. Only
                    // a second failure makes the call return false.
                    answers = timeProcessExecution();
                }
                catch(Exception e)
                {
                    errorCaught = true;
                    HelpDeskClient.stacktraceOut( e, "TimeProcess", null);
                    try
                    {
                        Thread.sleep(1000);
                        //that might be a one time problem, so do it again...
                        answers = timeProcessExecution();
                    }
                    catch(Exception ex)
                    {
                        success = false;
                        String errorText = ex.toString();
                        // Drops the 9-character "java.net." prefix, so the log begins with the
                        // exception's simple class name.
                        if(errorText.startsWith("java.net."))
                            errorText = errorText.substring(9);
                        // remember error variables, so we can print the log message accordingly.
                        StringBuilder builder = new StringBuilder();
                        builder.append(errorText).append('\n');
                        Enumeration enumera = questions.keys();
                        while(enumera.hasMoreElements())
                        {
                            Object obj = enumera.nextElement();
                            // The session ID is left out of the logged question list.
                            if("hdsession".equals(obj))
                                continue;
                            builder.append(obj).append('=').append(questions.getProperty(obj.toString())).append('\n');
                        }
                        Logging.getStatic().warning(builder.toString(), ERROR_CATEGORY);
                        failureCounter++;
                    }
                }
                // Runs after both success and failure, so a failed cycle's questions are never
                // resent. Anything added after this line goes into the next request.
                questions.clear(); // Abgefragte Informationen müssen wieder gelöscht werden
                if(answers != null)
                {
                    failureCounter = 0;
                    // After an earlier failure the server may have changed. If the version is
                    // invalid, the server settings are reloaded once, and if it is still invalid
                    // the call stops with an error.
                    if(errorCaught)
                    {
                        try
                        {
                            // dadurch erfolgt auch eine Kompatibilitäts-Prüfung
                            if(!Constants.isValidVersion( startClass.getInstanceProperty( "CurrentVersion")))
                            {
                                ServerSettingsLoader loader = new ServerSettingsLoader( startClass);
                                loader.loadServerPropertySettings();
                                if(!Constants.isValidVersion( startClass.getInstanceProperty( "CurrentVersion")))
                                {
                                    startClass.showMajorError( "FehlerVersion", startClass.getInstanceProperty( "CurrentVersion"), "23.10.207");
                                    return false;
                                }
                            }
                        }
                        catch(Exception k)
                        {
                            k.printStackTrace();
                            return false;
                        }
                    }
                    // Server messages and system options are processed first, then user changes,
                    // then resource messages if they were asked for, then the tab panel and
                    // finally the plugins that got an answer under their key.
                    checkPropertiesForChanges( answers);
                    majorTabPanel.getUserDataAccess().checkUserChanges( answers.getProperty( "MODIFIED_USERS"));
                    if(sysTrayMsgs)
                    {
                        startClass.handleResMsgs( answers);
                    }
                    majorTabPanel.cycleMessagesFromServer( answers);
                    if(plugins.size() > 0)
                    {
                        for(Map.Entry<String, PluginMessageEvaluater> plugin : plugins.entrySet())
                        {
                            try
                            {
                                String key = plugin.getKey();
                                // A plugin is notified only when the reply contains its plugin ID
                                // as a key.
                                if(answers.containsKey(key))
                                {
                                    plugin.getValue().notifyServerResponse(answers.getProperty(key), startClass);
                                }
                            }
                            catch(Throwable th)
                            {
                                Logging.getStatic().error(th, "TimeProcess");
                            }
                        }
                    }
                    errorCaught = false;
                }
            }
            else
            {
                // nur diesen Durchlauf aussetzen
                aussetzen = false;
            }
        }
        return success;
    }



    /**
        Kommunikation mit dem Server ausführen.
        @return Server-Antworten
     */
    private Properties timeProcessExecution() throws Exception
    {
        // When the request carries ALG_EINSTELLUNGEN, the same value is first passed to the data
        // cache as internal changes.
        if(questions.getProperty("ALG_EINSTELLUNGEN") != null)
            dataCache.setInternChanges( questions.getProperty("ALG_EINSTELLUNGEN"));
        JsonRpcClient rpc = startClass.getJsonRpcClient();
        ServerDataAccess info = (ServerDataAccess)rpc.createRPCProxy( ServerDataAccess.class);
        // A fresh RPC proxy is made for each exchange. Licence data and server messages are
        // handled before the answers are returned to the caller.
        Properties answers = info.checkUpdateState( questions);

        LicenceInfo.getInstance().updateLicenceInformations( answers);
        serverMessageHandler.checkInformations( startClass, answers);
        return answers;
    }

    /**
        Informationen auslesen und Start-Objekt die Möglichkeit geben ein
        Event auszuführen, z. B. neuen Datensatz anzeigen.
        @param props serverproperties
     */
    private void checkPropertiesForChanges(Properties props)
    {
        int msgCounter = 0;
        int errorCount = 0;
        String msgDat;
        // Indexes must be contiguous: a gap at n ends the loop, and later messages are ignored.
        while((msgDat = props.getProperty(MESSAGE_TO_DELIVER + msgCounter)) != null)
        {
            // Messages that begin with "[" are not shown. They are copied into the same props as
            // ERROR0, ERROR1 and so on. Example: MESSAGE_TO_DELIVER0="[x]" becomes ERROR0="[x]".
            if(msgDat.startsWith("["))
            {
                props.setProperty("ERROR"+errorCount,msgDat);
                errorCount++;
            }
            else
            {
                MessageOrCloseBox mcb = new MessageOrCloseBox(msgDat);
                // New messages are added to a message box that is still open, and a new box is
                // opened only after the previous one has closed.
                if(currentBox != null && !currentBox.isClosed())
                    currentBox.addMessage(mcb);
                else
                {
                    currentBox = mcb;
                    currentBox.initMessageDlg(startClass);
                }
            }
            msgCounter++;
        }
        // The two priority options are copied as they arrive, even when absent, while opt_GebID is
        // copied only when the reply contains it.
        startClass.setSystemProperty("opt_PriID", props.getProperty("opt_PriID"));
        startClass.setSystemProperty("opt_PrioSelection", props.getProperty("opt_PrioSelection"));
        String standardLocation = props.getProperty("opt_GebID");
        if(standardLocation != null)
            startClass.setSystemProperty("opt_GebID", standardLocation);
        // Put after questions was cleared, so every next request includes DIALOG101, also for
        // users who are not dispatchers.
        questions.put("DIALOG101","");  // Daten von Server abrufen auf jeden fall anregen
        dataCache.checkForChanges( props);

        //check for resource changes
        if(dataCache.dataChanged( 1))
        {
            // Each dataChanged check is evaluated after checkForChanges has taken in this reply,
            // and each one triggers its own refresh.
            startClass.refreshResourceRootNode();
        }
        if(dataCache.dataChanged( 4))
        {
            startClass.refreshKategorieRootNode();
        }
        if(dataCache.dataChanged( 8))
        {
            majorTabPanel.actionsChanged();
        }
        if(dataCache.dataChanged( 7))
        {
            startClass.itilValuesChanged();
        }
    }

    /**
        Liefert die angeforderten Fragen zurück.
        @return Properties
     */
    public Properties getQuestions()
    {
        // Returns the live object used for the next request, not a copy, so entries added by a
        // caller are sent and then cleared.
        return questions;
    }

    /**
        Legt fest, wie oft ein Lesekontakt von Rücksprache-Abfragen nach außen
        durchgeben  wird.
        @param i Zahl größer
     */
    public void setClear(int i)
    {
        // Values below 2 enable the systray-message question for resource dispatchers, and 2 or
        // more disable it.
        clear = i;
    }
}
