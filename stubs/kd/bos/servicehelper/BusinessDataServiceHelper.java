/* 替身：平台 kd.bos 的数据服务：内存单据（读写皆拷贝），save、submit、audit（A→A、A→B、B→C），下推 push。 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();
    private static long nextId = 1_000_000_000L;

    public static DynamicObjectCollection load(String entityName, QFilter... filters) {
        return bills(entityName).values().stream().filter(bill -> Arrays.stream(filters).allMatch(filter -> filter.test(bill)))
                .map(DynamicObject::copy).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    public static Object save(String entityName, DynamicObject bill) {
        if (bill.get("id") == null) {
            bill.set("id", nextId++);
        }
        bills(entityName).put(bill.get("id"), bill.copy());
        return bill.get("id");
    }

    /**
     * Ignores option here and only moves billstatus: A to B on submit, B to C on audit, A to A
     * otherwise. The platform runs each operation's validations and plugins.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] billsOrIds, OperateOption option) {
        String from = "audit".equals(operationKey) ? "B" : "A";
        String to = "audit".equals(operationKey) ? "C" : "submit".equals(operationKey) ? "B" : "A";
        OperationResult result = new OperationResult();
        for (Object billOrId : billsOrIds) {
            DynamicObject bill = billOrId instanceof DynamicObject ? (DynamicObject) billOrId : bills(entityName).get(billOrId);
            if (bill != null && from.equals(bill.getString("billstatus"))) {
                bill.set("billstatus", to);
                result.getSuccessPkIds().add(save(entityName, bill));
            }
        }
        return result;
    }

    /**
     * Ignores ruleId and copies every source field, whereas a platform conversion maps fields by
     * the rule.
     */
    public static List<DynamicObject> push(String ruleId, String srcEntity, Map<Long, Set<Long>> srcIdSrcEntryIdsMap, String srcEntryKey, String targetEntity) {
        if (srcIdSrcEntryIdsMap.isEmpty()) {
            throw new KDBizException("未选择分录");
        }
        List<DynamicObject> targets = new ArrayList<>();
        srcIdSrcEntryIdsMap.forEach((srcId, srcEntryIds) -> {
            DynamicObject target = new DynamicObject();
            target.set("billstatus", "A");
            DynamicObjectCollection rows = target.getDynamicObjectCollection("entryentity");
            for (DynamicObject srcEntry : bills(srcEntity).getOrDefault(srcId, new DynamicObject()).getDynamicObjectCollection(srcEntryKey)) {
                if (srcEntryIds.contains(srcEntry.get("id"))) {
                    DynamicObject row = srcEntry.copy();
                    row.set("id", null);
                    row.set("srcbillid", String.valueOf(srcId));
                    row.set("srcentryid", String.valueOf(srcEntry.get("id")));
                    rows.add(row);
                }
            }
            if (rows.size() != srcEntryIds.size()) {
                throw new KDBizException("源单或分录不存在：" + srcId);
            }
            targets.add(target);
        });
        return targets;
    }

    private static Map<Object, DynamicObject> bills(String entityName) {
        return STORE.computeIfAbsent(entityName, k -> new HashMap<>());
    }
}
