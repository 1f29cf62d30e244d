/* 替身：平台 kd.bos 的日志工厂。 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(String name) {
        return new Log();
    }
}
