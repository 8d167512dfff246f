/*
 * Creates an instance through the no-arg constructor, rethrowing any reflective failure, such as a
 * missing constructor, as ServiceException.
 */
package matrix.boot.common.utils;

import matrix.boot.common.exception.ServiceException;

/**
 * desc: 反射工具类
 */
public class ReflectUtil {

    /** 通过无参构造方法创建实例 */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
