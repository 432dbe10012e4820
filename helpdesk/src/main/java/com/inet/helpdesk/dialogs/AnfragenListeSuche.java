/*
 * Shows a fixed list of tickets, either for one user or for one identifier, as chosen by typ. The
 * constructor sets the query and its restriction once, and loadData runs it with the key passed
 * in. Timer updates and delete do nothing. Print opens the detail report of the selected ticket.
 */
package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.dialogs.reports.ReportWindow;

import inet.HelpDeskClient;

import java.util.Properties;

public class AnfragenListeSuche extends AnfragenListe
{

    private static final long serialVersionUID = 1L;
    
    public static final int USER_REQUESTS=0;
    public static final int KENNUNG_REQUESTS=1;

    private Object param;

    private int displayTyp;

    public AnfragenListeSuche(HelpDeskClient parent, String dlgName, String restriktion, int typ, Object key)
    {
        super(parent, dlgName, false);
        setPossibleActions(72);
        displayTyp = typ;
        // For a typ other than the two constants, no query name is set here.
        if( typ == USER_REQUESTS )
        {
            isWhereParam = true;
            setQueryName("HistorieUserBuendel", false, restriktion);
        }
        else if( typ == KENNUNG_REQUESTS )
        {
            isWhereParam = true;
            setQueryName("BuendelSelektion", false, restriktion);
        }
        param = key;
        showUserColumn = true;
    }

    public String getName()
    {
        // Appending displayTyp gives each list kind its own name, for example suffix 0 for user
        // requests.
        return super.getName() + displayTyp;
    }

    protected void loadData()
    {
        executeDisplayQuery(param,null);
    }

    public void help()
    {
        switch (displayTyp)
        {
            case USER_REQUESTS: getStartClass().showHelp("inquerybuttonofhistoryuser", this); break;
            case KENNUNG_REQUESTS: getStartClass().showHelp("inquerybuttonhistoryofid", this); break;
            default: getStartClass().showHelp("orderlist", this);
        }
        
    }

    public void timeProcessPut(Properties list)
    {
    }
    
    public void timeProcessGet(Properties answers)
    {
    }



    public void delete()
    {

    }



    public void print()
    {
        int auf = getSelectedOrder();
        // A value below 0 means no ticket is selected, and nothing is printed.
        if (auf > -1)
        {
            new ReportWindow(getStartClass().getReportPrefix() + "Auftrag_detail.rpt&prompt0=" + auf, this);
        }
    }
    
}
