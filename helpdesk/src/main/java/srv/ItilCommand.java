package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.jj.srv.JavaCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import srv.mail.Mail;

/**
 * Diese Klasse dient zur Verzögerten Verarbeitung von ITIl Aufträgen. Es gibt
 * unterschiedliche Aktionen mit unterschiedlicher Anzahl an Parametern. Ziel ist es
 * diese ITIl Daten im OpenOrderController zu verändern, um die Gefahr einer DeadLock
 * Situation zu vermeiden
 */
public class ItilCommand extends JavaCommand {
    /*
     * Erlaubte Aktionen (mit unterschiedlich grosser Anzahl an Parametern
     */
    private static final int ADD_ITIL_LINK = 1;
    /**
     * Action codes are set through setInt index 1. executeUpdate ignores any other value and
     * returns 0.
     */
    private static final int REMOVE_ITIL_LINK = 2;
    private static final int REMOVE_ALL_ITIL_LINKS = 3;
    
    /*
     * Einige Standard SQL Statements
     */
    private static final String SELECT_ITIL_LINK = "Select * From tblItilLinks Where SlaveAufID = ?";
    private static final String SELECT_ITIL_MASTER_LINKS = "Select * From tblItilLinks Where MasterAufID = ?";
    /**
     * The subquery recounts the links when it runs, so this must execute after the link row is
     * deleted, moved or inserted. Both parameters take the master id.
     */
    private static final String UPDATE_ITIL_MASTERCOUNT = "Update tblAuftraege Set ItiCount = (Select count(*) From tblItilLinks Where MasterAufID = ?) Where AufID = ?";
    private static final String UPDATE_ITIL_COUNT = "Update tblAuftraege Set ItiCount = ? Where AufID = ?";
    
    //Für jedes Command muss die Connection gespeichert sein.
    private Connection con;
    //Stores all given Integer-Parameters
    private int[] intParams = null;
    //Stores the Action
    private int aktion;

    private String person;
    private String email;
    
    /**
     * @param con Die Verbindung mit der Datenbank
     * @param rsType nicht benötigt
     * @param rsConcur nicht benötigt
     */
    public ItilCommand(Connection con, int rsType, int rsConcur) {
        this.con = con;
    }

    /**
     * Generic constructor
     * @param con Die Verbindung mit der Datenbank
     */
    public ItilCommand(Connection con){
        this(con,-1,0);
    }
    
    /**
     * Parameter für einen spezifischen Befehl rufen ihre Werte ab.
     * Wird der Wert 1 übergeben, so handelt es sich bei intIndex um die {@link #aktion}.
     * Wir nun 2 übergeben, so wird mit dem übergebenen x das int[] erstellt. Alle
     * weiteren Parameter liegen damit ab Index 0. Ansonsten wird x in das Array
     * eingetragen. 
     * @param intIndex Welcher Index und Befehl?
     * @param x Der Wert
     * @see #intParams
     */
    @Override
    public void setInt(int intIndex, int x) {
        // Index 1 is the action, index 2 the number of int parameters, and index 3 onward fills
        // intParams from position 0. For example, setInt(2, 3) then setInt(3, 42) stores 42 in
        // intParams[0]. Index 2 must come before any higher index.
        if(intIndex==1)
            /* Action */
            aktion = x;
        else if(intIndex==2)
            intParams = new int[x];
        else
            intParams[intIndex-3] = x;
    }

    /**
     * Entfernt einen Slave-Auftrag aus seinem Master-Auftrag
     * @return Die Geänderte Version
     * @throws SQLException
     */
    private int removeItilLinkToMaster() throws SQLException {
        int retval = 0;
        Exception ex = null;
        ResultSet rs = null;
        PreparedStatement pst = null,
        pstMasterCount = null,
        pstSetItilCount = null;
        
        try {
            // A scrollable, updatable cursor lets the link row be deleted through the result set.
            pst = con.prepareStatement(SELECT_ITIL_LINK,ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
            pst.setInt(1,intParams[0]);
            rs = pst.executeQuery();
            // Only the first link row found for the slave is removed.
            if(rs.next()){
                //Ok, es ist ein Link vorhanden -> Austragen
                int master = rs.getInt("MasterAufID");
                rs.deleteRow();
                // This runs after deleteRow, so the recount no longer includes this slave. The
                // slave's own count is then reset to 0.
                pstMasterCount = setCount(pstMasterCount,UPDATE_ITIL_MASTERCOUNT,master,master);
                pstSetItilCount = setCount(pstSetItilCount,UPDATE_ITIL_COUNT,0,intParams[0]);
                int changeSlave = ServerUtilities.getOpenOrderController().changeBundelVersion(intParams[0]);
                if(changeSlave>0){
                    retval = changeSlave;
                }
                // When both versions are positive, the master's version is the one returned.
                int changeMaster = ServerUtilities.getOpenOrderController().changeBundelVersion(master);
                if(changeMaster>0){
                    retval = changeMaster;
                }
            }
        }catch(Exception eMain){
            HDLogger.error(eMain);
            // The exception is logged here and rethrown after cleanup as an SQLException that
            // carries only its message.
            ex = eMain;
        }finally{
            // Close failures, including a result set that was never opened, are swallowed so they
            // cannot replace the original error.
            try{rs.close();}catch(Throwable e){}
            try{pst.close();}catch(Throwable e){}
            try{if(pstSetItilCount!=null)pstSetItilCount.close();}catch(Throwable e){}
            try{if(pstMasterCount!=null)pstMasterCount.close();}catch(Throwable e){}
        }

        if(ex!=null)throw new SQLException(ex.getMessage());
        return retval;
    }
    
    /**
     * Trennt die Verbindung zum Master Auftrag, jedoch nicht den Master Auftrag
     * selber.
     * @return Die ermittelte neue Version nachdem alles aus dem Master ausgetragen wurde
     * @throws SQLException Datenbankfehler
     */
    private int clearMaster() throws SQLException {
        int retval = 0;
        Exception ex = null;
        ResultSet rs = null;
        PreparedStatement pst = null,
        pstSetItilCount = null;
        
        try {
            pst = con.prepareStatement(SELECT_ITIL_MASTER_LINKS,ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
            pst.setInt(1,intParams[0]);
            rs = pst.executeQuery();
            // Every link of master intParams[0] is deleted and each slave's count reset to 0. The
            // highest version seen is returned.
            while(rs.next()){
                int slave = rs.getInt("SlaveAufID");
                rs.deleteRow();
                pstSetItilCount = setCount(pstSetItilCount,UPDATE_ITIL_COUNT,0,slave);
                int val = ServerUtilities.getOpenOrderController().changeBundelVersion(slave);
                if(val>retval)retval = val;
            }
            // The master's count is reset to 0 even when it had no links.
            pstSetItilCount = setCount(pstSetItilCount,UPDATE_ITIL_COUNT,0,intParams[0]);
            int val = ServerUtilities.getOpenOrderController().changeBundelVersion(intParams[0]);
            if(val>retval)retval = val;
        }catch(Exception eMain){
            HDLogger.error(eMain);
            ex = eMain;
        }finally{
            try{rs.close();}catch(Throwable e){}
            try{pst.close();}catch(Throwable e){}
            try{if(pstSetItilCount!=null)pstSetItilCount.close();}catch(Throwable e){}
        }
        
        if(ex!=null)throw new SQLException(ex.getMessage());
        return retval;
    }
    
    /**
     * Verknüpft die Aufträge ab intParams[1] als Slaves mit dem Master-Auftrag intParams[0]
     * @return Die höchste geänderte Version
     * @throws SQLException
     */
    private int linkIncidentsToProblem() throws SQLException {
        int retval = 0;
        Exception ex = null;
        ResultSet rs = null;
        PreparedStatement pst = null, 
        pstMasterCount = null,
        pstSetItilCount = null;
        boolean changes = false;
        try {
            // intParams[0] is the master, and every later entry is a slave to link.
            for(int i=1;i<intParams.length; i++){
                // The previous statement and result set are closed before the next query, so only
                // one cursor stays open.
                if(pst!=null)try{pst.close();}catch(Throwable e){}
                pst = con.prepareStatement("Select * From tblItilLinks Where SlaveAufID = ?",ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
                pst.setInt(1,intParams[i]);
                if(rs!=null)try{rs.close();}catch(Throwable e){}
                rs = pst.executeQuery();
                if(rs.next()){
                    //Auftrag ist schon verlinkt, nur den Master ändern
                    int lastMaster = rs.getInt("MasterAufID");
                    // A slave already linked to this master is left unchanged and does not set
                    // changes.
                    if(lastMaster!=intParams[0]){
                        rs.updateInt("MasterAufID",intParams[0]);
                        rs.updateRow();
                        // The previous master loses this slave, so its count is recomputed from
                        // the links table.
                        pstMasterCount = setCount(pstMasterCount,UPDATE_ITIL_MASTERCOUNT,lastMaster,lastMaster);
                        int val = ServerUtilities.getOpenOrderController().changeBundelVersion(lastMaster);
                        if(val>retval)retval = val;                
                        changes = true;
                    }
                }else{
                    //Der Austrag besteht noch nicht
                    rs.moveToInsertRow();
                    rs.updateInt("MasterAufID",intParams[0]);
                    rs.updateInt("SlaveAufID",intParams[i]);
                    rs.insertRow();
                    // A newly linked slave's count is set to 1.
                    pstSetItilCount = setCount(pstSetItilCount,UPDATE_ITIL_COUNT,1,intParams[i]);
                    int val = ServerUtilities.getOpenOrderController().changeBundelVersion(intParams[i]);
                    if(val>retval)retval = val;
                    changes = true;
                }
            }
            // The master count, master version and mail are handled once after the loop, and only
            // if at least one link was added or moved.
            if(changes){
                pstMasterCount = setCount(pstMasterCount,UPDATE_ITIL_MASTERCOUNT,intParams[0],intParams[0]);
                int val = ServerUtilities.getOpenOrderController().changeBundelVersion(intParams[0]);
                if(val>retval)retval = val;                

                // Immer EMail-Benachrichtigung
                Hashtable ht = new Hashtable();
                ht.put("aufid",String.valueOf(intParams[0]));
                // Mail type 15 goes to the address set through setString.
                Mail.send(ht, DefaultMailTemplates.NEW_INCIDENT, email);
            }
        }catch(Exception eMain){
            HDLogger.error(eMain);
            ex = eMain;
        }finally{
            try{rs.close();}catch(Throwable e){}
            try{pst.close();}catch(Throwable e){}
            try{if(pstSetItilCount!=null)pstSetItilCount.close();}catch(Throwable e){}
            try{if(pstMasterCount!=null)pstMasterCount.close();}catch(Throwable e){}
        }
        
        if(ex!=null)throw new SQLException(ex.getMessage());
        return retval;
    }
    
    /**
     * Führt ein Update mit zwei int-Parametern aus; das Statement wird beim ersten Aufruf vorbereitet
     * @param pst
     * @param toPrepare
     * @param id1
     * @param id2
     * @return Das (ggf. neu vorbereitete) Statement
     * @throws SQLException
     */
    private PreparedStatement setCount(PreparedStatement pst, String toPrepare, int id1, int id2) throws SQLException{
        // The statement is prepared on first use and reused afterwards, so a caller must always
        // pass the same SQL with the same statement variable.
        if(pst==null){
            pst = con.prepareStatement(toPrepare);
        }
        pst.setInt(1,id1);
        pst.setInt(2,id2);
        pst.execute();
        return pst;
    }
    
    @Override
    public void setString(int index, String value) throws SQLException {
        // String parameters follow the int parameters. With 3 ints at indices 3 to 5, index 6 sets
        // the email and any other index sets the person. setInt(2, n) must already have run.
        if(index == intParams.length + 3) {
            this.email = value;
        }
        else {
            this.person = value;
        }
    }
    
    /**
     * Die Wahre Batchmethode
     */
    @Override
    public int executeUpdate() throws SQLException {
        int retval = 0;
        if(aktion==ADD_ITIL_LINK){
            retval = linkIncidentsToProblem();
        }else if(aktion==REMOVE_ITIL_LINK){
            retval = removeItilLinkToMaster();
        }else if(aktion==REMOVE_ALL_ITIL_LINKS){
            retval = clearMaster();
        }
        
        // Collected changes are published only when some version was changed.
        if(retval>0){
            //Wir haben was geändert, alle neuen Änderungen versenden
            ServerUtilities.getOpenOrderController().realizeAllChanges();
        }
        
        return retval;
    }
    
    /*
     * NOT SUPPORTED METHODES
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        throw new SQLException("not supported");
    }
    
    @Override
    public boolean execute() throws SQLException {
        throw new SQLException("not supported");
    }
    
    /**
     * Accepted and ignored.
     */
    @Override
    public void setObject(String paramName, Object value) throws SQLException {
    }
    
}
