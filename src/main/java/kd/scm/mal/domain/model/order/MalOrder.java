/*
 * Loads mal_order bills by values on their entryentity rows, the source bill and entry ids kept as
 * text.
 */
package kd.scm.mal.domain.model.order;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商城订单
 */
public class MalOrder {

    private static final String MAL_ORDER = "mal_order";

    /**
     * 查询来源分录的在途（未审核）订单
     */
    public static DynamicObjectCollection queryMalOrderBySrcEntryIdsOnOrder(Set<String> srcEntryIds) {
        // Both filters must hold: an order needs a row with a listed srcentryid and a billstatus
        // other than C.
        return BusinessDataServiceHelper.load(MAL_ORDER, new QFilter("entryentity.srcentryid", "in", srcEntryIds),
                new QFilter("billstatus", "!=", "C"));
    }

    /**
     * 按来源申请单查询订单
     */
    public static DynamicObjectCollection queryMalOrderBySrcBillIds(Set<String> srcBillIds) {
        // No status filter here, so orders in every status count.
        return BusinessDataServiceHelper.load(MAL_ORDER, new QFilter("entryentity.srcbillid", "in", srcBillIds));
    }
}
