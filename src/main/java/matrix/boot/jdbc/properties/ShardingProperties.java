/*
 * Holds the sharding settings that Spring Boot binds from properties under matrix.jdbc.sharding,
 * as a tree of plain data classes with no behaviour of their own. The root carries global switches
 * plus a ShardingRule and a MasterSlaveRule. A ShardingRule maps names to Table entries, and each
 * Table, like the rule's defaults, points to ShardingStrategy and KeyGeneratorStrategy nodes.
 * Lombok generates getters, setters, equals, hashCode and toString, and the chained setters return
 * the object itself, so several values can be set in one expression.
 */
package matrix.boot.jdbc.properties;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.Data;
import lombok.experimental.Accessors;
import matrix.boot.jdbc.enums.ShardingType;

import org.apache.shardingsphere.api.sharding.complex.ComplexKeysShardingAlgorithm;
import org.apache.shardingsphere.api.sharding.hint.HintShardingAlgorithm;
import org.apache.shardingsphere.api.sharding.standard.PreciseShardingAlgorithm;
import org.apache.shardingsphere.api.sharding.standard.RangeShardingAlgorithm;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "matrix.jdbc.sharding")
@Accessors(chain = true)
public class ShardingProperties implements Serializable {
    /**
     * Defaults to the code of ShardingType.Sharding, so sharding mode is selected when no type is
     * configured.
     */
    private String type = ShardingType.Sharding.getCode();
    private boolean showSql = false;
    /**
     * Stays null unless a value is bound.
     */
    private Integer executorSize = null;
    private ShardingRule shardingRule;
    private MasterSlaveRule masterSlaveRule;

    @Data
    @Accessors(chain = true)
    public static class Table implements Serializable {
        private String actualDataNodes;
        private ShardingStrategy databaseShardingStrategy;
        private ShardingStrategy tableShardingStrategy;
        private KeyGeneratorStrategy keyGeneratorStrategy;
    }

    @Data
    @Accessors(chain = true)
    public static class ShardingStrategy implements Serializable {
        private StandardStrategy standard;
        private ComplexStrategy complex;
        private InlineStrategy inline;
        private HintStrategy hint;
    }

    @Data
    @Accessors(chain = true)
    public static class StandardStrategy implements Serializable {
        private String shardingColumn;
        /**
         * Bound from a class name in configuration. The precise and range algorithms are set
         * separately, so either one may be null.
         */
        private Class<? extends PreciseShardingAlgorithm<? extends Comparable<?>>> preciseAlgorithmClass;
        private Class<? extends RangeShardingAlgorithm<? extends Comparable<?>>> rangeAlgorithmClass;
    }

    @Data
    @Accessors(chain = true)
    public static class ComplexStrategy implements Serializable {
        private String shardingColumn;
        private Class<? extends ComplexKeysShardingAlgorithm<? extends Comparable<?>>> algorithmClass;
    }

    @Data
    @Accessors(chain = true)
    public static class InlineStrategy implements Serializable {
        private String shardingColumn;
        private String algorithmExpression;
    }

    @Data
    @Accessors(chain = true)
    public static class HintStrategy implements Serializable {
        private Class<? extends HintShardingAlgorithm<? extends Comparable<?>>> algorithmClass;
    }

    @Data
    @Accessors(chain = true)
    public static class KeyGeneratorStrategy implements Serializable {
        private String column;
        private String type;
        /**
         * Holds free-form key/value settings for the generator type.
         */
        private Properties props;
    }

    @Data
    @Accessors(chain = true)
    @ConfigurationProperties(prefix = "matrix.jdbc.sharding.sharding-rule")
    public static class ShardingRule implements Serializable {
        /**
         * The map keys come from the property names that sit under tables.
         */
        private Map<String, Table> tables;
        private ShardingStrategy defaultDatabaseStrategy;
        private ShardingStrategy defaultTableStrategy;
        private KeyGeneratorStrategy defaultKeyGeneratorStrategy;
        private List<String> bindingTables;
        private List<String> broadcastTables;
    }

    @Data
    @Accessors(chain = true)
    @ConfigurationProperties(prefix = "matrix.jdbc.sharding.master-slave-rule")
    public static class MasterSlaveRule implements Serializable {
        private String loadBalanceAlgorithmType;
    }
}
