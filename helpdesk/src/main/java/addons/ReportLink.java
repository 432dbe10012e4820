/*
 * Opens a ReportWindow for the instance class's report prefix followed by the first element
 * returned by bildExecute. A null result opens nothing, and exceptions go to fehlerHandling.
 */
package addons;

import com.inet.helpdesk.dialogs.reports.ReportWindow;

import java.awt.event.ActionEvent;

public class ReportLink extends Links {

    public void actionPerformed(ActionEvent event) {

        try {

            String[] execution = bildExecute();

            if (execution == null) {
                return;
            }

            new ReportWindow(getInstanceClass().getReportPrefix() + execution[0], getActionComponent(), getInstanceClass());
        }
        catch (Exception e) {
            fehlerHandling(e);
        }
    }
}
