/*
 * Keeps the agent's settings as text in one H2 table, where each value sits under a bucket and a
 * key, through a single shared connection held by the singleton. start must run before get or put;
 * until then, and after stop, connection() throws a GppException with DB_CONNECTION_ERROR. Every
 * public method is synchronized on the same instance, so put's check-then-write is not interleaved
 * with other calls on it. Each SQL failure becomes a GppException whose AgentError code names the
 * operation that failed.
 */
package br.com.ixvarix.printerproxy.agent.db;

import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.agent.AgentBootstrap;
import br.com.ixvarix.printerproxy.agent.AgentError;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Banco H2 embarcado do GPP-Agent: uma tabela chave-valor separada por "bucket".
 */
public final class Database {

  private static final Logger logger = LoggerFactory.getLogger(Database.class);

  private static final Database INSTANCE = new Database();

  private Connection connection;

  private Database() {
  }

  public static Database getInstance() {
    return INSTANCE;
  }

  /**
   * Abre o banco. Pasta nula: {@code <work dir>/data}; nome nulo: {@code gpp}. AUTO_SERVER deixa
   * um segundo agente da mesma máquina usar o mesmo arquivo, por um servidor só no loopback.
   */
  public synchronized void start(String dir, String name) {
    // Set before the connection is opened so that H2 reads it when it starts the AUTO_SERVER
    // listener.
    System.setProperty("h2.bindAddress", "127.0.0.1");
    Path folder = dir != null ? Paths.get(dir) : Paths.get(AgentBootstrap.APP_WORK_DIR, "data");
    // Example: with dir and name both null, the URL is
    // jdbc:h2:file:<APP_WORK_DIR>/data/gpp;AUTO_SERVER=TRUE.
    String url = "jdbc:h2:file:" + folder.resolve(name != null ? name : "gpp") + ";AUTO_SERVER=TRUE";
    try {
      connection = DriverManager.getConnection(url, "sa", "");
      try (Statement st = connection.createStatement()) {
        // The composite primary key allows at most one row per bucket and key. IF NOT EXISTS keeps
        // the existing rows when the agent starts again.
        st.execute("CREATE TABLE IF NOT EXISTS KEY_VALUE (BUCKET VARCHAR(100) NOT NULL, KV_KEY VARCHAR(255) NOT NULL,"
            + " KV_VALUE CLOB, PRIMARY KEY (BUCKET, KV_KEY))");
      }
      logger.info("Banco de dados em {}", folder);
    } catch (SQLException e) {
      // The SQL vendor error code and message are passed, in that order, as the two message
      // arguments.
      throw new GppException(AgentError.DB_CONNECTION_ERROR, e, e.getErrorCode(), e.getMessage());
    }
  }

  /**
   * A failed close is only logged. The field is cleared anyway, so later calls fail in
   * connection() and start can open the database again.
   */
  public synchronized void stop() {
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException e) {
        logger.warn("Erro ao fechar o banco de dados: {}", e.getMessage());
      }
      connection = null;
    }
  }

  /** Valor da chave no bucket, ou null se ausente. */
  public synchronized String get(String bucket, String key) {
    try (PreparedStatement ps = connection().prepareStatement("SELECT KV_VALUE FROM KEY_VALUE WHERE BUCKET = ? AND KV_KEY = ?")) {
      ps.setString(1, bucket);
      ps.setString(2, key);
      try (ResultSet rs = ps.executeQuery()) {
        // The primary key leaves at most one row. A stored SQL NULL also gives null, the same as a
        // missing key.
        return rs.next() ? rs.getString(1) : null;
      }
    } catch (SQLException e) {
      throw new GppException(AgentError.DB_KEYVALUE_READ, e, bucket, key);
    }
  }

  /** Insere a chave quando ausente; senão atualiza o valor. */
  public synchronized void put(String bucket, String key, String value) {
    // A key whose stored value is null reads as absent here, so such a key takes the INSERT
    // branch.
    boolean exists = get(bucket, key) != null;
    // Both statements list their parameters as value, bucket, key, so the same three setString
    // calls below serve either one.
    String sql = exists ? "UPDATE KEY_VALUE SET KV_VALUE = ? WHERE BUCKET = ? AND KV_KEY = ?"
        : "INSERT INTO KEY_VALUE (KV_VALUE, BUCKET, KV_KEY) VALUES (?, ?, ?)";
    try (PreparedStatement ps = connection().prepareStatement(sql)) {
      ps.setString(1, value);
      ps.setString(2, bucket);
      ps.setString(3, key);
      ps.executeUpdate();
    } catch (SQLException e) {
      throw new GppException(exists ? AgentError.DB_KEYVALUE_UPDATE : AgentError.DB_KEYVALUE_INSERT, e, bucket, key);
    }
  }

  private Connection connection() {
    if (connection == null) {
      throw new GppException(AgentError.DB_CONNECTION_ERROR, -1, "banco de dados não iniciado");
    }
    return connection;
  }
}
