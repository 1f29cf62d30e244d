/* 替身：平台 kd.bos 的日志，写到标准错误。 */
package kd.bos.logging;

public class Log {

    public void info(String message) {
        System.err.println(message);
    }

    public void warn(Object message) {
        System.err.println(message);
    }
}
