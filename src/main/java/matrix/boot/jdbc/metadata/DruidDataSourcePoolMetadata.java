/*
 * Adapts a Druid pool to Spring Boot's pool metadata, so generic consumers can read active count,
 * limits, validation query and auto-commit. With 3 active connections and maxActive 10, the
 * inherited usage reports 0.3.
 */
package matrix.boot.jdbc.metadata;

import com.alibaba.druid.pool.DruidDataSource;

import org.springframework.boot.jdbc.metadata.AbstractDataSourcePoolMetadata;

/**
 * desc: Druid连接池元数据
 */
public class DruidDataSourcePoolMetadata extends AbstractDataSourcePoolMetadata<DruidDataSource> {

    public DruidDataSourcePoolMetadata(DruidDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public Integer getActive() {
        // A live count taken at the moment of the call.
        return getDataSource().getActiveCount();
    }

    @Override
    public Integer getMax() {
        return getDataSource().getMaxActive();
    }

    @Override
    public Integer getMin() {
        // The minimum is Druid's minIdle, the number of idle connections the pool keeps.
        return getDataSource().getMinIdle();
    }

    @Override
    public String getValidationQuery() {
        return getDataSource().getValidationQuery();
    }

    @Override
    public Boolean getDefaultAutoCommit() {
        return getDataSource().isDefaultAutoCommit();
    }
}
