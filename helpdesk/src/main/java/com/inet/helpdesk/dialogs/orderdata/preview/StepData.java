/*
 * Holds one preview step: its action, end time, producer, content with its html flag, its ReaID
 * and a bundle marker. toString renders it as an HTML label from the action name, the formatted
 * time, optionally the producer, and a translated "Buendel" suffix for steps from another ticket.
 */
package com.inet.helpdesk.dialogs.orderdata.preview;

import com.inet.helpdesk.core.model.ActionModel;

import inet.HelpDeskClient;

import java.sql.Timestamp;
import java.text.Format;

public class StepData
{
    public enum BUNDLE_STEP_TYPE
    {
        NO_BUNDLE, FORIGN_STEP, MY_STEP
    }

    /**
     * A single formatter from HelpDeskClient format 10 is shared by all instances.
     */
    private static Format dateFormatter = HelpDeskClient.getFormatInstance(10);

    private String who;

    private String content;

    private ActionModel aktion;

    private Timestamp time;

    private boolean showProcessor = false;

    /**
     * Only FORIGN_STEP changes the output of toString; NO_BUNDLE and MY_STEP render the same.
     */
    private BUNDLE_STEP_TYPE stepType = BUNDLE_STEP_TYPE.NO_BUNDLE;

    private boolean html;

    /**
     * -1 marks a step not yet filled; PreviewDataFetcher relies on this to take the first row in
     * "t" mode.
     */
    private int reaId = -1;

    @Override
    public String toString()
    {
        // Requires the action and the time to be set. The producer name is appended only when
        // showProcessor is set.
        StringBuilder buf = new StringBuilder("<html><b>");
        buf.append(aktion.getName()).append("</b> ");
        buf.append(dateFormatter.format(time));
        if (showProcessor)
        {
            buf.append("&nbsp;&nbsp;").append(who);
        }
        if (stepType == BUNDLE_STEP_TYPE.FORIGN_STEP)
        {
            buf.append(" (").append(HelpDeskClient.getTranslation("Buendel")).append(")");
        }
        buf.append("</html>");
        return buf.toString();
    }

    /**
     * Die Datum fuer die Schrititformat. Hier ist immer das EndZeit benutzt worden, darumm
     * wird diese Variable auch so genannt.
     */
    public void setTime(Timestamp time)
    {
        this.time = time;
    }

    public Timestamp getTime()
    {
        return time;
    }

    public void setProducer(String wer)
    {
        who = wer;
    }

    public String getProducer()
    {
        return who;
    }

    public ActionModel getAction()
    {
        return aktion;
    }

    public void setAction(ActionModel aktion)
    {
        this.aktion = aktion;
    }

    public void setShowProcessor(boolean showProcessor)
    {
        this.showProcessor = showProcessor;
    }

    public void setBelongsToTicket(BUNDLE_STEP_TYPE belongsToTicket)
    {
        this.stepType = belongsToTicket;
    }

    public boolean isHtml()
    {
        return html;
    }

    public void setHtml(boolean html)
    {
        this.html = html;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public int getReaId()
    {
        return reaId;
    }

    public void setReaId(int reaId)
    {
        this.reaId = reaId;
    }
}
