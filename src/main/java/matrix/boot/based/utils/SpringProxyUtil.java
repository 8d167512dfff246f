/*
 * Helpers for code that inspects and extends Spring proxies. They unwrap a proxy to its user
 * class, list the interfaces of a JDK proxy, test for an annotation on classes or their public
 * methods, and insert advisors at the head of a proxy's chain. The results of the first two can be
 * passed as the class array to existsAnnotation.
 */
package matrix.boot.based.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.springframework.aop.Advisor;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

/**
 * desc: Spring代理工具类
 */
public class SpringProxyUtil {

    /** 获取Spring代理（可多层）背后的用户类 */
    public static Class<?> findTargetClass(Object bean) {
        // ultimateTargetClass walks through nested proxies, and getUserClass then strips a CGLIB
        // subclass.
        return ClassUtils.getUserClass(AopProxyUtils.ultimateTargetClass(bean));
    }

    /** JDK动态代理（如MyBatis的Mapper）实现的接口，非JDK动态代理时返回空数组 */
    public static Class<?>[] findInterfaces(Object bean) {
        // Annotations on a JDK proxy live on its interfaces, not on the generated proxy class.
        return Proxy.isProxyClass(bean.getClass()) ? bean.getClass().getInterfaces() : new Class<?>[0];
    }

    /** 类或其方法上（含父类、接口）是否存在该注解 */
    public static boolean existsAnnotation(Class<?>[] classes, Class<? extends Annotation> type) {
        for (Class<?> clazz : classes) {
            if (AnnotationUtils.findAnnotation(clazz, type) != null) {
                return true;
            }
            // getMethods returns only public methods, including inherited ones, so annotated
            // non-public methods are not found.
            for (Method method : clazz.getMethods()) {
                if (AnnotationUtils.findAnnotation(method, type) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 获取代理对象的Advised */
    public static Advised getAdvisedSupport(Object proxy) {
        // Throws ClassCastException when the object is not an Advised proxy.
        return (Advised) proxy;
    }

    /** 将advisors按顺序添加到已有的advisor之前 */
    public static void addAdvisor(Advised advised, Advisor[] advisors) {
        for (int i = 0; i < advisors.length; i++) {
            // Using i as the index keeps the array order: with existing [X] and new [A,B], A goes
            // to 0 and B to 1, giving [A,B,X].
            advised.addAdvisor(i, advisors[i]);
        }
    }
}
