/*
 * Starts an in-memory test application whose matrix.jdbc configuration is assembled from
 * arguments, so each test can pick an init type and a set of databases. Every key in dbKeys gets
 * its own H2 in-memory database configured under matrix.jdbc.db-list, and the extra key=value
 * strings are applied afterwards. The resulting map is pushed to the front of the environment
 * before the context refreshes, so the auto-configuration reads exactly these values.
 */
package matrix.boot.jdbc;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * 测试用Spring Boot应用：matrix-boot-jdbc的自动配置经META-INF/spring.factories加载
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class JdbcTestApplication {

    /**
     * 以initType启动，dbKeys按顺序配置为H2内存数据库，properties为其他key=value配置
     */
    public static ConfigurableApplicationContext start(Class<?> beans, String initType, String[] dbKeys, String... properties) {
        // Insertion order is kept, so db-list entries reach the configuration in the order of
        // dbKeys. Later puts of the same key replace the defaults written here.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("matrix.jdbc.enabled", "true");
        map.put("matrix.jdbc.init-type", initType);
        for (String key : dbKeys) {
            String prefix = "matrix.jdbc.db-list." + key + ".";
            map.put(prefix + "driver-class", "org.h2.Driver");
            // DB_CLOSE_DELAY=-1 keeps each named database alive for the whole JVM, so a second
            // context with the same key sees the same tables and rows. DATABASE_TO_LOWER makes
            // database() and information_schema names lower case, so key "basic2" reads back as
            // "basic2".
            map.put(prefix + "url", "jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE");
            map.put(prefix + "username", "sa");
            map.put(prefix + "password", "");
        }
        for (String property : properties) {
            // Splits at the first '=' only, so "password=" yields an empty value and later '='
            // characters stay in the value; a string without '=' makes substring throw.
            int index = property.indexOf('=');
            map.put(property.substring(0, index), property.substring(index + 1));
        }
        // MapPropertySource保持配置顺序（默认属性会被转为HashMap）
        return new SpringApplicationBuilder(JdbcTestApplication.class, beans).web(WebApplicationType.NONE)
                .initializers(context -> context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", map)))
                .run();
    }
}
