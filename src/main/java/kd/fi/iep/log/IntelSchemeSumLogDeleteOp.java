/*
 * When scheme summary logs are deleted, this code removes their dependent records and lowers the
 * failure totals of later summaries of the same schemes. It first deletes the gl_intellopersumlog
 * rows of the deleted summaries. For each deleted summary it then counts its detail logs and adds
 * the count to every surviving summary of the same scheme that has a greater id. It writes these
 * decrements in one batched SQL update and finally deletes the detail logs.
 */
package kd.fi.iep.log;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.iep.util.LogORMHelper;

/**
 * 规则方案摘要日志删除
 */
public class IntelSchemeSumLogDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The keys listed here are loaded onto each entity. id and intelschemaid feed the grouping
        // below.
        fieldKeys.add("id");
        fieldKeys.add("intelschemaid");
        fieldKeys.add("failsumquantity");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //1、删除该摘要对应的类别日志信息
        DynamicObject[] dataEntities = e.getDataEntities();
        // The deleted summaries' primary keys are collected into sumLogIdSet and drive both
        // deletes and the exclusion filter.
        Set<Object> sumLogIdSet = Arrays.stream(dataEntities).map(v -> v.getPkValue()).collect(Collectors.toSet());
        QFilter filter = new QFilter("schemasumlogid", "in", sumLogIdSet);
        DeleteServiceHelper.delete("gl_intellopersumlog", new QFilter[]{filter});

        //2、查询所有【智能规则方案摘要】信息
        Set<Object> intelschemaIdSet = Arrays.stream(dataEntities).map(v -> v.getLong("intelschemaid.id")).collect(Collectors.toSet());
        // Summaries being deleted are excluded, so sumLogIdMap holds only surviving rows and no
        // update targets a row that is about to go.
        QFilter filterAnd = new QFilter("id", "not in", sumLogIdSet);
        QFilter filterOr = new QFilter("intelschemaid", "in", intelschemaIdSet);
        DynamicObjectCollection sumLogDynColl = QueryServiceHelper.query("gl_intelschemasumlog",
                "id,intelschemaid,failsumquantity", new QFilter[]{filterAnd, filterOr});
        //<规则方案摘要id，本摘要删除的明细总条数>
        Map<Long,Integer> sumLogIdMap = sumLogDynColl.stream().collect(
                Collectors.toMap(sumLogDyn->sumLogDyn.getLong("id"),sumLogDyn -> 0)
        );
        //查询日志对应的明细总数
        Arrays.stream(dataEntities).forEach(v -> {
            long id = v.getLong("id");
            // The scheme id is read through intelschemaid.id here, while the query rows read plain
            // intelschemaid.
            long intelschemaid = v.getLong("intelschemaid.id");

            // One count query runs for each deleted summary.
            int size = LogORMHelper.count("iep_intellexecdetaillog", new QFilter[]{new QFilter("schemasumlogid", "=", id)});
            sumLogDynColl.forEach(sumLogDyn -> {
                long idDyn = sumLogDyn.getLong("id");
                long intelschemaidDyn = sumLogDyn.getLong("intelschemaid");
                // The test is a strict greater-than because the summary itself is deleted.
                // Example: deleting summary 100 with 4 detail logs, where scheme 7 also has 90 and
                // 105, adds 4 to 105 and nothing to 90.
                if(intelschemaidDyn == intelschemaid  && idDyn > id){
                    sumLogIdMap.put(idDyn,sumLogIdMap.get(idDyn) + size);
                }
            });
        });
        List<Object[]> params = sumLogIdMap.entrySet().stream().filter(
                v -> v.getValue() > 0
        ).map(v ->
                {
                    return new Object[]{v.getValue(), v.getValue(), v.getKey()};
                }
        ).collect(Collectors.toList());
        // Decrements run before the detail logs are deleted; a total smaller than its decrement
        // stops at 0.
        if(params.size() > 0) {
            //同步摘要信息
            DB.executeBatch(DBRoute.of("fi"), "update t_gl_intellschemasumlog set ffailsumquantity = case when ffailsumquantity > ? then ffailsumquantity - ? else 0 end where fid = ? and ffailsumquantity > 0;",
                    params.stream().distinct().collect(Collectors.toList()));
        }
        //删除执行智能明细日志
        LogORMHelper.delete("iep_intellexecdetaillog", new QFilter[]{filter});
    }
}
