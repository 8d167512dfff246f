/*
 * Derives code-generation metadata from a class whose name ends in "Entity". It works out table
 * names, the package and the source and resource paths from the class name and its compiled
 * location, then reads the fields and the entity's source body. parse fills in the paths before
 * parsing anything else, because parseEntityCode builds the source file path from originJavaPath.
 * Field and code parsing both recurse into superclasses whose names end in "Entity" first, so
 * inherited members come before the subclass's own.
 */
package matrix.boot.jdbc.utils;

import java.io.FileInputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.boot.common.exception.ServiceException;
import matrix.boot.common.utils.BIOStreamUtil;
import matrix.boot.common.utils.StringUtil;
import matrix.boot.jdbc.dto.EntityFieldDto;
import matrix.boot.jdbc.dto.EntityInfoDto;

/**
 * 实体类解析工具类，用于获取表名、主键、字段等信息
 */
public class EntityParseUtil {

    private static final String ENTITY_NAME = "entity";

    public static EntityInfoDto parse(Class<?> clazz) {
        String className = clazz.getName();
        if (!className.endsWith("Entity")) {
            throw new ServiceException(className + " must end with 'Entity'");
        }

        EntityInfoDto result = new EntityInfoDto();
        // Takes the simple name minus the suffix, e.g. com.demo.entity.UserEntity gives tableName
        // "User" and, below, defineTableName "user".
        String tableName = className.substring(className.lastIndexOf(".") + 1, className.length() - "Entity".length());
        result.setTableName(tableName);
        result.setDefineTableName(tableName.substring(0, 1).toLowerCase() + tableName.substring(1));

        // For com.demo.entity.UserEntity this gives "com.demo". If the class is not directly
        // inside an "entity" package, nothing is replaced and the full class name remains.
        String packageName = className.replace(".entity." + tableName + "Entity", "");
        result.setPackageName(packageName);

        // getResource("") yields the directory of the class's package, and the text before
        // "/target/classes" is the project root, e.g. /ws/app/target/classes/com/demo/entity/
        // gives /ws/app. requireNonNull throws if no resource is found.
        String workspacePath = Objects.requireNonNull(clazz.getResource("")).getPath().split("/target/classes")[0];
        result.setWorkspacePath(workspacePath);

        String originJavaPath = workspacePath + "/src/main/java/";
        result.setOriginJavaPath(originJavaPath);
        // For example /ws/app/src/main/java/com/demo.
        String javaPath = originJavaPath + String.join("/", packageName.split("\\."));
        result.setJavaPath(javaPath);

        String resourcesPath = workspacePath + "/src/main/resources/";
        result.setResourcesPath(resourcesPath);

        // 解析字段
        parseFields(result, clazz);

        // 获取实体类代码
        parseEntityCode(result, clazz);

        return result;
    }

    private static void parseFields(EntityInfoDto result, Class<?> clazz) {
        Class<?> superClass = clazz.getSuperclass();
        // The recursion runs before this class's own fields are read and stops at the first
        // ancestor whose name lacks the suffix, such as Object.
        if (superClass.getName().endsWith("Entity")) {
            parseFields(result, superClass);
        }

        Field[] fields = clazz.getDeclaredFields();
        // Returning here still keeps any fields already added from superclasses.
        if (fields.length <= 0) return;

        for (Field field: fields) {
            // 静态字段（如serialVersionUID）不是实体字段
            if (Modifier.isStatic(field.getModifiers())) continue;

            // 判断是否是主键
            if (isPrimary(field) && StringUtil.isEmpty(result.getDefinePrimaryFieldName())) {
                // Only the first primary field found is used, and because superclasses are handled
                // first, an inherited key wins. A field id gives primaryFieldName "Id".
                result.setDefinePrimaryFieldName(field.getName());
                result.setPrimaryFieldName(field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1));
                result.setPrimaryFieldType(getFieldType(field));
            }

            // 设置字段信息
            if (result.getFields() == null) result.setFields(new ArrayList<>());
            // Every non-static field is added, the primary key included.
            result.getFields().add(new EntityFieldDto()
                    .setField(field.getName())
                    .setFieldType(getFieldType(field))
                    .setImportFieldType(field.getType().getName())
            );

            // 记录非基本类型、非java.lang包下的字段类型
            if (!field.getType().isPrimitive() && !field.getType().getName().startsWith("java.lang")) {
                // Types such as java.util.Date or java.math.BigDecimal are collected here,
                // presumably so they can be imported; java.lang types and primitives need no
                // import.
                result.getSpecialImportFieldTypeClasses().add(field.getType().getName());
            }
        }
    }

    private static void parseEntityCode(EntityInfoDto result, Class<?> clazz) {
        Class<?> superClass = clazz.getSuperclass();
        if (superClass.getName().endsWith("Entity")) {
            parseEntityCode(result, superClass);
        }

        String entityPath = result.getOriginJavaPath() + "/" + String.join("/", clazz.getName().split("\\.")) + ".java";

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(entityPath);
            String entityCode = BIOStreamUtil.streamToString(fis);

            // The greedy pattern spans from the first "{" to the last "}" in the file, so it
            // normally yields a single match: the whole class body.
            Pattern pattern = Pattern.compile("\\{[\\s\\S]+}");
            Matcher matcher = pattern.matcher(entityCode);
            while (matcher.find()) {
                String content = matcher.group();
                // 去除 { }
                content = content.substring(1, content.length() - 1);
                String[] rows = content.split("\n");
                // Starting at 1 skips the rest of the line that holds the opening brace. Rows
                // mentioning any listed annotation are dropped. Splitting on "\n" leaves "\r" on
                // rows of files with CRLF line endings.
                for (int i = 1; i < rows.length; i++) {
                    String row = rows[i];
                    if (row.contains("@TableId")
                            || row.contains("@Id")
                            || row.contains("@TableField")
                            || row.contains("@Column")
                            || row.contains("@TableLogic")
                            || row.contains("@JsonSerialize")
                            || row.contains("@JsonDeserialize")) {
                        continue;
                    }
                    // Superclass bodies are appended before the subclass's because the recursion
                    // runs first.
                    result.setEntityCode(result.getEntityCode() + row + "\n");
                }
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            // Runs whether or not the read succeeded, so the stream is released on failure too.
            BIOStreamUtil.closeStream(fis);
        }
    }

    private static boolean isPrimary(Field field) {
        // Matching is done on the annotation's toString text by fully qualified name, so only
        // runtime-retained annotations are seen.
        Annotation[] annotations = field.getDeclaredAnnotations();
        for (Annotation annotation: annotations) {
            // mybatis，mybatis-plus标注的主键
            if (annotation.toString().contains("com.baomidou.mybatisplus.annotation.TableId")
                    // spring data jpa、hibernate标注的主键
                    || annotation.toString().contains("javax.persistence.Id")) {
                return true;
            }
        }
        return false;
    }

    private static String getFieldType(Field field) {
        String typeStr = field.getType().toString();
        // Class.toString gives e.g. "class java.lang.String", which becomes "String". A primitive
        // such as "int" has no dot, so lastIndexOf returns -1 and the whole name is kept.
        return typeStr.substring(typeStr.lastIndexOf(".") + 1);
    }
}
