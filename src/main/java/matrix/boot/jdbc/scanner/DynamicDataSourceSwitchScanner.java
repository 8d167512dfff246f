/*
 * Wraps each bean whose class or interfaces carry @TargetDataSource or @DynamicTransactional with
 * one shared data-source switching interceptor, acting as a Spring auto-proxy creator.
 * wrapIfNecessary checks those annotations first. If the bean is not yet an AOP proxy, it builds a
 * new proxy through the superclass, which asks getAdvicesAndAdvisorsForBean for the interceptor.
 * If the bean is already a proxy, it adds the interceptor as advisors to that proxy. Names of
 * wrapped beans go into a set guarded by its own lock, so a bean is wrapped once.
 */
package matrix.boot.jdbc.scanner;

import java.util.HashSet;
import java.util.Set;

import matrix.boot.based.utils.SpringProxyUtil;
import matrix.boot.common.exception.ServiceException;
import matrix.boot.jdbc.annotation.DynamicTransactional;
import matrix.boot.jdbc.annotation.TargetDataSource;
import matrix.boot.jdbc.interceptor.DynamicDataSourceSwitchInterceptor;

import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.autoproxy.AbstractAutoProxyCreator;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;

/**
 * 解析数据源路由注解的扫描器
 */
public class DynamicDataSourceSwitchScanner extends AbstractAutoProxyCreator {

    /**
     * One interceptor instance is shared by every proxied bean, so the bean factory given in
     * setBeanFactory reaches all of them.
     */
    private final DynamicDataSourceSwitchInterceptor interceptor = new DynamicDataSourceSwitchInterceptor();

    /**
     * 记录本容器中已经代理过的bean，防止多次进行重复代理
     */
    private final Set<String> hasProxySet = new HashSet<>();

    /** 拦截器通过beanFactory获取事务管理器 */
    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        // The superclass and the interceptor receive the same factory, so both work against one
        // container.
        super.setBeanFactory(beanFactory);
        interceptor.setBeanFactory(beanFactory);
    }

    @Override
    protected Object[] getAdvicesAndAdvisorsForBean(Class<?> beanClass, String beanName,
                                                    TargetSource customTargetSource) throws BeansException {
        // Always returns the same single interceptor whatever the arguments, which is why the else
        // branch below can call it with nulls.
        return new Object[]{interceptor};
    }

    @Override
    protected Object wrapIfNecessary(Object bean, String beanName, Object cacheKey) {
        try {
            // 该线程在获取完锁后，需要重新判断，因为hasProxySet中可能已经包含了该bean
            synchronized (hasProxySet) {
                // 如果在HashSet中，说明已经处理过了，则直接返回该bean
                if (hasProxySet.contains(beanName)) return bean;

                // The target class behind any existing proxy is checked together with the
                // interfaces, so an annotation declared only on an interface still triggers
                // wrapping.
                Class<?> targetClass = SpringProxyUtil.findTargetClass(bean);
                Class<?>[] interfacesIfJdk = SpringProxyUtil.findInterfaces(bean);

                // 如果没有@TargetDataSource、@DynamicTransactional，直接返回原bean
                if (!SpringProxyUtil.existsAnnotation(new Class[]{targetClass}, TargetDataSource.class)
                        && !SpringProxyUtil.existsAnnotation(interfacesIfJdk, TargetDataSource.class)
                        && !SpringProxyUtil.existsAnnotation(new Class[]{targetClass}, DynamicTransactional.class)
                        && !SpringProxyUtil.existsAnnotation(interfacesIfJdk, DynamicTransactional.class)) {
                    return bean;
                }

                // An existing AOP proxy is not wrapped a second time: its advised support receives
                // the interceptor as extra advisors instead.
                if (!AopUtils.isAopProxy(bean)) {
                    bean = super.wrapIfNecessary(bean, beanName, cacheKey);
                } else {
                    // 当前对象已经被代理过，将拦截器添加到已经代理好的对象中去
                    SpringProxyUtil.addAdvisor(SpringProxyUtil.getAdvisedSupport(bean),
                            this.buildAdvisors(beanName, this.getAdvicesAndAdvisorsForBean(null, null, null)));
                }

                // Only annotated beans reach this line, so the names of skipped beans are never
                // recorded and they are examined again on each call.
                hasProxySet.add(beanName);
                return bean;
            }
        } catch (Exception e) {
            // Any failure in the check or in the proxy work, including the reflective advisor
            // insertion, is rethrown as ServiceException.
            throw new ServiceException(e);
        }
    }
}
