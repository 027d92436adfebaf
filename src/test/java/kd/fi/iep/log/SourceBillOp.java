/*
 * Serves as a source bill's operation plug-in for the reexecute tests. It asks for the billno
 * field, and its validator flags REJECT, so those bills never reach
 * beforeExecuteOperationTransaction. There it throws on FAIL and records the key of every other
 * bill in EXECUTED, which the tests read and clear.
 */
package kd.fi.iep.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/** A source bill's operation: rejects bills numbered REJECT, throws on FAIL, records the rest. */
public class SourceBillOp extends AbstractOperationServicePlugIn {
    /**
     * The list is static because each operation builds new plug-in instances, so per-instance
     * state would not reach the tests.
     */
    static final List<Object> EXECUTED = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without this field the rows load with only id, and billno reads as null below.
        e.getFieldKeys().add("billno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    if ("REJECT".equals(dataEntity.getDataEntity().getString("billno"))) {
                        // An entity with a message is left out of the bills passed to
                        // beforeExecuteOperationTransaction.
                        addMessage(dataEntity, "rejected");
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            if ("FAIL".equals(bill.getString("billno"))) {
                // Bills before FAIL in the same array are already recorded, and the rest of the
                // array is not reached.
                throw new KDBizException("failed");
            }
            EXECUTED.add(bill.getPkValue());
        }
    }
}
