/*
 * Checks that Flyway runs separately for each database that has its own flyway-locations, and that
 * a database without locations gets no Flyway instance.
 */
package matrix.boot.jdbc.beans;

import static matrix.boot.jdbc.JdbcTestApplication.start;
import static org.assertj.core.api.Assertions.assertThat;

import matrix.boot.jdbc.JdbcTestApplication;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class MoreFlywayTest {

    /**
     * The names are lower case because of DATABASE_TO_LOWER in the test URLs. The 'fw%' pattern
     * matches only the migrated tables and leaves out Flyway's own history table.
     */
    private static final String TABLES = "select table_name from information_schema.tables where table_name like 'fw%'";

    @Test
    void eachDatabaseIsMigratedFromItsOwnLocations() {
        try (ConfigurableApplicationContext context = start(JdbcTestApplication.class, "Basic", new String[]{"fw0", "fw1", "fw2"},
                "matrix.jdbc.db-list.fw0.flyway-locations=classpath:db/flyway/fw0",
                "matrix.jdbc.db-list.fw1.flyway-locations=classpath:db/flyway/fw1")) {
            MoreDataSource moreDataSource = context.getBean(MoreDataSource.class);
            MoreFlyway moreFlyway = context.getBean(MoreFlyway.class);

            assertThat(new JdbcTemplate(moreDataSource.getDataSource("fw0")).queryForList(TABLES, String.class)).containsExactly("fw0_table");
            assertThat(new JdbcTemplate(moreDataSource.getDataSource("fw1")).queryForList(TABLES, String.class)).containsExactly("fw1_table");
            // The version "2" expects two versioned migrations under db/flyway/fw0, while fw1 has
            // one.
            assertThat(moreFlyway.getFlyway("fw0").info().current().getVersion().getVersion()).isEqualTo("2");
            assertThat(moreFlyway.getFlyway("fw1").info().current().getVersion().getVersion()).isEqualTo("1");
            // fw2 has no flyway-locations, so no Flyway is registered under its key.
            assertThat(moreFlyway.getFlyway("fw2")).isNull();
        }
    }
}
