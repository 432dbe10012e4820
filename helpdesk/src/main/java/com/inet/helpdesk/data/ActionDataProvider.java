/*
 * Keeps every row of tblAktionen in memory as Action objects keyed by action id, held in one
 * shared instance reached through static methods. Lookups return nothing until loadActionData has
 * run. Each successful reload replaces the whole map and clears the cached unseen states, which
 * getUnseenStates then rebuilds from the current map on demand.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class ActionDataProvider {

    /**
     * Action ids whose state ids make up the unseen states; their order here fixes the order of
     * the result.
     */
    private static final int[] UNSEEN_ACTIONS = new int[]{5, -9, -12, 8};

    protected static final String QUERY_ALL = "SELECT * FROM tblAktionen";

    private static final ActionDataProvider instance = new ActionDataProvider();

    private TypespecificIntMap<Action> actionData = new TypespecificIntMap<>();

    /**
     * Built lazily from actionData; null means it must be recomputed, and each successful reload
     * forces that.
     */
    private int[] unseenStates;

    private ActionDataProvider() {
    }

    private static ActionDataProvider getInstance() {
        return instance;
    }

    private void loadDataInternal(Connection con) {
        Statement st = null;
        ResultSet rs = null;
        // Rows go into a fresh map that is swapped in at the end, so readers see the old map or
        // the new one, never a partly filled one. If the query fails, the old map is kept.
        TypespecificIntMap<Action> data = new TypespecificIntMap<Action>();
        try {
            st = con.createStatement();
            rs = st.executeQuery(QUERY_ALL);
            while (rs.next()) {
                String displayName = rs.getString("AktBezeichnung");
                int aktID = rs.getInt("AktID");
                int status = rs.getInt("Status");
                int intern = rs.getInt("intern");
                int deleted = rs.getInt("geloescht");
                int spezial = rs.getInt("Spezial");
                // The system flag comes from the id, not from a column. Any nonzero intern or
                // geloescht value counts as true.
                Action info = new Action(aktID, displayName, status, Action.isSystemStep(aktID), intern != 0, deleted != 0, spezial);
                data.put(aktID, info);
            }
        } catch (Exception ex) {
            HDLogger.error(ex);
            // The cached unseen states are also left as they were, since they still match the kept
            // map.
            return;
        } finally {
            try {
                rs.close();
            } catch (Throwable ignore) { }
            try {
                st.close();
            } catch (Throwable ignore) { }
        }
        this.actionData = data;
        this.unseenStates = null;
    }

    public static void loadActionData(Connection con) {
        getInstance().loadDataInternal(con);
    }

    public static Action getAction(int aktID) {
        return getInstance().actionData.get(aktID);
    }

    public static ArrayList<Action> getAllActions() {
        return getInstance().actionData.getValueList();
    }

    public static int[] getUnseenStates() {
        return getInstance().getUnseenStatesInternal();
    }

    /**
     * Collects the distinct state ids of the listed actions and skips ids that are absent from the
     * map. For example, if actions 5 and 8 both have state 3 and action -9 has state 4, the result
     * is {3, 4}. The same array instance is returned on later calls until the next reload.
     */
    private int[] getUnseenStatesInternal() {
        if (unseenStates == null) {
            ArrayList<Integer> list = new ArrayList<Integer>();
            for (int act : UNSEEN_ACTIONS) {
                Action action = actionData.get(act);
                if (action != null) {
                    Integer status = action.getStateId();
                    if (!list.contains(status)) {
                        list.add(status);
                    }
                }
            }
            int[] states = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                states[i] = list.get(i);
            }
            unseenStates = states;
            return states;
        }
        return unseenStates;
    }
}
