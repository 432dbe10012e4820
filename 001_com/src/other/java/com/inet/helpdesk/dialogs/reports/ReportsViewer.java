/*
 * Embeds a Swing report viewer as the right side of a split pane, binds named report prompts to
 * helpdesk-specific editors, and opens reports as tabs. The constructor maps each prompt name to
 * an editor; the viewer then uses that editor whenever a report asks for a parameter of that name.
 * showReport builds the report URL from the client's prefix. It refuses to open another tab when
 * more than three are open and the heap limit is low. Otherwise it attaches a listener that closes
 * the tab again once its loading status reports -1.
 */
package com.inet.helpdesk.dialogs.reports;

import com.inet.helpdesk.dialogs.reports.i18n.Msg;
import com.inet.helpdesk.dialogs.reports.prompt.KategoriePromptEditor;
import com.inet.helpdesk.dialogs.reports.prompt.KundenBlocker;
import com.inet.helpdesk.dialogs.reports.prompt.OrtKundePromptEditor;
import com.inet.helpdesk.dialogs.reports.prompt.ResourceIdPromptEditor;
import com.inet.helpdesk.dialogs.reports.prompt.UserSelectionBlocker;
import com.inet.helpdesk.dialogs.reports.prompt.UsrIdPromptEditor;
import com.inet.viewer.ReportView;
import com.inet.viewer.SwingReportView;
import com.inet.viewer.SwingReportViewer;
import com.inet.viewer.SwingToolBar;
import com.inet.viewer.URLRenderData;

import inet.HelpDeskClient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 *  Enthält den Report Viewer.
 */
public class ReportsViewer {

    /**
     * The client supplies the URL prefix and is passed to every prompt editor.
     */
    private HelpDeskClient hdClient;

    /**
     * One viewer holds all report tabs; it exists from construction so the constructor can
     * register editors and disable actions on it.
     */
    private SwingReportViewer viewer = new SwingReportViewer();

    /** Überwacht die ReportView und schließt sie, sobald ihr Ladestatus -1 meldet.*/
    private final PropertyChangeListener reportViewListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Every property change on a tab arrives here; only "LoadingStatus" is handled, and
            // its new value is assumed to be a Number.
            if (evt.getPropertyName().equals("LoadingStatus")) {
                if ( ( (Number) evt.getNewValue()).intValue() == -1) {
                    // The close is queued on the Swing event thread, so it runs after the current
                    // event dispatch has finished.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            ReportView view = (ReportView) evt.getSource();
                            // The view is closed only if it is still among the viewer's open tabs,
                            // so a tab that is already gone is not closed twice.
                            for (int i = 0; i < viewer.getReportViewCount(); i++) {
                                if (viewer.getReportView(i) == view) {
                                    viewer.closeReportView(view);
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    private Msg msg;

    public ReportsViewer(HelpDeskClient hdClient, Msg msg) {
        this.hdClient = hdClient;
        this.msg = msg;

        UsrIdPromptEditor upe = new UsrIdPromptEditor(hdClient);
        // One editor instance serves three prompt names, so all three read the same selected user.
        viewer.setCustomPromptEditor("Benutzer", 6, upe);
        viewer.setCustomPromptEditor("Mitarbeiter", 6, upe);
        viewer.setCustomPromptEditor("UsrID", 6, upe);

        viewer.setCustomPromptEditor("Kategorie", 11,
                new KategoriePromptEditor(hdClient));
        // The false flag makes this editor return the key as a Double; the "Ort" editor below
        // passes true and returns the name string instead.
        viewer.setCustomPromptEditor("GebID", 6,
                new OrtKundePromptEditor(hdClient, false));
        viewer.setCustomPromptEditor("Ort", 11,
                new OrtKundePromptEditor(hdClient, true));

        // These two editors ignore input and always return the session user and the instance's
        // GebID.
        viewer.setCustomPromptEditor("selfUsrID", 6,
                new UserSelectionBlocker(hdClient));
        viewer.setCustomPromptEditor("selfGebID", 6,
                new KundenBlocker(hdClient));
        viewer.setCustomPromptEditor("ResID", 6,
                new ResourceIdPromptEditor(hdClient));

        // Viewer action 17 is switched off for every report shown here.
        viewer.getActionPool().getViewerAction(17).setEnabled(false);
    }

    public void install(JSplitPane centerSplitPane) {
        centerSplitPane.setRightComponent(viewer);
    }

    public SwingToolBar getToolbar() {
        return (SwingToolBar) viewer.getToolBar();
    }

    /** Öffnet in einem Reiter einen Report. Bei mehr als drei offenen Reports und wenig Speicher wird stattdessen
     * ein Hinweis angezeigt.
     * @param reportFile wird an das Report-Präfix des Clients angehängt*/
    public void showReport(String reportFile) {
        String report = buildReportUrl(reportFile, hdClient);

        // maxMemory is in bytes. For example, with four tabs open and a heap limit of 67,108,864
        // bytes the notice is shown. With three tabs open the report opens at any heap size.
        if (viewer.getReportViewCount() > 3 && Runtime.getRuntime().maxMemory() < 68000000) {
            JOptionPane.showMessageDialog(viewer, msg.getMsg("maxReportMsg"), "Information", JOptionPane.INFORMATION_MESSAGE);
        } else {
            SwingReportView view = (SwingReportView) viewer.createReportView(new URLRenderData(report));
            // Each new tab gets the shared listener, so any tab whose loading status becomes -1
            // closes itself.
            view.addPropertyChangeListener(reportViewListener);
            viewer.addReportView(view, true);
        }
    }

    public static String buildReportUrl(String reportFile, HelpDeskClient hdClient) {
        // The suffix begins with '&', so it extends a query string only if the prefix plus file
        // already contain '?'; for example, file "a.rpt" gives prefix +
        // "a.rpt&promptonrefresh=true".
        String report = hdClient.getReportPrefix() + reportFile + "&promptonrefresh=true";
        return report;
    }
}
