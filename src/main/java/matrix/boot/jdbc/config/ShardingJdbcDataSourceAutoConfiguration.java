/*
 * Builds the ShardingSphere JDBC data source when matrix.jdbc is enabled with init type
 * ShardingJdbc. The sharding type picks which rule bean exists: master-slave, built from
 * MoreDataSource's data source map, or sharding, built from the bound sharding-rule properties.
 * The dataSource bean then wraps that same map with the matching factory, looking up the rule bean
 * by type and adding optional runtime properties. The private helpers turn property objects into
 * strategy and key generator configurations.
 */
package matrix.boot.jdbc.config;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;
import matrix.boot.common.exception.ServiceException;
import matrix.boot.common.utils.AssertUtil;
import matrix.boot.common.utils.ReflectUtil;
import matrix.boot.common.utils.StringUtil;
import matrix.boot.jdbc.beans.MoreDataSource;
import matrix.boot.jdbc.enums.ShardingType;
import matrix.boot.jdbc.properties.JdbcProperties;
import matrix.boot.jdbc.properties.ShardingProperties;

import org.apache.shardingsphere.api.config.masterslave.LoadBalanceStrategyConfiguration;
import org.apache.shardingsphere.api.config.masterslave.MasterSlaveRuleConfiguration;
import org.apache.shardingsphere.api.config.sharding.KeyGeneratorConfiguration;
import org.apache.shardingsphere.api.config.sharding.ShardingRuleConfiguration;
import org.apache.shardingsphere.api.config.sharding.TableRuleConfiguration;
import org.apache.shardingsphere.api.config.sharding.strategy.ComplexShardingStrategyConfiguration;
import org.apache.shardingsphere.api.config.sharding.strategy.HintShardingStrategyConfiguration;
import org.apache.shardingsphere.api.config.sharding.strategy.InlineShardingStrategyConfiguration;
import org.apache.shardingsphere.api.config.sharding.strategy.NoneShardingStrategyConfiguration;
import org.apache.shardingsphere.api.config.sharding.strategy.ShardingStrategyConfiguration;
import org.apache.shardingsphere.api.config.sharding.strategy.StandardShardingStrategyConfiguration;
import org.apache.shardingsphere.shardingjdbc.api.MasterSlaveDataSourceFactory;
import org.apache.shardingsphere.shardingjdbc.api.ShardingDataSourceFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.util.CollectionUtils;

/**
 * ShardingJdbc 数据源自动配置类
 */
@Slf4j
@EnableConfigurationProperties({
        JdbcProperties.class, ShardingProperties.class,
        ShardingProperties.ShardingRule.class, ShardingProperties.MasterSlaveRule.class
})
@ConditionalOnExpression("${matrix.jdbc.enabled} && '${matrix.jdbc.init-type}'.equals('ShardingJdbc')")
public class ShardingJdbcDataSourceAutoConfiguration {


    // Only one of the two rule beans below is created, chosen by matrix.jdbc.sharding.type;
    // ConditionalOnMissingBean lets an application-defined rule configuration take precedence.
    @Bean
    @ConditionalOnExpression("'${matrix.jdbc.sharding.type}'.equals('MasterSlave')")
    @ConditionalOnMissingBean
    public MasterSlaveRuleConfiguration masterSlaveRuleConfiguration(JdbcProperties jdbcProperties, MoreDataSource moreDataSource) {
        ShardingProperties sharding = jdbcProperties.getSharding();
        Map<String, DataSource> dataSourceMap = moreDataSource.getDataSourceMap();
        Iterator<Map.Entry<String, DataSource>> iterator = dataSourceMap.entrySet().iterator();
        // The first entry in the map's iteration order becomes master, so the map must hold at
        // least one data source or next() throws NoSuchElementException.
        String masterDbKey = iterator.next().getKey();
        List<String> slaveDbKeys = new ArrayList<>();
        // The remaining entries become slaves, for example keys ds0, ds1, ds2 give master ds0 and
        // slaves [ds1, ds2]; a single entry gives an empty slave list.
        while (iterator.hasNext()) {
            slaveDbKeys.add(iterator.next().getKey());
        }
        if (sharding.getMasterSlaveRule() != null && !StringUtil.isEmpty(sharding.getMasterSlaveRule().getLoadBalanceAlgorithmType())) {
            LoadBalanceStrategyConfiguration loadBalanceStrategyConfiguration = new LoadBalanceStrategyConfiguration(sharding.getMasterSlaveRule().getLoadBalanceAlgorithmType());
            // The master key is passed twice, once as the rule name and once as the master data
            // source name.
            return new MasterSlaveRuleConfiguration(masterDbKey, masterDbKey, slaveDbKeys, loadBalanceStrategyConfiguration);
        } else {
            // With no load balance algorithm type configured, the three-argument constructor
            // leaves the load balance strategy unset.
            return new MasterSlaveRuleConfiguration(masterDbKey, masterDbKey, slaveDbKeys);
        }
    }

    @Bean
    @ConditionalOnExpression("'${matrix.jdbc.sharding.type}'.equals('Sharding')")
    @ConditionalOnMissingBean
    public ShardingRuleConfiguration shardingRuleConfiguration(JdbcProperties jdbcProperties) {
        ShardingProperties sharding = jdbcProperties.getSharding();
        // 配置分片规则
        ShardingRuleConfiguration shardingRuleConfig = new ShardingRuleConfiguration();

        // Fails at startup with the property path as hint, because every step below dereferences
        // the sharding rule.
        AssertUtil.notNullTip(sharding.getShardingRule(), "matrix.jdbc.sharding.sharding-rule");

        // 配置需要分库分表的表
        if (!CollectionUtils.isEmpty(sharding.getShardingRule().getTables())) {
            // Each map key is the logical table name and actualDataNodes lists the physical nodes
            // it routes to.
            sharding.getShardingRule().getTables().forEach((tableName, table) -> {
                // 配置表规则
                TableRuleConfiguration tableRuleConfiguration = new TableRuleConfiguration(tableName, table.getActualDataNodes());
                // The helper returns NoneShardingStrategyConfiguration for a missing strategy, so
                // both table-level strategies are always set to a non-null value.
                tableRuleConfiguration.setDatabaseShardingStrategyConfig(parseShardingStrategyConfiguration(table.getDatabaseShardingStrategy()));
                tableRuleConfiguration.setTableShardingStrategyConfig(parseShardingStrategyConfiguration(table.getTableShardingStrategy()));
                // Guarded because parseKeyGeneratorConfiguration does not check for null.
                if (table.getKeyGeneratorStrategy() != null) {
                    tableRuleConfiguration.setKeyGeneratorConfig(parseKeyGeneratorConfiguration(table.getKeyGeneratorStrategy()));
                }
                shardingRuleConfig.getTableRuleConfigs().add(tableRuleConfiguration);
            });
        }
        // 配置绑定表规则
        if (!CollectionUtils.isEmpty(sharding.getShardingRule().getBindingTables())) {
            // Binding groups and broadcast tables are replaced only when non-empty, leaving the
            // configuration's own defaults otherwise.
            shardingRuleConfig.setBindingTableGroups(sharding.getShardingRule().getBindingTables());
        }
        // 配置广播表
        if (!CollectionUtils.isEmpty(sharding.getShardingRule().getBroadcastTables())) {
            shardingRuleConfig.setBroadcastTables(sharding.getShardingRule().getBroadcastTables());
        }
        // 配置默认分库策略
        if (sharding.getShardingRule().getDefaultDatabaseStrategy() != null) {
            // Unlike table strategies, default strategies are set only when configured, so an
            // absent default is never turned into a None strategy.
            shardingRuleConfig.setDefaultDatabaseShardingStrategyConfig(parseShardingStrategyConfiguration(sharding.getShardingRule().getDefaultDatabaseStrategy()));
        }
        // 默认分表策略
        if (sharding.getShardingRule().getDefaultTableStrategy() != null) {
            shardingRuleConfig.setDefaultTableShardingStrategyConfig(parseShardingStrategyConfiguration(sharding.getShardingRule().getDefaultTableStrategy()));

        }
        // 默认主键生成器
        if (sharding.getShardingRule().getDefaultKeyGeneratorStrategy() != null) {
            shardingRuleConfig.setDefaultKeyGeneratorConfig(parseKeyGeneratorConfiguration(sharding.getShardingRule().getDefaultKeyGeneratorStrategy()));
        }
        return shardingRuleConfig;
    }


    /** ShardingSphere创建时读取表结构，须在Flyway迁移之后 */
    @Bean
    @DependsOn("moreFlyway")
    public DataSource dataSource(MoreDataSource moreDataSource, JdbcProperties jdbcProperties, ConfigurableBeanFactory beanFactory) throws SQLException {
        ShardingProperties sharding = jdbcProperties.getSharding();
        AssertUtil.notNullTip(sharding, "matrix.jdbc.sharding");
        // The configured type code is resolved again here so the matching factory and rule bean
        // can be selected below.
        ShardingType ruleType = ShardingType.getByCode(sharding.getType());
        // 配置属性
        Properties properties = new Properties();
        if (sharding.isShowSql()) {
            // Only added when enabled; leaving the key out keeps ShardingSphere's own default.
            properties.put("sql.show", true);
        }
        if (sharding.getExecutorSize() != null) {
            // Passed through as given; no range check is applied here.
            properties.put("executor.size", sharding.getExecutorSize());
        }

        // 获取数据源对象
        log.info("ShardingJdbcDataSource init success!");
        if (ShardingType.MasterSlave.equals(ruleType)) {
            // The rule bean is fetched from the bean factory rather than injected, because only
            // the rule bean matching the type exists and a parameter for the other would fail
            // injection.
            return MasterSlaveDataSourceFactory.createDataSource(moreDataSource.getDataSourceMap(), beanFactory.getBean(MasterSlaveRuleConfiguration.class), properties);
        } else if (ShardingType.Sharding.equals(ruleType)) {
            return ShardingDataSourceFactory.createDataSource(moreDataSource.getDataSourceMap(), beanFactory.getBean(ShardingRuleConfiguration.class), properties);
        } else {
            // Any type other than MasterSlave or Sharding stops startup.
            throw new ServiceException("not impl ShardingRuleType for " + ruleType.getCode());
        }
    }


    // Checks the strategy kinds in fixed order: standard, complex, inline, hint; the first
    // non-null one wins, so a strategy with both inline and hint set yields an inline
    // configuration. Null input or no kind set yields a None strategy.
    private ShardingStrategyConfiguration parseShardingStrategyConfiguration(ShardingProperties.ShardingStrategy shardingStrategy) {
        if (shardingStrategy == null) {
            return new NoneShardingStrategyConfiguration();
        }
        // 标准分片策略
        if (shardingStrategy.getStandard() != null) {
            // Without a range algorithm class only the precise algorithm is supplied; the
            // algorithm classes are instantiated reflectively by ReflectUtil.newInstance.
            if (shardingStrategy.getStandard().getRangeAlgorithmClass() == null) {
                return new StandardShardingStrategyConfiguration(shardingStrategy.getStandard().getShardingColumn(),
                        ReflectUtil.newInstance(shardingStrategy.getStandard().getPreciseAlgorithmClass()));
            } else {
                return new StandardShardingStrategyConfiguration(shardingStrategy.getStandard().getShardingColumn(),
                        ReflectUtil.newInstance(shardingStrategy.getStandard().getPreciseAlgorithmClass()),
                        ReflectUtil.newInstance(shardingStrategy.getStandard().getRangeAlgorithmClass()));
            }
        }
        // 复合分片策略
        if (shardingStrategy.getComplex() != null) {
            // The complex strategy passes its sharding column setting as given, together with one
            // reflectively created algorithm.
            return new ComplexShardingStrategyConfiguration(shardingStrategy.getComplex().getShardingColumn(),
                    ReflectUtil.newInstance(shardingStrategy.getComplex().getAlgorithmClass()));
        }
        // Inline表达式分片策略
        if (shardingStrategy.getInline() != null) {
            ShardingProperties.InlineStrategy inlineStrategy = shardingStrategy.getInline();
            // Inline needs no algorithm class; the expression string is handed to ShardingSphere
            // as is.
            return new InlineShardingStrategyConfiguration(inlineStrategy.getShardingColumn(), inlineStrategy.getAlgorithmExpression());
        }
        // Hint分片策略
        if (shardingStrategy.getHint() != null) {
            // Hint takes no sharding column, only the reflectively created algorithm.
            return new HintShardingStrategyConfiguration(ReflectUtil.newInstance(shardingStrategy.getHint().getAlgorithmClass()));
        }
        // 不分片策略
        return new NoneShardingStrategyConfiguration();
    }

    // Copies type, column and props straight across; callers must pass a non-null strategy.
    private KeyGeneratorConfiguration parseKeyGeneratorConfiguration(ShardingProperties.KeyGeneratorStrategy keyGeneratorStrategy) {
        return new KeyGeneratorConfiguration(keyGeneratorStrategy.getType(), keyGeneratorStrategy.getColumn(), keyGeneratorStrategy.getProps());
    }

}
