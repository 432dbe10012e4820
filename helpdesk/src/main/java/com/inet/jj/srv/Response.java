package com.inet.jj.srv;

import com.inet.thread.SessionLocal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Handles the requests of one client socket, executes the JDBC calls and sends the responses back to the client.
 */
class Response implements Runnable {
    /* IO Objects */
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    /* Objects to communication */
    private byte[] pufferRead;
    private int idxRead;
    private byte[] pufferWrite;
    private int idxWrite;

    /** the client has closed the connection, the session is closed after the current request */
    private boolean doClosing;

    /** the size of the puffer size */
    private int in_puffer_size;

    /* constant of Objects and functions */
    private static final int PUFFER_LENGTH = 4096;
    private Session session; // session for each instance
    private JJServer srv; // the server

    private boolean lastPacketToRead; // true if the current packet is the last one of the request
    private int packets; // number of sent packets

    private boolean notSupportsRowDeleted; // case that the driver doesnt support ResultSet.rowDeleted()

    /** The tread pool manager that handles incoming response objects */
    private static final ThreadPool threadPool = new ThreadPool("Konnekter response", 0);

    /** the message if the client has closed the connection */
    private static final String CLOSED_BY_CLIENT = "Connection closed by client.";

    private Object lastSQL; // letzte komamndo zeichenkette
    private int runningTime; // laufzeit der Befehles

    /**
     * Create a new Response and start it in the thread pool
     * 
     * @param socket the socket
     * @param srv server instance
     * @throws IOException on fatal connection problems
     */
    Response( Socket socket, JJServer srv ) throws IOException {
        this.socket = socket;
        in = socket.getInputStream();
        out = socket.getOutputStream();
        this.srv = srv;

        pufferRead = new byte[PUFFER_LENGTH];
        pufferWrite = new byte[PUFFER_LENGTH];

        threadPool.start( this );
    }

    /*------------------------------------Methody for read memory direct ----------------------*/

    /**
     * the length of available bytes on the memory
     * 
     * @return size of good and availabe bytes
     */
    private int available() {
        return in_puffer_size - idxRead;
    }

    /**
     * Close the socket for a clean close
     */
    private void closeSocket() {
        // Close socket
        try {
            if( in != null )
                in.close();
        } catch( Exception e ) {
            // ignore
        }
        try {
            if( out != null )
                out.close();
        } catch( Exception e ) {
            // ignore
        }
        try {
            if( socket != null )
                socket.close();
        } catch( Exception e ) {
            // ignore
        }
        in = null;
        out = null;
        socket = null;
    }

    /**
     * Reference type function. Do some calls fpr some function types and return(send) a result to the client
     * 
     * @param ref reference
     * @param fkt the client function request
     * @param idx search index
     * @throws Throwable if an error occurs
     * @see java.sql.Connection
     * @see java.sql.Statement
     * @see java.sql.ResultSet
     * @see java.sql.PreparedStatement
     * @see java.sql.CallableStatement
     */
    private void executeFkt( Object ref, int fkt, int idx ) throws Throwable {
        PreparedStatement pst;
        CallableStatement cst;
        String sql = null;
        ResultSet rs;
        DatabaseMetaData md;

        int icount;
        int colidx;
        Object obj;

        switch( fkt ) {
        case -1:
            readInt();
            break;
        case ( 111 ): // isClosed
            boolean closed = ((Connection)ref).isClosed();
            writeBoolean( closed );
            break;
        case ( 118 ): // rollback
            ((Connection)ref).rollback();
            break;
        /*-----------------------------*/
        case 106: // getCatalog
            writeString( ((Connection)ref).getCatalog() );
            break;
        case 108: // getTransactionIsolation
            writeInt( ((Connection)ref).getTransactionIsolation() );
            break;
        case 113: // nativeSQL
            sql = readString();
            writeString( ((Connection)ref).nativeSQL( sql ) );
            break;
        case 120: // setCatalog
            ((Connection)ref).setCatalog( readString() );
            break;
        case 122: // setTransactionIsolation
            ((Connection)ref).setTransactionIsolation( readInt() );
            break;
        case 101: // close
            ((Connection)ref).close();
            doClosing = true;
            break;
        case 102: // commit
            ((Connection)ref).commit();
            break;
        case 119: // setAutoCommit
            ((Connection)ref).setAutoCommit( readBoolean() );
            break;
        case 121: // setReadOnly
            ((Connection)ref).setReadOnly( readBoolean() );
            break;
        /*-----------------------------*/
        case 107: // getMetaData
            md = ((Connection)ref).getMetaData();
            writeInt( session.jj_table.put( md ) );
            break;

        /*-----------------------------*/
        case 128: // getClientHostName
            writeString( session.getClientHostName() );
            break;
        case 114: // prepareCall
        case 115:
        case 116: // prepareStatement
        case 117:
            if( srv.getOnlyCommandMode() )
                throw new SQLException( "[JJServer] The server accepts only commands.", "S1000" );
        case 103: // createStatement
        case 104:
            Statement st;
            switch( fkt ) {
            case 103:
                st = ((Connection)ref).createStatement( readInt(), readInt() );
                session.stCount++;
                break;
            case 104:
                st = ((Connection)ref).createStatement();
                session.stCount++;
                break;
            case 114:
                sql = readString();
                st = ((Connection)ref).prepareCall( sql, readInt(), readInt() );
                session.cstCount++;
                break;
            case 115:
                sql = readString();
                st = ((Connection)ref).prepareCall( sql );
                session.cstCount++;
                break;
            case 116:
                sql = readString();
                st = ((Connection)ref).prepareStatement( sql );
                session.pstCount++;
                break;
            case 117:
                sql = readString();
                st = ((Connection)ref).prepareStatement( sql, readInt(), readInt() );
                session.pstCount++;
                break;
            default:
                throw new IllegalStateException();
            }
            lastSQL = sql;
            idx = session.jj_table.put( st );
            writeInt( idx );
            if( session.openedCommands != null ) {
                if( sql != null )
                    session.openedCommands.put( st, sql );
            }
            try {
                executeFkt( st, readShort(), idx );
            } catch( Throwable e ) {
                session.jj_table.remove( idx );
                st.close();
                throw e;
            }
            break;
        case 124: // prepareCall(JDBC)
        case 125:
        case 126: // prepareStatement(JDBC)
        case 127:
            String command = readString();
            obj = srv.getCommand( command );
            if( obj == null )
                throw new SQLException( "[JJServer] Command '" + command + "' not found.", "S1000" );
            if( obj instanceof String ) { // JDBC command
                obj = srv.prepareCommand( command, (String)obj );
                switch( fkt ) {
                case 124:
                    st = ((Connection)ref).prepareCall( (String)obj, readInt(), readInt() );
                    session.cstCount++;
                    break;
                case 125:
                    st = ((Connection)ref).prepareCall( (String)obj );
                    session.cstCount++;
                    break;
                case 126:
                    st = ((Connection)ref).prepareStatement( (String)obj );
                    session.pstCount++;
                    break;
                case 127:
                    st = ((Connection)ref).prepareStatement( (String)obj, readInt(), readInt() );
                    session.pstCount++;
                    break;
                default:
                    throw new IllegalStateException();
                }
            } else { // JavaCommand
                switch( fkt ) {
                case 124:
                    st = ((JavaCommandFactory)obj).prepareCallCommand( (Connection)ref, readInt(), readInt() );
                    session.jcCount++;
                    break;
                case 125:
                    st = ((JavaCommandFactory)obj).prepareCallCommand( (Connection)ref );
                    session.jcCount++;
                    break;
                case 126:
                    st = ((JavaCommandFactory)obj).prepareCommand( (Connection)ref );
                    session.jcCount++;
                    break;
                case 127:
                    st = ((JavaCommandFactory)obj).prepareCommand( (Connection)ref, readInt(), readInt() );
                    session.jcCount++;
                    break;
                default:
                    throw new IllegalStateException();
                }
            }
            if( srv.isDebug() )
                srv.debug( obj + " command: " + command );
            session.current_cmd = command;
            idx = session.jj_table.put( st );
            srv.getQueryTracker().put( st, command );
            writeInt( idx );
            if( session.openedCommands != null )
                session.openedCommands.put( st, command );
            try {
                executeFkt( st, readShort(), idx );
            } catch( Throwable e ) {
                session.jj_table.remove( idx );
                st.close();
                throw e;
            }
            break;

        /*-----------------------------*/
        case 200: // allProceduresAreCallable
            writeBoolean( ((DatabaseMetaData)ref).allProceduresAreCallable() );
            break;
        case 201: // allTablesAreSelectable
            writeBoolean( ((DatabaseMetaData)ref).allTablesAreSelectable() );
            break;
        case 202: // dataDefinitionCausesTransactionCommit
            writeBoolean( ((DatabaseMetaData)ref).dataDefinitionCausesTransactionCommit() );
            break;
        case 203: // dataDefinitionIgnoredInTransactions
            writeBoolean( ((DatabaseMetaData)ref).dataDefinitionIgnoredInTransactions() );
            break;
        case 204:
            icount = readInt();
            writeBoolean( ((DatabaseMetaData)ref).deletesAreDetected( icount ) );
            break;
        case 205: // doesMaxRowSizeIncludeBlobs
            writeBoolean( ((DatabaseMetaData)ref).doesMaxRowSizeIncludeBlobs() );
            break;
        case 206:
            writeRS( ((DatabaseMetaData)ref).getBestRowIdentifier( readString(), readString(), readString(), readInt(), readBoolean() ) );
            break;
        case 207: // getCatalogSeperator
            writeString( ((DatabaseMetaData)ref).getCatalogSeparator() );
            break;
        case 208: // getCatalogTerm
            writeString( ((DatabaseMetaData)ref).getCatalogTerm() );
            break;
        case 209: // getCatalogs
            writeRS( ((DatabaseMetaData)ref).getCatalogs() );
            break;
        case 210: // getColumnPrivileges
            writeRS( ((DatabaseMetaData)ref).getColumnPrivileges( readString(), readString(), readString(), readString() ) );
            break;
        case 211: // getColumns
            writeRS( ((DatabaseMetaData)ref).getColumns( readString(), readString(), readString(), readString() ) );
            break;
        case 213: // getCrossReference
            writeRS( ((DatabaseMetaData)ref).getCrossReference( readString(), readString(), readString(), readString(), readString(),
                    readString() ) );
            break;
        case 214: // getDatabaseProductName
            writeString( ((DatabaseMetaData)ref).getDatabaseProductName() );
            break;
        case 215: // getDatabaseProductVersion
            writeString( ((DatabaseMetaData)ref).getDatabaseProductVersion() );
            break;
        case 216: // getDefaultTransactionIsolation
            writeInt( ((DatabaseMetaData)ref).getDefaultTransactionIsolation() );
            break;
        case 217: // getDriverMajorVersion
            writeInt( ((DatabaseMetaData)ref).getDriverMajorVersion() );
            break;
        case 218: // getDriverMinorVersion
            writeInt( ((DatabaseMetaData)ref).getDriverMinorVersion() );
            break;
        case 219: // getDriverName
            writeString( ((DatabaseMetaData)ref).getDriverName() );
            break;
        case 220: // getDriverVersion
            writeString( ((DatabaseMetaData)ref).getDriverVersion() );
            break;
        case 221: // getExportedKeys
            writeRS( ((DatabaseMetaData)ref).getExportedKeys( readString(), readString(), readString() ) );
            break;
        case 222: // getExtraNameCharacters
            writeString( ((DatabaseMetaData)ref).getExtraNameCharacters() );
            break;
        case 223: // getIdentifierQuoteString
            writeString( ((DatabaseMetaData)ref).getIdentifierQuoteString() );
            break;
        case 224: // getImportedKeys
            writeRS( ((DatabaseMetaData)ref).getImportedKeys( readString(), readString(), readString() ) );
            break;
        case 225:
            writeRS( ((DatabaseMetaData)ref).getIndexInfo( readString(), readString(), readString(), readBoolean(), readBoolean() ) );
            break;
        case 251: // getSQLKeywords
            writeString( ((DatabaseMetaData)ref).getSQLKeywords() );
            break;
        case 226: // getMaxBinaryLiteralLength
            writeInt( ((DatabaseMetaData)ref).getMaxBinaryLiteralLength() );
            break;
        case 227:
            writeInt( ((DatabaseMetaData)ref).getMaxCatalogNameLength() );
            break;
        case 228:
            writeInt( ((DatabaseMetaData)ref).getMaxCharLiteralLength() );
            break;
        case 229:
            writeInt( ((DatabaseMetaData)ref).getMaxColumnNameLength() );
            break;
        case 230:
            writeInt( ((DatabaseMetaData)ref).getMaxColumnsInGroupBy() );
            break;
        case 231: // getMaxColumnsInIndex
            writeInt( ((DatabaseMetaData)ref).getMaxColumnsInIndex() );
            break;
        case 232:
            writeInt( ((DatabaseMetaData)ref).getMaxColumnsInOrderBy() );
            break;
        case 233:
            writeInt( ((DatabaseMetaData)ref).getMaxColumnsInSelect() );
            break;
        case 234:
            writeInt( ((DatabaseMetaData)ref).getMaxColumnsInTable() );
            break;
        case 235:
            writeInt( ((DatabaseMetaData)ref).getMaxConnections() );
            break;
        case 236:
            writeInt( ((DatabaseMetaData)ref).getMaxCursorNameLength() );
            break;
        case 237:
            writeInt( ((DatabaseMetaData)ref).getMaxIndexLength() );
            break;
        case 238:
            writeInt( ((DatabaseMetaData)ref).getMaxProcedureNameLength() );
            break;
        case 239:
            writeInt( ((DatabaseMetaData)ref).getMaxRowSize() );
            break;
        case 240:
            writeInt( ((DatabaseMetaData)ref).getMaxSchemaNameLength() );
            break;
        case 241:
            writeInt( ((DatabaseMetaData)ref).getMaxStatementLength() );
            break;
        case 242: // getMaxStatements
            writeInt( ((DatabaseMetaData)ref).getMaxStatements() );
            break;
        case 243: // getMaxTableNameLength
            writeInt( ((DatabaseMetaData)ref).getMaxTableNameLength() );
            break;
        case 244:
            writeInt( ((DatabaseMetaData)ref).getMaxTablesInSelect() );
            break;
        case 245: // getMaxUserNameLength
            writeInt( ((DatabaseMetaData)ref).getMaxUserNameLength() );
            break;
        case 246: // getNumericFunctions
            writeString( ((DatabaseMetaData)ref).getNumericFunctions() );
            break;
        case 247:
            writeRS( ((DatabaseMetaData)ref).getPrimaryKeys( readString(), readString(), readString() ) );
            break;
        case 248:
            writeRS( ((DatabaseMetaData)ref).getProcedureColumns( readString(), readString(), readString(), readString() ) );
            break;
        case 249: // getProcedureTerm
            writeString( ((DatabaseMetaData)ref).getProcedureTerm() );
            break;
        case 250: // getProcedures
            writeRS( ((DatabaseMetaData)ref).getProcedures( readString(), readString(), readString() ) );
            break;
        case 252: // getSchemaTerm
            writeString( ((DatabaseMetaData)ref).getSchemaTerm() );
            break;
        case 253: // getSchemas
            writeRS( ((DatabaseMetaData)ref).getSchemas() );
            break;
        case 254: // getSearchStringEscape
            writeString( ((DatabaseMetaData)ref).getSearchStringEscape() );
            break;
        case 255: // getStringFunctions
            writeString( ((DatabaseMetaData)ref).getStringFunctions() );
            break;
        case 256: // getSystemFunctions
            writeString( ((DatabaseMetaData)ref).getSystemFunctions() );
            break;
        case 257: // getTablePrivileges
            writeRS( ((DatabaseMetaData)ref).getTablePrivileges( readString(), readString(), readString() ) );
            break;
        case 258: // getTableTypes
            writeRS( ((DatabaseMetaData)ref).getTableTypes() );
            break;
        case 259: // getTables
            writeRS( ((DatabaseMetaData)ref).getTables( readString(), readString(), readString(), readStringArray() ) );
            break;
        case 260: // getTimeDateFunctions
            writeString( ((DatabaseMetaData)ref).getTimeDateFunctions() );
            break;
        case 261: // getTypeInfo
            writeRS( ((DatabaseMetaData)ref).getTypeInfo() );
            break;
        case 262: // getUDTs
            writeRS( ((DatabaseMetaData)ref).getUDTs( readString(), readString(), readString(), readIntArray() ) );
            break;
        case 263:
            writeString( ((DatabaseMetaData)ref).getURL() );
            break;
        case 264:
            writeString( ((DatabaseMetaData)ref).getUserName() );
            break;
        case 265:
            writeRS( ((DatabaseMetaData)ref).getVersionColumns( readString(), readString(), readString() ) );
            break;
        case 266:
            writeBoolean( ((DatabaseMetaData)ref).insertsAreDetected( readInt() ) );
            break;
        case 267:
            writeBoolean( ((DatabaseMetaData)ref).isCatalogAtStart() );
            break;
        case 268: // isReadOnly
            writeBoolean( ((DatabaseMetaData)ref).isReadOnly() );
            break;
        case 269:
            writeBoolean( ((DatabaseMetaData)ref).nullPlusNonNullIsNull() );
            break;
        case 270: // nullsAreSortedAtEnd
            writeBoolean( ((DatabaseMetaData)ref).nullsAreSortedAtEnd() );
            break;
        case 271: // nullsAreSortedAtStart
            writeBoolean( ((DatabaseMetaData)ref).nullsAreSortedAtStart() );
            break;
        case 272: // nullsAreSortedHigh
            writeBoolean( ((DatabaseMetaData)ref).nullsAreSortedHigh() );
            break;
        case 273: // nullsAreSortedLow
            writeBoolean( ((DatabaseMetaData)ref).nullsAreSortedLow() );
            break;
        case 274:
            writeBoolean( ((DatabaseMetaData)ref).othersDeletesAreVisible( readInt() ) );
            break;
        case 275:
            writeBoolean( ((DatabaseMetaData)ref).othersInsertsAreVisible( readInt() ) );
            break;
        case 276:
            writeBoolean( ((DatabaseMetaData)ref).othersUpdatesAreVisible( readInt() ) );
            break;
        case 277:
            writeBoolean( ((DatabaseMetaData)ref).ownDeletesAreVisible( readInt() ) );
            break;
        case 278:
            writeBoolean( ((DatabaseMetaData)ref).ownInsertsAreVisible( readInt() ) );
            break;
        case 279:
            writeBoolean( ((DatabaseMetaData)ref).ownUpdatesAreVisible( readInt() ) );
            break;
        case 280:
            writeBoolean( ((DatabaseMetaData)ref).storesLowerCaseIdentifiers() );
            break;
        case 281:
            writeBoolean( ((DatabaseMetaData)ref).storesLowerCaseQuotedIdentifiers() );
            break;
        case 282:
            writeBoolean( ((DatabaseMetaData)ref).storesMixedCaseIdentifiers() );
            break;
        case 283:
            writeBoolean( ((DatabaseMetaData)ref).storesMixedCaseQuotedIdentifiers() );
            break;
        case 284:
            writeBoolean( ((DatabaseMetaData)ref).storesUpperCaseIdentifiers() );
            break;
        case 285:
            writeBoolean( ((DatabaseMetaData)ref).storesUpperCaseQuotedIdentifiers() );
            break;
        case 286: // ANSI92EntryLevelSQL
            writeBoolean( ((DatabaseMetaData)ref).supportsANSI92EntryLevelSQL() );
            break;
        case 287: // ANSI92FullSQL
            writeBoolean( ((DatabaseMetaData)ref).supportsANSI92FullSQL() );
            break;
        case 288: // ANSI92IntermediateSQL
            writeBoolean( ((DatabaseMetaData)ref).supportsANSI92IntermediateSQL() );
            break;
        case 289: // supportsAlterTableWithAddColumn
            writeBoolean( ((DatabaseMetaData)ref).supportsAlterTableWithAddColumn() );
            break;
        case 290: // supportsAlterTableWithDropColumn
            writeBoolean( ((DatabaseMetaData)ref).supportsAlterTableWithDropColumn() );
            break;
        case 292: // supportsCatalogInDataManipulation
            writeBoolean( ((DatabaseMetaData)ref).supportsCatalogsInDataManipulation() );
            break;
        case 293: // supportsCatalogInIndexDefinition
            writeBoolean( ((DatabaseMetaData)ref).supportsCatalogsInIndexDefinitions() );
            break;
        case 294: // supportsCatalogInPrivilegeDefinitions
            writeBoolean( ((DatabaseMetaData)ref).supportsCatalogsInPrivilegeDefinitions() );
            break;
        case 295: // supportsCatalogInProcedureCalls
            writeBoolean( ((DatabaseMetaData)ref).supportsCatalogsInProcedureCalls() );
            break;
        case 296: // supportsCatalogInTableDefinitions
            writeBoolean( ((DatabaseMetaData)ref).supportsCatalogsInTableDefinitions() );
            break;
        case 297: // supportsColumnAliasing
            writeBoolean( ((DatabaseMetaData)ref).supportsColumnAliasing() );
            break;
        case 298: // supportsConvert
            writeBoolean( ((DatabaseMetaData)ref).supportsConvert() );
            break;
        case 299: // supportsConvertEx
            writeBoolean( ((DatabaseMetaData)ref).supportsConvert( readInt(), readInt() ) );
            break;
        case 300: // supportsCoreSQLGrammar
            writeBoolean( ((DatabaseMetaData)ref).supportsCoreSQLGrammar() );
            break;
        case 301: // supportsCorrelatedSubqueries
            writeBoolean( ((DatabaseMetaData)ref).supportsCorrelatedSubqueries() );
            break;
        case 302: // supportsDataDefinitionAndDataManipulationTransactions
            writeBoolean( ((DatabaseMetaData)ref).supportsDataDefinitionAndDataManipulationTransactions() );
            break;
        case 303: // supportsDataManipulationTransactionsOnly
            writeBoolean( ((DatabaseMetaData)ref).supportsDataManipulationTransactionsOnly() );
            break;
        case 304: // supportsDifferentTableCorrelationNames
            writeBoolean( ((DatabaseMetaData)ref).supportsDifferentTableCorrelationNames() );
            break;
        case 305: // supportsExpressionsInOrderBy
            writeBoolean( ((DatabaseMetaData)ref).supportsExpressionsInOrderBy() );
            break;
        case 306: // supportsExtendedSQLGrammar
            writeBoolean( ((DatabaseMetaData)ref).supportsExtendedSQLGrammar() );
            break;
        case 307: // supportsFullOuterJoins
            writeBoolean( ((DatabaseMetaData)ref).supportsFullOuterJoins() );
            break;
        case 308: // supportsGroupBy
            writeBoolean( ((DatabaseMetaData)ref).supportsGroupBy() );
            break;
        case 309: // supportsGroupByBeyondSelect
            writeBoolean( ((DatabaseMetaData)ref).supportsGroupByBeyondSelect() );
            break;
        case 310: // supportsGroupByUnrelated
            writeBoolean( ((DatabaseMetaData)ref).supportsGroupByUnrelated() );
            break;
        case 311:
            writeBoolean( ((DatabaseMetaData)ref).supportsIntegrityEnhancementFacility() );
            break;
        case 312: // supsportLikeEscapeClause
            writeBoolean( ((DatabaseMetaData)ref).supportsLikeEscapeClause() );
            break;
        case 313: // supportsLimitedOuterJoins
            writeBoolean( ((DatabaseMetaData)ref).supportsLimitedOuterJoins() );
            break;
        case 314: // supportsMinimumSQLGrammar
            writeBoolean( ((DatabaseMetaData)ref).supportsMinimumSQLGrammar() );
            break;
        case 315: // supportsMixedCaseIdentifiers
            writeBoolean( ((DatabaseMetaData)ref).supportsMixedCaseIdentifiers() );
            break;
        case 316: // supportsMixedCaseQuotedIdentifiers
            writeBoolean( ((DatabaseMetaData)ref).supportsMixedCaseQuotedIdentifiers() );
            break;
        case 317: // supportsMultipleResultSets
            writeBoolean( ((DatabaseMetaData)ref).supportsMultipleResultSets() );
            break;
        case 318: // supportsMultipleTransactions
            writeBoolean( ((DatabaseMetaData)ref).supportsMultipleTransactions() );
            break;
        case 319: // supportsNonNullableColumn
            writeBoolean( ((DatabaseMetaData)ref).supportsNonNullableColumns() );
            break;
        case 320: // supportsOpenCursorsAcrossCommit
            writeBoolean( ((DatabaseMetaData)ref).supportsOpenCursorsAcrossCommit() );
            break;
        case 321: // supportsOpenCursorsAcrossRollback
            writeBoolean( ((DatabaseMetaData)ref).supportsOpenCursorsAcrossRollback() );
            break;
        case 322: // supportsOpenStatementsAcrossCommit
            writeBoolean( ((DatabaseMetaData)ref).supportsOpenStatementsAcrossCommit() );
            break;
        case 323: // supportsOpenStatementsAcrossRollback
            writeBoolean( ((DatabaseMetaData)ref).supportsOpenStatementsAcrossRollback() );
            break;
        case 324: // supportsOrderByUnrelated
            writeBoolean( ((DatabaseMetaData)ref).supportsOrderByUnrelated() );
            break;
        case 325: // supportsOuterJoins
            writeBoolean( ((DatabaseMetaData)ref).supportsOuterJoins() );
            break;
        case 326: // supportsPositionedDelete
            writeBoolean( ((DatabaseMetaData)ref).supportsPositionedDelete() );
            break;
        case 327: // supportsPositionedUpdate
            writeBoolean( ((DatabaseMetaData)ref).supportsPositionedUpdate() );
            break;
        case 328: // supportsResultSetConncurency
            writeBoolean( ((DatabaseMetaData)ref).supportsResultSetConcurrency( readInt(), readInt() ) );
            break;
        case 329: // supportsResultSetType
            writeBoolean( ((DatabaseMetaData)ref).supportsResultSetType( readInt() ) );
            break;
        case 330: // supportsSchemasInDataManipulation
            writeBoolean( ((DatabaseMetaData)ref).supportsSchemasInDataManipulation() );
            break;
        case 331: // supportsSchemasInIndexDefinitions
            writeBoolean( ((DatabaseMetaData)ref).supportsSchemasInIndexDefinitions() );
            break;
        case 332: // supportsSchemasInPrivilegeDefinitions
            writeBoolean( ((DatabaseMetaData)ref).supportsSchemasInPrivilegeDefinitions() );
            break;
        case 333: // supportsSchemasInProcedureCalls
            writeBoolean( ((DatabaseMetaData)ref).supportsSchemasInProcedureCalls() );
            break;
        case 334: // supportsSchemasInTableDefinitions
            writeBoolean( ((DatabaseMetaData)ref).supportsSchemasInTableDefinitions() );
            break;
        case 335: // subportsSelectForUpdate
            writeBoolean( ((DatabaseMetaData)ref).supportsSelectForUpdate() );
            break;
        case 336: // supportsStoredProcedures
            writeBoolean( ((DatabaseMetaData)ref).supportsStoredProcedures() );
            break;
        case 337: // supportsSubqueriesInComparison
            writeBoolean( ((DatabaseMetaData)ref).supportsSubqueriesInComparisons() );
            break;
        case 338: // supportsSubqueriesInExists
            writeBoolean( ((DatabaseMetaData)ref).supportsSubqueriesInExists() );
            break;
        case 339: // supportsSubqueriesInIns
            writeBoolean( ((DatabaseMetaData)ref).supportsSubqueriesInIns() );
            break;
        case 340: // supportsSubqueriesInQuantifieds
            writeBoolean( ((DatabaseMetaData)ref).supportsSubqueriesInQuantifieds() );
            break;
        case 341: // supportsTableCorrelationNames
            writeBoolean( ((DatabaseMetaData)ref).supportsTableCorrelationNames() );
            break;
        case 342: // supportsTransactionIsolationLevel
            writeBoolean( ((DatabaseMetaData)ref).supportsTransactionIsolationLevel( readInt() ) );
            break;
        case 343: // supportsTransactions
            writeBoolean( ((DatabaseMetaData)ref).supportsTransactions() );
            break;
        case 344: // supportsUnion
            writeBoolean( ((DatabaseMetaData)ref).supportsUnion() );
            break;
        case 345: // supportsUnionAll
            writeBoolean( ((DatabaseMetaData)ref).supportsUnionAll() );
            break;
        case 346:
            writeBoolean( ((DatabaseMetaData)ref).updatesAreDetected( readInt() ) );
            break;
        case 347: // uesLocalFilePerTable
            writeBoolean( ((DatabaseMetaData)ref).usesLocalFilePerTable() );
            break;
        case 348: // usesLocalFiles
            writeBoolean( ((DatabaseMetaData)ref).usesLocalFiles() );
            break;
        /*-----------------------------*/
        case 401:
            ((Statement)ref).cancel();
            break;
        case 404: // Statement.close
            st = (Statement)ref;
            session.jj_table.remove( idx );
            if( ref instanceof JavaCommand )
                session.jcCount--;
            else if( ref instanceof CallableStatement )
                session.cstCount--;
            else if( ref instanceof PreparedStatement )
                session.pstCount--;
            else
                session.stCount--;
            st.close();
            if( session.openedCommands != null )
                session.openedCommands.remove( st );
            break;
        case 405: // execute
        case 430: // execute(JDBC)
            st = (Statement)ref;
            sql = readString();
            if( fkt == 430 ) {
                obj = srv.getCommand( sql );
                if( obj == null )
                    throw new SQLException( "[JJServer] Command '" + sql + "' not found.", "S1000" );
                if( obj instanceof JavaCommand ) {
                    throw new SQLException(
                            "[JJServer] Command '"
                                    + sql
                                    + "' is a JavaCommand. The command name passed to this method must relate to a text command.",
                            "S1000" );
                }
                session.current_cmd = sql;
                sql = (String)obj;
            } else {
                if( srv.getOnlyCommandMode() )
                    throw new SQLException( "[JJServer] The server accepts only commands.", "S1000" );
                session.current_cmd = sql;
            }
            boolean flag;
            long start = System.currentTimeMillis();
            try {
                flag = st.execute( sql );
            } finally {
                queryTime( st, sql, start );
            }
            writeBoolean( flag );
            if( flag ) {
                writeRS( st.getResultSet() );
            } else {
                writeInt( st.getUpdateCount() );
            }
            if( session.openedCommands != null )
                session.openedCommands.put( st, sql );
            break;
        case 406: // executeBatch
            if( srv.getOnlyCommandMode() && !(ref instanceof JavaCommand) )
                throw new SQLException( "[JJServer] The server accepts only commands.", "S1000" );
            int[] ia;
            icount = readInt();
            st = (Statement)ref;
            for( int i = 0; i < icount; i++ )
                st.addBatch( readString() );
            try {
                ia = st.executeBatch();
                writeBoolean( true );
                writeIntArray( ia, 0, ia.length );
            } catch( BatchUpdateException be ) {
                writeBoolean( false );
                ia = be.getUpdateCounts();
                writeIntArray( ia, 0, ia.length );
                writeString( be.getMessage() );
                writeString( be.getSQLState() );
                writeInt( be.getErrorCode() );
            }
            break;
        /*-----------------------------*/
        case 407: // executeQuery
        case 431: // executeQuery(JDBC)
            st = (Statement)ref;
            sql = readString();
            if( session.openedCommands != null )
                session.openedCommands.put( st, sql );
            if( fkt == 431 ) {
                obj = srv.getCommand( sql );
                if( obj == null )
                    throw new SQLException( "[JJServer] Command '" + sql + "' not found.", "S1000" );
                if( obj instanceof JavaCommand ) {
                    throw new SQLException(
                            "[JJServer] Command '"
                                    + sql
                                    + "' is a JavaCommand. The command name passed to this method must relate to a text command.",
                            "S1000" );
                }
                session.current_cmd = sql;
                sql = (String)obj;
            } else {
                if( srv.getOnlyCommandMode() )
                    throw new SQLException( "[JJServer] The server accepts only commands.", "S1000" );
                session.current_cmd = sql;
            }
            start = System.currentTimeMillis();
            try {
                rs = st.executeQuery( sql );
            } finally {
                queryTime( st, sql, start );
            }
            writeRS( rs );
            if( session.openedCommands != null )
                session.openedCommands.put( st, sql );
            break;
        case 408: // executeUpdate
        case 432: // executeUpdate(JDBC)
            st = (Statement)ref;
            sql = readString();
            if( fkt == 432 ) {
                obj = srv.getCommand( sql );
                session.current_cmd = sql;
                if( obj == null )
                    throw new SQLException( "[JJServer] Command '" + sql + "' not found.", "S1000" );
                if( obj instanceof JavaCommand ) {
                    throw new SQLException(
                            "[JJServer] Command '"
                                    + sql
                                    + "' is a JavaCommand. The command name passed to this method must relate to a text command.",
                            "S1000" );
                }
                sql = (String)obj;
            } else {
                if( srv.getOnlyCommandMode() )
                    throw new SQLException( "[JJServer] The server accepts only commands.", "S1000" );
                session.current_cmd = sql;
            }
            start = System.currentTimeMillis();
            try {
                icount = st.executeUpdate( sql );
            } finally {
                queryTime( st, sql, start );
            }
            writeInt( icount );
            if( session.openedCommands != null )
                session.openedCommands.put( st, sql );
            break;
        case 414: // getMoreResult
            st = (Statement)ref;
            flag = st.getMoreResults();
            writeBoolean( flag );
            if( flag ) {
                writeRS( st.getResultSet() );
            } else {
                writeInt( st.getUpdateCount() );
            }
            break;
        case 421: // setCursorName
            st = (Statement)ref;
            st.setCursorName( readString() );
            executeFkt( ref, readShort(), idx );
            break;
        case 422: // setEscapeProcessing
            st = (Statement)ref;
            st.setEscapeProcessing( readBoolean() );
            executeFkt( ref, readShort(), idx );
            break;
        case 423: // setFetchDirection
            st = (Statement)ref;
            st.setFetchDirection( readInt() );
            executeFkt( ref, readShort(), idx );
            break;
        case 424: // setFetchSize
            st = (Statement)ref;
            st.setFetchSize( readInt() );
            executeFkt( ref, readShort(), idx );
            break;
        case 425: // setMaxFieldSize
            st = (Statement)ref;
            st.setMaxFieldSize( readInt() );
            executeFkt( ref, readShort(), idx );
            break;
        case 426: // setMaxRows
            st = (Statement)ref;
            st.setMaxRows( readInt() );
            executeFkt( ref, readShort(), idx );
            break;
        case 427: // Statement.setQueryTimeout
            st = (Statement)ref;
            st.setQueryTimeout( readInt() );
            executeFkt( ref, readShort(), idx );
            break;
        /* Clob creation and LOB function */
        case 1000: // getBytes
            Blob b = (Blob)ref;
            writeByteArray( b.getBytes( readLong(), readInt() ) );
            break;
        case 1001: // getSubString
            Clob c = (Clob)ref;
            writeString( c.getSubString( readLong(), readInt() ) );
            break;
        case 1002: // position(String searchstr, long start))
            c = (Clob)ref;
            writeLong( c.position( readString(), readLong() ) );
            break;
        case 1003: // position(byte[] pattern, long start)
            b = (Blob)ref;
            writeLong( b.position( readByteArray(), readLong() ) );
            break;
        case 1004: // free
            session.jj_table.remove( idx );
            break;
        case 32767:
            break;
        /*-----------------------------*/
        /** <b>ResultSet methods</b> on class {@link ResultSet}. */
        case 500: // absolute
            rs = (ResultSet)ref;
            writeRow( rs.absolute( readInt() ), rs );
            break;
        case 505: // close
            rs = ((ResultSet)ref);
            session.jj_table.remove( idx );
            session.rsCount--;
            idx = readInt();
            if( idx != -1 )
                session.jj_table.remove( idx );
            try {
                rs.close();
            } catch( Exception e ) {
                // ignore
            }
            break;
        case 579: // rowsNext
            writeRowsNext( (ResultSet)ref );
            break;
        case 506: // deleteRow
            rs = (ResultSet)ref;
            rs.deleteRow();
            colidx = rs.getRow();
            writeBoolean( true );
            writeInt( colidx );
            if( colidx > 0 ) {
                writeRow( rs );
            }
            break;
        case 572: // insertRow
            rs = (ResultSet)ref;
            readUpdates( rs, true );
            rs.insertRow();
            break;
        case 575: // isFirst
            writeBoolean( ((ResultSet)ref).isFirst() );
            break;
        case 576: // isLast
            writeBoolean( ((ResultSet)ref).isLast() );
            break;
        case 577: // last
            rs = ((ResultSet)ref);
            writeRow( rs.last(), rs );
            break;
        case 578: // moveToCurrentRow
            rs = ((ResultSet)ref);
            rs.moveToCurrentRow();
            break;
        case 580: // next
            rs = ((ResultSet)ref);
            if( readBoolean() ) {
                rs.beforeFirst();
            }
            flag = rs.next();
            writeBoolean( flag );
            if( flag ) {
                writeRow( rs );
            }
            break;
        case 581: // previous
            rs = ((ResultSet)ref);
            if( readBoolean() ) {
                rs.afterLast();
            }
            writeRow( rs.previous(), rs );
            break;
        case 582: // refreshRow
            rs = ((ResultSet)ref);
            rs.refreshRow();
            writeRow( true, rs ); // always send the refreshed row to the client
            break;
        case 583: // relative
            rs = ((ResultSet)ref);
            writeRow( rs.relative( readInt() ), rs );
            break;
        case 584: // rowDeleted
            rs = (ResultSet)ref;
            writeBoolean( rs.rowDeleted() );
            break;
        case 585: // rowInserted
            rs = (ResultSet)ref;
            writeBoolean( rs.rowInserted() );
            break;
        case 586: // rowUpdated
            rs = (ResultSet)ref;
            writeBoolean( rs.rowUpdated() );
            break;
        case 587: // setFetchDirection
            rs = (ResultSet)ref;
            rs.setFetchDirection( readInt() );
            break;
        case 588: // setFetchSize
            rs = (ResultSet)ref;
            rs.setFetchSize( readInt() );
            break;
        case 619: // updateRow
            rs = (ResultSet)ref;
            readUpdates( rs, false );
            rs.updateRow();
            break;
        case 630: // values of one column for all rows
            rs = (ResultSet)ref;
            colidx = readInt();
            int row = rs.getRow();
            if( row == 0 && rs.isAfterLast() )
                row = -1; // Zeigt das afterLast war
            rs.beforeFirst();
            while( rs.next() ) {
                boolean deleted;
                try {
                    if( notSupportsRowDeleted )
                        deleted = false;
                    else
                        deleted = rs.rowDeleted();
                } catch( Throwable ex ) {
                    // the driver does not support rowDeleted()
                    deleted = false;
                    notSupportsRowDeleted = true;
                }
                if( !deleted )
                    writeObject( rs.getObject( colidx ) );
            }
            writeByte( (byte)-10 ); // end marker
            if( row == 0 )
                rs.beforeFirst();
            else if( row == -1 )
                rs.afterLast();
            else
                rs.absolute( row );
            break;

        case 631: // values of several columns for all rows
            rs = (ResultSet)ref;
            int[] rowidx = readIntArray();
            row = rs.getRow();
            if( row == 0 && rs.isAfterLast() )
                row = -1; // Zeigt das afterLast war
            rs.beforeFirst();
            while( rs.next() ) {
                boolean deleted;
                try {
                    if( notSupportsRowDeleted )
                        deleted = false;
                    else
                        deleted = rs.rowDeleted();
                } catch( Throwable ex ) {
                    // the driver does not support rowDeleted()
                    deleted = false;
                    notSupportsRowDeleted = true;
                }
                if( !deleted ) {
                    for( int k = 0; k < rowidx.length; k++ )
                        writeObject( rs.getObject( rowidx[k] ) );
                }
            }
            writeByte( (byte)-10 ); // end marker
            if( row == 0 )
                rs.beforeFirst();
            else if( row == -1 )
                rs.afterLast();
            else
                rs.absolute( row );
            break;

        /*-----------------------------*/
        case 700: // getCatalogName
        case 701: // getColumnClassName
        case 703: // getPrecision
        case 707: // getColumnTypeName
        case 708: // getScale
        case 709: // getColumnDisplaySize
        case 710: // getSchemaName
        case 711: // getTableName
        case 712: // isAutoIncrement
        case 713: // isCaseSensitive
        case 714: // isCurrency
        case 715: // isDefinitelyWritable
        case 716: // isNullable
        case 717: // isReadOnly
        case 718: // isSearchable
        case 719: // isSigned
        case 720: // isWriteable
            writeRSData( (ResultSetMetaData)ref, fkt );
            break;
        /*-----------------------------*/
        case 927: // execute(), CallableStatement
            cst = (CallableStatement)ref;
            icount = readInt();
            boolean namedParams = readBoolean();
            if( namedParams )
                sql = readString();
            int[][] out = readParameters( cst, icount, true, namedParams, sql );
            start = System.currentTimeMillis();
            try {
                flag = cst.execute();
            } finally {
                queryTime( cst, sql, start );
            }
            writeBoolean( flag );
            if( flag ) {
                writeRS( cst.getResultSet() );
            } else {
                writeInt( cst.getUpdateCount() );
            }
            writeOutParameters( out, cst );
            break;
        case 928: // executeQuery(), CallableStatement
            cst = (CallableStatement)ref;
            icount = readInt();
            namedParams = readBoolean();
            if( namedParams )
                sql = readString();
            out = readParameters( cst, icount, true, namedParams, sql );
            start = System.currentTimeMillis();
            try {
                writeRS( cst.executeQuery() );
            } finally {
                queryTime( cst, sql, start );
            }
            writeOutParameters( out, cst );
            break;
        case 929: // executeUpdate(), CallableStatement
            if( srv.getOnlyCommandMode() && !(ref instanceof JavaCommand) )
                throw new SQLException( "[JJServer] The server accepts only commands.", "S1000" );
            cst = (CallableStatement)ref;
            icount = readInt();
            namedParams = readBoolean();
            if( namedParams )
                sql = readString();
            int[][] param = readParameters( cst, icount, true, namedParams, sql );
            start = System.currentTimeMillis();
            try {
                writeInt( cst.executeUpdate() );
            } finally {
                queryTime( cst, sql, start );
            }
            writeOutParameters( param, cst );
            break;
        /*-----------------------------*/
        case 801: // executeBatch, PreparedStatement
            pst = (PreparedStatement)ref;
            int len = readInt(); // number of statements
            int cols = readInt(); // number of parameters
            namedParams = readBoolean();
            if( namedParams )
                sql = readString();
            for( int i = 0; i < len; i++ ) {
                readParameters( pst, cols, false, namedParams, sql );
                pst.addBatch();
            }
            try {
                ia = pst.executeBatch();
                writeBoolean( true );
                writeIntArray( ia, 0, ia.length );
            } catch( BatchUpdateException be ) {
                ia = be.getUpdateCounts();
                writeBoolean( false );
                writeIntArray( ia, 0, ia.length );
                writeString( be.getMessage() );
                writeString( be.getSQLState() );
                writeInt( be.getErrorCode() );
            }
            break;
        case 802: // execute, PreparedStatement
            pst = (PreparedStatement)ref;
            icount = readInt();
            namedParams = readBoolean();
            if( namedParams )
                sql = readString();
            readParameters( pst, icount, false, namedParams, sql );
            start = System.currentTimeMillis();
            try {
                flag = pst.execute();
            } finally {
                queryTime( pst, sql, start );
            }
            writeBoolean( flag );
            if( flag ) {
                writeRS( pst.getResultSet() );
            } else {
                writeInt( pst.getUpdateCount() );
            }
            break;
        case 803: // executeQuery, PreparedStatement
            pst = (PreparedStatement)ref;
            icount = readInt();
            namedParams = readBoolean();
            if( namedParams )
                sql = readString();
            readParameters( pst, icount, false, namedParams, sql );
            start = System.currentTimeMillis();
            try {
                rs = pst.executeQuery();
            } finally {
                queryTime( pst, sql, start );
            }
            writeRS( rs );
            break;
        case 804: // executeUpdate, PreparedStatement
            pst = (PreparedStatement)ref;
            icount = readInt();
            namedParams = readBoolean();
            if( namedParams )
                sql = readString();
            readParameters( pst, icount, false, namedParams, sql );
            start = System.currentTimeMillis();
            try {
                writeInt( pst.executeUpdate() );
            } finally {
                queryTime( pst, sql, start );
            }
            break;
        /*-----------------------------*/
        default:
            // unknown function: the connection is closed after this request
            doClosing = true;
            StringBuffer sb = new StringBuffer();
            for( int i = 0; i < in_puffer_size; i++ ) {
                sb.append( Integer.toHexString( pufferRead[i] & 0xFF ) );
                if( i == idxRead )
                    sb.append( '(' );
                else if( i == idxRead + 1 )
                    sb.append( ')' );
                else
                    sb.append( ' ' );
            }
            if( session != null ) {
                sb.append( ", Session ID: " );
                sb.append( session.hashValue );
            }
            throw new SQLException( "Unexpected data received. Function: " + fkt + ", Data: " + sb );
        }
    }

    /**
     * Return the Client HostName on the DebugLevel
     * 
     * @return client od the Session as string
     */
    String getClientHostNameDebug() {
        String ipName = null;
        try {
            ipName = socket.getInetAddress().toString();
        } catch( Throwable t ) {
            // ignore
        }
        return (session != null ? session.getClientHostName() : null) + "/" + ipName;
    }

    /** Initializes the start of sending response */
    private void initWrite() { // Prepare write data
        idxWrite = 3;
    }

    /**
     * Handle login request from client
     * 
     * @return true if the Session is open else false
     * @throws IOException if an i/o error occurs
     */
    private boolean login() throws IOException {
        readInt(); // fixed value, ignored
        int isProxy = readShort();

        // No connect is possible -> must build new connection
        session = new Session( srv );

        String key, url;
        Properties prop = new Properties();

        session.codierung = readInt();
        int count = readInt(); // Number of properties
        for( int i = 0; i < count; i++ ) {
            key = readString();
            url = readString();
            prop.put( key, url );
        }
        url = ((String)prop.get( "jj_url" )).trim();

        // Proxy Connection
        if( isProxy == -1 ) {
            session.isProxyConnection = true;
            readPuffer(); // we start on the next packet
            // the client host name is read without encoding
            int codierung = session.codierung;
            session.codierung = 0;
            session.setClientHostName( readString() );
            session.codierung = codierung;
        } else {
            session.isProxyConnection = false;
            // Direct connection on JJServer
            new Thread( new ClientHostRequester( socket, session ), "ClientHostRequester" ).start();
        }

        initWrite(); // prepare write data
        JJServer.conCount( true ); // global count of the connections
        try {
            if( !url.startsWith( "jdbc:" ) ) { // user data source
                if( srv.getUDS( url ) == null )
                    throw new SQLException( "[JJServer] User data source '" + url + "' not found.", "IM002" );
                session.con = srv.getConnection( url );
            } else {
                session.con = srv.pm.getConnection( null, url, prop, null, null );
            }
            session.clientUrl = url.toLowerCase(); // Client connection URL
        } catch( java.sql.SQLException e ) {
            pufferWrite[2] = 1;
            writeString( e.getMessage() );
            writeString( e.getSQLState() );

            send( true ); // send the Exception to the client driver
            session.close( e.toString() );
            return false;
        }
        // Erzeuge Session als Antwort
        int idx = JJServer.session_table.put( session );
        session.hashValue = idx;

        if( srv.isDebug() )
            srv.debug( "New connection to " + getClientHostNameDebug() + ". Session ID " + idx );

        // Register also the connection for the session
        session.jj_table.put( idx, session.con );
        // The Key for authentication
        writeInt( idx );

        send( true );

        if( srv.isDebug() )
            session.openedCommands = new Hashtable();

        if( srv.isWarning() )
            srv.warning( "new Session ID: " + idx );
        return true;
    }

    /**
     * Record the running time of a query and log queries that run longer than their query timeout
     * 
     * @param ref the Statemnet Object
     * @param sql SQL info to display on error, can be null or "" because for known commands we try to find anyway
     * @param start Time in Milliseconds when the query started
     * @throws SQLException if the query timeout can't be read
     */
    private void queryTime( Statement ref, Object sql, long start ) throws SQLException {
        runningTime = (int)(System.currentTimeMillis() - start);
        if( sql == null && session.openedCommands != null )
            sql = session.openedCommands.get( ref );
        if( sql != null || lastSQL == null ) {
            lastSQL = (sql == null ? ref : sql);
        }
        srv.getQueryTracker().addInvocation( lastSQL, runningTime );
        long timeout = ref.getQueryTimeout() * 1000;
        if( timeout > 0 && runningTime > timeout ) {
            srv.fatal( "executeQuery(" + srv.getQueryTracker().get( sql ) + ") run to long: " + runningTime );
        }
    }

    /**
     * Read a BigDecimal from client
     * 
     * @return BigDecimal
     * @throws IOException if an i/o error occurs
     */
    private BigDecimal readBigDecimal() throws IOException {
        int scale = readInt();
        return new BigDecimal( new BigInteger( readByteArray() ), scale );
    }

    /**
     * Read a boolean from client
     * 
     * @return boolean
     * @throws IOException if an i/o error occurs
     */
    private boolean readBoolean() throws IOException {
        return readByte() == 1;
    }

    /**
     * Read a byte from client
     * 
     * @return byte
     * @throws IOException if an i/o error occurs
     */
    private byte readByte() throws IOException {
        if( in_puffer_size < idxRead + 1 )
            readPuffer();

        return pufferRead[idxRead++];
    }

    /**
     * Read a byte array from client
     * 
     * @return bytes
     * @throws IOException if an i/o error occurs
     */
    private byte[] readByteArray() throws IOException {
        int len = readInt();
        if( len == -1 )
            return null;
        if( len < 0 )
            throw new IOException( "Invalid array length: " + len );
        ByteArrayOutputStream buffer = new ByteArrayOutputStream( Math.min( len, PUFFER_LENGTH ) );
        int offset;
        int count = 0;
        while( count < len ) {
            offset = in_puffer_size - idxRead;
            if( offset <= 0 ) {
                readPuffer();
            } else {
                if( offset > len - count )
                    offset = len - count;
                buffer.write( pufferRead, idxRead, offset );
                count += offset;
                idxRead += offset;
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Read a double from client
     * 
     * @return double
     * @throws IOException if an i/o error occurs
     */
    private double readDouble() throws IOException {
        return Double.longBitsToDouble( readLong() );
    }

    /**
     * Read a float from client
     * 
     * @return float
     * @throws IOException if an i/o error occurs
     */
    private float readFloat() throws IOException {
        return Float.intBitsToFloat( readInt() );
    }

    /**
     * Read an integer from client
     * 
     * @return int
     * @throws IOException if an i/o error occurs
     */
    private int readInt() throws IOException {
        if( in_puffer_size < idxRead + 4 )
            readPuffer();

        return (pufferRead[idxRead++] & 0xFF) + ((pufferRead[idxRead++] & 0xFF) << 8) + ((pufferRead[idxRead++] & 0xFF) << 16)
                + (pufferRead[idxRead++] << 24);
    }

    /**
     * Read an integer array from client
     * 
     * @return int array
     * @throws IOException if an i/o error occurs
     */
    private int[] readIntArray() throws IOException {
        int len = readInt();
        if( len == -1 )
            return null;
        if( len < 0 )
            throw new IOException( "Invalid array length: " + len );
        int[] ret = new int[Math.min( len, PUFFER_LENGTH )];
        for( int i = 0; i < len; i++ ) {
            if( i == ret.length )
                ret = Arrays.copyOf( ret, (int)Math.min( len, 2L * ret.length ) );
            ret[i] = readInt();
        }
        return ret;
    }

    /**
     * Read a long from client
     * 
     * @return long
     * @throws IOException if an i/o error occurs
     */
    private long readLong() throws IOException {
        if( in_puffer_size < idxRead + 8 )
            readPuffer();

        return (pufferRead[idxRead++] & 0xFFL) + ((pufferRead[idxRead++] & 0xFFL) << 8) + ((pufferRead[idxRead++] & 0xFFL) << 16)
                + ((pufferRead[idxRead++] & 0xFFL) << 24) + ((pufferRead[idxRead++] & 0xFFL) << 32) + ((pufferRead[idxRead++] & 0xFFL) << 40)
                + ((pufferRead[idxRead++] & 0xFFL) << 48) + ((long)pufferRead[idxRead++] << 56);
    }

    /**
     * Read the parameters of a statement from client (see method 'writeObject()' for a description of the type codes)
     * 
     * @param param Prepared command
     * @param num Number of parameters
     * @param callable Output parameters
     * @param hasParamNames True if command uses named paramters instead of a question mark
     * @param cmdName Name of the command stored in JJServer
     * @return Description of OUT parameters stored in array [num][2], null if not callable.
     * @throws SQLException if an sql error occurs
     * @throws IOException if an i/o error occurs
     */
    private int[][] readParameters( PreparedStatement param, int num, boolean callable, boolean hasParamNames, String cmdName )
            throws SQLException, IOException {
        int typ;
        boolean flag;
        Object[] paramList = null;

        boolean isJavaCommand = param instanceof JavaCommand;
        if( hasParamNames && !isJavaCommand ) {
            if( srv.prepared_commands != null ) {
                paramList = (Object[])srv.prepared_commands.get( cmdName.toLowerCase() );
            }
            if( paramList == null ) // Befehl nicht vorbereitet
            {
                if( srv.isDebug() ) {
                    srv.debug( "Prepared command list:" );
                    if( srv.prepared_commands != null ) {
                        for( Enumeration e = srv.prepared_commands.keys(); e.hasMoreElements(); ) {
                            srv.debug( e.nextElement() );
                        }
                    } else {
                        srv.debug( "null" );
                    }
                }
                throw new SQLException( "[JJServer] Prepared command '" + cmdName + "' with named parameters not found.", "S1000" );
            }
        }

        for( int i = 1; i <= num; i++ ) {
            int idx = i;
            if( hasParamNames ) {
                String paramName = readString();
                if( isJavaCommand ) {
                    JavaCommand jc = (JavaCommand)param;
                    switch( readByte() ) {
                    case ( -1 ):// unknown
                        jc.setObject( paramName, null );
                        break;
                    case ( 16 ):// BigDecimal
                        jc.setObject( paramName, readBigDecimal() );
                        break;
                    case ( 24 ):// Blob
                        jc.setObject( paramName, new JJBlob( readByteArray() ) );
                        break;
                    case ( 10 ):// int
                        jc.setObject( paramName, new Integer( readInt() ) );
                        break;
                    case ( 22 ):// boolean
                        jc.setObject( paramName, new Boolean( readBoolean() ) );
                        break;
                    case ( 18 ):// date
                        jc.setObject( paramName, new Date( readLong() ) );
                        break;
                    case ( 15 ):// double
                        jc.setObject( paramName, new Double( readDouble() ) );
                        break;
                    case ( 14 ):// float
                        jc.setObject( paramName, new Float( readFloat() ) );
                        break;
                    case ( 11 ):// byte
                        jc.setObject( paramName, new Byte( readByte() ) );
                        break;
                    case ( 12 ):// short
                        jc.setObject( paramName, new Short( (short)readShort() ) );
                        break;
                    case ( 13 ):// long
                        jc.setObject( paramName, new Long( readLong() ) );
                        break;
                    case ( 23 ):// null
                        jc.setObject( paramName, null );
                        break;
                    case ( 25 ):// Clob
                        jc.setObject( paramName, new JJClob( readString() ) );
                        break;
                    case ( 17 ):// String
                    case ( 29 ):// new: XML String Data
                    case ( 30 ):// new: ID String data
                        jc.setObject( paramName, readString() );
                        break;
                    case ( 20 ):// timestamp
                        jc.setObject( paramName, new Timestamp( readLong() ) );
                        break;
                    case ( 19 ):// time
                        jc.setObject( paramName, new Time( readLong() ) );
                        break;
                    case ( 21 ):// byte[]
                    case ( 26 ):// ascii
                    case ( 27 ):// binary
                    case ( 28 ):// unicode
                        jc.setObject( paramName, readByteArray() );
                        break;
                    }
                    continue;
                } else {
                    // determine position of parameter
                    if( paramName != null ) {
                        int z = 0;
                        while( z < paramList.length ) {
                            if( ((String)paramList[z]).equalsIgnoreCase( paramName ) ) {
                                idx = z + 1;
                                break;
                            }
                            z++;
                        }
                        if( z == paramList.length ) // No match
                        {
                            if( srv.isDebug() ) {
                                srv.debug( cmdName + " parameter's list:" );
                                for( int j = 0; j < paramList.length; j++ ) {
                                    srv.debug( paramList[j] );
                                }
                            }
                            throw new SQLException( "[JJServer] Parameter '" + paramName + "' not found in prepared command '" + cmdName
                                    + "'.", "S1000" );
                        }
                    }
                }
            }

            switch( typ = readByte() ) { // Data Typ
            case ( -1 ):// unknown
            case ( -10 ):
                param.setObject( idx, null );
                break;
            case ( 10 ):// int
                param.setInt( idx, readInt() );
                break;
            case ( 22 ):// boolean
                param.setBoolean( idx, readBoolean() );
                break;
            case ( 18 ):// date
                param.setDate( idx, new Date( readLong() ) );
                break;
            case ( 15 ):// double
                param.setDouble( idx, readDouble() );
                break;
            case ( 14 ):// float
                param.setFloat( idx, readFloat() );
                break;
            case ( 11 ):// byte
                param.setByte( idx, readByte() );
                break;
            case ( 12 ):// short
                param.setShort( idx, (short)readShort() );
                break;
            case ( 13 ):// long
                param.setLong( idx, readLong() );
                break;
            case ( 23 ):// null
                param.setNull( idx, readInt() );
                break;
            case ( 16 ):// BigDecimal
                param.setBigDecimal( idx, readBigDecimal() );
                break;
            case ( 24 ):// Blob
                /* set a parameter to a lob value */
                param.setBlob( idx, new JJBlob( readByteArray() ) );
                break;
            case ( 28 ):// InputStream
                byte[] ba = readByteArray();
                param.setUnicodeStream( idx, new ByteArrayInputStream( ba ), ba.length );
                break;
            case ( 25 ):// Clob
                /* set a parameter to a lob value */
                param.setClob( idx, new JJClob( readString() ) );
                break;
            case ( 17 ):// String
            case ( 29 ):// new: XML String Data
            case ( 30 ):// new: ID String data
                param.setString( idx, readString() );
                break;
            case ( 19 ):// time
                param.setTime( idx, new Time( readLong() ) );
                break;
            case ( 20 ):// timestamp
                param.setTimestamp( idx, new Timestamp( readLong() ) );
                break;
            case ( 21 ):// byte[]
                param.setBytes( idx, readByteArray() );
                break;
            case ( 26 ):// ascii
                byte[] buffer = readByteArray();
                InputStream is = new ByteArrayInputStream( buffer );
                param.setAsciiStream( idx, is, buffer.length );
                break;
            case ( 27 ):// binary
                buffer = readByteArray();
                is = new ByteArrayInputStream( buffer );
                param.setBinaryStream( idx, is, buffer.length );
                break;
            default:
                throw new IOException( "Invalid protocol data type:" + typ );
            }
        }

        int[][] out = null;
        if( callable ) {
            out = new int[num][2];
            CallableStatement cst = (CallableStatement)param;
            int n;
            for( int i = 0; i < num; i++ ) {
                out[i][0] = ((flag = readBoolean()) ? 1 : 0);
                if( flag ) {
                    out[i][1] = typ = readInt();
                    n = readInt();
                    if( n < 0 ) {
                        cst.registerOutParameter( i + 1, typ );
                    } else {
                        cst.registerOutParameter( i + 1, typ, n );
                    }
                }
            }
        }
        return out;
    }

    /**
     * Read the next packet from the client into the read puffer
     * 
     * @throws IOException if an i/o error occurs
     */
    private void readPuffer() throws IOException {
        int count = 0;
        int offset;

        // Read first the 2 block length bytes
        idxRead = 0;
        count = 0;
        while( count != 2 ) {
            offset = in.read( pufferRead, count, 2 - count );
            if( offset == -1 )
                throw new IOException( CLOSED_BY_CLIENT );
            count += offset;
        }
        in_puffer_size = 2;

        // test the last block
        int last = readShort();
        lastPacketToRead = (last & 0x8000) == 0;
        // We know that the packet length is short
        in_puffer_size = (last & 0x3FFF) - 2;
        if( in_puffer_size > pufferRead.length ) {
            throw new IOException( "Connection closed. Wrong packet size." );
        }

        // Now read the rest of the block
        idxRead = 0;
        count = 0;
        socket.setSoTimeout( 10000 ); // once the first payload of a packet has arrived, set timeout for further packet reads
        while( count != in_puffer_size ) {
            offset = in.read( pufferRead, count, in_puffer_size - count );
            if( offset == -1 )
                throw new IOException( CLOSED_BY_CLIENT );
            count += offset;
        }
    }

    /**
     * Read a short from client
     * 
     * @return short
     * @throws IOException if an i/o error occurs
     */
    private int readShort() throws IOException {
        if( in_puffer_size < idxRead + 2 )
            readPuffer();

        return (short)((pufferRead[idxRead++] & 0xFF) + (pufferRead[idxRead++] << 8));
    }

    /**
     * Read a string from client
     * 
     * @return string
     * @throws IOException if an i/o error occurs
     */
    private String readString() throws IOException {
        int len = readInt();
        if( len == -1 )
            return null;
        if( len < 0 )
            throw new IOException( "Invalid string length: " + len );
        StringBuilder buffer = new StringBuilder( Math.min( len, PUFFER_LENGTH ) );
        for( int i = 0; i < len; i++ ) {
            if( in_puffer_size < idxRead + 2 )
                readPuffer();
            buffer.append( (char)(((pufferRead[idxRead++] & 0xFF) + (pufferRead[idxRead++] << 8)) ^ session.codierung) );
        }
        return buffer.toString();
    }

    /**
     * Read a string array from client
     * 
     * @return string array
     * @throws IOException if an i/o error occurs
     */
    private String[] readStringArray() throws IOException {
        int len = readInt();
        if( len == -1 )
            return null;
        if( len < 0 )
            throw new IOException( "Invalid array length: " + len );
        String[] ret = new String[Math.min( len, PUFFER_LENGTH )];
        for( int i = 0; i < len; i++ ) {
            if( i == ret.length )
                ret = Arrays.copyOf( ret, (int)Math.min( len, 2L * ret.length ) );
            ret[i] = readString();
        }
        return ret;
    }

    /**
     * Read and update data form client
     * 
     * @param rs ResultSet to read data from client
     * @param insertRow true= insert row, else update row
     * @throws SQLException if an sql error occurs
     * @throws IOException if an i/o error occurs
     */
    private void readUpdates( ResultSet rs, boolean insertRow ) throws SQLException, IOException {
        int pos;
        int colidx;

        ResultSetMetaData rsmd = rs.getMetaData();
        int flds = rsmd.getColumnCount();
        if( insertRow ) {
            rs.moveToInsertRow();
        }

        for( colidx = 1; colidx <= flds; colidx++ ) {
            switch( pos = readByte() ) { // Data Typ
            case ( -2 ):// Data ignor
                break;
            case ( -1 ):// unknown
                rs.updateObject( colidx, null );
                break;
            case ( 10 ):// int
                rs.updateInt( colidx, readInt() );
                break;
            case ( 22 ):// boolean
                rs.updateBoolean( colidx, readBoolean() );
                break;
            case ( 18 ):// date
                rs.updateDate( colidx, new Date( readLong() ) );
                break;
            case ( 15 ):// double
                rs.updateDouble( colidx, readDouble() );
                break;
            case ( 14 ):// float
                rs.updateFloat( colidx, readFloat() );
                break;
            case ( 11 ):// byte
                rs.updateByte( colidx, readByte() );
                break;
            case ( 12 ):// short
                rs.updateShort( colidx, (short)readShort() );
                break;
            case ( 13 ):// long
                rs.updateLong( colidx, readLong() );
                break;
            case ( 23 ):// null
                rs.updateNull( colidx );
                break;
            case ( 16 ):// BigDecimal
                rs.updateBigDecimal( colidx, readBigDecimal() );
                break;
            case ( 17 ):// String
            case ( 30 ):// new: ID String data
                rs.updateString( colidx, readString() );
                break;
            case ( 25 ):// Clob
                rs.updateString( colidx, readString() );
                break;
            case ( 24 ):// Blob
                /* set a parameter to a lob value */
                rs.updateBytes( colidx, readByteArray() );
                break;
            case ( 20 ):// timestamp
                rs.updateTimestamp( colidx, new Timestamp( readLong() ) );
                break;
            case ( 19 ):// time
                rs.updateTime( colidx, new Time( readLong() ) );
                break;
            case ( 21 ):// byte[]
                rs.updateBytes( colidx, readByteArray() );
                break;
            case ( 26 ):// ascii
                byte[] buffer = readByteArray();
                InputStream is = new ByteArrayInputStream( buffer );
                rs.updateAsciiStream( colidx, is, buffer.length );
                break;
            case ( 27 ):// binary
                buffer = readByteArray();
                is = new ByteArrayInputStream( buffer );
                rs.updateBinaryStream( colidx, is, buffer.length );
                break;
            default:
                throw new IOException( "Invalid protocol data type:" + pos );
            }
        }
    }

    /**
     * The main loop of one connection, called from thread pool
     */
    public void run() {
        int idx = 0;
        int objIdx;
        int fkt;
        boolean firstRun = true; // the first read uses a short timeout
        try {
            for( ;; ) {
                // SessionLocal for Proxy mode
                SessionLocal.allRemoveThreadFromSession();
                lastPacketToRead = true; // ein Paket soll nun gelesen werden (Danach in die Response warten)
                socket.setSoTimeout( firstRun ? 10000 : srv.timeout ); // if configured, set a timeout for read operations to reap inactive
                // connections
                // -> ***** wait for client command ***
                firstRun = false;

                // Wait for incomed query (wait until a paket was send)
                readPuffer();

                // a incomed query
                idx = readInt();

                // if an zero index occurs. then open a new session at server, necessary connection creation
                if( idx == 0 ) {
                    login();
                    continue;
                }
                // old connection;
                session = (Session)JJServer.session_table.get( idx );

                if( session == null ) {
                    String err = "[JJServer] Session ID " + idx + " not available.";
                    srv.warning( err );
                    throw new IOException( err );
                }
                if( srv.isDebug() )
                    srv.debug( "Request from Session ID " + idx );

                lastSQL = null;
                // Find the object
                try {
                    /* get query */
                    initWrite(); // Prepare write paket;
                    do {
                        objIdx = readInt(); // get object index
                        fkt = readShort(); // get function
                        if( srv.isDebug() )
                            srv.debug( "Object:" + objIdx + " " + fkt );

                        if( fkt != -1 ) {
                            Object ref = session.jj_table.get( objIdx );
                            if( ref == null ) { // Table null-Werte
                                switch( fkt ) {
                                case ( 111 ): // isClosed must return TRUE
                                    writeBoolean( true );
                                    break;
                                case ( 505 ): // close
                                    readInt(); // nothing do
                                    break;
                                case ( 404 ): // Statement Close
                                    break;
                                default:
                                    String data = "\nPuffer:" + in_puffer_size + " " + idxRead + "\n";
                                    for( int i = 0; i < in_puffer_size; i++ ) {
                                        data += Integer.toHexString( pufferRead[i] & 0xFF ) + " ";
                                    }
                                    throw new SQLException( "[JJServer] Required object " + objIdx + " is closed for function: " + fkt
                                            + " of Session " + idx + ". " + data, "IM007" );
                                }
                            } else { // Normal Request
                                executeFkt( ref, fkt, objIdx );
                            }
                        }
                    } while( available() >= 6 || !lastPacketToRead ); // send a result!
                    // all read data performed for one session request
                    pufferWrite[2] = 0; // there is no error
                    send( true ); // flush the last result package
                    session.current_cmd = null;
                } catch( SQLException e ) {
                    srv.warning( "Last SQL: '" + srv.getQueryTracker().get( lastSQL ) + "'" + "  running time: " + runningTime + " ms" );
                    srv.warning( e );
                    initWrite(); // prepare write data;
                    pufferWrite[2] = 1; // Error code by exception
                    writeString( e.getMessage() );
                    writeString( e.getSQLState() );
                    send( true ); // clear all connected data on the client
                }
                catch ( RuntimeException e )
                {
                  srv.warning(e);
                  initWrite(); // prepare write data;
                  pufferWrite[2] = 1; // fehler code by exeption
                  writeString( srv.errorToString(e));
                  writeString( "01000" );
                  send(true); // clear all connected data on the client
                }
                if( doClosing ) {
                    session.close("Connection.close()");
                    if( !session.isProxyConnection ) {
                        closeSocket();
                        return;
                    }
                    doClosing = false;
                }
                // Proxy: Reset some important parameters. We can now serve other sessions after we have
                // stored the current time. This is used for timeouts.
                session.lastRequestTime = System.currentTimeMillis(); // zeitstempel zur Ausleihe von Session
                if( session.isProxyConnection ) {
                    session = null;
                    idx = 0;
                }
            }
        } catch( Throwable e ) {
            if( e instanceof IOException && !(e instanceof InterruptedIOException) ) {
                if( e.getMessage() == CLOSED_BY_CLIENT ) { // Connection closd Normal
                    srv.debug( e );
                } else {
                    srv.warning( e );
                }
                closeSocket();
                return;
            }
            // Send Error beschreibung to Client (all exceptions)
            String err;
            if( e instanceof IOException ) {
                err = "[JJServer] An error has occurred on Session " + idx + " connect to " + getClientHostNameDebug() + ":\n"
                        + srv.errorToString( e );
            } else {
                err = "[JJServer] An error has occurred:\n" + srv.errorToString( e ) + "\n\tSession " + idx + " to "
                        + getClientHostNameDebug() + " will be closed.";
                if( session != null ) {
                    session.close( srv.errorToString( e ) );
                }
            }
            try {
                srv.warning( err );
                if( session != null ) {
                    // Wenn die Session noch offen ist, muss ein Antwortpaket an den Client gesendet werden
                    initWrite();
                    pufferWrite[2] = 1; // fehler by exception
                    writeString( err );
                    writeString( "08S01" ); // SQL-STATE for Low HangUp
                    send( true ); // schreibe exeption an den client
                }
            } catch( Exception e1 ) {
            };
            closeSocket();
        }
    }

    /**
     * Send a package back to the client.
     * 
     * @param bool true if this is the last package of the response
     * @throws IOException if an i/o error occurs
     */
    private void send( boolean bool ) throws IOException {
        int idxWriteM1 = idxWrite;
        idxWrite = 0;
        writeShort( bool ? idxWriteM1 : (0x8000 | idxWriteM1) );

        out.write( pufferWrite, 0, idxWriteM1 );
        out.flush();
        initWrite();
        pufferWrite[2] = 0; // no error
        packets++;
    }

    /**
     * write a BigDecimal for Client
     * 
     * @param bd the value
     * @throws IOException if an i/o error occurs
     */
    private void writeBigDecimal( BigDecimal bd ) throws IOException {
        int scale = bd.scale();
        writeInt( scale );
        writeByteArray( bd.movePointRight( scale ).toBigInteger().toByteArray() );
    }

    /**
     * write a boolean for Client
     * 
     * @param bool the value
     * @throws IOException if an i/o error occurs
     */
    private void writeBoolean( boolean bool ) throws IOException {
        if( idxWrite + 1 > PUFFER_LENGTH )
            send( false ); // send the filled puffer first
        pufferWrite[idxWrite++] = (bool ? (byte)1 : (byte)0);
    }

    /**
     * write a byte for Client
     * 
     * @param b the value
     * @throws IOException if an i/o error occurs
     */
    private void writeByte( byte b ) throws IOException {
        // byte
        if( idxWrite + 1 > PUFFER_LENGTH )
            send( false ); // send the filled puffer first
        pufferWrite[idxWrite++] = b;
    }

    /**
     * write a byte array for Client
     * 
     * @param bytes the value
     * @throws IOException if an i/o error occurs
     */
    private void writeByteArray( byte[] bytes ) throws IOException {
        if( bytes == null ) {
            writeInt( -1 );
            return;
        }
        int offset = 0;
        int len = bytes.length;
        writeInt( len );
        int max = PUFFER_LENGTH - idxWrite;
        while( offset < len ) {
            if( max > len - offset )
                max = len - offset;
            System.arraycopy( bytes, offset, pufferWrite, idxWrite, max );
            offset += max;
            idxWrite += max;
            if( idxWrite >= PUFFER_LENGTH ) {
                send( false );
                max = PUFFER_LENGTH - idxWrite;
            }
        }
    }

    /**
     * write a double for Client
     * 
     * @param d the value
     * @throws IOException if an i/o error occurs
     */
    private void writeDouble( double d ) throws IOException {
        writeLong( Double.doubleToLongBits( d ) );
    }

    /**
     * write a float for Client
     * 
     * @param f the value
     * @throws IOException if an i/o error occurs
     */
    private void writeFloat( float f ) throws IOException {
        writeInt( Float.floatToIntBits( f ) );
    }

    /**
     * Write an integer to client
     * 
     * @param i data
     * @throws IOException if an i/o error occurs
     */
    private void writeInt( int i ) throws IOException {
        // int
        if( idxWrite + 4 > PUFFER_LENGTH )
            send( false ); // send the filled puffer first
        pufferWrite[idxWrite++] = (byte)i;
        pufferWrite[idxWrite++] = (byte)(i >> 8);
        pufferWrite[idxWrite++] = (byte)(i >> 16);
        pufferWrite[idxWrite++] = (byte)(i >> 24);
    }

    /**
     * Write an integer array to client
     * 
     * @param i array
     * @param offset Offset in array
     * @param len end index (exclusive)
     * @throws IOException if an i/o error occurs
     */
    private void writeIntArray( int[] i, int offset, int len ) throws IOException {
        if( i == null ) {
            writeInt( -1 );
            return;
        }
        writeInt( len - offset );
        for( int j = offset; j < len; j++ )
            writeInt( i[j] );
    }

    /**
     * write a long for Client
     * 
     * @param l the value
     * @throws IOException if an i/o error occurs
     */
    private void writeLong( long l ) throws IOException {
        // long
        if( idxWrite + 8 > PUFFER_LENGTH )
            send( false ); // send the filled puffer first
        pufferWrite[idxWrite++] = (byte)l;
        pufferWrite[idxWrite++] = (byte)(l >> 8);
        pufferWrite[idxWrite++] = (byte)(l >> 16);
        pufferWrite[idxWrite++] = (byte)(l >> 24);
        pufferWrite[idxWrite++] = (byte)(l >> 32);
        pufferWrite[idxWrite++] = (byte)(l >> 40);
        pufferWrite[idxWrite++] = (byte)(l >> 48);
        pufferWrite[idxWrite++] = (byte)(l >> 56);
    }

    /**
     * write a object for Client
     * BigInteger values are sent as long.
     * 
     * @param obj the value
     * @throws IOException if an i/o error occurs
     * @throws SQLException if an sql error occurs
     */
    private void writeObject( Object obj ) throws SQLException, IOException {
        if( obj == null ) {
            writeByte( (byte)-1 );
            return;
        } else if( obj instanceof Integer ) {
            writeByte( (byte)10 );
            writeInt( ((Integer)obj).intValue() );
            return;
        } else if( obj instanceof Byte ) {
            writeByte( (byte)11 );
            writeByte( ((Byte)obj).byteValue() );
            return;
        } else if( obj instanceof Short ) {
            writeByte( (byte)12 );
            writeShort( ((Short)obj).shortValue() );
            return;
        } else if( obj instanceof Long || obj instanceof BigInteger ) {
            writeByte( (byte)13 );
            writeLong( ((Number)obj).longValue() );
            return;
        } else if( obj instanceof Float ) {
            writeByte( (byte)14 );
            writeFloat( ((Float)obj).floatValue() );
            return;
        } else if( obj instanceof Double ) {
            writeByte( (byte)15 );
            writeDouble( ((Double)obj).doubleValue() );
            return;
        } else if( obj instanceof BigDecimal ) {
            writeByte( (byte)16 );
            writeBigDecimal( (BigDecimal)obj );
            return;
        } else if( obj instanceof String ) {
            writeByte( (byte)17 );
            writeString( (String)obj );
            return;
        } else if( obj instanceof Date ) {
            writeByte( (byte)18 );
            writeLong( ((Date)obj).getTime() );
            return;
        } else if( obj instanceof Time ) {
            writeByte( (byte)19 );
            writeLong( ((Time)obj).getTime() );
            return;
        } else if( obj instanceof java.util.Date ) {
            writeByte( (byte)20 );
            writeLong( ((java.util.Date)obj).getTime() );
            return;
        } else if( obj instanceof byte[] ) {
            writeByte( (byte)21 );
            writeByteArray( (byte[])obj );
            return;
        } else if( obj instanceof Boolean ) {
            writeByte( (byte)22 );
            writeBoolean( ((Boolean)obj).booleanValue() );
            return;
      /**
       * Please see the documentation for the property "lobtostream".
       */
        } else if( obj instanceof Blob ) {
            if( srv.isLobToStream() ) {
                int len = (int)(((Blob)obj).length());
                byte[] ba = ((Blob)obj).getBytes( 1, len );
                writeByte( (byte)21 ); // "byte[]"
                writeByteArray( ba );
            } else {
                writeByte( (byte)24 ); // "Blob"
                writeInt( session.jj_table.put( obj ) ); // register the lob in the session object table
                writeLong( ((Blob)obj).length() );
            }
            return;
      /**
       * Please see the documentation for the property "lobtostream".
       */
        } else if( obj instanceof Clob ) {
            if( srv.isLobToStream() ) {
                int len = (int)((Clob)obj).length();
                String clob = ((Clob)obj).getSubString( 1, len );
                writeByte( (byte)17 ); // "String"
                writeString( clob );
            } else {
                writeByte( (byte)25 ); // "Clob"
                writeInt( session.jj_table.put( obj ) ); // register the lob in the session object table
                writeLong( ((Clob)obj).length() );
            }
            return;
        }
        throw new SQLException( "[JJServer] Unknown object of type: " + obj.getClass().getName() + ".", "S1004" );
    }

    /**
     * Write OUT parameters to client
     * 
     * @param out Description of the parameters
     * @param cst CallableStatement to read data from
     * @throws SQLException if an sql error occurs
     * @throws IOException if an i/o error occurs
     */
    private void writeOutParameters( int[][] out, CallableStatement cst ) throws SQLException, IOException {
        boolean def = false;
        int n;
        float f;
        double d;
        short s;
        BigDecimal bd;
        byte b;
        long l;
        String str;
        java.util.Date date;
        byte[] arr;
        int num = out.length;
        for( int j = 1; j <= num; j++ ) {
            if( out[j - 1][0] != 0 ) { // OUT Parameter
                switch( out[j - 1][1] ) {
                case ( 4 ):
                    n = cst.getInt( j );
                    if( cst.wasNull() ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeInt( n );
                    }
                    break;
                case ( 7 ):
                    f = cst.getFloat( j );
                    if( cst.wasNull() ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeFloat( f );
                    }
                    break;
                case ( 6 ):
                case ( 8 ):
                    d = cst.getDouble( j );
                    if( cst.wasNull() ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeDouble( d );
                    }
                    break;
                case ( 5 ):
                    s = cst.getShort( j );
                    if( cst.wasNull() ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeShort( s );
                    }
                    break;
                case ( 2 ):
                case ( 3 ):
                    bd = cst.getBigDecimal( j );
                    if( bd == null ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeBigDecimal( bd );
                    }
                    break;
                case ( -6 ):
                    b = cst.getByte( j );
                    if( cst.wasNull() ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeByte( b );
                    }
                    break;
                case ( -5 ):
                    l = cst.getLong( j );
                    if( cst.wasNull() ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeLong( l );
                    }
                    break;
                case ( -7 ):
                    def = cst.getBoolean( j );
                    if( cst.wasNull() ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeBoolean( def );
                    }
                    break;
                case ( 1 ):
                case ( 12 ):
                case ( -1 ):
                    str = cst.getString( j );
                    if( str == null ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeString( str );
                    }
                    break;
                case ( 91 ): // date
                    date = cst.getDate( j );
                    if( date == null ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeLong( date.getTime() );
                    }
                    break;
                case ( 92 ): // time
                    date = cst.getTime( j );
                    if( date == null ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeLong( date.getTime() );
                    }
                    break;
                case ( 93 ): // timestamp
                    date = cst.getTimestamp( j );
                    if( date == null ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeLong( date.getTime() );
                    }
                    break;
                case ( 2004 ):
                    Blob blob = cst.getBlob( j );
                    if( blob == null ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeInt( session.jj_table.put( blob ) ); // register the blob in the session object table
                        writeLong( blob.length() );
                    }
                    break;
                case ( 2005 ):
                    Clob clob = cst.getClob( j );
                    if( clob == null ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeInt( session.jj_table.put( clob ) ); // register the clob in the session object table
                        writeLong( clob.length() );
                    }
                    break;
                case ( -2 ):
                case ( -3 ):
                case ( -4 ):
                    arr = cst.getBytes( j );
                    if( arr == null ) {
                        writeByte( (byte)-1 );
                    } else {
                        writeByte( (byte)0 );
                        writeByteArray( arr );
                    }
                    break;
                default:
                    // OtherTypes:
                    writeByte( (byte)-1 );
                }
            }
        }
    }

    /**
     * Write all information of a ResultSet to client
     * 
     * @param rs current result set
     * @throws Exception Exception if an error occurs
     * @see #writeRSData
     */
    private void writeRS( ResultSet rs ) throws Exception {
        if( rs != null ) {
            writeInt( session.jj_table.put( rs ) );
            ResultSetMetaData rsmd = rs.getMetaData();
            int idx = session.jj_table.put( rsmd );
            writeInt( idx );

            int flds = rsmd.getColumnCount();
            writeInt( flds );

            for( int i = 1; i <= flds; i++ ) {
                writeString( rsmd.getColumnName( i ) );
                writeString( rsmd.getColumnLabel( i ) );
                int ct = rsmd.getColumnType( i );
        /**
         * Please see the documentation for the property "lobtostream".
         */
                if( srv.isLobToStream() ) {
                    switch( ct ) {
                    case Types.BLOB:
                        ct = -4; // LONGVARBINARY
                        break;
                    case Types.CLOB:
                        ct = -1; // LONGVARCHAR
                    }
                }
                writeInt( ct );
            }
            session.rsCount++;
        } else {
            writeInt( -1 );
        }
    }

    /**
     * Write additional information of a ResultSet to client
     * 
     * @param rsmd a current ResultSet
     * @param fkt the client section
     * @throws SQLException if an sql error occurs
     * @throws IOException if an i/o error occurs
     * @see #writeRS
     */
    private void writeRSData( ResultSetMetaData rsmd, int fkt ) throws SQLException, IOException {
        int flds = rsmd.getColumnCount();
        switch( fkt ) {
        case ( 703 ):// getPresicion
        case ( 708 ):// getScale
        case ( 709 ):// getDisplaySize
            for( int i = 1; i <= flds; i++ ) {
                writeInt( rsmd.getColumnDisplaySize( i ) );
                writeInt( rsmd.getPrecision( i ) );
                writeInt( rsmd.getScale( i ) );
            }
            break;
        case ( 707 ):// getColumnTypeName
        case ( 711 ):// getTableName
            for( int i = 1; i <= flds; i++ ) {
                writeString( rsmd.getColumnTypeName( i ) );
                writeString( rsmd.getTableName( i ) );
            }
            break;
        case ( 700 ):
        case ( 710 ): // getSchemaName
            for( int i = 1; i <= flds; i++ ) {
                writeString( rsmd.getCatalogName( i ) );
                writeString( rsmd.getSchemaName( i ) );
            }
            break;
        case ( 701 ): // getColumnClassName
            for( int i = 1; i <= flds; i++ ) {
                String colClass = null;
                try {
                    colClass = rsmd.getColumnClassName( i );
                } catch( Error e ) {
                    // getColumnClassName is not supported, send null
                }
                writeString( colClass );
            }
            break;
        case ( 712 ): // isAutoIncrement
        case ( 713 ): // isCaseSensitive
        case ( 714 ): // isCurrency
        case ( 715 ): // isDefinitelyWriteable
        case ( 716 ): // isNullable
        case ( 717 ): // isReadOnly
        case ( 718 ): // isSearchable
        case ( 719 ): // isSigned
        case ( 720 ): // isWritable
            for( int i = 1; i <= flds; i++ ) {
                writeBoolean( rsmd.isAutoIncrement( i ) );
                writeBoolean( rsmd.isCaseSensitive( i ) );
                writeBoolean( rsmd.isCurrency( i ) );
                writeBoolean( rsmd.isDefinitelyWritable( i ) );
                writeInt( rsmd.isNullable( i ) );
                writeBoolean( rsmd.isReadOnly( i ) );
                writeBoolean( rsmd.isSearchable( i ) );
                writeBoolean( rsmd.isSigned( i ) );
                writeBoolean( rsmd.isWritable( i ) );
            }
            break;
        default:
            throw new SQLException( "Unknown API Function " + fkt );
        }
    }

    /* --------------- row vector ---------------------- */

    /**
     * Write only one data row of a ResultSet to client
     * 
     * @param rs a current result
     * @throws SQLException if an sql error occurs
     * @throws IOException if an i/o error occurs
     */
    private void writeRow( ResultSet rs ) throws SQLException, IOException {
        ResultSetMetaData rmet = rs.getMetaData();
        int colCount = rmet.getColumnCount();
        Object obj;
        for( int colidx = 1; colidx <= colCount; colidx++ ) { // index starts 1 WHY? SQL ...
            if( rmet.getColumnType( colidx ) == Types.TIMESTAMP ) {
                obj = rs.getTimestamp( colidx ); // timestamp columns are read with getTimestamp
            } else {
                obj = rs.getObject( colidx );
            }
            writeObject( obj );
        }
    }

    /**
     * Write a set of Data row of a ResultSet to client. Format: "boolean(availease)-row-byte(RespondTags)"
     * 
     * @param available true, if this row is available
     * @param rs a current result
     * @throws SQLException if an sql error occurs
     * @throws IOException if an i/o error occurs
     */
    private void writeRow( boolean available, ResultSet rs ) throws SQLException, IOException {
        writeBoolean( available ); // row found
        if( available ) {
            writeInt( rs.getRow() );
            writeRow( rs );
        }
    }

    /**
     * Write a lot of data rows of a ResultSet to client. Format: "boolean(availabe)-row-byte(RespondTags)-.."-byte(availabe:false)
     * 
     * @param rs a current result
     * @throws SQLException if an sql error occurs
     * @throws IOException if an i/o error occurs
     */
    private void writeRowsNext( ResultSet rs ) throws SQLException, IOException {
        boolean available;
        packets = 0;
        while( packets < 10 ) {
            available = rs.next();
            writeBoolean( available ); // row found
            if( !available ) {
                return;// no row, easy return
            }
            writeRow( rs );
        }
        writeByte( (byte)2 ); // more packages WILL be send
    }

    /**
     * Write a special short value on a simple package
     * 
     * @param i the pcake
     * @throws IOException if an i/o error occurs
     */
    private void writeShort( int i ) throws IOException {
        // short
        if( idxWrite + 2 > PUFFER_LENGTH )
            send( false ); // send the filled puffer first
        pufferWrite[idxWrite++] = (byte)i;
        pufferWrite[idxWrite++] = (byte)(i >> 8);
    }

    /**
     * Write a String to the client in a secific chared charset
     * 
     * @param str the pcake
     * @throws IOException if an i/o error occurs
     */
    private void writeString( String str ) throws IOException {
        if( str == null ) {
            writeInt( -1 );
            return;
        }
        int len = str.length();
        writeInt( len );
        int idx = 0;
        int ch;
        while( idx < len ) {
            if( idxWrite + 2 > PUFFER_LENGTH )
                send( false ); // send the filled puffer first
            ch = (str.charAt( idx++ ) ^ session.codierung);
            pufferWrite[idxWrite++] = (byte)ch;
            pufferWrite[idxWrite++] = (byte)(ch >> 8);
        }
    }
}
