/*
 * Starts ShardingSphere through the "ShardingJdbc" init type. Rows written through the logical
 * DataSource are then found in the physical H2 databases, looked up by key from MoreDataSource.
 * Flyway first creates the physical tables in every database from db/sharding. The test covers
 * inline, standard and broadcast sharding rules, master-slave read/write splitting, and failure
 * when a sharding rule is missing.
 */
package matrix.boot.jdbc.config;

import static matrix.boot.jdbc.JdbcTestApplication.start;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Collection;
import java.util.Map;

import javax.sql.DataSource;

import matrix.boot.jdbc.JdbcTestApplication;
import matrix.boot.jdbc.beans.MoreDataSource;

import org.apache.shardingsphere.api.sharding.standard.PreciseShardingAlgorithm;
import org.apache.shardingsphere.api.sharding.standard.PreciseShardingValue;
import org.junit.jupiter.api.Test;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadataProvider;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

class ShardingJdbcDataSourceAutoConfigurationTest {

    /**
     * Property prefixes; the tables[...] index binds a map entry keyed by logical table name.
     */
    private static final String RULE = "matrix.jdbc.sharding.sharding-rule.";
    private static final String ORDER = RULE + "tables[t_order].";
    private static final String USER = RULE + "tables[t_user].";

    @Test
    void shardingRulesRouteRowsToTheirDatabasesAndTables() {
        // t_order goes to ds(user_id % 2) and within it to t_order_(id % 2); its ids come from a
        // snowflake generator with worker id 5. t_user is routed by ReversedParity, and t_dict is
        // written to every database. The Beans configuration creates JdbcTemplate before the
        // auto-configuration does.
        try (ConfigurableApplicationContext context = start(Beans.class, "ShardingJdbc", new String[]{"ds0", "ds1"},
                "matrix.jdbc.data-source-type=Hikari", "matrix.jdbc.db-list.ds0.test-query=select 0",
                "matrix.jdbc.db-list.ds0.flyway-locations=classpath:db/sharding",
                "matrix.jdbc.db-list.ds1.flyway-locations=classpath:db/sharding",
                "matrix.jdbc.sharding.type=Sharding",
                ORDER + "actual-data-nodes=ds$->{0..1}.t_order_$->{0..1}",
                ORDER + "database-sharding-strategy.inline.sharding-column=user_id",
                ORDER + "database-sharding-strategy.inline.algorithm-expression=ds$->{user_id % 2}",
                ORDER + "table-sharding-strategy.inline.sharding-column=id",
                ORDER + "table-sharding-strategy.inline.algorithm-expression=t_order_$->{id % 2}",
                ORDER + "key-generator-strategy.type=SNOWFLAKE",
                ORDER + "key-generator-strategy.column=id",
                ORDER + "key-generator-strategy.props[worker.id]=5",
                USER + "actual-data-nodes=ds$->{0..1}.t_user",
                USER + "database-sharding-strategy.standard.sharding-column=user_id",
                USER + "database-sharding-strategy.standard.precise-algorithm-class=" + ReversedParity.class.getName(),
                RULE + "broadcast-tables[0]=t_dict")) {
            JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
            // user_id 0..3 puts two orders in each database, for example user_id 3 goes to ds1.
            for (int userId = 0; userId < 4; userId++) {
                jdbcTemplate.update("insert into t_order(user_id, name) values(?, ?)", userId, "order" + userId);
            }
            jdbcTemplate.update("insert into t_user(user_id, name) values(2, 'two')");
            jdbcTemplate.update("insert into t_dict(code) values('a')");

            MoreDataSource moreDataSource = context.getBean(MoreDataSource.class);
            int orders = 0;
            for (int db = 0; db < 2; db++) {
                JdbcTemplate physical = new JdbcTemplate(moreDataSource.getDataSource("ds" + db));
                for (int table = 0; table < 2; table++) {
                    for (Map<String, Object> row : physical.queryForList("select id, user_id from t_order_" + table)) {
                        long id = (Long) row.get("id");
                        // The row's database index must equal user_id parity, and its table index
                        // must equal id parity.
                        assertThat((Integer) row.get("user_id") % 2).isEqualTo(db);
                        assertThat(id % 2).isEqualTo(table);
                        // A snowflake id keeps a 12-bit sequence in the low bits and the 10-bit
                        // worker id above it, so bits 12 to 21 must hold 5.
                        assertThat((id >> 12) & 1023).isEqualTo(5);
                        orders++;
                    }
                }
                // ReversedParity sends user_id 2 to ds1, so ds0 holds 0 rows and ds1 holds 1,
                // which matches db.
                assertThat(physical.queryForObject("select count(*) from t_user", Integer.class)).isEqualTo(db);
                // Broadcast tables get each insert in every database.
                assertThat(physical.queryForObject("select count(*) from t_dict", Integer.class)).isEqualTo(1);
            }
            assertThat(orders).isEqualTo(4);
            // "select 0" is ds0's test query, so the metadata comes from the first entry's pool.
            assertThat(context.getBean(DataSourcePoolMetadataProvider.class)
                    .getDataSourcePoolMetadata(context.getBean(DataSource.class)).getValidationQuery()).isEqualTo("select 0");
        }
    }

    @Test
    void masterSlaveWritesToTheMasterAndReadsFromTheSlave() {
        // The expected results assume ms0, the first key, is the master and ms1 the slave.
        try (ConfigurableApplicationContext context = start(JdbcTestApplication.class, "ShardingJdbc", new String[]{"ms0", "ms1"},
                "matrix.jdbc.db-list.ms0.flyway-locations=classpath:db/sharding",
                "matrix.jdbc.db-list.ms1.flyway-locations=classpath:db/sharding",
                "matrix.jdbc.sharding.type=MasterSlave",
                "matrix.jdbc.sharding.master-slave-rule.load-balance-algorithm-type=ROUND_ROBIN")) {
            MoreDataSource moreDataSource = context.getBean(MoreDataSource.class);
            // A row is seeded only in the slave, so a read through the routing source can be told
            // apart from a read of the master.
            new JdbcTemplate(moreDataSource.getDataSource("ms1")).update("insert into t_ms values('slave')");
            JdbcTemplate jdbcTemplate = new JdbcTemplate(context.getBean(DataSource.class));

            jdbcTemplate.update("insert into t_ms values('master')");

            // The read returns only the seeded slave row, while the insert below went to ms0.
            assertThat(jdbcTemplate.queryForList("select name from t_ms", String.class)).containsExactly("slave");
            assertThat(new JdbcTemplate(moreDataSource.getDataSource("ms0")).queryForList("select name from t_ms", String.class))
                    .containsExactly("master");
        }
    }

    @Test
    void shardingWithoutRuleFailsTheStart() {
        // The root cause message is the name of the missing property.
        assertThatThrownBy(() -> start(JdbcTestApplication.class, "ShardingJdbc", new String[]{"ds2"},
                "matrix.jdbc.sharding.type=Sharding"))
                .hasRootCauseMessage("matrix.jdbc.sharding.sharding-rule");
    }

    static class Beans {

        /** 应用自己的bean先于自动配置创建DataSource：Flyway迁移仍须在ShardingSphere读取表结构之前完成 */
        @Bean
        JdbcTemplate jdbcTemplate(DataSource dataSource) {
            return new JdbcTemplate(dataSource);
        }
    }

    /** 与inline表达式相反的奇偶分库 */
    public static class ReversedParity implements PreciseShardingAlgorithm<Integer> {

        @Override
        public String doSharding(Collection<String> availableTargetNames, PreciseShardingValue<Integer> shardingValue) {
            // availableTargetNames is not consulted. For example, user_id 2 gives "ds1" and
            // user_id 3 gives "ds0".
            return "ds" + (1 - shardingValue.getValue() % 2);
        }
    }
}
