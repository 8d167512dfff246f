/*
 * Covers the "Basic" init type. The first enabled db-list entry becomes the application's
 * DataSource, and pool sizes and test queries come from matrix.jdbc settings. Pool metadata is
 * checked for both Hikari and Druid, and startup is expected to fail when no entry is usable.
 */
package matrix.boot.jdbc.config;

import static matrix.boot.jdbc.JdbcTestApplication.start;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.druid.pool.DruidDataSource;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import matrix.boot.jdbc.JdbcTestApplication;
import matrix.boot.jdbc.beans.MoreDataSource;
import matrix.boot.jdbc.metadata.DruidDataSourcePoolMetadata;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.Test;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadata;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadataProvider;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class BasicDataSourceAutoConfigurationTest {

    @Test
    void hikariDataSourceIsTheFirstEnabledPool() {
        // Keys are given in reverse order and basic1 is disabled, so the primary must be basic2,
        // the first enabled key, and not the alphabetically first one.
        try (ConfigurableApplicationContext context = start(JdbcTestApplication.class, "Basic",
                new String[]{"basic2", "basic1", "basic0"},
                "matrix.jdbc.data-source-type=Hikari", "matrix.jdbc.max-active-pool-size=7",
                "matrix.jdbc.db-list.basic1.enabled=false")) {
            MoreDataSource moreDataSource = context.getBean(MoreDataSource.class);
            DataSource dataSource = context.getBean(DataSource.class);

            // containsExactly also checks order: declaration order is kept and the disabled basic1
            // is left out.
            assertThat(moreDataSource.getDataSourceMap().keySet()).containsExactly("basic2", "basic0");
            assertThat(dataSource).isInstanceOf(HikariDataSource.class).isSameAs(moreDataSource.getDataSource("basic2"));
            // The query reaches the H2 database named after the key, which shows the JdbcTemplate
            // uses the primary source.
            assertThat(context.getBean(JdbcTemplate.class).queryForObject("select database()", String.class)).isEqualTo("basic2");
            DataSourcePoolMetadata metadata = context.getBean(DataSourcePoolMetadataProvider.class).getDataSourcePoolMetadata(dataSource);
            assertThat(metadata.getMax()).isEqualTo(7);
            // No entry sets flyway-locations, so no Flyway bean is expected.
            assertThat(context.getBeansOfType(Flyway.class)).isEmpty();
        }
    }

    @Test
    void druidDataSourceHasTheConfiguredPool() {
        // data-source-type is not set here, and the cast expects Druid to be the default pool.
        try (ConfigurableApplicationContext context = start(JdbcTestApplication.class, "Basic",
                new String[]{"basic3"}, "matrix.jdbc.max-active-pool-size=6", "matrix.jdbc.min-idle-pool-size=2",
                "matrix.jdbc.initial-pool-size=3", "matrix.jdbc.db-list.basic3.test-query=select 1")) {
            DruidDataSource dataSource = (DruidDataSource) context.getBean(DataSource.class);

            assertThat(dataSource.getMaxActive()).isEqualTo(6);
            assertThat(dataSource.getMinIdle()).isEqualTo(2);
            assertThat(dataSource.getInitialSize()).isEqualTo(3);
            assertThat(dataSource.getValidationQuery()).isEqualTo("select 1");
            DataSourcePoolMetadata metadata = context.getBean(DataSourcePoolMetadataProvider.class).getDataSourcePoolMetadata(dataSource);
            // The provider is expected to return this module's Druid metadata adapter, which reads
            // the same max-active value of 6.
            assertThat(metadata).isInstanceOf(DruidDataSourcePoolMetadata.class);
            assertThat(metadata.getMax()).isEqualTo(6);
        }
    }

    @Test
    void startFailsWithoutUsableDatabase() {
        // Here the only configured entry is disabled, which leaves an empty list.
        assertThatThrownBy(() -> start(JdbcTestApplication.class, "Basic", new String[]{"basic4"},
                "matrix.jdbc.db-list.basic4.enabled=false"))
                .hasRootCauseMessage("datasource list is null");
        // No dbKeys are passed, so basic5 gets a driver and credentials but no url.
        // hasRootCauseMessage checks the innermost cause of the startup failure.
        assertThatThrownBy(() -> start(JdbcTestApplication.class, "Basic", new String[0],
                "matrix.jdbc.db-list.basic5.driver-class=org.h2.Driver",
                "matrix.jdbc.db-list.basic5.username=sa", "matrix.jdbc.db-list.basic5.password="))
                .hasRootCauseMessage("jdbc db url can not be null");
    }
}
