package com.inet.helpdesk.db;

/**
 * Führt ein Kommando eines DataEditHandler im Hintergrund aus, um Daten nachzuladen.
 */
public class CascadingLoad implements Runnable {

    private DataEditHandler deh;

    private Object executeKey;

    protected CascadingLoad(DataEditHandler deh, Object executeKey) {
        this.deh = deh;
        this.executeKey = executeKey;
    }

    @Override
    public void run() {
        try {
            // Runs on a background thread. Any Exception from execute is swallowed, so a failed
            // reload is never reported to anyone.
            deh.execute(executeKey);
        } catch (Exception e) {
            // Fehler beim Nachladen werden ignoriert.
        }
    }
}
