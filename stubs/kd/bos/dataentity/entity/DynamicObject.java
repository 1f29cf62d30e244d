/* 替身：平台 kd.bos 的数据包，按属性名或 a.b 路径取值，copy 为深拷贝。 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values = new HashMap<>();

    public Object get(String name) {
        String[] path = name.split("\\.", 2);
        Object value = values.get(path[0]);
        return path.length == 1 || value == null ? value : ((DynamicObject) value).get(path[1]);
    }

    /**
     * In this stub, set accepts any name, while the platform object only takes properties defined
     * by its entity type.
     */
    public void set(String name, Object value) {
        values.put(name, value);
    }

    public long getLong(String name) {
        return get(name) == null ? 0L : ((Number) get(name)).longValue();
    }

    public String getString(String name) {
        return get(name) == null ? null : get(name).toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return get(name) == null ? BigDecimal.ZERO : (BigDecimal) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject();
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> copy.getDynamicObjectCollection(name).add(row.copy()));
            } else {
                copy.set(name, value);
            }
        });
        return copy;
    }
}
