/*
 * Turns a null argument into an unchecked ServiceException with the given message.
 */
package matrix.boot.common.utils;

import matrix.boot.common.exception.ServiceException;

/**
 * desc: 断言工具类
 */
public class AssertUtil {

    /** 对象为null时抛出提示信息为tip的业务异常 */
    public static void notNullTip(Object object, String tip) {
        if (object == null) {
            throw new ServiceException(tip);
        }
    }
}
