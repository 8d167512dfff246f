/*
 * Keeps the routing key in a static ThreadLocal, so each thread selects its own target.
 * AbstractRoutingDataSource asks determineCurrentLookupKey on each connection request and resolves
 * the key against its target map.
 */
package matrix.boot.jdbc.beans;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * desc: 动态数据源，按当前线程设置的数据源key路由，未设置时使用默认（Master）数据源
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

    /** 当前线程的数据源key */
    private static final ThreadLocal<String> DATA_SOURCE_KEY = new ThreadLocal<>();

    public static String getDataSourceKey() {
        return DATA_SOURCE_KEY.get();
    }

    /** 设置当前线程的数据源key，为null时清除 */
    public static void setDataSourceKey(String key) {
        if (key == null) {
            // remove drops the entry rather than storing null, so reused threads keep no stale
            // value.
            DATA_SOURCE_KEY.remove();
        } else {
            DATA_SOURCE_KEY.set(key);
        }
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return getDataSourceKey();
    }
}
