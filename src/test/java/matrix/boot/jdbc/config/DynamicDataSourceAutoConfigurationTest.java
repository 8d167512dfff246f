/*
 * Exercises the "Dynamic" init type, where @TargetDataSource on classes, methods and interfaces
 * picks the database for each call. Every database holds a table t with one row naming its own
 * key, so the value read back shows which database served the query. One context is shared by the
 * tests, and the thread's key must be null again after each annotated call returns.
 * @DynamicTransactional is checked by writing to table w on the switched source and rolling the
 * write back.
 */
package matrix.boot.jdbc.config;

import static matrix.boot.jdbc.JdbcTestApplication.start;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.lang.reflect.Proxy;

import javax.sql.DataSource;

import matrix.boot.jdbc.annotation.DynamicTransactional;
import matrix.boot.jdbc.annotation.TargetDataSource;
import matrix.boot.jdbc.beans.DynamicDataSource;
import matrix.boot.jdbc.beans.MoreDataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadataProvider;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

class DynamicDataSourceAutoConfigurationTest {

    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void startWithTablesInBothDatabases() {
        // The two test queries differ so that poolMetadataIsTheMastersPool can tell which pool the
        // metadata came from.
        context = start(Beans.class, "Dynamic", new String[]{"master", "slave"},
                "matrix.jdbc.db-list.master.test-query=select 1", "matrix.jdbc.db-list.slave.test-query=select 2");
        MoreDataSource moreDataSource = context.getBean(MoreDataSource.class);
        // Writes each key into its own database's t, for example 'slave' into slave. Table w
        // starts empty for the transaction test.
        moreDataSource.getDataSourceMap().forEach((key, dataSource) -> new JdbcTemplate(dataSource).execute(
                "create table t(name varchar(10)); insert into t values('" + key + "'); create table w(name varchar(10))"));
    }

    @AfterAll
    static void close() {
        context.close();
    }

    @Test
    void annotationsSwitchTheDataSourceAndRestoreTheKey() {
        SlaveReader slaveReader = context.getBean(SlaveReader.class);

        // Looked up by bean name because MasterReader and SlaveReader are also Readers, so a
        // lookup by type would be ambiguous. Reader has no annotation and is expected to use
        // master.
        assertThat(context.getBean(Reader.class.getName(), Reader.class).read()).isEqualTo("master");
        assertThat(slaveReader.read()).isEqualTo("slave");
        // The method-level "master" overrides the class-level "slave".
        assertThat(slaveReader.readMaster()).isEqualTo("master");
        // SlaveApiImpl has no annotation of its own; the expected "slave" comes from the
        // annotation on its interface.
        assertThat(context.getBean(SlaveApi.class).read()).isEqualTo("slave");
        // The annotation sits only on the interface method of a JDK proxy.
        assertThat(context.getBean(SlaveMapper.class).read()).isEqualTo("slave");
        // 已被Spring事务代理的bean，切换在事务之前
        assertThat(slaveReader.readInTransaction()).isEqualTo("slave");
        // masterReader switches to master, and on return the slave key must be restored before the
        // second read.
        assertThat(slaveReader.nested()).isEqualTo("master,slave");
        assertThat(DynamicDataSource.getDataSourceKey()).isNull();
    }

    @Test
    void aSecondContextSwitchesToo() {
        // Reuses the same H2 databases, whose tables and rows survive from the first context
        // because of DB_CLOSE_DELAY=-1.
        try (ConfigurableApplicationContext second = start(Beans.class, "Dynamic", new String[]{"master", "slave"})) {
            assertThat(second.getBean(SlaveReader.class).read()).isEqualTo("slave");
        }
    }

    @Test
    void dynamicTransactionalCommitsOrRollsBackOnTheSwitchedDataSource() {
        SlaveWriter slaveWriter = context.getBean(SlaveWriter.class);
        MoreDataSource moreDataSource = context.getBean(MoreDataSource.class);
        JdbcTemplate master = new JdbcTemplate(moreDataSource.getDataSource("master"));
        JdbcTemplate slave = new JdbcTemplate(moreDataSource.getDataSource("slave"));

        // The row 'failed' is inserted and then the exception is thrown, so only a rollback on
        // slave keeps it out of w.
        assertThatThrownBy(() -> slaveWriter.insertAndFail("failed")).isInstanceOf(IllegalStateException.class);
        assertThat(DynamicDataSource.getDataSourceKey()).isNull();
        slaveWriter.insert("kept");

        assertThat(slave.queryForList("select name from w", String.class)).containsExactly("kept");
        // Empty on master, which shows the transaction and the insert both ran on slave.
        assertThat(master.queryForList("select name from w", String.class)).isEmpty();
    }

    @Test
    void poolMetadataIsTheMastersPool() {
        DataSource dataSource = context.getBean(DataSource.class);

        assertThat(dataSource).isInstanceOf(DynamicDataSource.class);
        // "select 1" is master's test query, so the metadata comes from master's pool.
        assertThat(context.getBean(DataSourcePoolMetadataProvider.class).getDataSourcePoolMetadata(dataSource)
                .getValidationQuery()).isEqualTo("select 1");
    }

    @Import({Reader.class, MasterReader.class, SlaveReader.class, SlaveApiImpl.class, SlaveWriter.class})
    static class Beans {

        /** MyBatis Mapper形式的JDK动态代理bean */
        @Bean
        SlaveMapper slaveMapper(JdbcTemplate jdbcTemplate) {
            // The handler ignores the method and its arguments, so every call runs the same query
            // through the shared JdbcTemplate.
            return (SlaveMapper) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SlaveMapper.class},
                    (proxy, method, args) -> jdbcTemplate.queryForObject("select name from t", String.class));
        }
    }

    static class Reader {
        @Autowired
        JdbcTemplate jdbcTemplate;

        public String read() {
            return jdbcTemplate.queryForObject("select name from t", String.class);
        }
    }

    @TargetDataSource("master")
    static class MasterReader extends Reader {
    }

    @TargetDataSource("slave")
    static class SlaveReader extends Reader {
        @Autowired
        MasterReader masterReader;

        @TargetDataSource("master")
        public String readMaster() {
            return read();
        }

        /**
         * Combines Spring's transaction proxy with the class-level slave switch.
         */
        @Transactional(readOnly = true)
        public String readInTransaction() {
            return read();
        }

        public String nested() {
            // Order matters: the master read runs first, and then the class-level slave key must
            // be back in force.
            return masterReader.read() + "," + read();
        }
    }

    @TargetDataSource("slave")
    public interface SlaveApi {
        String read();
    }

    static class SlaveApiImpl extends Reader implements SlaveApi {
    }

    public interface SlaveMapper {
        @TargetDataSource("slave")
        String read();
    }

    @TargetDataSource("slave")
    @DynamicTransactional
    static class SlaveWriter {
        @Autowired
        JdbcTemplate jdbcTemplate;

        public void insert(String name) {
            jdbcTemplate.update("insert into w values(?)", name);
        }

        /**
         * Calls insert inside the same object, so the row is written before the throw and under
         * the same class-level transaction.
         */
        public void insertAndFail(String name) {
            insert(name);
            throw new IllegalStateException("rollback " + name);
        }
    }
}
