package srv;

import java.sql.Connection;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

/**
 * Registers a {@link LabelsCommand} under a command name: it answers the labels of the fields.
 */
public class LabelsCommandFactory extends JavaCommandFactory {

    private final String sql;

    private final String[] columns;

    /**
     * @param sql the statement of the installation's labels, with one parameter
     * @param columns the column names of its answer
     */
    public LabelsCommandFactory( String sql, String... columns ) {
        this.sql = sql;
        this.columns = columns;
    }

    @Override
    public JavaCommand prepareCommand( Connection con ) {
        return new LabelsCommand( con, sql, columns );
    }
}
