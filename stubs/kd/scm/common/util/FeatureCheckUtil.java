/* 替身：SCM 公共库的功能授权校验，总是拒绝。 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

public class FeatureCheckUtil {

    /**
     * Always refuses in this stub; the real check follows the actual license.
     */
    public static Map<String, Object> checkMalFeature() {
        Map<String, Object> result = new HashMap<>();
        result.put("hasLicense", false);
        result.put("licenseMsg", "授权替身：未取得功能授权");
        return result;
    }

    public static Map<String, Object> checkMalJdFeature() {
        return checkMalFeature();
    }
}
