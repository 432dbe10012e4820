package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Factory
 * pseudo username COMMAND
 */
public class PseudoUsernameCommandFactory extends JavaCommandFactory {

  private String sql;

  public static final String ID_COLUMN = "UserID";

  public PseudoUsernameCommandFactory(String sql) {
    this.sql = sql;
  }

  /**
   * overridden method
   * 
   * @param conn conn
   * @return the command wrapping the prepared statement
   * @throws SQLException SQLException
   */
  @Override
  public JavaCommand prepareCommand(final Connection conn) throws SQLException {
    // Each call prepares a new statement from the SQL given to the constructor and hands it to the
    // returned command.
    PreparedStatement ps = conn.prepareStatement(sql);
    return new PseudoUserNameCommand(ps);
  }

  /**
   * overridden method
   *
   * @param conn conn
   * @param rsType rsType
   * @param rsConcur rsConcur
   * @return the command wrapping the prepared statement
   * @throws SQLException SQLException
   */
  @Override
  public JavaCommand prepareCommand(final Connection conn, final int rsType, final int rsConcur) throws SQLException {
    // Same as the one-argument form, but passes the caller's result set type and concurrency on to
    // the driver.
    PreparedStatement ps = conn.prepareStatement(sql, rsType, rsConcur);
    return new PseudoUserNameCommand(ps);
  }
}
