/*
 * Contract for running a parameterised SQL query against a given server and for closing the
 * repository.
 */
package app.solralor.ui;

import java.util.List;
import java.util.Map;

public interface ServerRepository {
    void close();

    List<Map<String, Object>> query(ServerConnection serverConfig, String sql, List<Object> params) throws Exception;
}
