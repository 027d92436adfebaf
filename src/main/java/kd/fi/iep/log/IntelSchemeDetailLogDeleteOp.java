/*
 * Before rule-execution detail logs are deleted in the operation transaction, this code lowers the
 * failure totals of the scheme summary rows that count them. onPreparePropertys makes the platform
 * load the summary and scheme ids on each entity. beforeExecuteOperationTransaction then groups
 * the entities, works out how many logs leave each summary, and sends one batched SQL update to
 * t_gl_intellschemasumlog on the fi route.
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

public class IntelSchemeDetailLogDeleteOp  extends AbstractOperationServicePlugIn {

    /**
     * Keys added here are loaded onto every data entity, so the getLong calls below read real
     * field values rather than unloaded ones.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("srcbillid");
        fieldKeys.add("opersumlogid");
        fieldKeys.add("schemasumlogid");
        fieldKeys.add("intelschemaid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //1、按照规则方案摘要id分类
        Map<String,List<DynamicObject>>   dataEntitiesMap  = Arrays.stream(dataEntities)
                .collect(Collectors.groupingBy(v -> v.getLong("schemasumlogid") + "," + v.getLong("intelschemaid")));

        //2、查询所有【智能规则方案摘要】信息
        //3、遍历摘要，累加需扣减的失败总数（本类别执行明细日志总个数）
        Set<Object> intelschemaIdSet = Arrays.stream(dataEntities).map(v -> v.getLong("intelschemaid")).collect(Collectors.toSet());
        // Every summary row of each affected scheme is fetched, not only the summaries named on
        // the entities, because a deletion also counts against other summaries of the same scheme.
        QFilter filterOr = new QFilter("intelschemaid", "in", intelschemaIdSet);
        DynamicObjectCollection sumLogDynColl = QueryServiceHelper.query("gl_intelschemasumlog",
                "id,intelschemaid,failsumquantity", new QFilter[]{filterOr});
        //<规则方案摘要id，本摘要删除的明细总条数>
        Map<Long,Integer> sumLogIdMap = sumLogDynColl.stream().collect(
                Collectors.toMap(sumLogDyn->sumLogDyn.getLong("id"),sumLogDyn -> 0)
        );

        // Each group's size is added to every summary of the same scheme whose id is at least the
        // group's summary id. Example: 3 logs of summary 100 under scheme 7, with summaries 90,
        // 100 and 105 on that scheme, add 3 to both 100 and 105 and leave 90 at 0.
        dataEntitiesMap.forEach((key, value) -> {

            String[] keys = key.split(",");
            long id = Long.parseLong(keys[0]);
            long intelschemaid = Long.parseLong(keys[1]);

            int size = value.size();
                sumLogDynColl.forEach(sumLogDyn -> {
                    long idDyn = sumLogDyn.getLong("id");
                    long intelschemaidDyn = sumLogDyn.getLong("intelschemaid");
                    if(intelschemaidDyn == intelschemaid  && idDyn >= id){
                        // sumLogIdMap was built with a key for every id in sumLogDynColl, so get
                        // never returns null here.
                        sumLogIdMap.put(idDyn,sumLogIdMap.get(idDyn) + size);
                    }
                });
        });
        // Only summaries with a positive count are updated; each row becomes {amount, amount, fid}
        // to match the three placeholders.
        List<Object[]> params = sumLogIdMap.entrySet().stream().filter(
                v -> v.getValue() > 0
        ).map(v ->
        {
            return new Object[]{v.getValue(), v.getValue(), v.getKey()};
        }
        ).collect(Collectors.toList());
        // The guard "ffailsumquantity > 0" skips rows already at zero, and a row holding 2 and
        // decremented by 3 stops at 0.
        if(params.size() > 0) {
            //同步摘要信息
            DB.executeBatch(DBRoute.of("fi"), "update t_gl_intellschemasumlog set ffailsumquantity = case when ffailsumquantity > ? then ffailsumquantity - ? else 0 end where fid = ? and ffailsumquantity > 0;",
                    params.stream().distinct().collect(Collectors.toList()));
        }

    }
}
