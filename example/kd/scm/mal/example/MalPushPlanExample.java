/*
 * Runs MalPushPlanService from the command line and prints its result, or only the message of a
 * KDBizException.
 */
package kd.scm.mal.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.scm.mal.service.MalPushPlanService;
import kd.scm.mal.service.PmPushMalPlanImpl;

/**
 * 示例：push 申请单ID:分录ID:数量…，或 orders 申请单ID…
 */
public class MalPushPlanExample {

    /**
     * 打印结果或业务提示
     */
    public static void main(String[] args) {
        MalPushPlanService service = new PmPushMalPlanImpl();
        // Needs at least the mode argument; a bare mode leaves params empty.
        List<String> params = Arrays.asList(args).subList(1, args.length);
        Map<String, List<Map<String, Object>>> paramMap = new HashMap<>();
        try {
            // Any other mode, not only push, takes the push path below.
            if ("orders".equals(args[0])) {
                System.out.println(service.queryMalOrderBySrcBillIds(new HashSet<>(params)));
                return;
            }
            for (String param : params) {
                String[] parts = param.split(":");
                Map<String, Object> entryMap = new HashMap<>();
                // Example: 100:7:2.5 adds {entryid=7, joinqty=2.5} under key 100. A malformed
                // triple throws an exception that the catch below does not handle.
                entryMap.put("entryid", Long.valueOf(parts[1]));
                entryMap.put("joinqty", new BigDecimal(parts[2]));
                // Triples with the same bill id share one list.
                paramMap.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(entryMap);
            }
            System.out.println(service.pushMalPlan(paramMap));
        } catch (KDBizException e) {
            System.out.println(e.getMessage());
        }
    }
}
