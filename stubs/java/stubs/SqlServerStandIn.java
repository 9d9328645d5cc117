// Stand-in for the company's SQL Server: a JDBC driver over H2 in MODE=MSSQLServer.
// db.driver=stubs.SqlServerStandIn, db.url=jdbc:sqlserver-standin:<H2 database, e.g. ./data/dte or mem:x>.
// It adds only what H2 lacks: "INSERT ... SELECT @@IDENTITY" in one statement returns the new key.
package stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class SqlServerStandIn implements Driver {
  static final String PREFIX = "jdbc:sqlserver-standin:";
  static final String IDENTITY = "SELECT @@IDENTITY";

  static {
    try {
      DriverManager.registerDriver(new SqlServerStandIn());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    String db = url.substring(PREFIX.length());
    String h2 = "jdbc:h2:" + db + ";MODE=MSSQLServer" + (db.startsWith("mem:") ? ";DB_CLOSE_DELAY=-1" : ";AUTO_SERVER=TRUE");
    Connection con = DriverManager.getConnection(h2, info);
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class},
        (proxy, m, args) -> {
          // Only the one-argument prepareStatement is checked for a trailing SELECT @@IDENTITY, in
          // any letter case; other overloads and plain Statement objects pass the SQL to H2
          // unchanged.
          if (m.getName().equals("prepareStatement") && args.length == 1) {
            String sql = ((String) args[0]).trim();
            if (sql.toUpperCase().endsWith(IDENTITY)) {
              PreparedStatement ps = con.prepareStatement(sql.substring(0, sql.length() - IDENTITY.length()),
                  Statement.RETURN_GENERATED_KEYS);
              return identity(ps);
            }
          }
          return call(m, con, args);
        });
  }

  /** executeQuery corre el INSERT y devuelve la llave generada. */
  static PreparedStatement identity(PreparedStatement ps) {
    return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(),
        new Class[] {PreparedStatement.class}, (proxy, m, args) -> {
          // Only the no-argument executeQuery runs the INSERT and returns the generated keys;
          // execute and executeUpdate run only the INSERT.
          if (m.getName().equals("executeQuery") && args == null) {
            ps.executeUpdate();
            return ps.getGeneratedKeys();
          }
          return call(m, ps, args);
        });
  }

  static Object call(Method m, Object target, Object[] args) throws Throwable {
    try {
      return m.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() {
    return Logger.getLogger("stubs");
  }
}
