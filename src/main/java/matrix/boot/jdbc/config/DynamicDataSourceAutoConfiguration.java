/*
 * Active only when JDBC is enabled and init-type is Dynamic. Builds a DynamicDataSource from the
 * MoreDataSource bean, using the master (first) source as the default and registering the
 * remaining sources under their configuration keys as targets.
 */
package matrix.boot.jdbc.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

import matrix.boot.jdbc.beans.DynamicDataSource;
import matrix.boot.jdbc.beans.MoreDataSource;
import matrix.boot.jdbc.properties.JdbcProperties;
import matrix.boot.jdbc.scanner.DynamicDataSourceSwitchScanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * desc: 动态数据源配置
 */
@EnableConfigurationProperties({JdbcProperties.class})
@ConditionalOnExpression(value = "${matrix.jdbc.enabled} && '${matrix.jdbc.init-type}'.equals('Dynamic')")
@ImportAutoConfiguration(DynamicDataSourceSwitchScanner.class)
public class DynamicDataSourceAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DynamicDataSourceAutoConfiguration.class);

    @Bean
    public DataSource dynamicDataSource(MoreDataSource moreDataSource) {

        DynamicDataSource dynamicDataSource = new DynamicDataSource();
        //设置默认数据源
        dynamicDataSource.setDefaultTargetDataSource(moreDataSource.getMasterDataSource());
        //注册其他数据源
        Map<Object, Object> targetDataSources = new HashMap<>();
        Iterator<Map.Entry<String, DataSource>> iterator = moreDataSource.getDataSourceMap().entrySet().iterator();
        // Skips the master entry, which is already the default; the MoreDataSource constructor
        // guarantees the map is non-empty, so this next() has an entry. With a single source,
        // targetDataSources stays empty.
        iterator.next();
        while (iterator.hasNext()){
            Map.Entry<String, DataSource> entry = iterator.next();
            // Keys are the configuration keys, e.g. a second entry "slave" is registered under
            // "slave".
            targetDataSources.put(entry.getKey(), entry.getValue());
        }
        dynamicDataSource.setTargetDataSources(targetDataSources);

        log.info("DynamicDataSource init success!");
        return dynamicDataSource;
    }
}
