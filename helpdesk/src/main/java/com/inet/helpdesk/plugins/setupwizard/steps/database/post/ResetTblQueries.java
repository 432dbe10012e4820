/*
 * Replaces a fixed set of stored SQL texts in the tblQueries table with driver-specific defaults,
 * in one database transaction. Both public entry points, runAfterDbMigration and the
 * PostUpgradeAction run method, pass a DatabaseConnectionFactory to the private executeQueries.
 * That method opens a connection, switches off auto-commit, reads the driver from the current
 * configuration and queues, on a single Statement, one DELETE of a known AbfrageID list followed
 * by one INSERT per text. The batch is then executed and committed as a whole. The class has no
 * fields, so calls share nothing but the database, and any SQLException or ClassNotFoundException
 * is logged and rethrown unchecked.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database.post;

import com.inet.annotations.InternalApi;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConfigLoader;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseSetupStep;
import com.inet.setupwizard.api.SetupLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Rewrites a fixed set of rows in tblQueries, keyed by AbfrageID. The Abfrage column of each row
 * holds SQL text written for the configured driver. Only the mysql (also for mariadb), inetdae7 and
 * inetora drivers get rows. The stored texts are only written here, never executed, so a syntax error inside one
 * shows up only when that text is later run. Texts use two kinds of placeholders. A ? stays a
 * positional JDBC parameter, bound left to right by whoever runs the text. A %Name% token is plain
 * characters in the stored string; it is not filled in by this class.
 */
@InternalApi
public class ResetTblQueries implements PostUpgradeSteps.PostUpgradeAction {

    /**
     * Entry point that needs no factory from its caller. It builds a fresh
     * DatabaseConnectionFactory with the no-argument constructor and hands it to executeQueries,
     * so the connection is whatever getConnectionFromCurrentConfiguration resolves at the moment
     * of the call. The method declares no checked exceptions. A SQLException or
     * ClassNotFoundException raised inside is logged and reaches the caller wrapped in a
     * RuntimeException, and in that case the commit at the end of executeQueries is never reached.
     */
    public void runAfterDbMigration() {
        // A new factory is created on every call and nothing is cached on this object. Repeated
        // calls each open and close their own connection.
        executeQueries( new DatabaseConnectionFactory() );
    }

    /**
     * Implementation of the PostUpgradeAction contract. Only the passed connection factory is
     * used. databaseStep and step are ignored, so the rows written depend solely on the configured
     * driver, not on which step triggered the action or in what position it runs.
     */
    @Override
    public void run( DatabaseConnectionFactory databaseConnectionFactory, DatabaseSetupStep databaseStep,
                     int step ) {
        // Using the caller's factory instead of a new one is the only difference from
        // runAfterDbMigration. Both paths end in the same batch, the same commit and the same
        // exception handling.
        executeQueries( databaseConnectionFactory );
    }

    /**
     * Does the whole reset as one transaction: open the connection, disable auto-commit, read the
     * driver, queue the DELETE and then the INSERTs for that driver, execute the batch and commit.
     * Nothing is returned; success is signalled only by returning normally. The DELETE precedes
     * the INSERTs in the same batch, so a second run first removes the rows written by the first
     * run for every listed ID and then writes them again, ending in the same rows.
     */
    private void executeQueries( DatabaseConnectionFactory databaseConnectionFactory ) {
        // The connection is opened before the configuration is read, so even a run that writes
        // nothing still opens and closes one. The try-with-resources closes it on success and on
        // failure. A SQLException thrown by close itself is caught by the same catch clause at the
        // end. The catch can name ClassNotFoundException only because a call inside this try
        // declares it.
        try (Connection con = databaseConnectionFactory.getConnectionFromCurrentConfiguration()) {
            // One plain Statement carries the whole batch. Because it is a Statement and not a
            // PreparedStatement, the ? characters inside the quoted texts are ordinary characters
            // of the outer string literal and are never bound here. The nested try closes the
            // statement before the connection.
            try (Statement stmt = con.createStatement()) {
                // Auto-commit must be off before anything runs, because that makes the DELETE and
                // all INSERTs one unit. In auto-commit mode statements commit individually, and a
                // failure part-way could leave deleted IDs without their new texts. The setting is
                // not restored afterwards, because the connection is closed right after this
                // block.
                con.setAutoCommit(false);

                // Taken from ConfigurationManager on every call and not held between calls. A
                // configuration change made before this action runs is therefore the one
                // consulted.
                Configuration configuration = ConfigurationManager.getInstance().getCurrent();
                // Only getDriver() of the loaded DatabaseConfigInfo is used below. It alone
                // decides which dialect's texts are written and whether anything is written at
                // all.
                DatabaseConfigInfo config = new DatabaseConfigLoader().loadConfig(configuration);
                // remove the known query entries and insert the defaults for the database dialect
                switch (config.getDriver()) {
                    // mariadb has no statements of its own and falls through to the mysql case, so
                    // both drivers get identical texts. A switch on an enum value that is null
                    // throws NullPointerException before any case is chosen. That exception is not
                    // one of the caught types, so it escapes without being logged, although the
                    // try-with-resources still closes the statement and the connection.
                    case mariadb:
                    // Every stored text in this branch travels as a single-quoted literal inside
                    // an INSERT run by MySQL or MariaDB. There a backslash in a string is also an
                    // escape character under the default SQL mode. None of these texts contains
                    // one, and adding one would change the characters that end up stored.
                    case mysql:
                        // Must run first in the batch. It removes the rows for the IDs inserted
                        // below, plus IDs that no INSERT in this branch writes, such as
                        // 'Abteilungen', 'AdminEdit_Daten' and 'AlleOrte'. Those rows are gone
                        // after the commit and are not replaced. Rows whose AbfrageID is not in
                        // this list are left untouched. Deleting first keeps the INSERTs from
                        // placing a second row beside an older one with the same AbfrageID.
                        stmt.addBatch("DELETE FROM tblQueries WHERE AbfrageID IN('Abteilungen', 'AddItilKnownProblems', 'AdminEditRea', 'AdminEditReaBun', 'AdminEdit_Daten', 'AdminEdit_Daten1', 'AdminEdit_DatenBun', 'AdminEdit_IS', 'AdminEdit_IO', 'AdminEdit_SKB', 'AdminRequest', 'AdminRequest_Auftraege', 'AdminRequest_Buendel', 'Aktionen', 'AktionenAll', 'AlleBenutzerGruppen', 'AlleOrte', 'AlleUser', 'Annotation', 'AufDupliDat', 'AuftraegeRessource', 'AuftraegeUser', 'AuftragsBetreff', 'AuftragsText', 'BearbeitungData', 'BearbeitungDataSlave', 'BenutzerGr', 'BenutzerGrResID', 'BenutzerGrUsr', 'BenutzerManIDs', 'BenutzerManSel', 'BenutzerManUpdate', 'Betreff', 'Betreff_Berichte', 'BGAddUser', 'BGBuendel', 'BgDelete', 'BgrID', 'BGSuperUserDelete', 'BGSuperUsers', 'BGSuperUsersAdd', 'BGSuperUsersDelete', 'BGUsers', 'Buendeln1', 'Buendeln2', 'BuendelSelektion', 'changeBetreff', 'ChangeItil', 'changeKlasse', 'changePriority', 'ChangeReaTime', 'changeRessource', 'ChangeSLA', 'ChangeSpaetestens', 'ChangeUser', 'ChangeUsrID', 'ChangeVerk', 'ChangeAction', 'Change_Anlagen', 'Change_AufText', 'Change_ReaText', 'CheckDoubleUsers', 'CheckFreeLinks', 'CheckItilMaster', 'CheckItilSlaves', 'CheckMaster', 'DeadLineA', 'DeleteFreeLink', 'DeleteFreeLinks', 'DelItilKnownProblems', 'DialogLabels', 'DialogSettings', 'Dispatcher', 'DispatcherData', 'EineResource', 'EinItil', 'EinOrt', 'EinUser', 'EinWorkflow', 'EscalateBundle', 'Gebaeude', 'GebaeudeAll', 'GebaeudeEins', 'GebaeudeLoeschen', 'GeraeteBestand', 'GeraeteBestandSelect', 'GeraeteBestandUpdate', 'GeraeteBestandTest', 'GeraeteBestandUser', 'GeraeteDelete', 'GeraeteDublizieren', 'GeraeteNamen', 'GeraeteParentID', 'GeraeteUmbennenen', 'GeraeteUserChange', 'GerBestKontrolle', 'GerImages', 'GerTypen', 'GetFreeLinks', 'IndexFlag', 'ItilAll', 'ItilAllKnownProblems', 'ItilDefMaster', 'ItilDefSlave', 'ItilKnownProblems', 'ItilProblems', 'ITILPublished', 'KBAuftragSelect', 'KBSelectRealisierung', 'KBUpdateAuftrag', 'KBUpdateBuendel', 'KBUpdateRealisierung', 'KB_Realisierungen', 'Klassen', 'KlassenAll', 'letzterBearbeiter', 'letzterBearbeiterBuendeln', 'letzterBearbeiterIndex', 'LizEinst', 'Lizenzen', 'NeuerAuftrag', 'NeueRealisierung', 'NeuesBuendel', 'NeuesProtokoll', 'Optionen', 'OptionenUtil', 'OrtSearch', 'Prior', 'PriorAll', 'PriorDelExist', 'Protokoll', 'Protokoll_Server', 'QuickSelect', 'QuickTicket', 'Reaktiv_User', 'ReaTextPrev', 'Reporte', 'ResID', 'ResourceSearch', 'Ressourcen', 'RessourcenAll', 'RessourcenStd', 'RessourcenUsers', 'RessourcenUsersAdd', 'RessourcenUsersDelete2', 'SearchDelete', 'SelectAuftragsDaten', 'SelectReaEmail', 'SerienAufgaben', 'SetBuendelStatus', 'SetProperties', 'SetSperrlist', 'SetTerminVereinbarung', 'SetWiedervorlage', 'SlaBgrPrio', 'SlaBgrPrioSwing', 'SLAEinst', 'SlaGebPrio', 'SlaGebPrioSwing', 'SLAs', 'SMSVersion', 'Sprachen', 'SprachLabels', 'Status', 'StatusAll', 'StatusBuendel', 'StatusDelExist', 'StatusSuchen', 'Textbaustein', 'TextbausteinShow', 'TextGruppe', 'TextGruppeBeforeDel', 'Ticker', 'TickerShow','TickerShowDelete', 'TickersToShow', 'User', 'UserBuendel', 'UserBuendelUpdate', 'UserDictionary', 'UserName', 'UserOverView', 'UserPauschale', 'Users', 'UsersCount', 'UserSearch', 'UsersSelect', 'UsersU', 'User_Disp', 'User_ID', 'User_Reaktivieren', 'vBoot_Config', 'vCD_ROM', 'vComputer', 'vComputer_System', 'vDef1', 'vDef2', 'vDisk', 'vDisplay_Config', 'vDisplay_Controller_Config', 'vEnvironment', 'Verk', 'vIdentification', 'vKeyboard', 'vLogical_Disk', 'vModem', 'vMotherboard', 'vMouse', 'vNetcard', 'vNetwork', 'vNetwork_Client', 'vOperating_System', 'vParallel_Port', 'vPartition', 'vPC_Bios', 'vPC_Memory', 'vProcessor', 'vSCSI_Controller', 'vServices', 'vSoftware', 'vTape_Drive', 'vVideo', 'vWorkstationStatus', 'WeitereFelder', 'WeitereFelder2', 'WFDetails', 'WFDetailsDelete', 'WFDetailsNew', 'WfInfo', 'WFSelektion', 'WorkFlowMain', 'WorkFlowMake')");
                        // Each INSERT stores its inner text as a SQL string literal, so what lands
                        // in Abfrage is the text between the second pair of outer quotes, here
                        // INSERT INTO tblItilKnown (KnownID) VALUES (?). A single quote needed
                        // inside a stored text must be written doubled, as ChangeUser below does.
                        // An undoubled one would end the literal early, and this INSERT and with
                        // it the whole batch would fail.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AddItilKnownProblems', 'INSERT INTO tblItilKnown (KnownID) VALUES (?)')");
                        // %BUNID% stands bare after the equals sign, so whatever later replaces it
                        // becomes raw SQL. Replacing it with 42 yields WHERE BunID = 42 ORDER BY
                        // REAID DESC. A string value would have to arrive already quoted.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AdminEditRea', 'SELECT * FROM tblRealisierung WHERE BunID = %BUNID% ORDER BY REAID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AdminEditReaBun', 'SELECT * FROM tblRealisierung WHERE OrgBunID = %BUNID% ORDER BY ReaID DESC')");
                        // Master = 0 selects rows whose Master column is zero, the opposite of the
                        // Master <> 0 filter most texts here use. The join tblBuendel.BunID =
                        // tblAuftraege.AufID pairs each such row with the tblBuendel row whose
                        // BunID equals its own AufID. Because of the LEFT OUTER JOIN, rows without
                        // a matching tblUser still appear, with the tblUser columns null.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AdminEdit_Daten1', 'SELECT tblAuftraege.DerBetreff, tblAuftraege.Auftrag, tblAuftraege.ishtml, tblAuftraege.AufID, tblAuftraege.AnfReaID, tblBuendel.AnfrageDatum, tblUser.UsrID as UserID, tblUser.Vorname, tblUser.Nachname, tblUser.Email, tblRealisierung.AktID, tblRealisierung.DisplayName, tblRealisierung.EmailIn, tblRealisierung.AttAufID, tblRealisierung.EmailAn, tblRealisierung.EmailCC FROM tblBuendel, tblRealisierung, tblAuftraege LEFT OUTER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE tblAuftraege.BunID = ? AND tblAuftraege.Master = 0 AND tblBuendel.BunID = tblAuftraege.AufID AND tblAuftraege.AnfReaID = tblRealisierung.ReaID ORDER BY tblAuftraege.AufID')");
                        // %where% follows Master <> 0 with no connective of its own, so a
                        // replacement must bring its own AND. For example, " AND
                        // tblAuftraege.PriID = 3" turns the tail into Master <> 0 AND
                        // tblAuftraege.PriID = 3. %SearchID% is likewise bare and takes a raw SQL
                        // value.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AdminEdit_IS', 'SELECT tblBuendel.*, tblAuftraege.AufID, tblAuftraege.UsrID, tblAuftraege.BetID, tblAuftraege.DerBetreff, tblAuftraege.PriID, tblAuftraege.ResID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.WFID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.ItiCount, tblAuftraege.AnfReaID, tblAuftraege.EmailEingang, tblUser.UsrID as UserID, tblUser.Nachname, tblUser.Vorname, tblUser.Telefon, tblUser.GebID, tblUser.Abteilung, tblUser.Kostenstelle, tblUser.Frei1, tblUser.Frei2, tblUser.Frei3, tblUser.Frei4, tblUser.Frei5, tblUser.BgrID, tblUser.Computername FROM tblBuendel, tblSearchresult, tblAuftraege LEFT OUTER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE tblSearchresult.SearchID = %SearchID% AND tblBuendel.BunID = tblSearchresult.BunID AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0 %where%')");
                        // Every value in this UPDATE is an unquoted %Name% token, including
                        // Auftrag and DerBetreff. Each replacement must therefore already be a
                        // complete SQL value, quoted where it is a string. The token that sets
                        // spezFeld is named %etwas%, not after its column. The WHERE clause also
                        // uses a token, %AufID%, and not a ?.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AdminRequest_Auftraege', 'UPDATE tblAuftraege SET Auftrag = %Auftrag%, ishtml = %ishtml%, UsrID = %UsrID%, ResID = %ResID%, KlaID = %KlaID%, PriID = %PriID%, BetID = %BetID%, DerBetreff = %DerBetreff%, DeadlineZeit = %DeadlineZeit%, ItiID=%ItiID%, spezFeld = %etwas% WHERE AufID = %AufID%')");
                        // CURRENT_TIMESTAMP() is evaluated when the stored text itself is run, not
                        // when this INSERT runs, because here it is only characters inside a
                        // literal. The other two dialects store GETDATE() and SYSDATE for the same
                        // column.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AdminRequest_Buendel', 'UPDATE tblBuendel SET BunFeld1 = %BunFeld1%, BunFeld2 = %BunFeld2%, BunFeld3 = %BunFeld3%, BunFeld4 = %BunFeld4%, SollZeit = %SollZeit%, Bearbeiter = %Bearbeiter%, BearbeitungsDatum = CURRENT_TIMESTAMP() WHERE BunID = %BunID%')");
                        // intern=0 AND geloescht=0 hides rows flagged in either column.
                        // AktionenAll on the next line has no WHERE at all, so the two texts
                        // differ only in that filter.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Aktionen', 'SELECT * FROM tblAktionen WHERE intern=0 AND geloescht=0 ORDER BY AktBezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AktionenAll', 'SELECT * FROM tblAktionen ORDER BY AktBezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AlleBenutzerGruppen', 'SELECT * FROM tblBenutzerGruppe ORDER BY GroupName')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Annotation', 'UPDATE tblBuendel SET Anmerkung = ? WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AuftragsText', 'SELECT Auftrag, ishtml, AnfReaId FROM tblAuftraege WHERE AufID = ?')");
                        // Selects rows of one bundle with Master <> 0 that either have
                        // AutorisierenReaID set or whose bundle Status is exactly -217. A row with
                        // null AutorisierenReaID and Status 100 is excluded, while the same row
                        // with Status -217 is included. DispatcherData below takes the
                        // null-AutorisierenReaID rows, so for any Status other than -217 the two
                        // texts return disjoint rows for the same BunID.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BearbeitungData', 'SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.BunID = ? AND tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.Master <> 0 AND (tblAuftraege.AutorisierenReaID is not null OR tblBuendel.Status = -217)')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BearbeitungDataSlave', 'SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.AufID = tblBuendel.BunID')");
                        // NOT ParentID IS NULL keeps only rows that have a ParentID. Rows with a
                        // null ParentID never appear in this list. Ordering by ParentID first
                        // groups siblings together before sorting them by Betreff.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Betreff', 'SELECT * FROM tblBetreffs WHERE NOT ParentID IS NULL ORDER BY ParentID, Betreff')");
                        // The status filter keeps Status 0 to 299 whatever its age. It keeps
                        // Status 300 and above only when BearbeitungsDatum is later than midnight
                        // 28 days back, because CURDATE() has no time part. Every negative Status
                        // is dropped. Run on day D, a Status-300 row edited at 00:00 on D-28 is
                        // dropped because > is strict, while one edited at 00:01 is kept. Since
                        // tblUser.BgrID = ? sits in WHERE, orders without a matching user drop out
                        // despite the outer join.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BGBuendel', 'SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.BetID, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.AnfReaID, tblBuendel.*, tblUser.UsrID as UserID, tblUser.UsrID as UsrID, tblUser.Nachname FROM tblBuendel, tblAuftraege LEFT OUTER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE tblUser.BgrID = ? AND tblBuendel.BunID = tblAuftraege.BunID AND ((tblBuendel.Status<300 AND tblBuendel.Status>=0) OR (tblBuendel.Status>=300 AND tblBuendel.BearbeitungsDatum > DATE_ADD(CURDATE(), INTERVAL -28 DAY)))  AND (tblAuftraege.WFID IS NULL OR tblAuftraege.WFID = tblAuftraege.AufID) ORDER BY tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BgrID', 'SELECT * FROM tblBGSuperUser WHERE UsrID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BGSuperUserDelete', 'DELETE FROM tblBGSuperUser WHERE BgrID = ? and UsrID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BGSuperUsers', 'SELECT UsrID FROM tblBGSuperUser WHERE BgrID= ?')");
                        // The two ? are bound in column order, BgrID first and UsrID second. This
                        // is the same order as BGSuperUserDelete two lines up, so one pair of
                        // bound values can both add and remove a link row.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BGSuperUsersAdd', 'INSERT INTO tblBGSuperUser(BgrID,UsrID) VALUES( ?, ?)')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BGSuperUsersDelete', 'DELETE FROM tblBGSuperUser WHERE BgrID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BGUsers', 'SELECT UsrID FROM tblUser WHERE geloescht = 0 AND BgrID = ?')");
                        // Here %where% comes straight after WHERE and is followed by AND, so the
                        // replacement must be a complete condition with no leading connective.
                        // This is the opposite of AdminEdit_IS. "tblBuendel.Status < 300" yields
                        // WHERE tblBuendel.Status < 300 AND tblAuftraege.AutorisierenReaID is not
                        // null AND the join condition.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BuendelSelektion', 'SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.BetID, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.AnfReaID, tblBuendel.*, tblUser.UsrID as UserID, tblUser.UsrID as UsrID, tblUser.Nachname FROM tblBuendel, tblAuftraege LEFT OUTER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE %where% AND tblAuftraege.AutorisierenReaID is not null AND tblBuendel.BunID = tblAuftraege.BunID ORDER BY tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'changeRessource', 'UPDATE tblAuftraege SET ResID = ? WHERE AufID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ChangeSpaetestens', 'UPDATE tblWFaktiv SET Spaetestens = ? WHERE TeilAuftrag = ?')");
                        // The doubled quotes show how a quote reaches the stored text.
                        // ''%Zimmer%'' inside the outer literal stores Zimmer = '%Zimmer%', so a
                        // replacement of 2.14 lands inside a string literal as Zimmer = '2.14'.
                        // %UserID% and %GebID% are stored without quotes and take raw SQL values.
                        // %GerIDs% takes a comma-separated list.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ChangeUser', 'UPDATE tblGeraeteBestand SET UserID = %UserID%, Zimmer = ''%Zimmer%'', GebID = %GebID%, Computername = ''%Computername%'', Kostenstelle = ''%Kostenstelle%'' WHERE GerID In (%GerIDs%)')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ChangeUsrID', 'UPDATE tblAuftraege SET UsrID = ? WHERE AufID= ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ChangeAction', 'UPDATE tblRealisierung SET AktID = ? WHERE ReaID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'CheckItilMaster', 'SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.ItiID FROM tblAuftraege, tblItilLinks WHERE tblAuftraege.Master <> 0 AND tblAuftraege.AufID = tblItilLinks.MasterAufID AND tblItilLinks.SlaveAufID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'CheckItilSlaves', 'SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.ItiID FROM tblAuftraege, tblItilLinks WHERE tblAuftraege.Master <> 0 AND tblAuftraege.AufID = tblItilLinks.SlaveAufID AND tblItilLinks.MasterAufID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'DelItilKnownProblems', 'DELETE FROM tblItilKnown WHERE KnownID = ?')");
                        // Looks up one TextKey and returns one row per LanguageID that has a text
                        // for it, using the aliases t and tt. SprachLabels further down works the
                        // other way round: it fixes one LanguageID and returns every TextKey with
                        // its text.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'DialogLabels', 'SELECT LanguageID, Text from tblTranslations t INNER JOIN tblTranslationTexts tt on t.TranslationID = tt.TranslationID WHERE t.TextKey = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'DialogSettings', 'SELECT * FROM tblSettings')");
                        // The counterpart of BearbeitungData: only rows whose AutorisierenReaID is
                        // null. Because tblAuftraege.* is selected beside the alias, UsrID comes
                        // back under both UsrID and UserID. Unlike BearbeitungData, no Status
                        // value brings a row with a set AutorisierenReaID into this result.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'DispatcherData', 'SELECT tblAuftraege.*, tblAuftraege.UsrID as UserID, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.BunID = ? AND tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.Master <> 0 AND tblAuftraege.AutorisierenReaID is null')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'EineResource', 'SELECT * FROM tblRessourcen WHERE ResID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'EinWorkflow', 'SELECT * FROM tblWorkFlows WHERE WfmID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GebaeudeAll', 'SELECT GebBezeichnung, GebID, SLA_PriID, Kommentar, Werte, geloescht FROM tblGebaeude ORDER BY GebBezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GebaeudeLoeschen', 'SELECT UsrID FROM tblUser WHERE GebID = ? AND geloescht = 0')");
                        // UserID is selected explicitly, again as UsrID, and once more through
                        // tblGeraeteBestand.*. A reader of the result can therefore fetch the
                        // owner under either column name.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GeraeteBestand', 'SELECT tblGeraeteBestand.UserID, tblGeraeteBestand.UserID as UsrID, tblGeraeteBestand.* FROM tblGeraeteBestand WHERE GerID = ?')");
                        // %Column% is glued to GerFeld1 with no separator between them, so the
                        // replacement must start with its own comma. ", GerFeld2" yields ...
                        // Anlagennummer, GerFeld1, GerFeld2 FROM tblGeraeteBestand, while
                        // "GerFeld2" alone would run the two names together into one identifier.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GeraeteBestandTest', 'SELECT tblGeraeteBestand.UserID, tblGeraeteBestand.UserID as UsrID, ParentID, GerID, GerBezeichnung, GTyID, Anlagennummer, GerFeld1%Column% FROM tblGeraeteBestand')");
                        // The type = 2 test sits in the ON clause, not in WHERE, so a device
                        // without such attachments still appears, with COUNT(tblAttachments.type)
                        // giving 0. A device with three type-2 and five type-1 attachments gets
                        // Anzahl 3. GROUP BY repeats every selected non-aggregate column, and
                        // %Where% must be a complete condition.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GeraeteBestandSelect', 'SELECT tblGeraeteBestand.GerID, tblGeraeteBestand.parentID, tblGeraeteBestand.GerBezeichnung, tblGeraeteBestand.GTyID, tblGeraeteBestand.Anlagennummer, tblGeraeteBestand.GerFeld1, COUNT(tblAttachments.type) AS Anzahl, tblGeraeteBestand.UserID FROM tblGeraeteBestand LEFT OUTER JOIN tblAttachments ON tblGeraeteBestand.GerID = tblAttachments.ownerId AND tblAttachments.type = 2 WHERE %Where% GROUP BY tblGeraeteBestand.GerID, tblGeraeteBestand.parentID, tblGeraeteBestand.GerBezeichnung, tblGeraeteBestand.GTyID, tblGeraeteBestand.Anlagennummer, tblGeraeteBestand.GerFeld1, tblGeraeteBestand.UserID ORDER BY  tblGeraeteBestand.GerBezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GeraeteBestandUpdate', 'SELECT * FROM tblGeraeteBestand WHERE GerID = ?')");
                        // %GerIDs% sits inside the parentheses, so a replacement such as 5, 7, 9
                        // gives DELETE FROM tblGeraeteBestand WHERE GerID In (5, 7, 9). Each
                        // listed id is deleted in one statement when the text is run.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GeraeteDelete', 'DELETE FROM tblGeraeteBestand WHERE GerID In (%GerIDs%)')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GeraeteNamen', 'SELECT GerBezeichnung FROM tblGeraeteBestand GROUP BY GerBezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GeraeteUserChange', 'UPDATE tblGeraeteBestand SET UserID = %UserID% WHERE GerID In (%GerIDs%)')");
                        // COUNT(GerID) counts only rows whose GerID is not null, whereas the other
                        // two dialects store COUNT(*), which counts every row. The two give the
                        // same Anzahl whenever GerID is never null. MAX(GerID) is returned as
                        // aktuell.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GerBestKontrolle', 'SELECT COUNT(GerID) AS Anzahl, MAX(GerID) AS aktuell FROM tblGeraeteBestand')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GerTypen', 'SELECT * FROM tblGeraeteTypen ORDER BY Bezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GetFreeLinks', 'SELECT tblAuftraege.AufID, tblAuftraege.BetID, tblAuftraege.DerBetreff, tblBuendel.Status FROM tblFreeLinks, tblAuftraege, tblBuendel WHERE tblFreeLinks.FromAufID = ? AND tblFreeLinks.ToAufID = tblAuftraege.AufID AND tblAuftraege.Master <> 0 AND tblAuftraege.BunID = tblBuendel.BunID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'IndexFlag', 'UPDATE tblBuendel SET Indiziert = 0 WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ItilAll', 'SELECT * FROM tblItil ORDER BY masterTyp, ItilBezeichnung')");
                        // A row qualifies through either branch of the OR. The first branch needs
                        // AutorisierenReaID set and Status below 300, and %ResID% is placed inside
                        // it, so that token's condition narrows only this branch. The second
                        // branch lets in any order listed in tblItilKnown, whatever its Status, so
                        // a known entry with Status 400 still appears. Both branches still require
                        // Master <> 0, masterTyp <> 0 and tblItil.geloescht = 0.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ItilAllKnownProblems', 'SELECT tblAuftraege.AufID, tblAuftraege.DerBetreff, tblAuftraege.Auftrag, tblAuftraege.ishtml, tblAuftraege.BetID, tblAuftraege.ResID, tblAuftraege.PriID, tblAuftraege.ItiID, tblBuendel.Status FROM tblAuftraege, tblBuendel, tblItil WHERE tblAuftraege.Master <> 0 AND tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.ItiID = tblItil.ItiID AND tblItil.masterTyp <> 0 AND tblItil.geloescht = 0 AND ((tblAuftraege.AutorisierenReaID is not null AND tblBuendel.Status < 300 %ResID%) OR (tblAuftraege.AufID IN (SELECT KnownID FROM tblItilKnown))) ORDER BY tblItil.ItilBezeichnung, tblAuftraege.AufID DESC')");
                        // The status bound here is < 400, whereas ItilProblems on the next line
                        // uses < 300. A row with Status 350 that is listed in tblItilKnown
                        // therefore appears here but not in ItilProblems.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ItilKnownProblems', 'SELECT tblAuftraege.AufID, tblAuftraege.DerBetreff FROM tblAuftraege, tblBuendel, tblItilKnown WHERE tblAuftraege.ItiID = ? AND tblAuftraege.Master <> 0 AND tblAuftraege.BunID = tblBuendel.BunID AND tblItilKnown.KnownID = tblAuftraege.AufID AND tblBuendel.Status < 400 ORDER BY tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ItilProblems', 'SELECT tblAuftraege.AufID, tblAuftraege.DerBetreff FROM tblAuftraege, tblBuendel WHERE tblAuftraege.ItiID = ? AND tblAuftraege.Master <> 0 AND tblAuftraege.BunID = tblBuendel.BunID AND tblBuendel.Status < 300 AND tblAuftraege.AutorisierenReaID is not null ORDER BY tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ITILPublished', 'SELECT count(*) FROM tblItilKnown WHERE KnownID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'KlassenAll', 'SELECT * FROM tblKlasse ORDER BY KlassenName')");
                        // Three ? in the order Bearbeiter, LastEditorID, BunID.
                        // letzterBearbeiterIndex on the next line keeps the same order and only
                        // adds Indiziert = 0, so one binding sequence serves both texts.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'letzterBearbeiter', 'UPDATE tblBuendel SET Bearbeiter = ?, LastEditorID = ?, BearbeitungsDatum = CURRENT_TIMESTAMP() WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'letzterBearbeiterIndex', 'UPDATE tblBuendel SET Bearbeiter = ?, LastEditorID = ?, BearbeitungsDatum = CURRENT_TIMESTAMP(), Indiziert = 0 WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Lizenzen', 'SELECT * FROM tblLizenzen ORDER BY KurzBezeichnung')");
                        // WHERE 0=1 is never true, so running this returns no rows at all. Its
                        // result carries only the column layout of tblProtokoll.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'NeuesProtokoll', 'SELECT * FROM tblProtokoll WHERE 0=1')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Optionen', 'SELECT * FROM tblOptionen')");
                        // The server time comes first, as ServerTime, followed by every
                        // tblOptionen column. The inetdae7 text puts ServerTime last instead, so
                        // only a read by column name sees the same layout in both dialects.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'OptionenUtil', 'SELECT CURRENT_TIMESTAMP() AS ServerTime, tblOptionen.* FROM tblOptionen')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'PriorAll', 'SELECT * FROM tblPrioritaeten ORDER BY PriID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Protokoll', 'SELECT * FROM tblProtokoll ORDER BY PROID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'QuickSelect', 'SELECT * FROM tblQuickTicket WHERE QuiID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'QuickTicket', 'SELECT * FROM tblQuickTicket ORDER BY Bezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ResID', 'SELECT * FROM tblRessourcenUser WHERE UsrID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'RessourcenAll', 'SELECT ResID, ParentRes, ResBezeichnung, geloescht, Stundensatz, Rechte, Msg, MsgText, MsgVon, MsgBis, Email, MsgText, MsgVon, MsgBis, Eskalation FROM tblRessourcen ORDER BY ResBezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'RessourcenUsers', 'SELECT * FROM tblRessourcenUser WHERE ResID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SelectReaEmail', 'SELECT EmailIn, Description FROM tblRealisierung WHERE ReaID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SetBuendelStatus', 'UPDATE tblBuendel SET Status=? WHERE BunID=?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SetTerminVereinbarung', 'UPDATE tblBuendel SET TerminVereinbarung = ? WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SetWiedervorlage', 'UPDATE tblBuendel SET WiedervorlageDatum = ? WHERE BunID = ?')");
                        // Keyed by tblUser.UserUUID, while SlaBgrPrioSwing on the next line is
                        // keyed by tblUser.UsrID; otherwise the two texts are the same. A user
                        // whose group has geloescht other than 0 yields no row. SlaGebPrio and
                        // SlaGebPrioSwing follow the same pattern against tblGebaeude.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SlaBgrPrio', 'SELECT tblBenutzerGruppe.SLA_PriID FROM tblUser, tblBenutzerGruppe WHERE tblUser.UserUUID = ? AND tblBenutzerGruppe.geloescht = 0 AND tblUser.BgrID = tblBenutzerGruppe.BgrID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SlaBgrPrioSwing', 'SELECT tblBenutzerGruppe.SLA_PriID FROM tblUser, tblBenutzerGruppe WHERE tblUser.UsrID = ? AND tblBenutzerGruppe.geloescht = 0 AND tblUser.BgrID = tblBenutzerGruppe.BgrID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SLAEinst', 'SELECT * FROM tblSLA ORDER BY Bezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SlaGebPrio', 'SELECT tblGebaeude.SLA_PriID FROM tblUser, tblGebaeude WHERE tblUser.UserUUID = ? AND tblGebaeude.geloescht = 0 AND tblUser.GebID = tblGebaeude.GebID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SlaGebPrioSwing', 'SELECT tblGebaeude.SLA_PriID FROM tblUser, tblGebaeude WHERE tblUser.UsrID = ? AND tblGebaeude.geloescht = 0 AND tblUser.GebID = tblGebaeude.GebID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Sprachen', 'SELECT * FROM tblSprachen ORDER BY Sprache')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SprachLabels', 'SELECT TextKey, Text from tblTranslations t INNER JOIN tblTranslationTexts tt on t.TranslationID = tt.TranslationID WHERE tt.LanguageID = ?')");
                        // Status > -101 excludes -101 and everything below it, so a status of -217
                        // never appears here, nor does any row with geloescht other than 0.
                        // StatusAll on the next line drops both filters.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Status', 'SELECT * FROM tblStatus WHERE geloescht = 0 AND Status > -101 ORDER BY Status')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'StatusAll', 'SELECT * FROM tblStatus ORDER BY Status')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'TextGruppe', 'SELECT * FROM tblTextGruppe WHERE GruID > 0 ORDER BY GruppeName')");
                        // tblBuendel_Slave is tblBuendel joined a second time on the order's own
                        // AufID, and tblAuftraege_Haupt is tblAuftraege joined a second time on
                        // the bundle's BunID. All joins are INNER, so an order loses its row if
                        // any of these partners or its tblUser row is missing. The edit window is
                        // 14 days, half the 28 used by BGBuendel.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'UserBuendel', 'SELECT tblAuftraege.AufID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.spezFeld, tblAuftraege.UsrID, tblAuftraege.AnfReaID, tblAuftraege_Haupt.DeadlineZeit, tblAuftraege_Haupt.ResID, tblAuftraege_Haupt.PriID, tblAuftraege_Haupt.KlaID, tblAuftraege_Haupt.ItiID, tblAuftraege_Haupt.BetID, tblBuendel.Bearbeiter, tblBuendel.BearbeitungsDatum, tblBuendel.BunID, tblBuendel.Status, tblBuendel.DeadLine, tblBuendel.WiedervorlageDatum, tblBuendel.BunFeld1, tblBuendel.BunFeld2, tblBuendel.BunFeld3, tblBuendel.BunFeld4, tblBuendel.BunFeld5, tblBuendel.Indiziert, tblBuendel.BunFeld6, tblBuendel.BunFeld7, tblBuendel.Anmerkung, tblBuendel.SollZeit, tblBuendel.SummeZeit, tblBuendel_Slave.Anlagen, tblBuendel_Slave.subAuftraege, tblBuendel_Slave.AnfrageDatum, tblUser.Nachname, tblUser.UsrID as UsrID, tblUser.UsrID as UserID FROM tblBuendel INNER JOIN tblAuftraege ON tblBuendel.BunID = tblAuftraege.BunID INNER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID INNER JOIN tblBuendel tblBuendel_Slave ON tblAuftraege.AufID = tblBuendel_Slave.BunID INNER JOIN tblAuftraege tblAuftraege_Haupt ON tblBuendel.BunID = tblAuftraege_Haupt.AufID WHERE tblAuftraege.UsrID = ? AND ((tblBuendel.Status<300 AND tblBuendel.Status>=0) OR (tblBuendel.Status>=300 AND tblBuendel.BearbeitungsDatum > DATE_ADD(CURDATE(), INTERVAL -14 DAY))) AND (tblAuftraege.WFID IS NULL OR tblAuftraege.WFID = tblAuftraege.AufID) ORDER BY tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'UserDictionary', 'SELECT * FROM tblUserDictionary WHERE UsrID = ? AND SprID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'UserPauschale', 'SELECT Pauschale1, Pauschale2, Pauschale3 FROM tblUser WHERE UsrID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'UsersSelect', 'SELECT UsrID, UsrID as UserID, Nachname, Vorname, Email, GebID, BgrID FROM tblUser WHERE geloescht = 0 ORDER BY Nachname')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'User_ID', 'SELECT tblUser.*, tblUser.UsrID as UserID FROM tblUser WHERE tblUser.UsrID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vComputer', 'SELECT Name0 FROM vIdentification Order By Name0')");
                        // %Computername% is bare after the equals sign, so the replacement must
                        // carry its own quotes. 'PC01' gives Name0='PC01', while PC01 unquoted
                        // would be read as a column name. ChangeUser, by contrast, supplies the
                        // quotes around its tokens itself. The other v* texts below share this
                        // pattern.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vComputer_System', 'SELECT vComputer_System.* FROM vComputer_System INNER JOIN vIdentification ON vComputer_System.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vDisk', 'SELECT  vDisk.* FROM vDisk INNER JOIN vIdentification ON vDisk.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Verk', 'SELECT * FROM tblVerkaeufer ORDER BY Name')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vLogical_Disk', 'SELECT vLogical_Disk.* FROM vLogical_Disk INNER JOIN vIdentification ON vLogical_Disk.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vOperating_System', 'SELECT vOperating_System.* FROM vOperating_System INNER JOIN vIdentification ON vOperating_System.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vPC_Bios', 'SELECT vPC_Bios.* FROM vPC_Bios INNER JOIN vIdentification ON vPC_Bios.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vProcessor', 'SELECT vProcessor.* FROM vProcessor INNER JOIN vIdentification ON vProcessor.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vServices', 'SELECT vServices.* FROM vServices INNER JOIN vIdentification ON vServices.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername% ORDER BY vServices.DisplayName0')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vSoftware', 'SELECT vSoftware.* FROM vSoftware INNER JOIN vIdentification ON vSoftware.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername% ORDER BY vSoftware.Productname0')");
                        // Eight ? in total: BunFeld1 to BunFeld7 in order, then BunID last.
                        // Binding code must supply all eight, because a missing value leaves the
                        // statement unexecutable when it is run.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'WeitereFelder', 'UPDATE tblBuendel SET BunFeld1 = ?, BunFeld2 = ?, BunFeld3 = ?, BunFeld4 = ?, BunFeld5 = ?, BunFeld6 = ?, BunFeld7 = ? WHERE  BunID=?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'WFDetails', 'SELECT * FROM tblWorkFlowDetails WHERE WfmID = ? ORDER BY WFStep')");
                        // tblAuftraege is joined to itself as tblAuftraege_1 over the same BunID,
                        // and ResID is taken from the partner row with Master <> 0. The LEFT OUTER
                        // JOIN to tblWFaktiv keeps orders without an active entry; for them
                        // TeilAuftrag, Ende1, Ende2 and Spaetestens come back null.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'WfInfo', 'SELECT tblWFaktiv.TeilAuftrag, tblWFaktiv.Ende1, tblWFaktiv.Ende2, tblWFaktiv.Spaetestens, tblAuftraege.AufID, tblAuftraege.UsrID, tblAuftraege.ItiID, tblAuftraege.ItiCount, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.BetID, tblAuftraege.DerBetreff, tblAuftraege.spezFeld, tblAuftraege.DeadlineZeit, tblAuftraege.AnfReaID, tblAuftraege.EmailEingang, tblAuftraege_1.ResID, tblBuendel.* FROM tblAuftraege INNER JOIN tblBuendel ON tblAuftraege.BunID = tblBuendel.BunID INNER JOIN tblAuftraege tblAuftraege_1 ON tblBuendel.BunID = tblAuftraege_1.BunID LEFT OUTER JOIN tblWFaktiv ON tblAuftraege.AufID = tblWFaktiv.TeilAuftrag WHERE tblAuftraege.WFID = ? AND  tblAuftraege_1.Master <> 0 ORDER BY tblAuftraege.AufID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'WorkFlowMain', 'SELECT * FROM tblWorkFlows ORDER BY WorkFlowBez')");
                        // Without this break, Java would fall into the inetdae7 case and queue a
                        // second DELETE and a second set of INSERTs with other dialect texts into
                        // the same batch.
                        break;
                    // The same job for the inetdae7 driver. Its texts use GETDATE(), DATEADD(day,
                    // n, GETDATE()) and the form Not X Is Null where the mysql texts write X is
                    // not null. The INSERTs come in a different order from the mysql branch, which
                    // changes nothing, since all of them run after the DELETE and each row is
                    // keyed by its own AbfrageID.
                    case inetdae7:
                        // Must stay the first statement of this branch. If it were queued after
                        // the INSERTs, it would delete the rows they had just written, because
                        // every ID inserted below appears in its list.
                        stmt.addBatch("DELETE FROM tblQueries WHERE AbfrageID IN('Abteilungen', 'AddItilKnownProblems', 'AdminEditRea', 'AdminEditReaBun', 'AdminEdit_Daten', 'AdminEdit_Daten1', 'AdminEdit_DatenBun', 'AdminEdit_IS', 'AdminEdit_IO', 'AdminEdit_SKB', 'AdminRequest', 'AdminRequest_Auftraege', 'AdminRequest_Buendel', 'Aktionen', 'AktionenAll', 'AlleBenutzerGruppen', 'AlleOrte', 'AlleUser', 'Annotation', 'AufDupliDat', 'AuftraegeRessource', 'AuftraegeUser', 'AuftragsBetreff', 'AuftragsText', 'BearbeitungData', 'BearbeitungDataSlave', 'BenutzerGr', 'BenutzerGrResID', 'BenutzerGrUsr', 'BenutzerManIDs', 'BenutzerManSel', 'BenutzerManUpdate', 'Betreff', 'Betreff_Berichte', 'BGAddUser', 'BGBuendel', 'BgDelete', 'BgrID', 'BGSuperUserDelete', 'BGSuperUsers', 'BGSuperUsersAdd', 'BGSuperUsersDelete', 'BGUsers', 'Buendeln1', 'Buendeln2', 'BuendelSelektion', 'changeBetreff', 'ChangeItil', 'changeKlasse', 'changePriority', 'ChangeReaTime', 'changeRessource', 'ChangeSLA', 'ChangeSpaetestens', 'ChangeUser', 'ChangeUsrID', 'ChangeVerk', 'ChangeAction', 'Change_Anlagen', 'Change_AufText', 'Change_ReaText', 'CheckDoubleUsers', 'CheckFreeLinks', 'CheckItilMaster', 'CheckItilSlaves', 'CheckMaster', 'DeadLineA', 'DeleteFreeLink', 'DeleteFreeLinks', 'DelItilKnownProblems', 'DialogLabels', 'DialogSettings', 'Dispatcher', 'DispatcherData', 'EineResource', 'EinItil', 'EinOrt', 'EinUser', 'EinWorkflow', 'EscalateBundle', 'Gebaeude', 'GebaeudeAll', 'GebaeudeEins', 'GebaeudeLoeschen', 'GeraeteBestand', 'GeraeteBestandSelect', 'GeraeteBestandUpdate', 'GeraeteBestandTest', 'GeraeteBestandUser', 'GeraeteDelete', 'GeraeteDublizieren', 'GeraeteNamen', 'GeraeteParentID', 'GeraeteUmbennenen', 'GeraeteUserChange', 'GerBestKontrolle', 'GerImages', 'GerTypen', 'GetFreeLinks', 'IndexFlag', 'ItilAll', 'ItilAllKnownProblems', 'ItilDefMaster', 'ItilDefSlave', 'ItilKnownProblems', 'ItilProblems', 'ITILPublished', 'KBAuftragSelect', 'KBSelectRealisierung', 'KBUpdateAuftrag', 'KBUpdateBuendel', 'KBUpdateRealisierung', 'KB_Realisierungen', 'Klassen', 'KlassenAll', 'letzterBearbeiter', 'letzterBearbeiterBuendeln', 'letzterBearbeiterIndex', 'LizEinst', 'Lizenzen', 'NeuerAuftrag', 'NeueRealisierung', 'NeuesBuendel', 'NeuesProtokoll', 'Optionen', 'OptionenUtil', 'OrtSearch', 'Prior', 'PriorAll', 'PriorDelExist', 'Protokoll', 'Protokoll_Server', 'QuickSelect', 'QuickTicket', 'Reaktiv_User', 'ReaTextPrev', 'Reporte', 'ResID', 'ResourceSearch', 'Ressourcen', 'RessourcenAll', 'RessourcenStd', 'RessourcenUsers', 'RessourcenUsersAdd', 'RessourcenUsersDelete2', 'SearchDelete', 'SelectAuftragsDaten', 'SelectReaEmail', 'SerienAufgaben', 'SetBuendelStatus', 'SetProperties', 'SetSperrlist', 'SetTerminVereinbarung', 'SetWiedervorlage', 'SlaBgrPrio', 'SlaBgrPrioSwing', 'SLAEinst', 'SlaGebPrio', 'SlaGebPrioSwing', 'SLAs', 'SMSVersion', 'Sprachen', 'SprachLabels', 'Status', 'StatusAll', 'StatusBuendel', 'StatusDelExist', 'StatusSuchen', 'Textbaustein', 'TextbausteinShow', 'TextGruppe', 'TextGruppeBeforeDel', 'Ticker', 'TickerShow','TickerShowDelete', 'TickersToShow', 'User', 'UserBuendel', 'UserBuendelUpdate', 'UserDictionary', 'UserName', 'UserOverView', 'UserPauschale', 'Users', 'UsersCount', 'UserSearch', 'UsersSelect', 'UsersU', 'User_Disp', 'User_ID', 'User_Reaktivieren', 'vBoot_Config', 'vCD_ROM', 'vComputer', 'vComputer_System', 'vDef1', 'vDef2', 'vDisk', 'vDisplay_Config', 'vDisplay_Controller_Config', 'vEnvironment', 'Verk', 'vIdentification', 'vKeyboard', 'vLogical_Disk', 'vModem', 'vMotherboard', 'vMouse', 'vNetcard', 'vNetwork', 'vNetwork_Client', 'vOperating_System', 'vParallel_Port', 'vPartition', 'vPC_Bios', 'vPC_Memory', 'vProcessor', 'vSCSI_Controller', 'vServices', 'vSoftware', 'vTape_Drive', 'vVideo', 'vWorkstationStatus', 'WeitereFelder', 'WeitereFelder2', 'WFDetails', 'WFDetailsDelete', 'WFDetailsNew', 'WfInfo', 'WFSelektion', 'WorkFlowMain', 'WorkFlowMake')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AddItilKnownProblems', 'INSERT INTO tblItilKnown (KnownID) VALUES (?)')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AdminEdit_Daten1', 'SELECT tblAuftraege.DerBetreff, tblAuftraege.Auftrag, tblAuftraege.ishtml, tblAuftraege.AufID, tblAuftraege.AnfReaID, tblBuendel.AnfrageDatum, tblUser.UsrID as UserID, tblUser.Vorname, tblUser.Nachname, tblUser.Email, tblRealisierung.AktID, tblRealisierung.DisplayName, tblRealisierung.EmailIn, tblRealisierung.AttAufID, tblRealisierung.EmailAn, tblRealisierung.EmailCC FROM tblBuendel, tblRealisierung, tblAuftraege LEFT OUTER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE tblAuftraege.BunID = ? AND tblAuftraege.Master = 0 AND tblBuendel.BunID = tblAuftraege.AufID AND tblAuftraege.AnfReaID = tblRealisierung.ReaID ORDER BY tblAuftraege.AufID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AdminEdit_IS', 'SELECT tblBuendel.*, tblAuftraege.AufID, tblAuftraege.UsrID, tblAuftraege.BetID, tblAuftraege.DerBetreff, tblAuftraege.PriID, tblAuftraege.ResID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.WFID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.ItiCount, tblAuftraege.AnfReaID, tblAuftraege.EmailEingang, tblUser.UsrID as UserID, tblUser.Nachname, tblUser.Vorname, tblUser.Telefon, tblUser.GebID, tblUser.Abteilung, tblUser.Kostenstelle, tblUser.Frei1, tblUser.Frei2, tblUser.Frei3, tblUser.Frei4, tblUser.Frei5, tblUser.BgrID, tblUser.Computername FROM tblBuendel, tblSearchresult, tblAuftraege LEFT OUTER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE tblSearchresult.SearchID = %SearchID% AND tblBuendel.BunID = tblSearchresult.BunID AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0 %where%')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AdminEditRea', 'SELECT * FROM tblRealisierung WHERE BunID= %BunID% ORDER BY ReaID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AdminEditReaBun', 'SELECT * FROM tblRealisierung WHERE OrgBunID = %BUNID% ORDER BY ReaID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Aktionen', 'SELECT * FROM tblAktionen WHERE intern=0 AND geloescht=0 ORDER BY AktBezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AdminRequest_Auftraege', 'UPDATE tblAuftraege SET Auftrag = %Auftrag%, ishtml = %ishtml%, UsrID = %UsrID%, ResID = %ResID%, KlaID = %KlaID%, PriID = %PriID%, BetID = %BetID%, DerBetreff = %DerBetreff%, DeadlineZeit = %DeadlineZeit%, ItiID=%ItiID%, spezFeld = %etwas% WHERE AufID = %AufID%')");
                        // GETDATE() replaces the CURRENT_TIMESTAMP() of the mysql text. The rest
                        // of the statement, including the bare %Name% tokens, matches the other
                        // dialects.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AdminRequest_Buendel', 'UPDATE tblBuendel SET BunFeld1 = %BunFeld1%, BunFeld2 = %BunFeld2%, BunFeld3 = %BunFeld3%, BunFeld4 = %BunFeld4%, SollZeit = %SollZeit%, Bearbeiter = %Bearbeiter%, BearbeitungsDatum = GETDATE() WHERE BunID = %BunID%')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AktionenAll', 'SELECT * FROM tblAktionen ORDER BY AktBezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AlleBenutzerGruppen', 'SELECT * FROM tblBenutzerGruppe ORDER BY GroupName')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Annotation', 'UPDATE tblBuendel SET Anmerkung = ? WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'AuftragsText', 'SELECT Auftrag, ishtml, AnfReaId FROM tblAuftraege WHERE AufID = ?')");
                        // Not tblAuftraege.AutorisierenReaID Is Null is the same test as IS NOT
                        // NULL, so the row selection, including the Status -217 exception, matches
                        // the mysql text.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BearbeitungData', 'SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.BunID = ? AND tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.Master <> 0 AND (Not tblAuftraege.AutorisierenReaID Is Null OR tblBuendel.Status = -217)')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BearbeitungDataSlave', 'SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.AufID = tblBuendel.BunID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Betreff', 'SELECT * FROM tblBetreffs WHERE Not ParentID Is Null ORDER BY ParentID, Betreff')");
                        // Unlike CURDATE(), GETDATE() carries the time of day, so the cutoff is
                        // exactly 28 times 24 hours before the moment of the run. Run at 15:00, a
                        // Status-300 row edited 28 days earlier at 14:59 is dropped and one edited
                        // at 15:01 is kept. The status bounds 0 and 300 are the same as in the
                        // mysql text.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BGBuendel', 'SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.BetID, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.AnfReaID, tblBuendel.*, tblUser.UsrID as UserID, tblUser.UsrID as UsrID, tblUser.Nachname FROM tblBuendel, tblAuftraege LEFT OUTER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE tblUser.BgrID = ? AND tblBuendel.BunID = tblAuftraege.BunID AND ((tblBuendel.Status<300 AND tblBuendel.Status>=0) OR (tblBuendel.Status>=300 AND tblBuendel.BearbeitungsDatum > DATEADD( day, -28, GETDATE())))  AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) ORDER BY AufID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BgrID', 'SELECT * FROM tblBGSuperUser WHERE UsrID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BGSuperUsers', 'SELECT UsrID FROM tblBGSuperUser WHERE BgrID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BGSuperUsersAdd', 'INSERT INTO tblBGSuperUser(BgrID,UsrID) VALUES( ?, ?)')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BGSuperUserDelete', 'DELETE FROM tblBGSuperUser WHERE BgrID = ? AND UsrID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BGSuperUsersDelete', 'DELETE FROM tblBGSuperUser WHERE BgrID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BGUsers', 'SELECT UsrID FROM tblUser WHERE geloescht=0 AND BgrID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'BuendelSelektion', 'SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.BetID, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.AnfReaID, tblBuendel.*, tblUser.UsrID as UserID, tblUser.UsrID as UsrID,  tblUser.Nachname FROM tblBuendel, tblAuftraege LEFT OUTER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE %where% AND Not tblAuftraege.AutorisierenReaID Is Null AND tblBuendel.BunID = tblAuftraege.BunID ORDER BY tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ChangeAction', 'UPDATE tblRealisierung SET AktID = ? WHERE ReaID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'changeRessource', 'UPDATE tblAuftraege SET ResID = ? WHERE AufID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ChangeSpaetestens', 'UPDATE tblWFaktiv SET Spaetestens = ? WHERE TeilAuftrag = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ChangeUser', 'UPDATE tblGeraeteBestand SET UserID = %UserID%, Zimmer = ''%Zimmer%'', GebID = %GebID%, Computername = ''%Computername%'', Kostenstelle = ''%Kostenstelle%'' WHERE GerID In (%GerIDs%)')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ChangeUsrID', 'UPDATE tblAuftraege SET UsrID = ? WHERE AufID=?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'CheckItilMaster', 'Select tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.ItiID From tblAuftraege, tblItilLinks Where tblAuftraege.master <> 0 AND tblAuftraege.AufID = tblItilLinks.MasterAufID And tblItilLinks.SlaveAufID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'CheckItilSlaves', 'Select tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.ItiID From tblAuftraege, tblItilLinks Where tblAuftraege.master <> 0 AND tblAuftraege.AufID = tblItilLinks.SlaveAufID And tblItilLinks.MasterAufID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'DelItilKnownProblems', 'DELETE FROM tblItilKnown Where KnownID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'DialogSettings', 'SELECT * FROM tblSettings')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'DialogLabels', 'select LanguageID, Text from tblTranslations t inner join tblTranslationTexts tt on t.TranslationID = tt.TranslationID where t.TextKey = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'DispatcherData', 'SELECT tblAuftraege.*, tblAuftraege.UsrID as UserID, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.BunID = ? AND tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.Master <> 0 AND tblAuftraege.AutorisierenReaID is null')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'EineResource', 'SELECT * FROM tblRessourcen WHERE ResID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'EinWorkflow', 'SELECT * FROM tblWorkFlows WHERE WfmID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GebaeudeAll', 'SELECT GebBezeichnung, GebID, SLA_PriID, Kommentar, Werte, geloescht FROM tblGebaeude ORDER BY GebBezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GebaeudeLoeschen', 'SELECT UsrID FROM tblUser WHERE GebID = ? AND geloescht = 0')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GeraeteBestand', 'SELECT tblGeraeteBestand.UserID, tblGeraeteBestand.UserID as UsrID, tblGeraeteBestand.* FROM tblGeraeteBestand WHERE GerID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GeraeteBestandTest', 'SELECT tblGeraeteBestand.UserID, tblGeraeteBestand.UserID as UsrID, ParentID, GerID, GerBezeichnung, GTyID, Anlagennummer, GerFeld1%Column% FROM tblGeraeteBestand')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GeraeteBestandSelect', 'SELECT tblGeraeteBestand.GerID, tblGeraeteBestand.parentID, tblGeraeteBestand.GerBezeichnung, tblGeraeteBestand.GTyID, tblGeraeteBestand.Anlagennummer, tblGeraeteBestand.GerFeld1, COUNT(tblAttachments.type) AS Anzahl, tblGeraeteBestand.UserID FROM tblGeraeteBestand LEFT OUTER JOIN tblAttachments ON tblGeraeteBestand.GerID = tblAttachments.ownerId AND tblAttachments.type = 2 WHERE %Where% GROUP BY tblGeraeteBestand.GerID, tblGeraeteBestand.parentID, tblGeraeteBestand.GerBezeichnung, tblGeraeteBestand.GTyID, tblGeraeteBestand.Anlagennummer, tblGeraeteBestand.GerFeld1, tblGeraeteBestand.UserID ORDER BY  tblGeraeteBestand.GerBezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GeraeteBestandUpdate', 'SELECT * FROM tblGeraeteBestand WHERE GerID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GeraeteDelete', 'DELETE FROM tblGeraeteBestand WHERE GerID In (%GerIDs%)')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GeraeteNamen', 'SELECT GerBezeichnung FROM tblGeraeteBestand GROUP BY GerBezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GeraeteUserChange', 'UPDATE tblGeraeteBestand SET UserID = %UserID% WHERE GerID In (%GerIDs%)')");
                        // COUNT(*) counts every row, where the mysql text stores COUNT(GerID). The
                        // result names Anzahl and aktuell are the same in both.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GerBestKontrolle', 'SELECT COUNT(*) AS Anzahl, MAX(GerID) AS aktuell FROM tblGeraeteBestand')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GerTypen', 'SELECT * FROM tblGeraeteTypen ORDER BY Bezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'GetFreeLinks', 'SELECT tblAuftraege.AufID, tblAuftraege.BetID, tblAuftraege.DerBetreff, tblBuendel.Status FROM tblFreeLinks, tblAuftraege, tblBuendel WHERE tblFreeLinks.FromAufID = ? AND tblFreeLinks.ToAufID = tblAuftraege.AufID AND tblAuftraege.Master <> 0 AND tblAuftraege.BunID = tblBuendel.BunID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ItilAll', 'SELECT * FROM tblItil ORDER BY masterTyp, ItilBezeichnung')");
                        // Same two-branch logic as the mysql text, with %ResID% again inside the
                        // first branch. The subquery is written Select KnownID From tblItilKnown,
                        // which selects the same rows.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ItilAllKnownProblems', 'SELECT tblAuftraege.AufID, tblAuftraege.DerBetreff, tblAuftraege.Auftrag, tblAuftraege.ishtml, tblAuftraege.BetID, tblAuftraege.ResID, tblAuftraege.PriID, tblAuftraege.ItiID, tblBuendel.Status FROM tblAuftraege, tblBuendel, tblItil Where tblAuftraege.Master <> 0 AND tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.ItiID = tblItil.ItiID AND tblItil.masterTyp <> 0 AND tblItil.geloescht = 0 AND ((Not tblAuftraege.AutorisierenReaID Is Null AND tblBuendel.Status < 300 %ResID%) OR (tblAuftraege.AufID IN (Select KnownID From tblItilKnown))) ORDER BY tblItil.ItilBezeichnung, tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ItilKnownProblems', 'SELECT tblAuftraege.AufID, tblAuftraege.DerBetreff FROM tblAuftraege, tblBuendel, tblItilKnown Where tblAuftraege.ItiID = ? AND tblAuftraege.Master <> 0 AND tblAuftraege.BunID = tblBuendel.BunID AND tblItilKnown.KnownID = tblAuftraege.AufID AND tblBuendel.Status < 400 ORDER BY tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ItilProblems', 'SELECT tblAuftraege.AufID, tblAuftraege.DerBetreff FROM tblAuftraege, tblBuendel Where tblAuftraege.ItiID = ? AND tblAuftraege.Master <> 0 AND tblAuftraege.BunID = tblBuendel.BunID AND tblBuendel.Status < 300 AND Not tblAuftraege.AutorisierenReaID Is Null ORDER BY tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ITILPublished', 'SELECT count(*) FROM tblItilKnown WHERE KnownID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'IndexFlag', 'UPDATE tblBuendel SET Indiziert = 0 WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'KlassenAll', 'Select * From tblKlasse ORDER BY KlassenName')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'letzterBearbeiter', 'UPDATE tblBuendel SET Bearbeiter = ?, LastEditorID = ?, BearbeitungsDatum = GETDATE() WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'letzterBearbeiterIndex', 'UPDATE tblBuendel SET Bearbeiter = ?, LastEditorID = ?, BearbeitungsDatum = GETDATE(), Indiziert = 0 WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Lizenzen', 'SELECT * FROM tblLizenzen ORDER BY KurzBezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'RessourcenUsers', 'SELECT * FROM tblRessourcenUser WHERE ResID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'NeuesProtokoll', 'SELECT * FROM tblProtokoll WHERE 0=1')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Optionen', 'SELECT * FROM tblOptionen')");
                        // Here the server time is the last column, after every tblOptionen column,
                        // whereas the mysql and inetora texts put ServerTime first.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'OptionenUtil', 'SELECT *, GETDATE() AS ServerTime FROM tblOptionen')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'PriorAll', 'SELECT * FROM tblPrioritaeten ORDER BY PriID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Protokoll', 'SELECT * FROM tblProtokoll ORDER BY ProID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'QuickTicket', 'SELECT * FROM tblQuickTicket ORDER BY Bezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'QuickSelect', 'SELECT * FROM tblQuickTicket WHERE QuiID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'ResID', 'SELECT * FROM tblRessourcenUser WHERE UsrID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'RessourcenAll', 'SELECT ResID, ParentRes, ResBezeichnung, geloescht, Stundensatz, Rechte, Msg, MsgText, MsgVon, MsgBis, Email, Eskalation FROM tblRessourcen ORDER BY ResBezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SelectReaEmail', 'SELECT EmailIn, Description FROM tblRealisierung WHERE ReaID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SetBuendelStatus', 'UPDATE tblBuendel SET Status = ? WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SetTerminVereinbarung', 'UPDATE tblBuendel SET TerminVereinbarung = ? WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SetWiedervorlage', 'UPDATE tblBuendel SET WiedervorlageDatum = ? WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SLAEinst', 'SELECT * FROM tblSLA ORDER BY Bezeichnung')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SlaBgrPrio',  'SELECT tblBenutzerGruppe.SLA_PriID FROM tblUser, tblBenutzerGruppe WHERE tblUser.UserUUID = ? AND tblBenutzerGruppe.geloescht = 0 AND tblUser.BgrID = tblBenutzerGruppe.BgrID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SlaBgrPrioSwing', 'SELECT tblBenutzergruppe.SLA_PriID FROM tblUser, tblBenutzergruppe WHERE tblUser.UsrID = ? AND tblBenutzergruppe.geloescht = 0 AND tblUser.BgrID = tblBenutzergruppe.BgrID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SlaGebPrio',  'SELECT tblGebaeude.SLA_PriID FROM tblUser, tblGebaeude WHERE tblUser.UserUUID = ? AND tblGebaeude.geloescht = 0 AND tblUser.GebID = tblGebaeude.GebID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SlaGebPrioSwing', 'SELECT tblGebaeude.SLA_PriID FROM tblUser, tblGebaeude WHERE tblUser.UsrID = ? AND tblGebaeude.geloescht = 0 AND tblUser.GebID = tblGebaeude.GebID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Sprachen', 'SELECT * FROM tblSprachen ORDER BY Sprache')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'SprachLabels', 'SELECT TextKey, Text from tblTranslations t INNER JOIN tblTranslationTexts tt on t.TranslationID = tt.TranslationID WHERE tt.LanguageID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Status', 'SELECT * FROM tblStatus WHERE geloescht = 0  AND Status > -101 ORDER BY Status')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'StatusAll', 'SELECT * FROM tblStatus ORDER BY Status')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'TextGruppe', 'SELECT * FROM tblTextGruppe WHERE GruID > 0 ORDER BY GruppeName')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'User_ID', 'SELECT tblUser.*, tblUser.UsrID as UserID FROM tblUser WHERE tblUser.UsrID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'UserDictionary', 'SELECT * FROM tblUserDictionary WHERE UsrID = ? AND SprID = ?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'UserPauschale', 'SELECT Pauschale1, Pauschale2, Pauschale3 FROM tblUser WHERE UsrID = ?')");
                        // DATEADD(day, -14, GETDATE()) sets the edit window for closed bundles to
                        // 14 times 24 hours before the run, measured to the time of day, unlike
                        // the midnight-based CURDATE() cutoff in the mysql text.
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'UserBuendel', 'SELECT tblAuftraege.AufID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.spezFeld, tblAuftraege.UsrID, tblAuftraege.AnfReaID, tblAuftraege_Haupt.DeadlineZeit, tblAuftraege_Haupt.ResID, tblAuftraege_Haupt.PriID, tblAuftraege_Haupt.KlaID, tblAuftraege_Haupt.ItiID, tblAuftraege_Haupt.BetID, tblBuendel.Bearbeiter, tblBuendel.BearbeitungsDatum, tblBuendel.BunID, tblBuendel.Status, tblBuendel.DeadLine, tblBuendel.WiedervorlageDatum, tblBuendel.BunFeld1, tblBuendel.BunFeld2, tblBuendel.BunFeld3, tblBuendel.BunFeld4, tblBuendel.BunFeld5, tblBuendel.Indiziert, tblBuendel.BunFeld6, tblBuendel.BunFeld7, tblBuendel.Anmerkung, tblBuendel.SollZeit, tblBuendel.SummeZeit, tblBuendel_Slave.Anlagen, tblBuendel_Slave.subAuftraege, tblBuendel_Slave.AnfrageDatum, tblUser.Nachname, tblUser.UsrID as UsrID, tblUser.UsrID as UserID FROM tblBuendel INNER JOIN tblAuftraege ON tblBuendel.BunID = tblAuftraege.BunID INNER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID INNER JOIN tblBuendel tblBuendel_Slave ON tblAuftraege.AufID = tblBuendel_Slave.BunID INNER JOIN tblAuftraege tblAuftraege_Haupt ON tblBuendel.BunID = tblAuftraege_Haupt.AufID WHERE tblAuftraege.UsrID = ? AND ((tblBuendel.Status<300 AND tblBuendel.Status>=0) OR (tblBuendel.Status>=300 AND tblBuendel.BearbeitungsDatum > DATEADD( day, -14, GETDATE()))) AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) ORDER BY tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'UsersSelect', 'SELECT UsrID, UsrID as UserID, Nachname, Vorname, Email, GebID, BgrID FROM tblUser WHERE geloescht = 0 ORDER BY Nachname')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vComputer', 'SELECT Name0 FROM vIdentification Order By Name0')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vComputer_System', 'SELECT vComputer_System.* FROM vComputer_System INNER JOIN vIdentification ON vComputer_System.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vDisk', 'SELECT  vDisk.* FROM vDisk INNER JOIN vIdentification ON vDisk.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'Verk', 'SELECT * FROM tblVerkaeufer ORDER BY Name')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vLogical_Disk', 'SELECT vLogical_Disk.* FROM vLogical_Disk INNER JOIN vIdentification ON vLogical_Disk.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vOperating_System', 'SELECT vOperating_System.* FROM vOperating_System INNER JOIN vIdentification ON vOperating_System.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vPC_Bios', 'SELECT vPC_Bios.* FROM vPC_Bios INNER JOIN vIdentification ON vPC_Bios.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vProcessor', 'SELECT vProcessor.* FROM vProcessor INNER JOIN vIdentification ON vProcessor.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vServices', 'SELECT vServices.* FROM vServices INNER JOIN vIdentification ON vServices.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername% ORDER BY vServices.DisplayName0')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'vSoftware', 'SELECT vSoftware.* FROM vSoftware INNER JOIN vIdentification ON vSoftware.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername% ORDER BY vSoftware.Productname0')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'WFDetails', 'SELECT * FROM tblWorkFlowDetails WHERE WfmID = ? ORDER BY WFStep')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'WfInfo', 'SELECT tblWFaktiv.TeilAuftrag, tblWFaktiv.Ende1, tblWFaktiv.Ende2, tblWFaktiv.Spaetestens, tblAuftraege.AufID, tblAuftraege.UsrID, tblAuftraege.ItiID, tblAuftraege.ItiCount, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.BetID, tblAuftraege.DerBetreff, tblAuftraege.spezFeld, tblAuftraege.DeadlineZeit, tblAuftraege.AnfReaID, tblAuftraege.EmailEingang, tblAuftraege_1.ResID, tblBuendel.* FROM tblAuftraege INNER JOIN tblBuendel ON tblAuftraege.BunID = tblBuendel.BunID INNER JOIN tblAuftraege tblAuftraege_1 ON tblBuendel.BunID = tblAuftraege_1.BunID LEFT OUTER JOIN tblWFaktiv ON tblAuftraege.AufID = tblWFaktiv.TeilAuftrag WHERE tblAuftraege.WFID = ? AND  tblAuftraege_1.Master <> 0 ORDER BY tblAuftraege.AufID')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'WeitereFelder', 'UPDATE tblBuendel SET BunFeld1 = ?, BunFeld2 = ?, BunFeld3 = ?, BunFeld4 = ?, BunFeld5 = ?, BunFeld6 = ?, BunFeld7 = ? WHERE  BunID=?')");
                        stmt.addBatch("INSERT INTO tblQueries (AbfrageID, Abfrage) VALUES ( 'WorkFlowMain', 'SELECT * FROM tblWorkFlows ORDER BY WorkFlowBez')");
                        // Ends the inetdae7 branch. Without it, execution would continue into the
                        // inetora case and queue that branch's statements as well.
                        break;
                    // The inetora branch. Table and column names of the outer statements are upper
                    // case, and because unquoted identifiers are folded to upper case they still
                    // match tblQueries. Sorting on text columns mostly goes through NVL(column,'
                    // ') so that null values sort as a single space. Timestamps come from SYSDATE.
                    case inetora:
                        // Same ID list and same position as in the other branches: first in the
                        // batch, so it removes the old rows before any of this branch's INSERTs
                        // writes new ones.
                        stmt.addBatch("DELETE FROM TBLQUERIES WHERE ABFRAGEID IN('Abteilungen', 'AddItilKnownProblems', 'AdminEditRea', 'AdminEditReaBun', 'AdminEdit_Daten', 'AdminEdit_Daten1', 'AdminEdit_DatenBun', 'AdminEdit_IS', 'AdminEdit_IO', 'AdminEdit_SKB', 'AdminRequest', 'AdminRequest_Auftraege', 'AdminRequest_Buendel', 'Aktionen', 'AktionenAll', 'AlleBenutzerGruppen', 'AlleOrte', 'AlleUser', 'Annotation', 'AufDupliDat', 'AuftraegeRessource', 'AuftraegeUser', 'AuftragsBetreff', 'AuftragsText', 'BearbeitungData', 'BearbeitungDataSlave', 'BenutzerGr', 'BenutzerGrResID', 'BenutzerGrUsr', 'BenutzerManIDs', 'BenutzerManSel', 'BenutzerManUpdate', 'Betreff', 'Betreff_Berichte', 'BGAddUser', 'BGBuendel', 'BgDelete', 'BgrID', 'BGSuperUserDelete', 'BGSuperUsers', 'BGSuperUsersAdd', 'BGSuperUsersDelete', 'BGUsers', 'Buendeln1', 'Buendeln2', 'BuendelSelektion', 'changeBetreff', 'ChangeItil', 'changeKlasse', 'changePriority', 'ChangeReaTime', 'changeRessource', 'ChangeSLA', 'ChangeSpaetestens', 'ChangeUser', 'ChangeUsrID', 'ChangeVerk', 'ChangeAction', 'Change_Anlagen', 'Change_AufText', 'Change_ReaText', 'CheckDoubleUsers', 'CheckFreeLinks', 'CheckItilMaster', 'CheckItilSlaves', 'CheckMaster', 'DeadLineA', 'DeleteFreeLink', 'DeleteFreeLinks', 'DelItilKnownProblems', 'DialogLabels', 'DialogSettings', 'Dispatcher', 'DispatcherData', 'EineResource', 'EinItil', 'EinOrt', 'EinUser', 'EinWorkflow', 'EscalateBundle', 'Gebaeude', 'GebaeudeAll', 'GebaeudeEins', 'GebaeudeLoeschen', 'GeraeteBestand', 'GeraeteBestandSelect', 'GeraeteBestandUpdate', 'GeraeteBestandTest', 'GeraeteBestandUser', 'GeraeteDelete', 'GeraeteDublizieren', 'GeraeteNamen', 'GeraeteParentID', 'GeraeteUmbennenen', 'GeraeteUserChange', 'GerBestKontrolle', 'GerImages', 'GerTypen', 'GetFreeLinks', 'IndexFlag', 'ItilAll', 'ItilAllKnownProblems', 'ItilDefMaster', 'ItilDefSlave', 'ItilKnownProblems', 'ItilProblems', 'ITILPublished', 'KBAuftragSelect', 'KBSelectRealisierung', 'KBUpdateAuftrag', 'KBUpdateBuendel', 'KBUpdateRealisierung', 'KB_Realisierungen', 'Klassen', 'KlassenAll', 'letzterBearbeiter', 'letzterBearbeiterBuendeln', 'letzterBearbeiterIndex', 'LizEinst', 'Lizenzen', 'NeuerAuftrag', 'NeueRealisierung', 'NeuesBuendel', 'NeuesProtokoll', 'Optionen', 'OptionenUtil', 'OrtSearch', 'Prior', 'PriorAll', 'PriorDelExist', 'Protokoll', 'Protokoll_Server', 'QuickSelect', 'QuickTicket', 'Reaktiv_User', 'ReaTextPrev', 'Reporte', 'ResID', 'ResourceSearch', 'Ressourcen', 'RessourcenAll', 'RessourcenStd', 'RessourcenUsers', 'RessourcenUsersAdd', 'RessourcenUsersDelete2', 'SearchDelete', 'SelectAuftragsDaten', 'SelectReaEmail', 'SerienAufgaben', 'SetBuendelStatus', 'SetProperties', 'SetSperrlist', 'SetTerminVereinbarung', 'SetWiedervorlage', 'SlaBgrPrio', 'SlaBgrPrioSwing', 'SLAEinst', 'SlaGebPrio', 'SlaGebPrioSwing', 'SLAs', 'SMSVersion', 'Sprachen', 'SprachLabels', 'Status', 'StatusAll', 'StatusBuendel', 'StatusDelExist', 'StatusSuchen', 'Textbaustein', 'TextbausteinShow', 'TextGruppe', 'TextGruppeBeforeDel', 'Ticker', 'TickerShow','TickerShowDelete', 'TickersToShow', 'User', 'UserBuendel', 'UserBuendelUpdate', 'UserDictionary', 'UserName', 'UserOverView', 'UserPauschale', 'Users', 'UsersCount', 'UserSearch', 'UsersSelect', 'UsersU', 'User_Disp', 'User_ID', 'User_Reaktivieren', 'vBoot_Config', 'vCD_ROM', 'vComputer', 'vComputer_System', 'vDef1', 'vDef2', 'vDisk', 'vDisplay_Config', 'vDisplay_Controller_Config', 'vEnvironment', 'Verk', 'vIdentification', 'vKeyboard', 'vLogical_Disk', 'vModem', 'vMotherboard', 'vMouse', 'vNetcard', 'vNetwork', 'vNetwork_Client', 'vOperating_System', 'vParallel_Port', 'vPartition', 'vPC_Bios', 'vPC_Memory', 'vProcessor', 'vSCSI_Controller', 'vServices', 'vSoftware', 'vTape_Drive', 'vVideo', 'vWorkstationStatus', 'WeitereFelder', 'WeitereFelder2', 'WFDetails', 'WFDetailsDelete', 'WFDetailsNew', 'WfInfo', 'WFSelektion', 'WorkFlowMain', 'WorkFlowMake')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'AddItilKnownProblems', 'INSERT INTO tblItilKnown (KnownID) VALUES (?)')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'AdminEdit_Daten1', 'SELECT tblAuftraege.DerBetreff, tblAuftraege.Auftrag, tblAuftraege.ishtml, tblAuftraege.AufID, tblAuftraege.AnfReaID, tblBuendel.AnfrageDatum, tblUser.UsrID as UserID, tblUser.Vorname, tblUser.Nachname, tblUser.Email, tblRealisierung.AktID, tblRealisierung.DisplayName, tblRealisierung.EmailIn, tblRealisierung.AttAufID, tblRealisierung.EmailAn, tblRealisierung.EmailCC FROM tblBuendel, tblRealisierung, tblAuftraege LEFT OUTER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE tblAuftraege.BunID = ? AND tblAuftraege.Master = 0 AND tblBuendel.BunID = tblAuftraege.AufID AND tblAuftraege.AnfReaID = tblRealisierung.ReaID ORDER BY tblAuftraege.AufID')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'AdminEdit_IS', 'SELECT tblBuendel.*, tblAuftraege.AufID, tblAuftraege.UsrID, tblAuftraege.BetID, tblAuftraege.DerBetreff, tblAuftraege.PriID, tblAuftraege.ResID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.WFID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.ItiCount, tblAuftraege.AnfReaID, tblAuftraege.EmailEingang, tblUser.UsrID as UserID, tblUser.Nachname, tblUser.Vorname, tblUser.Telefon, tblUser.GebID, tblUser.Abteilung, tblUser.Kostenstelle, tblUser.Frei1, tblUser.Frei2, tblUser.Frei3, tblUser.Frei4, tblUser.Frei5, tblUser.BgrID, tblUser.Computername FROM tblBuendel, tblSearchresult, tblAuftraege LEFT OUTER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE tblSearchresult.SearchID = %SearchID% AND tblBuendel.BunID = tblSearchresult.BunID AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0 %where%')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'AdminEditRea', 'SELECT * FROM tblRealisierung WHERE BUNID = %BUNID% ORDER BY REAID DESC')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'AdminEditReaBun', 'SELECT * FROM tblRealisierung WHERE OrgBunID = %BUNID% ORDER BY ReaID DESC')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'AdminRequest_Auftraege', 'UPDATE tblAuftraege SET Auftrag = %Auftrag%, ishtml = %ishtml%, UsrID = %UsrID%, ResID = %ResID%, KlaID = %KlaID%, PriID = %PriID%, BetID = %BetID%, DerBetreff = %DerBetreff%, DeadlineZeit = %DeadlineZeit%, ItiID=%ItiID%, spezFeld = %etwas% WHERE AufID = %AufID%')");
                        // SYSDATE takes no parentheses and yields date and time at the moment the
                        // stored text runs. The %Name% tokens stay bare, as in the other dialects.
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'AdminRequest_Buendel', 'UPDATE TBLBUENDEL SET BunFeld1 = %BunFeld1%, BunFeld2 = %BunFeld2%, BunFeld3 = %BunFeld3%, BunFeld4 = %BunFeld4%, SollZeit = %SollZeit%, Bearbeiter = %Bearbeiter%, BearbeitungsDatum = SYSDATE WHERE BUNID = %BunID%')");
                        // The doubled quotes store NVL(AKTBEZEICHNUNG,' '), so an action whose
                        // AktBezeichnung is null sorts as if named with a single space, ahead of
                        // the entries that start with a letter.
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'Aktionen', 'SELECT * FROM TBLAKTIONEN WHERE INTERN=0 AND geloescht=0 ORDER BY NVL(AKTBEZEICHNUNG,'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'AktionenAll', 'SELECT * FROM TBLAKTIONEN ORDER BY NVL(AKTBEZEICHNUNG,'' '')')");
                        // UPPER inside NVL makes the order ignore letter case: 'alpha', 'Beta' and
                        // 'gamma' sort in that order instead of capitals first. A null GroupName
                        // becomes ' ' and sorts ahead of all of them.
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'AlleBenutzerGruppen', 'SELECT * FROM tblBenutzergruppe ORDER BY NVL(UPPER(GroupName),'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'Annotation', 'UPDATE tblBuendel SET Anmerkung = ? WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'AuftragsText', 'SELECT AUFTRAG, ishtml, AnfReaId FROM TBLAUFTRAEGE WHERE AufID = ?')");
                        // Lists tblAuftraege columns one by one instead of tblAuftraege.*, so only
                        // these columns come back, for example without Master. The row selection,
                        // AutorisierenReaID set or Status = -217, is the same as in the other
                        // dialects.
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'BearbeitungData', 'SELECT tblAuftraege.AufID, tblAuftraege.UsrID, tblAuftraege.BetID, tblAuftraege.DerBetreff, tblAuftraege.PriID, tblAuftraege.ResID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.WFID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.ishtml, tblAuftraege.Auftrag, tblAuftraege.AnfReaID, tblAuftraege.AutorisierenReaID, tblAuftraege.EmailEingang, tblAuftraege.ItiCount, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.BunID = ? AND tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.Master <> 0 AND (Not tblAuftraege.AutorisierenReaID Is Null OR tblBuendel.Status = -217)')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'BearbeitungDataSlave', 'SELECT tblAuftraege.AufID, tblAuftraege.UsrID, tblAuftraege.BetID, tblAuftraege.DerBetreff, tblAuftraege.PriID, tblAuftraege.ResID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.WFID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.ItiCount, tblAuftraege.Auftrag, tblAuftraege.ishtml, tblAuftraege.AnfReaID, tblAuftraege.AutorisierenReaID, tblAuftraege.EmailEingang, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.AufID = tblBuendel.BunID')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'Betreff', 'SELECT * FROM tblBetreffs WHERE Not ParentID Is Null ORDER BY ParentID,NVL(Betreff,'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'BgrID', 'SELECT * FROM tblBGSuperUser WHERE UsrID = ?')");
                        // After the doubled quotes are reduced, the stored window reads DateADD(
                        // 'y', -28, SYSDATE), still 28, and the Status bounds 0 and 300 match the
                        // other two dialects.
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'BGBuendel', 'SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.BetID, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.AnfReaID, tblBuendel.*, tblUser.UsrID as UserID, tblUser.UsrID as UsrID, tblUser.Nachname FROM tblBuendel, tblAuftraege LEFT OUTER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE tblUser.BgrID = ? AND tblBuendel.BunID = tblAuftraege.BunID AND ((tblBuendel.Status<300 AND tblBuendel.Status>=0) OR (tblBuendel.Status>=300 AND tblBuendel.BearbeitungsDatum > DateADD( ''y'', -28, SYSDATE)))  AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) ORDER BY tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'BGSuperUsers', 'SELECT UsrID FROM tblBGSuperUser WHERE tblBGSuperUser.BgrID= ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'BGSuperUsersAdd', 'INSERT INTO tblBGSuperUser(BgrID,UsrID) VALUES( ?, ?)')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'BGSuperUserDelete', 'DELETE FROM tblBGSuperUser WHERE BgrID = ? and UsrID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'BGSuperUsersDelete', 'DELETE FROM tblBGSuperUser WHERE BgrID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'BGUsers', 'SELECT UsrID FROM TBLUSER WHERE GELOESCHT = 0 AND BgrID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'BuendelSelektion', 'SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.BetID, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.AnfReaID, tblBuendel.*, tblUser.UsrID as UserID, tblUser.UsrID as UsrID, tblUser.Nachname FROM tblBuendel, tblAuftraege LEFT OUTER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE %where% AND Not tblAuftraege.AutorisierenReaID Is Null AND tblBuendel.BunID = tblAuftraege.BunID ORDER BY tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'changeRessource', 'UPDATE tblAuftraege SET ResID = ? WHERE AufID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'ChangeSpaetestens', 'UPDATE tblWFaktiv SET Spaetestens = ? WHERE TeilAuftrag = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'ChangeUser', 'UPDATE tblGeraeteBestand SET UserID = %UserID%, Zimmer = ''%Zimmer%'', GebID = %GebID%, Computername = ''%Computername%'', Kostenstelle = ''%Kostenstelle%'' WHERE GerID In (%GerIDs%)')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'ChangeUsrID', 'UPDATE TBLAUFTRAEGE SET USRID = ? WHERE AUFID= ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'ChangeAction', 'UPDATE tblRealisierung SET AktID = ? WHERE ReaID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'CheckItilMaster', 'Select tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.ItiID From tblAuftraege, tblItilLinks Where tblAuftraege.master <> 0 AND tblAuftraege.AufID = tblItilLinks.MasterAufID And tblItilLinks.SlaveAufID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'CheckItilSlaves', 'Select tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.ItiID From tblAuftraege, tblItilLinks Where tblAuftraege.master <> 0 AND tblAuftraege.AufID = tblItilLinks.SlaveAufID And tblItilLinks.MasterAufID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'DelItilKnownProblems', 'DELETE FROM tblItilKnown Where KnownID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'DialogSettings', 'SELECT * FROM tblSettings')");
                        // Joins through the WHERE clause instead of INNER JOIN and uses full table
                        // names instead of aliases. Rows match on the same TranslationID equality,
                        // so the result is the same set.
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'DialogLabels', 'SELECT LanguageID, Text FROM tblTranslations, tblTranslationTexts WHERE tblTranslations.TranslationID = tblTranslationTexts.TranslationID AND tblTranslations.TextKey = ?')");
                        // Again the tblAuftraege columns are listed explicitly, with UsrID
                        // selected under both UsrID and UserID. Only rows whose AutorisierenReaID
                        // Is Null are returned, as in the other dialects.
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'DispatcherData', 'SELECT tblBuendel.*, tblAuftraege.AufID, tblAuftraege.AutorisierenReaID, tblAuftraege.ishtml, tblAuftraege.Auftrag, tblAuftraege.AnfReaID, tblAuftraege.EmailEingang, tblAuftraege.UsrID, tblAuftraege.UsrID as UserID, tblAuftraege.BetID, tblAuftraege.DerBetreff, tblAuftraege.PriID, tblAuftraege.ResID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.WFID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.ItiCount FROM tblBuendel, tblAuftraege WHERE tblAuftraege.BunID = ? AND tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.Master <> 0 AND tblAuftraege.AutorisierenReaID Is Null')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'EineResource', 'SELECT * FROM tblRessourcen WHERE ResID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'EinWorkflow', 'SELECT * FROM tblWorkFlows WHERE WfmID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'GebaeudeAll', 'SELECT GebBezeichnung, GebID, SLA_PriID, Kommentar, Werte, geloescht FROM TBLGEBAEUDE ORDER BY NVL(GEBBEZEICHNUNG,'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'GebaeudeLoeschen', 'SELECT USRID FROM TBLUSER WHERE GEBID = ? AND GELOESCHT = 0')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'GerTypen', 'SELECT * FROM tblGeraeteTypen ORDER BY NVL(Bezeichnung,'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'GeraeteBestand', 'SELECT tblGeraeteBestand.UserID, tblGeraeteBestand.UserID as UsrID, tblGeraeteBestand.* FROM tblGeraeteBestand WHERE GerID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'GeraeteBestandTest', 'SELECT tblGeraeteBestand.UserID, tblGeraeteBestand.UserID as UsrID, ParentID, GerID, GerBezeichnung, GTyID, Anlagennummer, GerFeld1%Column% FROM tblGeraeteBestand')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'GeraeteBestandSelect', 'SELECT tblGeraeteBestand.GerID, tblGeraeteBestand.parentID, tblGeraeteBestand.GerBezeichnung, tblGeraeteBestand.GTyID, tblGeraeteBestand.Anlagennummer, tblGeraeteBestand.GerFeld1, COUNT(tblAttachments.type) AS Anzahl, tblGeraeteBestand.UserID FROM tblGeraeteBestand LEFT OUTER JOIN tblAttachments ON tblGeraeteBestand.GerID = tblAttachments.ownerId AND tblAttachments.type = 2 WHERE %Where% GROUP BY tblGeraeteBestand.GerID, tblGeraeteBestand.parentID, tblGeraeteBestand.GerBezeichnung, tblGeraeteBestand.GTyID, tblGeraeteBestand.Anlagennummer, tblGeraeteBestand.GerFeld1, tblGeraeteBestand.UserID ORDER BY NVL(GerBezeichnung,'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'GeraeteBestandUpdate', 'SELECT * FROM tblGeraeteBestand WHERE GerID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'GeraeteDelete', 'DELETE FROM tblGeraeteBestand WHERE GerID In (%GerIDs%)')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'GeraeteNamen', 'SELECT GerBezeichnung FROM tblGeraeteBestand GROUP BY GerBezeichnung')");
                        // Here %UserID% is wrapped in doubled quotes, so the stored text reads
                        // UserID = '%UserID%' and a replacement of 17 becomes the string literal
                        // '17'. In the mysql and inetdae7 texts the token stays bare.
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'GeraeteUserChange', 'UPDATE tblGeraeteBestand SET UserID = ''%UserID%'' WHERE GerID In (%GerIDs%)')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'GerBestKontrolle', 'SELECT COUNT(*) AS Anzahl, MAX(GerID) as aktuell FROM tblGeraeteBestand')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'GetFreeLinks', 'SELECT tblAuftraege.AufID, tblAuftraege.BetID, tblAuftraege.DerBetreff, tblBuendel.Status FROM tblFreeLinks, tblAuftraege, tblBuendel WHERE tblFreeLinks.FromAufID = ? AND tblFreeLinks.ToAufID = tblAuftraege.AufID AND tblAuftraege.Master <> 0 AND tblAuftraege.BunID = tblBuendel.BunID')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'ItilAll', 'SELECT * FROM tblItil ORDER BY masterTyp, NVL(ItilBezeichnung,'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'ItilAllKnownProblems', 'SELECT tblAuftraege.AufID, tblAuftraege.DerBetreff, tblAuftraege.Auftrag, tblAuftraege.ishtml, tblAuftraege.BetID, tblAuftraege.ResID, tblAuftraege.PriID, tblAuftraege.ItiID, tblBuendel.Status FROM tblAuftraege, tblBuendel, tblItil Where tblAuftraege.Master <> 0 AND tblAuftraege.BunID = tblBuendel.BunID AND tblAuftraege.ItiID = tblItil.ItiID AND tblItil.masterTyp <> 0 AND tblItil.geloescht = 0 AND ((Not tblAuftraege.AutorisierenReaID Is Null AND tblBuendel.Status < 300 %ResID%) OR (tblAuftraege.AufID IN (Select KnownID From tblItilKnown))) ORDER BY NVL(tblItil.ItilBezeichnung,'' ''), tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'ItilKnownProblems', 'SELECT tblAuftraege.AufID, tblAuftraege.DerBetreff FROM tblAuftraege, tblBuendel, tblItilKnown Where tblAuftraege.ItiID = ? AND tblAuftraege.Master <> 0 AND tblAuftraege.BunID = tblBuendel.BunID AND tblItilKnown.KnownID = tblAuftraege.AufID AND tblBuendel.Status < 400 ORDER BY tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'ItilProblems', 'SELECT tblAuftraege.AufID, tblAuftraege.DerBetreff FROM tblAuftraege, tblBuendel Where tblAuftraege.ItiID = ? AND tblAuftraege.Master <> 0 AND tblAuftraege.BunID = tblBuendel.BunID AND tblBuendel.Status < 300 AND Not tblAuftraege.AutorisierenReaID Is Null ORDER BY tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'ITILPublished', 'SELECT count(*) FROM tblItilKnown WHERE KnownID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'IndexFlag', 'UPDATE tblBuendel SET Indiziert = 0 WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'KlassenAll', 'Select * From tblKlasse ORDER BY NVL(KlassenName,'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'letzterBearbeiter', 'UPDATE tblBuendel SET Bearbeiter = ?, LastEditorID = ?, BearbeitungsDatum = SYSDATE WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'letzterBearbeiterIndex', 'UPDATE tblBuendel SET Bearbeiter = ?, LastEditorID = ?, BearbeitungsDatum = SYSDATE, Indiziert = 0 WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'Lizenzen', 'SELECT * FROM tblLizenzen ORDER BY NVL(KurzBezeichnung,'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'NeuesProtokoll', 'SELECT * FROM TBLPROTOKOLL WHERE 0=1')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'Optionen', 'SELECT * FROM TBLOPTIONEN')");
                        // SYSDATE AS ServerTime comes first, the same column order as the mysql
                        // text and the reverse of the inetdae7 one.
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'OptionenUtil', 'SELECT SYSDATE AS ServerTime, tblOptionen.* FROM TBLOPTIONEN')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'PriorAll', 'SELECT * FROM TBLPRIORITAETEN ORDER BY PRIID')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'Protokoll', 'SELECT * FROM TBLPROTOKOLL ORDER BY PROID DESC')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'QuickTicket', 'SELECT * FROM tblQuickTicket ORDER BY NVL(Bezeichnung,'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'QuickSelect', 'SELECT * FROM tblQuickTicket WHERE QuiID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'ResID', 'SELECT * FROM tblRessourcenUser WHERE UsrID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'RessourcenAll', 'SELECT ResID, ParentRes, ResBezeichnung, geloescht, Stundensatz, Rechte, Msg, MsgText, MsgVon, MsgBis, Email, Eskalation FROM TBLRESSOURCEN ORDER BY NVL(RESBEZEICHNUNG,'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'RessourcenUsers', 'SELECT * FROM tblRessourcenUser WHERE ResID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'SLAEinst', 'SELECT * FROM tblSLA ORDER BY NVL(Bezeichnung,'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'SelectReaEmail', 'SELECT EmailIn, Description FROM tblRealisierung WHERE ReaID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'SetBuendelStatus', 'UPDATE TBLBUENDEL SET STATUS=? WHERE BUNID=?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'SetTerminVereinbarung', 'UPDATE tblBuendel Set TerminVereinbarung = ? WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'SetWiedervorlage', 'UPDATE tblBuendel Set WiedervorlageDatum = ? WHERE BunID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'SlaBgrPrio', 'SELECT tblBenutzergruppe.SLA_PriID FROM tblUser, tblBenutzergruppe WHERE tblUser.UserUUID = ? AND tblBenutzergruppe.geloescht = 0 AND tblUser.BgrID = tblBenutzergruppe.BgrID')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'SlaBgrPrioSwing', 'SELECT tblBenutzergruppe.SLA_PriID FROM tblUser, tblBenutzergruppe WHERE tblUser.UsrID = ? AND tblBenutzergruppe.geloescht = 0 AND tblUser.BgrID = tblBenutzergruppe.BgrID')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'SlaGebPrio', 'SELECT tblGebaeude.SLA_PriID FROM tblUser, tblGebaeude WHERE tblUser.UserUUID = ? AND tblGebaeude.geloescht = 0 AND tblUser.GebID = tblGebaeude.GebID')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'SlaGebPrioSwing', 'SELECT tblGebaeude.SLA_PriID FROM tblUser, tblGebaeude WHERE tblUser.UsrID = ? AND tblGebaeude.geloescht = 0 AND tblUser.GebID = tblGebaeude.GebID')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'Sprachen', 'SELECT * FROM TBLSPRACHEN ORDER BY NVL(SPRACHE,'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'SprachLabels', 'SELECT TextKey, Text FROM tblTranslations, tblTranslationTexts WHERE tblTranslations.TranslationID = tblTranslationTexts.TranslationID and tblTranslationTexts.LanguageID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'Status', 'SELECT * FROM TBLSTATUS WHERE GELOESCHT = 0 AND Status > -101 ORDER BY STATUS')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'StatusAll', 'SELECT * FROM tblStatus ORDER BY Status')");
                        // GruID > 0 excludes zero and negative ids. The sort is case-insensitive
                        // through UPPER, and null names become a single space, sorting first.
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'TextGruppe', 'SELECT * FROM tblTextGruppe WHERE GruID > 0 ORDER BY NVL(UPPER(GruppeName),'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'User_ID', 'SELECT tblUser.*, tblUser.UsrID as UserID FROM tblUser WHERE tblUser.UsrID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'UserBuendel', 'SELECT tblAuftraege.AufID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.spezFeld, tblAuftraege.UsrID, tblAuftraege.AnfReaID, tblAuftraege_Haupt.DeadlineZeit, tblAuftraege_Haupt.ResID, tblAuftraege_Haupt.PriID, tblAuftraege_Haupt.KlaID, tblAuftraege_Haupt.ItiID, tblAuftraege_Haupt.BetID, tblBuendel.Bearbeiter, tblBuendel.BearbeitungsDatum, tblBuendel.BunID, tblBuendel.Status, tblBuendel.DeadLine, tblBuendel.WiedervorlageDatum, tblBuendel.BunFeld1, tblBuendel.BunFeld2, tblBuendel.BunFeld3, tblBuendel.BunFeld4, tblBuendel.BunFeld5, tblBuendel.Indiziert, tblBuendel.BunFeld6, tblBuendel.BunFeld7, tblBuendel.Anmerkung, tblBuendel.SollZeit, tblBuendel.SummeZeit, tblBuendel_Slave.Anlagen, tblBuendel_Slave.subAuftraege, tblBuendel_Slave.AnfrageDatum, tblUser.Nachname, tblUser.UsrID as UsrID, tblUser.UsrID as UserID FROM tblBuendel INNER JOIN tblAuftraege ON tblBuendel.BunID = tblAuftraege.BunID INNER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID INNER JOIN tblBuendel tblBuendel_Slave ON tblAuftraege.AufID = tblBuendel_Slave.BunID INNER JOIN tblAuftraege tblAuftraege_Haupt ON tblBuendel.BunID = tblAuftraege_Haupt.AufID WHERE tblAuftraege.UsrID = ? AND ((tblBuendel.Status<300 AND tblBuendel.Status>=0) OR (tblBuendel.Status>=300 AND tblBuendel.BearbeitungsDatum > DateADD( ''y'', -14, SYSDATE)))  AND (tblAuftraege.WFID Is Null OR tblAuftraege.WFID = tblAuftraege.AufID) ORDER BY tblAuftraege.AufID DESC')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'UserDictionary', 'SELECT * FROM tblUserDictionary WHERE UsrID = ? AND SprID = ?')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'UserPauschale', 'SELECT Pauschale1, Pauschale2, Pauschale3 FROM tblUser WHERE UsrID = ?')");
                        // Same filter and columns as in the other dialects. Only the order clause
                        // differs: case-insensitive on Nachname, with null names sorting first as
                        // a single space.
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'UsersSelect', 'SELECT UsrID, UsrID as UserID, Nachname, Vorname, Email, GebID, BgrID FROM tblUser WHERE geloescht = 0 ORDER BY NVL(UPPER(Nachname),'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'Verk', 'SELECT * FROM tblVerkaeufer ORDER BY NVL(Name,'' '')')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'vComputer', 'SELECT Name0 FROM vIdentification Order By Name0')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'vComputer_System', 'SELECT vComputer_System.* FROM vComputer_System INNER JOIN vIdentification ON vComputer_System.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'vDisk', 'SELECT  vDisk.* FROM vDisk INNER JOIN vIdentification ON vDisk.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'vLogical_Disk', 'SELECT vLogical_Disk.* FROM vLogical_Disk INNER JOIN vIdentification ON vLogical_Disk.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'vOperating_System', 'SELECT vOperating_System.* FROM vOperating_System INNER JOIN vIdentification ON vOperating_System.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'vPC_Bios', 'SELECT vPC_Bios.* FROM vPC_Bios INNER JOIN vIdentification ON vPC_Bios.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'vProcessor', 'SELECT vProcessor.* FROM vProcessor INNER JOIN vIdentification ON vProcessor.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername%')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'vServices', 'SELECT vServices.* FROM vServices INNER JOIN vIdentification ON vServices.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername% ORDER BY vServices.DisplayName0')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'vSoftware', 'SELECT vSoftware.* FROM vSoftware INNER JOIN vIdentification ON vSoftware.dwMachineID = vIdentification.dwMachineID WHERE vIdentification.Name0=%Computername% ORDER BY vSoftware.Productname0')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'WFDetails', 'SELECT * FROM tblWorkFlowDetails WHERE WfmID = ? ORDER BY WFStep')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'WfInfo', 'SELECT tblWFaktiv.TeilAuftrag, tblWFaktiv.Ende1, tblWFaktiv.Ende2, tblWFaktiv.Spaetestens, tblAuftraege.AufID, tblAuftraege.UsrID, tblAuftraege.ItiID, tblAuftraege.ItiCount, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.BetID, tblAuftraege.DerBetreff, tblAuftraege.spezFeld, tblAuftraege.DeadlineZeit, tblAuftraege.AnfReaID, tblAuftraege.EmailEingang, tblAuftraege_1.ResID, tblBuendel.* FROM tblAuftraege INNER JOIN tblBuendel ON tblAuftraege.BunID = tblBuendel.BunID INNER JOIN tblAuftraege tblAuftraege_1 ON tblBuendel.BunID = tblAuftraege_1.BunID LEFT OUTER JOIN tblWFaktiv ON tblAuftraege.AufID = tblWFaktiv.TeilAuftrag WHERE tblAuftraege.WFID = ? AND  tblAuftraege_1.Master <> 0 ORDER BY tblAuftraege.AufID')");
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'WeitereFelder', 'UPDATE tblBuendel SET BunFeld1 = ?, BunFeld2 = ?, BunFeld3 = ?, BunFeld4 = ?, BunFeld5 = ?, BunFeld6 = ?, BunFeld7 = ? WHERE  BunID=?')");
                        // The last text of the inetora branch. The break that follows keeps
                        // execution from reaching default, which would be harmless since default
                        // queues nothing.
                        stmt.addBatch("INSERT INTO TBLQUERIES (ABFRAGEID, ABFRAGE) VALUES ( 'WorkFlowMain', 'SELECT * FROM tblWorkFlows ORDER BY NVL(UPPER(WorkFlowBez),'' '')')");
                        break;
                    // Any other driver value queues nothing. executeBatch and commit then run with
                    // nothing queued, tblQueries keeps its current rows, and no log entry says
                    // that the reset was skipped.
                    default:
                        break;
                }

                // The queued statements run in the order they were added, so the DELETE always
                // comes before its INSERTs. If one of them fails, a BatchUpdateException, which is
                // a SQLException, is thrown and caught below. Whether the remaining statements
                // were attempted depends on the driver, but in either case the commit is not
                // reached.
                stmt.executeBatch();

                // Makes the deletion and every insertion visible together. It is reached only when
                // executeBatch returned normally. On failure, no rollback is issued here, and the
                // uncommitted work is left to the connection's close.
                con.commit();
            }
        } catch (ClassNotFoundException | SQLException e) {
            // Logs the exception before wrapping it, so the failure is recorded even if a caller
            // further up discards the RuntimeException.
            SetupLogger.LOGGER.error(e);
            // Wraps the checked exception as the cause of an unchecked one. This is needed because
            // neither public entry point declares SQLException or ClassNotFoundException, and the
            // caller can still reach the original through getCause().
            throw new RuntimeException(e);
        }
    }
}
