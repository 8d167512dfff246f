/*
 * Pool kinds looked up by code. getByCode compares exactly and is case-sensitive, so "druid"
 * returns null, and a null code also returns null.
 */
package matrix.boot.jdbc.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * desc: 数据库连接池类型
 */
@Getter
@AllArgsConstructor
public enum DataSourceType {

    DRUID("Druid"),

    Hikari("Hikari");

    private final String code;

    /** 根据code获取类型，没有匹配时返回null */
    public static DataSourceType getByCode(String code) {
        for (DataSourceType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
