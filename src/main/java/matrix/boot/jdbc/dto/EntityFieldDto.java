/*
 * Serializable bean with Lombok-generated accessors, equals and toString; setters return this, so
 * calls chain.
 */
package matrix.boot.jdbc.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 实体类字段信息Dto
 */
@Data
@Accessors(chain = true)
public class EntityFieldDto implements Serializable {
    private String field;
    private String fieldType;
    private String importFieldType;
}
