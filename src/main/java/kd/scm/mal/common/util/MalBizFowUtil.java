/*
 * Static wrappers over BusinessDataServiceHelper. pushBySrcIdMap builds target bills from chosen
 * source entries, doSaveOperation stores them, and doOperation runs further operations such as
 * submit or audit on the saved ids.
 */
package kd.scm.mal.common.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商城单据转换与操作工具
 */
public class MalBizFowUtil {

    /**
     * 按转换规则下推所选分录，返回未保存的单据
     */
    public static List<DynamicObject> pushBySrcIdMap(String ruleId, String srcEntity, Map<Long, Set<Long>> srcIdSrcEntryIdsMap, String srcEntryKey, String targetEntity) {
        // Keys are source bill ids and values are the entry ids to carry over; the returned bills
        // must still be saved.
        return BusinessDataServiceHelper.push(ruleId, srcEntity, srcIdSrcEntryIdsMap, srcEntryKey, targetEntity);
    }

    /**
     * 默认操作选项
     */
    public static OperateOption createDefaultOpiton() {
        return new OperateOption();
    }

    /**
     * 保存单据
     */
    public static OperationResult doSaveOperation(String entity, List<DynamicObject> dataEntities, OperateOption option) {
        // Passes the bills rather than ids, so pushed bills that were never saved can be stored.
        return BusinessDataServiceHelper.executeOperate("save", entity, dataEntities.toArray(), option);
    }

    /**
     * 执行操作，失败的单据不计入成功主键
     */
    public static OperationResult doOperation(String entity, String operationKey, Object[] ids, OperateOption option, boolean ignoreWarn, boolean ignoreInteraction) {
        return BusinessDataServiceHelper.executeOperate(operationKey, entity, ids, option);
    }
}
