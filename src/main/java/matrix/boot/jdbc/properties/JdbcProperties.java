/*
 * Binds matrix.jdbc settings: the pool kind as a DataSourceType code, pool sizes, named databases
 * and sharding options.
 */
package matrix.boot.jdbc.properties;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import matrix.boot.jdbc.enums.DataSourceType;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "matrix.jdbc")
public class JdbcProperties implements Serializable {
    /**
     * Stored as the code string "Druid" and resolved through DataSourceType.getByCode, where an
     * unmatched value gives null.
     */
    private String dataSourceType = DataSourceType.DRUID.getCode();
    private int maxActivePoolSize = 10;
    private int minIdlePoolSize = 1;
    private int initialPoolSize = 1;
    /** 按配置顺序绑定，第一个启用的数据源为Master数据源 */
    private Map<String, DB> dbList;
    private ShardingProperties sharding;

    @Data
    public static class DB implements Serializable {
        /**
         * Defaults to true, so a database entry without an enabled setting is active.
         */
        private boolean enabled = true;
        private String driverClass;
        private String url;
        private String username;
        private String password;
        private String testQuery;
        /** Flyway的locations，如classpath:db/migration/ds0，为空时该数据源不做迁移 */
        private String flywayLocations;
    }
}
