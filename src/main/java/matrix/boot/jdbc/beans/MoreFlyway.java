/*
 * Holds Flyway instances keyed by data source configuration key, with lookups by key, for the
 * whole map, or for all instances; the given map is stored and returned without copying.
 */
package matrix.boot.jdbc.beans;

import java.util.Collection;
import java.util.Map;

import org.flywaydb.core.Flyway;

public class MoreFlyway {

    /** Key为flyway对应的conf数据源配置的key，Value为对应的Flyway实例 */
    private final Map<String, Flyway> flywayMap;

    public MoreFlyway(Map<String, Flyway> flywayMap) {

        this.flywayMap = flywayMap;
    }

    public Map<String, Flyway> getFlywayMap() {
        return flywayMap;
    }

    public Flyway getFlyway(String key) {
        return flywayMap.get(key);
    }

    public Collection<Flyway> getFlywayList() {
        // Returns the map's live values view, not a snapshot.
        return flywayMap.values();
    }
}
