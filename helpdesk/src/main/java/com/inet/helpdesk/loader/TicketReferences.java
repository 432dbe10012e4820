/*
 * Tracks the open dialogs of one ticket (the ticket dialog plus any mail dialogs) and runs a
 * stopwatch. The stopwatch starts when the ticket's resource options require it and the user is
 * not a member of that resource. When the last dialog closes, the ticket finishes, or the resource
 * changes to one without a stopwatch, saveStep records a ReaStep covering the time from opening
 * until then. It may first ask the user for confirmation in a dialog that a timer can close
 * automatically. The ticketOpend time and the aktiv flag are shared state, and both are reset
 * after each save.
 */
package com.inet.helpdesk.loader;

import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.Email;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public  class TicketReferences
{
    private static final int MIN_REACTION_TIME = 4;//4 seconds
    private static final int STOPUHR_RELAXED = 0x20;
    private HelpDeskClient parentReferenz;
    private Auftragsbearbeitung ticketDialog;
    private Email[] mailDialogs;
    private Component msgboxParent;
    private DataObject resource;
    private int id, currentStatus, maxShowTime=0;
    private long ticketOpend;
    private boolean aktiv, confirmSave, relaxedMode;
    private ReaStep step= null;
    private Timer closeTimer;

    /**
     * ticketDialog is assigned before setResource runs, so the editable check there uses this
     * dialog.
     */
    public TicketReferences(Auftragsbearbeitung ticket, HelpDeskClient parentReferenz)
    {
        this(ticket.getCurrentOrderID(), ticket.getCurrentStatus(), parentReferenz);
        ticketDialog = ticket;
        setResource(ticketDialog.getCurrentResourceData(), false);
    }

    /**
     * No resource is set here; setResource must be called before a step is saved, because
     * createStep reads resource.key.
     */
    public TicketReferences(int ticketId, int currentStatus, HelpDeskClient parentReferenz)
    {
        this.parentReferenz = parentReferenz;
        msgboxParent = parentReferenz;
        aktiv = false;
        confirmSave = false;
        id= ticketId;
        this.currentStatus = currentStatus;
    }
    /**
     * The option value is read from element 2 of the resource's objects. For example, 0x30 needs a
     * stopwatch (0x30 & 0x18 = 0x10), which turns on both confirmSave and relaxedMode. A value of
     * 0x20 alone needs none, so relaxed mode stays off. Starting records the current time, and
     * switching from active to not needed saves a step at once.
     */
    public void setResource(DataObject currentResource, boolean statusSetzen)
    {
        int stopuhrOption = UtilFunctions.getSimpleInt(currentResource.getObjects()[2]);
        boolean editable = ticketDialog != null ? ticketDialog.isEditable() : true;
        boolean stopuhrNeed = editable && ((stopuhrOption & 0x18) > 0 ) && parentReferenz.isRessourceMember(currentResource.key) == 0;
        confirmSave = stopuhrNeed && ((stopuhrOption & 0x10) > 0);
        relaxedMode = stopuhrNeed && ((stopuhrOption & STOPUHR_RELAXED) > 0);
        if(stopuhrNeed && !aktiv)
        {
            aktiv =true;
            setOpened(System.currentTimeMillis());
        }
        else if(!stopuhrNeed && aktiv)
        {
            saveStep(statusSetzen, false, ticketDialog);
            aktiv = false;
        }
        resource = currentResource;
    }
    public void addDialog(Email mailDialog)
    {
        if(mailDialogs == null)
        {
            mailDialogs = new Email[1];
            mailDialogs[0] = mailDialog;
        }
        else
        {
            Email [] newMailDialogs = new Email[mailDialogs.length+1];
            System.arraycopy(mailDialogs, 0, newMailDialogs, 0, mailDialogs.length);
            newMailDialogs[mailDialogs.length] = mailDialog;
            mailDialogs = newMailDialogs;
        }
    }
    public void setTicketDlg(Auftragsbearbeitung ticket)
    {
        ticketDialog = ticket;
    }

    public void setOpened(long time)
    {
        ticketOpend = time;
    }

    /**
     * Mail dialogs are removed by identity. For the ticket dialog, markAsChanged becomes true when
     * its status still equals the status captured when tracking began. The method returns true
     * only once no dialogs remain, after saving the pending step if the stopwatch is active.
     */
    public boolean noticeClose(HelpDeskDialog someDlg, boolean triggerStatus)
    {
        boolean markAsChanged = triggerStatus;
        Component lockComponent;
        if(someDlg instanceof Email)
        {
            lockComponent = someDlg;
            if(mailDialogs != null)
            {
                if(mailDialogs.length == 1)
                    mailDialogs = null;
                else
                {
                    Email [] newMailDialogs = new Email[mailDialogs.length-1];
                    int writepos = 0;
                    for(int i=0;i<mailDialogs.length;i++)
                        if(mailDialogs[i] != someDlg)
                            newMailDialogs[writepos++] = mailDialogs[i];
                    mailDialogs = newMailDialogs;
                }
            }
        }
        else
        {
            lockComponent = ticketDialog;
            if(someDlg == ticketDialog)
            {
                markAsChanged = currentStatus == ticketDialog.getCurrentStatus();
                ticketDialog = null;
            }
        }
        if(mailDialogs == null && ticketDialog == null)//alle Dialoge sind zugemacht worden
        {
            if(aktiv)
                saveStep(triggerStatus, markAsChanged, lockComponent);
            return true;
        }
        return false;
    }

    /**
     * For example, a delay of 3 seconds, or any delay without confirmSave, switches the stopwatch
     * off entirely; a delay of 4 or more becomes the confirm dialog's auto-close time.
     */
    public void setDelayRestrictions(int delayTime)
    {
        if(delayTime >= MIN_REACTION_TIME && confirmSave)
            maxShowTime = delayTime;
        else
            aktiv = false;
    }

    public ReaStep noticeFinished()
    {
        if(aktiv)
            return saveStep(false, false, ticketDialog);
        return null;
    }

    public boolean isShowingNeeded()
    {
        // In relaxed mode the prompt is needed only after a minute: opened 30 s ago gives false,
        // while 90 s ago gives true.
        return aktiv && confirmSave && ticketOpend  != 0 && (!relaxedMode || System.currentTimeMillis()-ticketOpend > 60000);
    }

    /**
     * Builds a one-shot timer that, after the given seconds, disposes every open JDialog whose
     * content pane holds just a JOptionPane. Zero or fewer seconds starts no timer.
     */
    private void activateCloseTimer(int seconds)
    {
        if(seconds <= 0)
            return;
        ActionListener close = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Window[] windows = Window.getWindows();
                    for (Window window : windows)
                    {
                        if (window instanceof JDialog)
                        {
                            JDialog dialog = (JDialog) window;
                            if (dialog.getContentPane().getComponentCount() == 1 && dialog.getContentPane().getComponent(0) instanceof JOptionPane)
                                dialog.dispose();
                        }
                    }
                }
            };
        Timer t = new Timer(seconds*1000, close);
        t.setRepeats(false);
        closeTimer = t;
        t.start();
    }

    /**
     * A ticketOpend of 0 means a step was already saved. In relaxed mode a save within the first
     * minute records nothing, but it still resets ticketOpend and aktiv. The confirm dialog runs
     * on the event thread, and invokeAndWait ensures step is assigned before it is returned.
     */
    private ReaStep saveStep(final boolean statusUebernehmen, final boolean markAsChanged,final Component lockComp)
    {
        if(ticketOpend == 0)//already closed and saved
            return null;
        step = null;
        final long currentTime = System.currentTimeMillis();
        if(!relaxedMode || currentTime-ticketOpend > 60000)//in relaxed mode only after 1 minute
        {
            if(confirmSave)
            {
                activateCloseTimer(maxShowTime);
                Runnable stepRun = new Runnable()
                {
                    public void run()
                    {
                        int answer = JOptionPane.showConfirmDialog(msgboxParent, HelpDeskClient.getTranslation("StopuhrSpeichern"), HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_OPTION);
                        if (closeTimer != null)
                            closeTimer.stop();
                        if (answer == JOptionPane.YES_OPTION)
                            step = createStep(statusUebernehmen, markAsChanged, currentTime, lockComp);
                    }
                };
                if(EventQueue.isDispatchThread())
                    stepRun.run();
                else
                {
                    try
                    {
                        SwingUtilities.invokeAndWait(stepRun);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            else
                step = createStep(statusUebernehmen, markAsChanged, currentTime, lockComp);
        }
        ticketOpend = 0;
        aktiv = false;
        return step;
    }

    /**
     * When status is applied and the action's resulting status isn't -100, that status is set. A
     * status above 299 other than 400 also uses mail type 4: 300 gives 4, 400 gives 0. Otherwise,
     * if markAsChanged is set, the captured status is set again with -1. Failures are logged and
     * the step is still returned.
     */
    private ReaStep createStep(boolean statusUebernehmen,boolean markAsChanged, long currentTime,  Component lockComp)
    {
        CachedDataDisposer cache = parentReferenz.getDataCache();
        ActionModel aktion = cache.getAction(-16);//actionid for Stoppuhr
        ReaStep step = new ReaStep(parentReferenz, null, -1, null, null, false, false, false, aktion, resource, new Timestamp(ticketOpend), new Timestamp(currentTime), null, null, null,null, null, resource.key);
        try
        {
            parentReferenz.getMainTabPanel().addRealisierung(lockComp, id, true, false, null, step);

            int folgeStatus = aktion.getResultingStatus().getStatusId();
            if(statusUebernehmen && folgeStatus != -100)
            {
                int autoMailTyp = folgeStatus > 299 && folgeStatus != 400 ? 4 : 0;
                parentReferenz.setBuendelStatus(id, folgeStatus, 0, autoMailTyp);
            }
            else if(markAsChanged)
                parentReferenz.setBuendelStatus(id, currentStatus, -1, 0);//status may have changed
         }
        catch(Exception ex)
        {
            HelpDeskClient.stacktraceOut(ex, "Stoppuhr", parentReferenz);
        }
        return step;
    }

    public Auftragsbearbeitung getTicketDlg()
    {
        return ticketDialog;
    }
}
