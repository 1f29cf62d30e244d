/*
 * Wraps one mal_plan bill and acts on the entryentity rows whose srcentryid, the source entry id
 * kept as text, is in a given set. Static methods load plans that reference such ids and save them
 * back. Changes made by doResetJoinQty stay in the wrapped bill until batchSave.
 */
package kd.scm.mal.domain.model.plan;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商城采购计划
 */
public class MalPlan {

    private static final String MAL_PLAN = "mal_plan";
    private static final String ENTRY = "entryentity";
    private static final String SRC_ENTRY_ID = "srcentryid";

    private final DynamicObject bill;

    private MalPlan(DynamicObject bill) {
        this.bill = bill;
    }

    /**
     * 包装单据
     */
    public static MalPlan getInstance(DynamicObject bill) {
        return new MalPlan(bill);
    }

    /**
     * 按来源分录查询采购计划
     */
    public static List<MalPlan> batchInstanceOfSrcEntryIdSet(Set<String> srcEntryIds) {
        // A plan matches if any of its rows does, so it may also hold other rows; no match gives
        // an empty list.
        return BusinessDataServiceHelper.load(MAL_PLAN, new QFilter(ENTRY + "." + SRC_ENTRY_ID, "in", srcEntryIds)).stream()
                .map(MalPlan::getInstance).collect(Collectors.toList());
    }

    /**
     * 批量保存
     */
    public static void batchSave(List<MalPlan> malPlans) {
        malPlans.forEach(malPlan -> BusinessDataServiceHelper.save(MAL_PLAN, malPlan.bill));
    }

    /**
     * 计划ID
     */
    public Long getId() {
        return bill.getLong("id");
    }

    /**
     * 来源分录ID
     */
    public Set<String> getSrcEntryIds() {
        // The result is a set, so rows with the same source entry appear once.
        return bill.getDynamicObjectCollection(ENTRY).stream().map(entry -> entry.getString(SRC_ENTRY_ID)).collect(Collectors.toSet());
    }

    /**
     * 重置选购数量
     */
    public void doResetJoinQty(Map<String, BigDecimal> srcEntryIdJoinQtyMap) {
        // Example: {"11"→10} sets joinqty 10 only on the row from source entry 11; rows not named
        // keep their values.
        for (DynamicObject entry : getEntries(srcEntryIdJoinQtyMap.keySet())) {
            entry.set("joinqty", srcEntryIdJoinQtyMap.get(entry.getString(SRC_ENTRY_ID)));
        }
    }

    /**
     * 校验所选分录超采
     */
    public void validateMaxPurchaseQtyForPurchase(Set<String> srcEntryIds) {
        for (DynamicObject entry : getEntries(srcEntryIds)) {
            // Equal quantities pass; the first row with joinqty above qty stops the check.
            if (entry.getBigDecimal("joinqty").compareTo(entry.getBigDecimal("qty")) > 0) {
                // The row number counts all entries from 1, not just the selected ones.
                throw new KDBizException(ResManager.loadKDString("第{0}行的选购数量超过可采购数量", "MalPlan_0", "scm-mal-mservice",
                        bill.getDynamicObjectCollection(ENTRY).indexOf(entry) + 1));
            }
        }
    }

    /**
     * 所选分录的需求组织
     */
    public Set<Long> getEntryReqOrgSetFilterBySrcEntryIds(Set<String> srcEntryIds) {
        return getEntries(srcEntryIds).stream().map(entry -> entry.getLong("entryreqorg.id")).collect(Collectors.toSet());
    }

    /**
     * 所选分录的收货组织
     */
    public Set<Long> getEntryRcvOrgSetFilterBySrcEntryIds(Set<String> srcEntryIds) {
        return getEntries(srcEntryIds).stream().map(entry -> entry.getLong("entryrcvorg.id")).collect(Collectors.toSet());
    }

    /**
     * 所选分录
     */
    private List<DynamicObject> getEntries(Set<String> srcEntryIds) {
        // Keeps row order and compares srcentryid as a string, so ids must be given as text.
        return bill.getDynamicObjectCollection(ENTRY).stream().filter(entry -> srcEntryIds.contains(entry.getString(SRC_ENTRY_ID))).collect(Collectors.toList());
    }
}
