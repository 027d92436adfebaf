/*
 * Re-runs the original bill operation for failed rule-execution detail logs, inside a validator
 * registered in onAddValidators. The validator rejects the whole selection if any log has a zero
 * source bill id. Otherwise it groups source bill ids by business object, operation and scheme,
 * and calls executeOperate in batches. For the bills that succeed, it deletes their detail logs
 * and counts them against the scheme summaries. When all groups have run, it lowers the summary
 * failure totals in one batched SQL update and attaches each failed bill's error message to the
 * selected logs that point at it.
 */
package kd.fi.iep.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.iep.util.LogORMHelper;

public class IntelSchemeDetailLogReExectueOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bussiness");
        fieldKeys.add("oper");
        fieldKeys.add("schemasumlogid");
        fieldKeys.add("intelschemaid");
        fieldKeys.add("srcbillid");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The cast requires each entity's primary key to be a Long.
                Set<Long> pks = Arrays.stream(this.dataEntities).map(v -> (Long) v.getDataEntity().getPkValue()).collect(Collectors.toSet());
                QFilter qFilter = new QFilter("id", "in", pks);
                // The filter matches the selected logs whose source bill id is 0, and a single
                // match throws KDBizException before anything is re-executed.
                qFilter.and(new QFilter("srcbillid", "in", 0));
                //1、过滤来源单据编码不为空的单据重新执行。
                boolean exists = LogORMHelper.count("iep_intellexecdetaillog", qFilter.toArray()) > 0;
                if (exists) {
                    throw new KDBizException(ResManager.loadKDString("请过滤来源单据编码不为空的单据重新执行。", "IntelSchemeDetailLogReExectueOp_0", "fi-iep-opplugin"));
                }
                //2、根据单据执行单据操作重新执行
                manualExecuteFailBill();
            }

            //根据单据执行单据操作重新执行
            private void manualExecuteFailBill() {
                //1、按照单据操作名将单据id分组存储
                Map<String, Set<Long>> billMapIds = new HashMap<>(16);
                for (ExtendedDataEntity extData : this.dataEntities) {
                    DynamicObject dyn = extData.getDataEntity();

                    String bussiness = dyn.getString("bussiness");
                    String oper = dyn.getString("oper");
                    String schemaId = dyn.getString("intelschemaid");
                    // Logs with an empty bussiness or oper are skipped, so their source bills are
                    // never re-run.
                    if (StringUtils.isEmpty(bussiness) || StringUtils.isEmpty(oper)) {
                        continue;
                    }
                    // Example: bussiness ab, oper save and scheme 7 give the key "ab&save&7".
                    String bussinessOper = String.format("%s&%s&%s", bussiness, oper, schemaId);
                    // The lambda reads the set from the map instead of using v, adds the source
                    // bill id only when it is positive, and returns the set. A key whose logs all
                    // have id 0 keeps an empty set, and the loop below sends nothing for it
                    // because its iterator has no element.
                    billMapIds.compute(bussinessOper, (k, v) -> {
                        Set<Long> longs = billMapIds.get(k);
                        if (Objects.isNull(longs)) {
                            longs = new HashSet<>(16);
                        }
                        long srcbillid = dyn.getLong("srcbillid");
                        if (srcbillid > 0) {
                            longs.add(srcbillid);
                        }
                        return longs;
                    });
                }

                //2、查询所有【智能规则方案摘要】信息
                Set<Object> intelschemaIdSet = Arrays.stream(this.dataEntities).map(v -> v.getDataEntity().getLong("intelschemaid")).collect(Collectors.toSet());
                // All summaries of the selected logs' schemes are loaded once, including schemes
                // whose logs were skipped above. The counts collected in sumLogIdMap are written
                // only after every group has run.
                QFilter filterOr = new QFilter("intelschemaid", "in", intelschemaIdSet);
                DynamicObjectCollection sumLogDynColl = QueryServiceHelper.query("gl_intelschemasumlog",
                        "id,intelschemaid,failsumquantity", new QFilter[]{filterOr});
                //<规则方案摘要id，本摘要删除的明细总条数>
                Map<Long, Integer> sumLogIdMap = sumLogDynColl.stream().collect(
                        Collectors.toMap(sumLogDyn -> sumLogDyn.getLong("id"), sumLogDyn -> 0)
                );

                //2、根据单据适配对应的单据操作执行
                //单据id和错误异常对应关系存放
                Map<String, String> errorMsg = new HashMap<>(16);
                //执行成功的单据id
                List<String> successPkIdAlls = new ArrayList<>(16);
                for (Map.Entry<String, Set<Long>> billIds : billMapIds.entrySet()) {
                    String[] split = billIds.getKey().split("&");
                    Iterator<Long> iterator = billIds.getValue().iterator();
                    Set<Long> batchBillIds = new HashSet<>(16);
                    OperateOption option = OperateOption.create();
                    // The scheme id from the key goes to the re-run operation as the option
                    // variable gl_intellexecschema, and every batch in the group shares the same
                    // option.
                    option.setVariableValue("gl_intellexecschema", split[2]);
                    if (iterator.hasNext()) {
                        do {
                            batchBillIds.add(iterator.next());
                            // Bills are sent in batches: a call fires every time the set reaches
                            // 200 or the last id is reached, and the set is cleared after each call,
                            // so each bill is sent once.
                            if ((batchBillIds.size() % 200 == 0 || !iterator.hasNext()) && split.length == 3) {
                                // split[1] is passed as the operation key and split[0] as the
                                // entity, following the bussiness&oper&scheme key order.
                                OperationResult result = OperationServiceHelper.executeOperate(split[1], split[0], batchBillIds.toArray(), option);
                                // The batch is cleared right after the call so that the next batch
                                // starts empty. The outcome is kept in result.
                                batchBillIds.clear();
                                List<Object> successPkIds = result.getSuccessPkIds();
                                if (successPkIds.size() > 0) {
                                    successPkIdAlls.addAll(successPkIds.stream().map(String::valueOf).collect(Collectors.toList()));
                                    QFilter filter = new QFilter("srcbillid", "in", successPkIds);
                                    filter.and("bussiness", "=", split[0]);
                                    filter.and("oper", "=", split[1]);

                                    //规则执行明细日志信息
                                    DynamicObjectCollection dataEntitiesRe = LogORMHelper.query("iep_intellexecdetaillog", "id,schemasumlogid,intelschemaid", filter.toArray(), successPkIds.size() * 100, 0);
                                    Map<String,List<DynamicObject>>  dataEntitiesReMap  =
                                            dataEntitiesRe.stream().collect(Collectors.groupingBy(v -> v.getLong("schemasumlogid") + "," + v.getLong("intelschemaid")));
                                    //同步摘要方案失败信息
                                    dataEntitiesReMap.forEach((key, value) -> {

                                        String[] keys = key.split(",");
                                        long id = Long.parseLong(keys[0]);
                                        long intelschemaid = Long.parseLong(keys[1]);
                                        int size = value.size();
                                        sumLogDynColl.forEach(sumLogDyn -> {
                                            long idDyn = sumLogDyn.getLong("id");
                                            long intelschemaidDyn = sumLogDyn.getLong("intelschemaid");
                                            if(intelschemaidDyn == intelschemaid  && idDyn >= id){
                                                sumLogIdMap.put(idDyn,sumLogIdMap.get(idDyn) + size);
                                            }
                                        });
                                    });
                                    // 删除执行智能明细日志
                                    LogORMHelper.delete("iep_intellexecdetaillog", filter.toArray());
                                }
                                // Messages are taken from validation errors first, then from the
                                // operation's error info, and otherwise from each bill number plus
                                // the result message. They are keyed by the pk as a string, so a
                                // later batch overwrites an earlier message for the same id.
                                if (!result.isSuccess()) {
                                    Map<Object, String> billNos = result.getBillNos();
                                    List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
                                    List<OperateErrorInfo> errorInfo = result.getAllErrorInfo();
                                    if (validateErrors.size() > 0) {
                                        validateErrors.forEach(v -> v.getAllErrorInfo().forEach(v1 -> errorMsg.put(String.valueOf(v1.getPkValue()), v1.getMessage())));
                                    } else if (errorInfo.size() > 0) {
                                        errorInfo.forEach(v -> errorMsg.put(String.valueOf(v.getPkValue()), v.getMessage()));
                                    } else {
                                        billNos.forEach((k, v) -> errorMsg.put(String.valueOf(k), v + "：" + result.getMessage()));
                                    }
                                }
                            }
                        } while (iterator.hasNext());
                    }
                }

                // Each row supplies the count for both the comparison and the subtraction, with
                // the summary id as fid. Summaries with a count of 0 are dropped.
                List<Object[]> params = sumLogIdMap.entrySet().stream().filter(
                        v -> v.getValue() > 0
                ).map(v ->
                {
                    return new Object[]{v.getValue(), v.getValue(), v.getKey()};
                }
                ).collect(Collectors.toList());
                // The SQL floors each total at 0 and leaves rows that are already 0 untouched.
                if(params.size() > 0){
                    //同步摘要信息
                    DB.executeBatch(DBRoute.of("fi"),"update t_gl_intellschemasumlog set ffailsumquantity = case when ffailsumquantity > ? then ffailsumquantity - ? else 0 end where fid = ? and ffailsumquantity > 0;",params.stream().distinct().collect(Collectors.toList()));
                }

                //3、将执行失败的日志信息返回提示用户
                for (ExtendedDataEntity extData : this.dataEntities) {
                    DynamicObject dyn = extData.getDataEntity();
                    String pkValue = String.valueOf(dyn.get("srcbillid"));
                    String msg = errorMsg.get(pkValue);
                    if (!successPkIdAlls.contains(pkValue) && errorMsg.containsKey(pkValue) && Objects.nonNull(msg)) {
                        this.addMessage(extData, msg);
                    }
                }
            }
        });
    }

}
