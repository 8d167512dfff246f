/*
 * Checks how EntityParseUtil derives names, paths, the primary key and field data from an entity
 * class. Two entity sources are written into a temporary Maven layout and compiled into
 * target/classes, and the compiled class is loaded from there. The test expects the workspace and
 * source text to be located from where the class was loaded.
 */
package matrix.boot.jdbc.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import matrix.boot.common.exception.ServiceException;
import matrix.boot.jdbc.dto.EntityFieldDto;
import matrix.boot.jdbc.dto.EntityInfoDto;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityParseUtilTest {

    @Test
    void parsesAnEntityOfAMavenWorkspace(@TempDir Path workspace) throws Exception {
        // The Maven layout lets the parser go from target/classes back to the workspace and to
        // src/main/java.
        Path source = Files.createDirectories(workspace.resolve("src/main/java/demo/entity"));
        Path classes = Files.createDirectories(workspace.resolve("target/classes"));
        write(source.resolve("BaseEntity.java"), "package demo.entity;\n\nimport javax.persistence.Id;\n\n"
                + "public class BaseEntity {\n    @Id\n    private Long id;\n}\n");
        // The static serialVersionUID must not appear among the fields, and the "// user name"
        // comment must stay in the extracted code.
        write(source.resolve("UserOrderEntity.java"), "package demo.entity;\n\npublic class UserOrderEntity extends BaseEntity {\n"
                + "    private static final long serialVersionUID = 1L;\n    // user name\n    private String name;\n"
                + "    private int age;\n    private java.util.Date createTime;\n}\n");
        // The test classpath lets javax.persistence.Id resolve; status 0 means compilation
        // succeeded.
        int status = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", classes.toString(), source.resolve("BaseEntity.java").toString(), source.resolve("UserOrderEntity.java").toString());
        assertThat(status).isZero();

        // The parent loader supplies library classes, while the entity classes come from
        // target/classes.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toUri().toURL()}, getClass().getClassLoader())) {
            EntityInfoDto info = EntityParseUtil.parse(loader.loadClass("demo.entity.UserOrderEntity"));

            // "UserOrderEntity" minus "Entity" gives "UserOrder"; defineTableName lowers the first
            // letter.
            assertThat(info.getTableName()).isEqualTo("UserOrder");
            assertThat(info.getDefineTableName()).isEqualTo("userOrder");
            // The expected package is "demo", one level above "demo.entity".
            assertThat(info.getPackageName()).isEqualTo("demo");
            assertThat(info.getJavaPath()).endsWith("src/main/java/demo");
            // toRealPath resolves links in the temp directory path so both sides compare as real
            // paths.
            assertThat(new File(info.getWorkspacePath())).isEqualTo(workspace.toRealPath().toFile());
            assertThat(info.getDefinePrimaryFieldName()).isEqualTo("id");
            assertThat(info.getPrimaryFieldName()).isEqualTo("Id");
            assertThat(info.getPrimaryFieldType()).isEqualTo("Long");
            // Inherited fields come first and static fields are left out.
            assertThat(info.getFields().stream().map(EntityFieldDto::getField).collect(Collectors.toList()))
                    .containsExactly("id", "name", "age", "createTime");
            // Only java.util.Date is listed; String, Long and int need no import.
            assertThat(info.getSpecialImportFieldTypeClasses()).containsExactly("java.util.Date");
            assertThat(info.getEntityCode()).contains("private Long id;", "private String name;",
                    "private java.util.Date createTime;", "// user name\n    private String name;").doesNotContain("@Id");
        }
    }

    @Test
    void classNameMustEndWithEntity() {
        // A class name without the "Entity" suffix is rejected with this message.
        assertThatThrownBy(() -> EntityParseUtil.parse(String.class))
                .isInstanceOf(ServiceException.class).hasMessage("java.lang.String must end with 'Entity'");
    }

    private static void write(Path file, String content) throws Exception {
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }
}
