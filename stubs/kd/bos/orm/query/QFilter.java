/* 替身：平台 kd.bos 的查询条件（=、!=、in），分录字段任一分录满足即真。 */
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final Predicate<Object> matches;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        // Operators other than in and = act as != here, unlike the platform QFilter.
        this.matches = "in".equals(cp) ? ((Collection<?>) value)::contains : actual -> "=".equals(cp) == Objects.equals(actual, value);
    }

    public boolean test(DynamicObject bill) {
        String[] path = property.split("\\.", 2);
        if (bill.get(path[0]) instanceof DynamicObjectCollection) {
            return bill.getDynamicObjectCollection(path[0]).stream().anyMatch(entry -> matches.test(entry.get(path[1])));
        }
        return matches.test(bill.get(property));
    }
}
