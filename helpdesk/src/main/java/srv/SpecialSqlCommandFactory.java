package srv;

import java.sql.Connection;
import java.sql.SQLException;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers a named query whose text the server completes before it runs (placeholders such as %where%): each
 * prepared command is a {@link SpecialSqlCommand} with the settings given here.
 */
public class SpecialSqlCommandFactory extends JavaCommandFactory {

    private final String commandName;

    private final String query;

    private final boolean isSearch;

    private final int intParamCount;

    private final boolean pseudoUsername;

    /**
     * @param commandName the name of the command
     * @param query the text of the query
     * @param isSearch whether the command is a search
     * @param intParamCount the count of int parameters, 0 for named parameters
     */
    public SpecialSqlCommandFactory( String commandName, String query, boolean isSearch, int intParamCount ) {
        this( commandName, query, isSearch, intParamCount, false );
    }

    /**
     * @param commandName the name of the command
     * @param query the text of the query
     * @param isSearch whether the command is a search
     * @param intParamCount the count of int parameters, 0 for named parameters
     * @param pseudoUsername whether the user column is replaced by a pseudo name
     */
    public SpecialSqlCommandFactory( String commandName, String query, boolean isSearch, int intParamCount, boolean pseudoUsername ) {
        this.commandName = commandName;
        this.query = query;
        this.isSearch = isSearch;
        this.intParamCount = intParamCount;
        this.pseudoUsername = pseudoUsername;
    }

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException {
        return new SpecialSqlCommand( con, commandName, query, isSearch, intParamCount, pseudoUsername );
    }

    @Override
    public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException {
        return new SpecialSqlCommand( con, commandName, query, rsType, rsConcur, isSearch, intParamCount, pseudoUsername );
    }
}
