/*
 * Holds table, package, path and primary-key details plus the field list for one bean conversion;
 * Lombok supplies getters and chainable setters.
 */
package matrix.boot.jdbc.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Bean转换过程信息Dto
 */
@Data
@Accessors(chain = true)
public class EntityInfoDto implements Serializable {
    private String tableName;
    private String defineTableName;
    private String packageName;
    private String workspacePath;
    private String originJavaPath;
    private String javaPath;
    private String resourcesPath;
    private String definePrimaryFieldName;
    private String primaryFieldName;
    /**
     * Defaults to "Long" until a setter replaces it.
     */
    private String primaryFieldType = "Long";
    /**
     * Starts as an empty set, so callers can add types without a null check.
     */
    private Set<String> specialImportFieldTypeClasses = new HashSet<>();
    private String entityCode = "";
    private List<EntityFieldDto> fields;
}
