/* 替身：平台 kd.bos 的多语言资源。 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    /**
     * Ignores resourceId and project here, unlike the platform, which looks up localized text by
     * them.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return MessageFormat.format(text, args);
    }
}
