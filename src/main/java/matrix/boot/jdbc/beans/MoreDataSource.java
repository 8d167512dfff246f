/*
 * Holds the named data sources as an ordered, non-empty map, where the first inserted entry serves
 * as the master. The constructor rejects a null or empty map, so the first-entry lookups below
 * always have an entry to return. Getters expose the live map, a lookup by key, the values, and
 * the master entry. close shuts down every source that implements AutoCloseable.
 */
package matrix.boot.jdbc.beans;

import java.util.Collection;
import java.util.LinkedHashMap;

import javax.sql.DataSource;

import matrix.boot.common.exception.ServiceException;

import org.springframework.util.CollectionUtils;

public class MoreDataSource {

    /** LinkedHashMap保证多数据源的注册顺序，第一个注册的数据源为Master数据源
     * Key为dataSource对应的conf数据源配置的key，Value为数据源实例DataSource
     */
    private final LinkedHashMap<String, DataSource> dataSourceMap;

    public MoreDataSource(LinkedHashMap<String, DataSource> dataSourceMap) {

        if (CollectionUtils.isEmpty(dataSourceMap)){
            throw new ServiceException("datasource list is null");
        }

        this.dataSourceMap = dataSourceMap;
    }

    public LinkedHashMap<String, DataSource> getDataSourceMap() {
        return dataSourceMap;
    }

    public DataSource getDataSource(String key) {
        // Returns null for a key that was never registered.
        return dataSourceMap.get(key);
    }

    public Collection<DataSource> getDataSourceList() {
        return dataSourceMap.values();
    }

    /** 返回注册的第一个数据源的key（作为Master数据源） */
    public String getMasterDataSourceKey() {
        return dataSourceMap.entrySet().iterator().next().getKey();
    }

    /** 返回注册的第一个数据源（作为Master数据源） */
    public DataSource getMasterDataSource() {
        return dataSourceMap.entrySet().iterator().next().getValue();
    }

    /** 容器关闭时关闭所有数据源连接池 */
    public void close() throws Exception {
        for (DataSource dataSource : dataSourceMap.values()) {
            // Sources that are not AutoCloseable are skipped; an exception from one close
            // propagates out of the loop.
            if (dataSource instanceof AutoCloseable) ((AutoCloseable) dataSource).close();
        }
    }
}
