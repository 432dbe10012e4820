package com.inet.helpdesk;

/**
 * Diese Klasse enthält bei i-net Help Desk genutzte, pseudo-globale Daten.
 * <ul><li/>Version
 * <li/>Button-Kennungen
 */
public class Constants {

    /**
     * Bezeichnung der aktuellen Version.
     */
    public static final String VERSION  = "23.10.241";

    /**
     * Bezeichnung der letzten Änderung.
     */
    public static final String CURRENT_RELEASE = "2023-11-23";

    /**
     * die momentane interne Versionsnummer der Datenbank.
     */
    public static final int CURRENT_DB_RELEASE = 260;

    /**
     * prüft, ob die übergebene Version mit der eigenen Versionsnummer bis zum zweiten Punkt gleich ist.
     */
    public static boolean isValidVersion(String hexCheckLock){
        if("2023-11-23".startsWith("${") || hexCheckLock.startsWith("${")){
            return true;// Im Entwicklungsumfeld sind die Versionen noch nicht ersetzte Platzhalter
        }
        int pos1 = VERSION.indexOf('.');
        pos1 = VERSION.indexOf('.', pos1+1);
        int pos2 = hexCheckLock.indexOf('.');
        pos2 = hexCheckLock.indexOf('.', pos2+1);
        if(pos1 == -1 || pos2 == -1){
            return false; // Versions Strings sind nicht korrekt
        }
        // die Version ist Kompatiebel, wenn die Version bis zum zweiten Punkt gleich ist, wobei alles Dahinter unberücksichtigt bleibt
        return VERSION.substring(0,pos1).equals(hexCheckLock.substring(0,pos2));
    }
    
    public final static char BUTTON_KEY_GRABACCESS = '\u0001';
    public final static char BUTTON_KEY_PROCESS = '\u0002';

}
