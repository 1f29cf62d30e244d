/*
 * Turns the selected entries of one purchase application into mall purchase plans and returns the
 * plan ids in a success, message and result map. pushMalPlan checks licensing and indexes the
 * requested entries and join quantities. It rejects entries that have in-transit mall orders,
 * reuses existing plans that already cover entries, and pushes only the rest through the
 * conversion rule. New and reused plans then pass an organization check and an over-purchase
 * check; after that, reused plans are saved and new ones are saved, submitted and audited.
 * Business errors raised after the license check become a failure result instead of an exception.
 */
package kd.scm.mal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.FeatureCheckUtil;
import kd.scm.mal.common.util.MalBizFowUtil;
import kd.scm.mal.domain.model.order.MalOrder;
import kd.scm.mal.domain.model.plan.MalPlan;

/**
 * 采购申请下推商城采购计划服务实现类
 *
 */
public class PmPushMalPlanImpl implements MalPushPlanService {

    private final static Log log = LogFactory.getLog(PmPushMalPlanImpl.class.getName());
    private static final String PM_PURAPPLYBILL = "pm_purapplybill";
    /**
     * Conversion rule id handed to the push from the application entity to mal_plan.
     */
    private static final String APPLY_PLAN_RULE = "1391267851683537920";

    /**
     * 申请单下推商城采购计划
     */
    @Override
    public Map<String, Object> pushMalPlan(Map<String, List<Map<String, Object>>> paramMap) {
        log.info("pushMalPlan.paramMap:" + paramMap);
        List<Long> result = new ArrayList<>();
        // Exactly one source bill is accepted; a null map or a map with two bills returns a
        // failure result with an empty id list before any check runs.
        if (paramMap == null || paramMap.size() != 1) {
            return createResult(false, ResManager.loadKDString("仅支持选择一张申请单进行商品选购", "PmPushMalPlanImpl_0", "scm-mal-mservice"), result);
        }
        // This sits outside the try, so a license KDBizException reaches the caller instead of
        // becoming a failure result.
        validateLicense();
        Map<String, Object> res ;
        // Keyed by the entry id as text, the form that MalPlan source entry ids are matched in
        // below; the values are the requested join quantities.
        Map<String, BigDecimal> srcEntryIdJoinQtyMap = new HashMap<>();
        // Maps the source bill id to the Long entry ids still to push; entries covered by existing
        // plans are removed from it later.
        Map<Long,Set<Long>> srcIdSrcEntryIdsMap = new HashMap<>();
        try {
            for (Map.Entry<String, List<Map<String, Object>>> entry: paramMap.entrySet()) {
                // 提前初始化map容量,减少扩容次数
                Set<Long> srcEntryIdSet = srcIdSrcEntryIdsMap.get(Long.valueOf(entry.getKey()));
                for (Map<String, Object> entryMap: entry.getValue()) {
                    // joinqty goes through String.valueOf into BigDecimal, so it may arrive as a
                    // number or as numeric text; a non-numeric value throws NumberFormatException,
                    // which the KDBizException handler does not catch.
                    srcEntryIdJoinQtyMap.put(String.valueOf(entryMap.get("entryid")), new BigDecimal(String.valueOf(entryMap.get("joinqty"))));
                    if (srcEntryIdSet == null) {
                        srcEntryIdSet = new HashSet<>(paramMap.size() * 2);
                    }
                    // The cast needs entryid to arrive as a Long; the same value is stored as text
                    // in the quantity map.
                    srcEntryIdSet.add((Long)entryMap.get("entryid"));
                }
                srcIdSrcEntryIdsMap.put(Long.valueOf(entry.getKey()), srcEntryIdSet);
            }
            // 在途拦截
            validateOnOrder(srcEntryIdJoinQtyMap.keySet());
            // Loads the plans already linked to any requested entry; these are reused instead of
            // pushed again.
            List<MalPlan> malPlans = MalPlan.batchInstanceOfSrcEntryIdSet(srcEntryIdJoinQtyMap.keySet());
            // 不在采购计划下推返回参数中的分录ID
            Iterator<Map.Entry<Long,Set<Long>>> itr = srcIdSrcEntryIdsMap.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<Long,Set<Long>> entry = itr.next();
                // With one source bill, each existing plan id is added once. Every entry the plan
                // already holds is dropped from the push set, and the plan is handed the requested
                // quantities through doResetJoinQty.
                for (MalPlan malPlan : malPlans) {
                    result.add(malPlan.getId());
                    entry.getValue().removeIf(srcEntryId -> malPlan.getSrcEntryIds().contains(String.valueOf(srcEntryId)));
                    malPlan.doResetJoinQty(srcEntryIdJoinQtyMap);
                }
                // A bill whose entries are all covered leaves the map, so nothing is pushed for
                // it; for example, entries 11 and 12 with a plan holding both leave the map empty.
                if (entry.getValue().isEmpty()) {
                    itr.remove();
                }
            }
            List<DynamicObject> targetDatas = new ArrayList<>();
            try {
                // Pushes the remaining billentry rows into new, unsaved mal_plan objects.
                targetDatas = MalBizFowUtil.pushBySrcIdMap(APPLY_PLAN_RULE, PM_PURAPPLYBILL, srcIdSrcEntryIdsMap, "billentry", "mal_plan");
            } catch (KDBizException e) {
                log.warn("下推采购计划失败：" + e.getMessage());
                // A failed push is only a warning when existing plans cover every entry. In that case
                // targetDatas stays empty and only those plan ids are returned.
                if (result.isEmpty() || !srcIdSrcEntryIdsMap.isEmpty()) {
                    throw new KDBizException(e.getMessage());
                }
            }
            // Both checks look at new plans and at reused plans, the reused ones limited to the
            // requested entries.
            validateIfExistDifferentOrg(targetDatas, malPlans, srcEntryIdJoinQtyMap.keySet());
            // 校验超采后下推
            validateMaxPurchaseQtyForPurchase(targetDatas, malPlans, srcEntryIdJoinQtyMap.keySet());
            // The existing plans are saved only after the push and both checks pass.
            MalPlan.batchSave(malPlans);
            // New plan ids follow the reused ones in the result list.
            result.addAll(handleAfterPush(targetDatas));
            res = createResult(true, "", result);
            log.info("res:" +res);
        } catch (KDBizException e) {
            log.warn(e);
            // The result may already hold reused plan ids gathered before the failure.
            res = createResult(false, e.getMessage(), result);
        }
        return res;
    }

    /**
     * 校功能授权
     */
    private void validateLicense() {
        // 校验商城功能授权
        Map<String, Object> malLicenseResult = FeatureCheckUtil.checkMalFeature();
        // 校验集团采功能授权
        Map<String, Object> jdLicenseResult = FeatureCheckUtil.checkMalJdFeature();
        // If either check returns null, no license rule is enforced and the push goes on.
        if (Objects.nonNull(malLicenseResult) && Objects.nonNull(jdLicenseResult)) {
            // 商城或者集团采其中一个有功能授权都能继续
            boolean passCheck = (Boolean) malLicenseResult.get("hasLicense") || (Boolean) jdLicenseResult.get("hasLicense");
            if (!passCheck) {
                throw new KDBizException(Parser.toString(malLicenseResult.get("licenseMsg")));
            }
        }
    }

    /**
     * 校验超采下推时，分录已下推数量
     */
    private void validateMaxPurchaseQtyForPurchase(List<DynamicObject> targetDatas, List<MalPlan> malPlans, Set<String> srcEntryIds) {
        for (DynamicObject dyn : targetDatas) {
            // Each new plan is wrapped by MalPlan.getInstance so it runs the same check as the
            // reused plans.
            MalPlan.getInstance(dyn).validateMaxPurchaseQtyForPurchase(srcEntryIds);
        }
        for (MalPlan malPlan : malPlans) {
            malPlan.validateMaxPurchaseQtyForPurchase(srcEntryIds);
        }
    }

    /**
     * 下推后保存、提交并审核采购计划
     */
    private List<Long> handleAfterPush(List<DynamicObject> targetDatas) {
        if (targetDatas.isEmpty()) {
            return new ArrayList<>();
        }
        // Submit runs only on ids that saved, and audit runs only on ids that submitted.
        OperateOption option = MalBizFowUtil.createDefaultOpiton();
        OperationResult saveResult = MalBizFowUtil.doSaveOperation("mal_plan", targetDatas, option);
        OperationResult submitResult = MalBizFowUtil.doOperation("mal_plan", "submit", saveResult.getSuccessPkIds().toArray(), option, true, true);
        MalBizFowUtil.doOperation("mal_plan", "audit", submitResult.getSuccessPkIds().toArray(), option, true, true);
        List<Long> res = new ArrayList<>(targetDatas.size());
        // Every saved id is returned, including ones whose submit or audit did not succeed.
        for(Object id : saveResult.getSuccessPkIds()) {
            res.add((Long)id);
        }
        return res;
    }

    /**
     * 不支持不同组织下推转单
     */
    private void validateIfExistDifferentOrg(List<DynamicObject> targetDatas, List<MalPlan> malPlans, Set<String> srcEntryIds) {
        Set<Long> entryReqOrgSet = new HashSet<>(targetDatas.size() + malPlans.size());
        Set<Long> entryRcvOrgSet = new HashSet<>(targetDatas.size() + malPlans.size());
        for (DynamicObject dyn : targetDatas) {
            DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                entryReqOrgSet.add(entry.getLong("entryreqorg.id"));
                entryRcvOrgSet.add(entry.getLong("entryrcvorg.id"));
            }
        }
        for (MalPlan malPlan : malPlans) {
            entryReqOrgSet.addAll(malPlan.getEntryReqOrgSetFilterBySrcEntryIds(srcEntryIds));
            entryRcvOrgSet.addAll(malPlan.getEntryRcvOrgSetFilterBySrcEntryIds(srcEntryIds));
        }
        // For example, entries with request orgs 100 and 200 give a set of size 2 and throw; no
        // entries at all give empty sets and pass.
        if (entryReqOrgSet.size() <= 1 && entryRcvOrgSet.size() <= 1) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("仅支持对同一个需求组织、同一个收货组织选购商品", "PmPushMalPlanImpl_1", "scm-mal-mservice"));
    }

    /**
     * 在途单据拦截
     * 如果存在在途单据则中断下推
     * @param srcEntryIds 所选择的待下推分录Key
     */
    private void validateOnOrder(Set<String> srcEntryIds) {
        // Finds in-transit mall orders that reference any requested entry.
        DynamicObjectCollection malOrderCol = MalOrder.queryMalOrderBySrcEntryIdsOnOrder(srcEntryIds);
        if (malOrderCol.isEmpty()) {
            return;
        }
        Set<String> malOrderBillNoSet = new HashSet<>();
        for (DynamicObject malOrder: malOrderCol) {
            malOrderBillNoSet.add(malOrder.getString("billno"));
        }
        // Bill numbers are deduplicated and fill the {0} placeholder of the message.
        throw new KDBizException(ResManager.loadKDString("存在在途商城订单{0}，请等待关联商城订单审核后重新进行商城选购", "PmPushMalPlanImpl_2", "scm-mal-mservice", malOrderBillNoSet));
    }

    /**
     * 商城订单查询
     */
    @Override
    public Set<Long> queryMalOrderBySrcBillIds(Set<String> srcBillIds) {
        validateLicense();
        // Returns the ids of mall orders tied to the given source bills, after the same license
        // check; duplicate ids collapse in the set.
        Set<Long> res = new HashSet<>(srcBillIds.size());
        DynamicObjectCollection malOrderCol = MalOrder.queryMalOrderBySrcBillIds(srcBillIds);
        for (DynamicObject malOrder : malOrderCol) {
            res.add(malOrder.getLong("id"));
        }
        return res;
    }

    /**
     * 返回值封装
     */
    private Map<String, Object> createResult(boolean success, String msg, List<Long> result) {
        // Callers read the keys success, message and result.
        Map<String, Object> res = new HashMap<>();
        res.put("success", success);
        res.put("message", msg);
        res.put("result", result);
        return res;
    }

}
