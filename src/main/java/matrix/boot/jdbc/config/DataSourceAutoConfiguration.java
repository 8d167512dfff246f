/*
 * Spring configuration, active when matrix.jdbc.enabled is set, that builds one pooled data source
 * per enabled database entry, using Druid or Hikari according to the configured pool type. The
 * sources are collected in a MoreDataSource, the primary bean. The moreFlyway bean then receives
 * that bean and runs Flyway migrations on each source that has locations configured, so migrations
 * always follow pool creation. A pool-metadata provider unwraps Hikari, Druid, dynamic and
 * sharding sources to report pool statistics. A nested import filter removes Spring Boot's own
 * DataSource and Flyway auto-configurations.
 */
package matrix.boot.jdbc.config;

import com.alibaba.druid.pool.DruidDataSource;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import matrix.boot.common.utils.AssertUtil;
import matrix.boot.common.utils.StringUtil;
import matrix.boot.jdbc.beans.DynamicDataSource;
import matrix.boot.jdbc.beans.MoreDataSource;
import matrix.boot.jdbc.beans.MoreFlyway;
import matrix.boot.jdbc.enums.DataSourceType;
import matrix.boot.jdbc.metadata.DruidDataSourcePoolMetadata;
import matrix.boot.jdbc.properties.JdbcProperties;

import org.apache.shardingsphere.shardingjdbc.jdbc.core.datasource.ShardingDataSource;
import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigurationImportFilter;
import org.springframework.boot.autoconfigure.AutoConfigurationMetadata;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceUnwrapper;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadata;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadataProvider;
import org.springframework.boot.jdbc.metadata.HikariDataSourcePoolMetadata;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.util.CollectionUtils;

/**
 * desc: 多数据源配置类
 */
@EnableConfigurationProperties({JdbcProperties.class})
@ConditionalOnProperty(value = {"matrix.jdbc.enabled"})
@EnableTransactionManagement //开启事务
public class DataSourceAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DataSourceAutoConfiguration.class);

    private final JdbcProperties jdbcProperties;

    public DataSourceAutoConfiguration(JdbcProperties jdbcProperties) {
        this.jdbcProperties = jdbcProperties;
    }

    // The lambda delegates to getDataSourcePoolMetadata, which returns null for unsupported or
    // null sources.
    @Bean
    public DataSourcePoolMetadataProvider dataSourcePoolMetadataProvider() {
        return this::getDataSourcePoolMetadata;
    }

    @Bean
    @Primary
    public MoreDataSource moreDataSource() {
        // 启用的数据库连接
        Map<String, JdbcProperties.DB> dbMap = new LinkedHashMap<>();
        // A null or empty db list, or one with every entry disabled, leaves dbMap empty; the
        // MoreDataSource constructor then throws ServiceException.
        if(!CollectionUtils.isEmpty(jdbcProperties.getDbList())) {
            jdbcProperties.getDbList().forEach((key, db) -> {
                //配置启用的数据源
                if (db.isEnabled()) {
                    // The first enabled entry in getDbList's iteration order becomes the master
                    // data source.
                    dbMap.put(key, db);
                }
            });
        }
        // LinkedHashMap保证多数据源的注册顺序，第一个注册的数据源为Master数据源
        LinkedHashMap<String, DataSource> dataSourceMap = new LinkedHashMap<>();
        //获得连接池类型
        DataSourceType dataSourceType = DataSourceType.getByCode(jdbcProperties.getDataSourceType());
        // If the configured type matches neither DRUID nor Hikari, no source is built, and the
        // empty map makes the MoreDataSource constructor throw.
        if(DataSourceType.DRUID.equals(dataSourceType)) {

            dbMap.forEach((key, db) -> {
                dataSourceMap.put(key,
                        buildDruidDataSource(jdbcProperties, db));
            });
        }else if(DataSourceType.Hikari.equals(dataSourceType)) {

            dbMap.forEach((key, db) -> {
                dataSourceMap.put(key,
                        buildHikariDataSource(jdbcProperties, db));
            });
        }

        log.info("MoreDataSource init success!");
        return new MoreDataSource(dataSourceMap);
    }

    /** 为配置了flyway-locations的启用数据源执行Flyway迁移，Key为数据源配置的key */
    @Bean
    public MoreFlyway moreFlyway(MoreDataSource moreDataSource) {
        Map<String, Flyway> flywayMap = new LinkedHashMap<>();
        moreDataSource.getDataSourceMap().forEach((key, dataSource) -> {
            // The keys come from the map built in moreDataSource out of getDbList, so this lookup
            // finds the matching entry.
            String locations = jdbcProperties.getDbList().get(key).getFlywayLocations();
            if (!StringUtil.isEmpty(locations)) {
                Flyway flyway = Flyway.configure().dataSource(dataSource).locations(locations).load();
                // Migration runs synchronously while the bean is created, so an exception from
                // migrate aborts creation of this bean.
                flyway.migrate();
                flywayMap.put(key, flyway);
            }
        });

        log.info("MoreFlyway init success!");
        return new MoreFlyway(flywayMap);
    }

    private DruidDataSource buildDruidDataSource(JdbcProperties jdbcProperties, JdbcProperties.DB dbInfo) {

        // Only the Druid path runs this check; buildHikariDataSource does not call it.
        validateDBInfo(dbInfo);
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setDriverClassName(dbInfo.getDriverClass());
        dataSource.setUrl(dbInfo.getUrl());
        dataSource.setUsername(dbInfo.getUsername());
        // Only a password that StringUtil.isEmpty does not reject is applied.
        if(!StringUtil.isEmpty(dbInfo.getPassword())) {
            dataSource.setPassword(dbInfo.getPassword());
        }
        // 连接池配置
        dataSource.setPoolPreparedStatements(true);
        dataSource.setMaxPoolPreparedStatementPerConnectionSize(20);
        // These settings turn off SQL merging in stats and log statements that take longer than
        // 5000 ms as slow.
        dataSource.setConnectionProperties("druid.stat.mergeSql=false;druid.stat.slowSqlMillis=5000");
        dataSource.setUseGlobalDataSourceStat(true);
        // A connection idle for 300000 ms (5 minutes) becomes eligible for eviction.
        dataSource.setMinEvictableIdleTimeMillis(300000);
        dataSource.setValidationQuery(dbInfo.getTestQuery());
        // With all three test flags false, the validation query is stored, but connections are not
        // checked on idle, borrow or return.
        dataSource.setTestWhileIdle(false);
        dataSource.setTestOnBorrow(false);
        dataSource.setTestOnReturn(false);

        // The evictor runs every 60000 ms (1 minute), and a borrower waits up to 60000 ms for a
        // free connection.
        dataSource.setTimeBetweenEvictionRunsMillis(60000);
        dataSource.setMaxWait(60000);
        dataSource.setMaxActive(jdbcProperties.getMaxActivePoolSize());
        dataSource.setMinIdle(jdbcProperties.getMinIdlePoolSize());
        dataSource.setInitialSize(jdbcProperties.getInitialPoolSize());
        // Initial connections are created asynchronously, so bean creation does not block on
        // filling the pool.
        dataSource.setAsyncInit(true);

        try {
            // setFilters declares a checked exception; on failure it is logged at debug level and
            // the source is returned without the stat filter.
            dataSource.setFilters("stat");
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
        }

        return dataSource;
    }

    private HikariDataSource buildHikariDataSource(JdbcProperties jdbcProperties, JdbcProperties.DB dbInfo) {

        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setDriverClassName(dbInfo.getDriverClass());
        hikariConfig.setJdbcUrl(dbInfo.getUrl());
        hikariConfig.setUsername(dbInfo.getUsername());
        if(!StringUtil.isEmpty(dbInfo.getPassword())) {
            hikariConfig.setPassword(dbInfo.getPassword());
        }
        // 设置连接池的最小空闲连接池数量
        hikariConfig.setMinimumIdle(jdbcProperties.getMinIdlePoolSize());
        // 设置连接池的最大数量
        hikariConfig.setMaximumPoolSize(jdbcProperties.getMaxActivePoolSize());
        hikariConfig.setConnectionTestQuery(dbInfo.getTestQuery());
        // Driver-specific properties passed through to the JDBC driver: a prepared-statement cache
        // of 250 entries, holding SQL up to 2048 characters.
        hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
        hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
        hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        // Constructing HikariDataSource from a config starts the pool immediately rather than on
        // first use.
        return new HikariDataSource(hikariConfig);
    }

    private void validateDBInfo(JdbcProperties.DB dbInfo) {

        // Each required field is checked in turn, and the message names the field that failed.
        AssertUtil.notNullTip(dbInfo.getDriverClass(), "jdbc db driverClass can not be null");
        AssertUtil.notNullTip(dbInfo.getUrl(), "jdbc db url can not be null");
        AssertUtil.notNullTip(dbInfo.getUsername(), "jdbc db username can not be null");
        AssertUtil.notNullTip(dbInfo.getPassword(), "jdbc db password can not be null");
    }

    // Spring Boot passes candidate auto-configuration class names to match; the returned array is
    // aligned by index, and false drops that candidate.
    public static class ExcludeAutoConfigurationFilter implements AutoConfigurationImportFilter {

        private static final Set<String> SHOULD_SKIP = new HashSet<>(Arrays.asList(
                "org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration",
                "org.springframework.boot.autoconfigure.flyway.FlywayAutoConfiguration"));

        /**
         * 判断自动配置类是否要被注入，true不排除，false排除
         */
        @Override
        public boolean[] match(String[] classNames, AutoConfigurationMetadata metadata) {
            boolean[] matches = new boolean[classNames.length];
            for(int i = 0; i < classNames.length; i++){
                // Example: ["...flyway.FlywayAutoConfiguration", "...SomeOtherAutoConfiguration"]
                // yields [false, true].
                matches[i] = !SHOULD_SKIP.contains(classNames[i]);
            }
            return matches;
        }
    }

    // Resolves a source to the pool behind it. Dynamic sources recurse into their default source,
    // and sharding sources recurse into the first source in their map, so nested wrappers resolve
    // level by level. Other types yield null.
    private DataSourcePoolMetadata getDataSourcePoolMetadata(DataSource dataSource){

        if(dataSource == null){
            return null;
        }

        if (dataSource instanceof HikariDataSource){
            return new HikariDataSourcePoolMetadata(DataSourceUnwrapper
                    .unwrap(dataSource, HikariDataSource.class));
        }

        if (dataSource instanceof DruidDataSource){
            return new DruidDataSourcePoolMetadata(DataSourceUnwrapper
                    .unwrap(dataSource, DruidDataSource.class));
        }

        if (dataSource instanceof DynamicDataSource){
            return getDataSourcePoolMetadata(((DynamicDataSource) dataSource)
                    .getResolvedDefaultDataSource());
        }

        if (dataSource instanceof ShardingDataSource){
            Map<String, DataSource> dataSourceMap = ((ShardingDataSource) dataSource).getDataSourceMap();
            // An empty sharding map makes next() throw NoSuchElementException.
            return getDataSourcePoolMetadata(dataSourceMap.values().iterator().next());
        }

        //不支持其他数据源连接池
        return null;
    }
}
