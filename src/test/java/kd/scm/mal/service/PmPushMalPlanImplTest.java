/*
 * Tests the push service and the mal domain classes against BusinessDataServiceHelper, whose bills
 * sit in a static map shared by all tests. pushedMalPlan carries a requisition through push, save,
 * submit and audit before exercising MalPlan; malOrder seeds two orders for the MalOrder queries.
 */
package kd.scm.mal.service;

import static java.math.BigDecimal.ONE;
import static java.math.BigDecimal.TEN;
import static java.util.Arrays.asList;
import static java.util.Collections.*;
import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.mal.common.util.MalBizFowUtil;
import kd.scm.mal.domain.model.order.MalOrder;
import kd.scm.mal.domain.model.plan.MalPlan;

public class PmPushMalPlanImplTest {

    private final MalPushPlanService service = new PmPushMalPlanImpl();

    /**
     * 只受理一张申请单，再止于授权
     */
    @Test
    public void pushMalPlan() {
        Map<String, List<Map<String, Object>>> paramMap = new HashMap<>();
        // Two bill ids and a null map both yield a result map, not an exception: success false,
        // the one-bill message and an empty result.
        paramMap.put("1", emptyList());
        paramMap.put("2", emptyList());
        for (Map<String, Object> res : asList(service.pushMalPlan(paramMap), service.pushMalPlan(null))) {
            assertEquals(asList(false, "仅支持选择一张申请单进行商品选购", emptyList()), asList(res.get("success"), res.get("message"), res.get("result")));
        }
        // With one bill left, the call gets past that check and throws, although its entry list is
        // empty.
        paramMap.remove("2");
        assertThrows(KDBizException.class, () -> service.pushMalPlan(paramMap));
    }

    /**
     * 止于功能授权
     */
    @Test
    public void queryMalOrderBySrcBillIds() {
        assertThrows(KDBizException.class, () -> service.queryMalOrderBySrcBillIds(singleton("1")));
    }

    /**
     * 下推并审核计划，再按所选分录校验
     */
    @Test
    public void pushedMalPlan() {
        // Bill 10 has entries 11 to 13. Only 11 has a qty (1), and 12 holds nested org objects so
        // that entryreqorg.id resolves.
        save("pm_purapplybill", "billentry", dyn("id", 10L), dyn("id", 11L, "qty", ONE),
                dyn("id", 12L, "entryreqorg", dyn("id", 2L), "entryrcvorg", dyn("id", 4L)), dyn("id", 13L));
        // Only entries 11 and 12 are pushed, so no plan references entry 13 later.
        List<DynamicObject> targets = MalBizFowUtil.pushBySrcIdMap("", "pm_purapplybill", singletonMap(10L, new HashSet<>(asList(11L, 12L))), "billentry", "mal_plan");
        assertEquals("10", targets.get(0).getDynamicObjectCollection("entryentity").get(0).get("srcbillid"));
        // Bill 19 was never saved, so no rows are found and the push throws.
        assertThrows(KDBizException.class, () -> MalBizFowUtil.pushBySrcIdMap("", "pm_purapplybill", singletonMap(19L, singleton(11L)), "billentry", "mal_plan"));
        Object[] ids = MalBizFowUtil.doSaveOperation("mal_plan", targets, null).getSuccessPkIds().toArray();
        for (String operationKey : asList("submit", "audit")) {
            // Each step gets the ids that succeeded in the step before; submit moves A to B and
            // audit moves B to C.
            ids = MalBizFowUtil.doOperation("mal_plan", operationKey, ids, null, true, true).getSuccessPkIds().toArray();
        }
        assertEquals("C", BusinessDataServiceHelper.load("mal_plan", new QFilter("id", "in", asList(ids))).get(0).getString("billstatus"));
        assertEquals(emptyList(), MalPlan.batchInstanceOfSrcEntryIdSet(singleton("13")));
        List<MalPlan> malPlans = MalPlan.batchInstanceOfSrcEntryIdSet(singleton("12"));
        // The plan is loaded by entry 12, but the joinqty of entry 11's row becomes 10, above its
        // qty of 1. Saving it lets the next load see the change.
        malPlans.get(0).doResetJoinQty(singletonMap("11", TEN));
        MalPlan.batchSave(malPlans);
        MalPlan malPlan = MalPlan.batchInstanceOfSrcEntryIdSet(singleton("11")).get(0);
        // Entry 12 has neither joinqty nor qty, so both read as zero and it passes; entry 11 fails
        // with 10 over 1.
        malPlan.validateMaxPurchaseQtyForPurchase(singleton("12"));
        assertThrows(KDBizException.class, () -> malPlan.validateMaxPurchaseQtyForPurchase(singleton("11")));
        assertEquals(singleton(2L), malPlan.getEntryReqOrgSetFilterBySrcEntryIds(singleton("12")));
        assertEquals(singleton(4L), malPlan.getEntryRcvOrgSetFilterBySrcEntryIds(singleton("12")));
    }

    /**
     * 在途订单与按申请单查订单
     */
    @Test
    public void malOrder() {
        save("mal_order", "entryentity", dyn("id", 30L, "billstatus", "B"), dyn("srcbillid", "3", "srcentryid", "31"));
        save("mal_order", "entryentity", dyn("id", 32L, "billstatus", "C"), dyn("srcbillid", "3", "srcentryid", "33"));
        List<DynamicObject> onOrder = MalOrder.queryMalOrderBySrcEntryIdsOnOrder(new HashSet<>(asList("31", "33")));
        // Order 32, in status C, is dropped from the in-progress query but counted by bill id.
        assertEquals(asList(1, 30L), asList(onOrder.size(), onOrder.get(0).get("id")));
        assertEquals(2, MalOrder.queryMalOrderBySrcBillIds(singleton("3")).size());
    }

    /**
     * 构造数据包
     */
    private static DynamicObject dyn(Object... nameValues) {
        DynamicObject dyn = new DynamicObject();
        // Arguments must come in name-value pairs.
        for (int i = 0; i < nameValues.length; i += 2) {
            dyn.set((String) nameValues[i], nameValues[i + 1]);
        }
        return dyn;
    }

    /**
     * 存入带分录的单据
     */
    private static void save(String entity, String entryKey, DynamicObject bill, DynamicObject... entries) {
        bill.getDynamicObjectCollection(entryKey).addAll(asList(entries));
        BusinessDataServiceHelper.save(entity, bill);
    }
}
