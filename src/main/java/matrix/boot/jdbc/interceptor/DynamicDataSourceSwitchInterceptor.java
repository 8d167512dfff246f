/*
 * Around-advice for data source routing. Each call sets the thread's routing key from
 * TargetDataSource, checking the method first and then the class. If DynamicTransactional is
 * found, it runs the call inside a transaction from the bean factory's transaction manager, then
 * restores the previous key. The key is set before getTransaction, so the transaction's connection
 * comes from the chosen source. setBeanFactory must run before any transactional call, or the
 * getBean lookup fails.
 */
package matrix.boot.jdbc.interceptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import matrix.boot.jdbc.annotation.DynamicTransactional;
import matrix.boot.jdbc.annotation.TargetDataSource;
import matrix.boot.jdbc.beans.DynamicDataSource;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * desc: 数据源切换拦截器，按@TargetDataSource切换数据源，按@DynamicTransactional在切换后的数据源上开启事务
 */
public class DynamicDataSourceSwitchInterceptor implements MethodInterceptor {

    private BeanFactory beanFactory;

    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Class<?> targetClass = AopUtils.getTargetClass(invocation.getThis());
        // Maps an interface method to the target class's implementation, so annotations on the
        // class's own method are seen.
        Method method = AopUtils.getMostSpecificMethod(invocation.getMethod(), targetClass);
        TargetDataSource targetDataSource = findAnnotation(method, targetClass, TargetDataSource.class);

        // 记录调用前的数据源key，调用结束后恢复（支持嵌套调用）
        String beforeKey = DynamicDataSource.getDataSourceKey();
        if (targetDataSource != null) {
            DynamicDataSource.setDataSourceKey(targetDataSource.value());
        }
        try {
            if (findAnnotation(method, targetClass, DynamicTransactional.class) == null) {
                return invocation.proceed();
            }
            // 在切换后的数据源上开启事务，正常返回提交，抛出异常回滚
            PlatformTransactionManager transactionManager = beanFactory.getBean(PlatformTransactionManager.class);
            // A default definition means PROPAGATION_REQUIRED, so an inner DynamicTransactional
            // call joins the outer transaction.
            TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition());
            Object result;
            try {
                result = invocation.proceed();
            } catch (Throwable e) {
                transactionManager.rollback(status);
                throw e;
            }
            transactionManager.commit(status);
            return result;
        } finally {
            // Runs after commit or rollback, so the key is restored even when commit itself
            // throws.
            DynamicDataSource.setDataSourceKey(beforeKey);
        }
    }

    /** 先找方法上的注解，再找类上的注解（含接口） */
    private <A extends Annotation> A findAnnotation(Method method, Class<?> targetClass, Class<A> type) {
        A annotation = AnnotationUtils.findAnnotation(method, type);
        return annotation != null ? annotation : AnnotationUtils.findAnnotation(targetClass, type);
    }
}
