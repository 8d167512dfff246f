/*
 * Sharding rule kinds looked up by code. Matching is exact and case-sensitive, so "masterslave" or
 * a null code yields null.
 */
package matrix.boot.jdbc.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * desc: ShardingJdbc规则类型
 */
@Getter
@AllArgsConstructor
public enum ShardingType {

    Sharding("Sharding"),

    MasterSlave("MasterSlave");

    private final String code;

    /** 根据code获取类型，没有匹配时返回null */
    public static ShardingType getByCode(String code) {
        for (ShardingType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
