/*
 * Reads a whole stream as UTF-8 text, and closes streams while ignoring IOException. The read
 * leaves the stream open, so callers close it themselves, for example with closeStream.
 */
package matrix.boot.common.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

/**
 * desc: BIO流工具类
 */
public class BIOStreamUtil {

    /** 以UTF-8读取流中的全部内容 */
    public static String streamToString(InputStream inputStream) throws IOException {
        return StreamUtils.copyToString(inputStream, StandardCharsets.UTF_8);
    }

    /** 静默关闭流，允许为null */
    public static void closeStream(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
            // 忽略关闭异常
        }
    }
}
