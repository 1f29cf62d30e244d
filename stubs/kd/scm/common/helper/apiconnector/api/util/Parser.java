/* 替身：SCM 公共库 kd.scm.common 的取值转换。 */
package kd.scm.common.helper.apiconnector.api.util;

public class Parser {

    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }
}
