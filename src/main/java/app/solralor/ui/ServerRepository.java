package app.solralor.ui;

import java.util.List;

/**
 * query takes SQL plus a parameter list for the given server and may throw any exception.
 */
public interface ServerRepository {
    void close();

    List query(ServerConfig serverConfig, String sql, List params) throws Exception;
}
