/*
 * Starts a Spring Boot application whose startup runner inserts one row through the plain
 * JdbcTemplate and one through SlaveNotes, then prints what each side reads back. Both paths use
 * the same SQL against a table named note, so only the data source routing separates them.
 */
package matrix.boot.example;

import java.util.List;

import matrix.boot.jdbc.annotation.TargetDataSource;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 示例：Dynamic模式下的两个H2内存数据库master、slave，各写入一行再读出
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    CommandLineRunner writeAndRead(JdbcTemplate jdbcTemplate, SlaveNotes slaveNotes) {
        // The runner executes once the context is ready. Both inserts happen before either read,
        // so if routing were not in effect each printed list would hold both rows instead of one.
        return args -> {
            jdbcTemplate.update("insert into note values(?)", "written to master");
            slaveNotes.write("written to slave");
            System.out.println("master: " + jdbcTemplate.queryForList("select text from note", String.class));
            System.out.println("slave: " + slaveNotes.read());
        };
    }

    /** 类上的@TargetDataSource使所有方法在slave上执行 */
    @Component
    @TargetDataSource("slave")
    public static class SlaveNotes {

        /**
         * The template is not tied to slave; the class-level annotation on this bean decides the
         * source for every call.
         */
        private final JdbcTemplate jdbcTemplate;

        public SlaveNotes(JdbcTemplate jdbcTemplate) {
            this.jdbcTemplate = jdbcTemplate;
        }

        public void write(String text) {
            jdbcTemplate.update("insert into note values(?)", text);
        }

        public List<String> read() {
            return jdbcTemplate.queryForList("select text from note", String.class);
        }
    }
}
