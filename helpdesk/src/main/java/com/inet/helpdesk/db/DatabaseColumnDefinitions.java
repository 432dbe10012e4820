/*
 * Maps a table-and-column pair to the maximum length of that string column, or -1 if none is
 * known. The first checks compare references with ==, so only the exact HelpDeskDialog array
 * constants match them. An array with equal contents falls through to the later checks, which
 * compare only the column name at index 1. Checks run in order and the first match wins.
 */
package com.inet.helpdesk.db;

import com.inet.helpdesk.dialogs.HelpDeskDialog;

/**
 * Hilfsklasse, die die maximalen Längen der begrenzten String-Spalten liefert.
 */
public class DatabaseColumnDefinitions {

    /**
     * @param dbCol Tabellen- und Spaltenname
     * @return maximale Länge oder -1, wenn keine bekannt ist
     */
    public static int getMaxLength(String[] dbCol) {
        // This is an identity match, so a new array {table, column} with the same strings does not
        // match here.
        if (dbCol == HelpDeskDialog.TBLBGR_MAIN_KEY) {
            return 255;
        }
        if (dbCol == HelpDeskDialog.TBLBUN_BUN6) {
            return 100;
        }
        if (dbCol == HelpDeskDialog.TBLBUN_BUN7) {
            return 100;
        }
        if (dbCol == HelpDeskDialog.TBLGEB_MAIN_KEY) {
            return 255;
        }
        if (dbCol == HelpDeskDialog.TBLGEB_INFO) {
            return 100;
        }
        if (dbCol == HelpDeskDialog.TBLGEB_ADRESSE) {
            return 500;
        }
        if (dbCol == HelpDeskDialog.TBLKLAS_IMAGE) {
            return 50;
        }
        if (dbCol == HelpDeskDialog.TBLPRI_IMAGE) {
            return 50;
        }
        if (dbCol == HelpDeskDialog.TBLSTAT_IMAGE) {
            return 50;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_NAME) {
            return 50;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_NACH) {
            return 50;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_VOR) {
            return 50;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_ZIMMER) {
            return 50;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_TELE) {
            return 50;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_KST) {
            return 50;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_EMAIL) {
            return 100;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_ABT) {
            return 100;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_COMPI) {
            return 255;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_FREI1) {
            return 255;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_FREI2) {
            return 255;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_FREI3) {
            return 255;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_FREI4) {
            return 255;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_FREI5) {
            return 255;
        }
        if (dbCol == HelpDeskDialog.TBLUSER_FREI6) {
            return 1000;
        }
        // This is the shortest limit in the list, at 10 characters.
        if (dbCol == HelpDeskDialog.TBLTEXT_F3_TEXT) {
            return 10;
        }
        if (dbCol == HelpDeskDialog.TBLRES_EMAIL) {
            return 250;
        }
        if (dbCol == HelpDeskDialog.TBLVERKAEUFER_TELEFON) {
            return 50;
        }
        if (dbCol == HelpDeskDialog.TBLVERKAEUFER_EMAIL) {
            return 50;
        }
        if (dbCol == HelpDeskDialog.TBLVERKAEUFER_FAX) {
            return 50;
        }
        if (dbCol == HelpDeskDialog.TBLVERKAEUFER_ADR) {
            return 500;
        }
        if (dbCol == HelpDeskDialog.TBLVERKAEUFER_RMA) {
            return 500;
        }
        if (dbCol == HelpDeskDialog.TBLSLA_SLA) {
            return 500;
        }
        if (dbCol == HelpDeskDialog.TBLKLAS_INFO) {
            // This is the largest limit in the list, at 2000 characters.
            return 2000;
        }
        // ab hier Vergleich über den Spaltennamen
        if (HelpDeskDialog.TBLAUF_SPEZ[1].equals(dbCol[1])) {
            return 255;
        }
        // From here on, matches use the column name only, so any table whose column has this name
        // gets 255. When no identity check matched, dbCol must have an element at index 1.
        if (HelpDeskDialog.TBLBUN_BUN1[1].equals(dbCol[1])) {
            return 255;
        }
        if (HelpDeskDialog.TBLBUN_BUN2[1].equals(dbCol[1])) {
            return 255;
        }
        if (HelpDeskDialog.TBLBUN_BUN3[1].equals(dbCol[1])) {
            return 255;
        }
        if (HelpDeskDialog.TBLBUN_BUN4[1].equals(dbCol[1])) {
            return 255;
        }
        if (HelpDeskDialog.TBLAUF_SUBJ[1].equals(dbCol[1])) {
            return 255;
        }
        // This check is the only one that compares both entries, so Bezeichnung gets 100 only in
        // tblQuickTicket.
        if ("tblQuickTicket".equals(dbCol[0]) && "Bezeichnung".equals(dbCol[1])) {
            return 100;
        }
        // This is also a name-only comparison, so it applies to any table with the same column
        // name.
        if (HelpDeskDialog.TBLLIZENZEN_BEZ[1].equals(dbCol[1])) {
            return 50;
        }
        if (HelpDeskDialog.TBLLIZENZEN_PRODUKT[1].equals(dbCol[1])) {
            return 50;
        }
        // Reached when neither the identity checks nor the name checks matched, meaning the length
        // is not limited.
        return -1;
    }
}
