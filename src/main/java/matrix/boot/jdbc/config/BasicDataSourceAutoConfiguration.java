/*
 * Spring configuration, active only when matrix.jdbc.enabled is true and matrix.jdbc.init-type
 * equals Basic (case-sensitive, so "basic" does not match), that exposes the master pool of the
 * MoreDataSource bean as the application's DataSource bean.
 */
package matrix.boot.jdbc.config;

import javax.sql.DataSource;

import matrix.boot.jdbc.beans.MoreDataSource;
import matrix.boot.jdbc.properties.JdbcProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * desc: 基础数据库连接池配置
 */
@EnableConfigurationProperties({JdbcProperties.class})
@ConditionalOnExpression(value = "${matrix.jdbc.enabled} && '${matrix.jdbc.init-type}'.equals('Basic')")
public class BasicDataSourceAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(BasicDataSourceAutoConfiguration.class);

    /** 返回moreDataSource实例的第一个数据连接池 */
    @Bean
    public DataSource dataSource(MoreDataSource moreDataSource) {

        log.info("BasicDataSource init success!");
        // No separate pool is built here: the DataSource bean is whatever MoreDataSource returns
        // as its master.
        return moreDataSource.getMasterDataSource();
    }
}
