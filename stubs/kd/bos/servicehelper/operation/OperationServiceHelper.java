// Stand-in for the host platform's operation service: runs an operation on an entity's rows with
// the plug-ins that metadata.properties binds to it ("<entity>.<operation>.plugins"), in the
// platform's order: onPreparePropertys, loading, onAddValidators and the validators, then
// beforeExecuteOperationTransaction on the rows without errors; "delete" then deletes those rows.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String name : DB.meta(entityNumber + "." + operationKey + ".plugins", "").split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    plugIns.add((AbstractOperationServicePlugIn) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("id"));
        fields.addAll(prepareArgs.getFieldKeys());

        OperationResult result = new OperationResult();
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        List<String> refs = Arrays.asList(DB.meta(entityNumber + ".refs", "").split(","));
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, String.join(",", fields), new QFilter("id", "in", pks).toArray())) {
            for (String field : fields) {
                if (refs.contains(field)) {
                    Map<String, Object> ref = new LinkedHashMap<>();
                    ref.put("id", row.get(field));
                    row.set(field, new DynamicObject(ref));
                }
            }
            rows.put(String.valueOf(row.getPkValue()), row);
            String billNo = row.getString("billno");
            result.getBillNos().put(row.getPkValue(), billNo == null ? String.valueOf(row.getPkValue()) : billNo);
        }
        for (Object pk : pks) {
            if (!rows.containsKey(String.valueOf(pk))) {
                result.getAllErrorInfo().add(new OperateErrorInfo(pk, "The data " + pk + " of " + entityNumber + " does not exist."));
            }
        }

        try {
            AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
            plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorsArgs));
            ExtendedDataEntity[] dataEntities = rows.values().stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            Set<String> failedPks = new HashSet<>();
            for (AbstractValidator validator : validatorsArgs.getValidators()) {
                validator.setDataEntities(dataEntities);
                validator.validate();
                ValidateResult validateResult = validator.getValidateResult();
                if (!validateResult.getAllErrorInfo().isEmpty()) {
                    result.getValidateResult().getValidateErrors().add(validateResult);
                    validateResult.getAllErrorInfo().forEach(error -> failedPks.add(String.valueOf(error.getPkValue())));
                }
            }
            DynamicObject[] passed = rows.values().stream()
                    .filter(row -> !failedPks.contains(String.valueOf(row.getPkValue()))).toArray(DynamicObject[]::new);
            BeforeOperationArgs operationArgs = new BeforeOperationArgs(passed);
            plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(operationArgs));
            List<Object> passedPks = Arrays.stream(passed).map(DynamicObject::getPkValue).collect(Collectors.toList());
            if ("delete".equals(operationKey)) {
                DeleteServiceHelper.delete(entityNumber, new QFilter("id", "in", passedPks).toArray());
            }
            result.getSuccessPkIds().addAll(passedPks);
        } catch (RuntimeException e) {
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
