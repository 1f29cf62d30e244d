package kd.scm.mal.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 采购申请下推商城采购计划服务
 */
public interface MalPushPlanService {

    /**
     * 申请单下推商城采购计划
     */
    Map<String, Object> pushMalPlan(Map<String, List<Map<String, Object>>> paramMap);

    /**
     * 商城订单查询
     */
    Set<Long> queryMalOrderBySrcBillIds(Set<String> srcBillIds);
}
