/*
 * Tests the reexecute operation on detail logs, with SourceBillOp acting as each source bill's
 * operation. A log whose bill runs is deleted, and its summary and the scheme's later summaries
 * each lose one from their fail totals. A rejected, missing or failing bill keeps its log and gets
 * an error under the log's key. A log with source bill key 0 stops the whole run before any bill
 * runs. Bills are sent once each, in batches.
 */
package kd.fi.iep.log;

import static kd.fi.iep.log.TestData.failTotals;
import static kd.fi.iep.log.TestData.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ReExecuteTest {

    /** Source bills: bill_a 1 (runs), 2 (rejected); bill_b has none; bill_c 4 (throws). */
    @BeforeEach
    void setUp() {
        // The bill tables are created only if absent and are emptied here, because TestData.reset
        // empties only the three log tables; t_bill_b is never filled.
        TestData.reset("create table if not exists t_bill_a (fid bigint primary key, fbillno varchar(20))",
                "create table if not exists t_bill_b (fid bigint primary key, fbillno varchar(20))",
                "create table if not exists t_bill_c (fid bigint primary key, fbillno varchar(20))",
                "delete from t_bill_a", "delete from t_bill_c",
                "insert into t_bill_a values (1, 'A1'), (2, 'REJECT')", "insert into t_bill_c values (4, 'FAIL')",
                "insert into t_gl_intellschemasumlog values (11, 1, 5), (12, 1, 5)");
        // EXECUTED is static, so each test starts it empty.
        SourceBillOp.EXECUTED.clear();
    }

    private static OperationResult reexecute(Object... pks) {
        return OperationServiceHelper.executeOperate("reexecute", "iep_intellexecdetaillog", pks, OperateOption.create());
    }

    @Test
    void deletesLogsOfBillsThatRunAndGivesOthersTheirBillsError() {
        // This covers five cases: 101 runs; 102 is rejected; 103 names bill 3 of bill_b, which
        // does not exist; 104 throws; 105 has no entity or operation.
        TestData.sql("insert into t_iep_intellexecdetaillog values (101, 1, 11, 0, 1, 'bill_a', 'audit'),"
                + " (102, 1, 12, 0, 2, 'bill_a', 'audit'), (103, 1, 12, 0, 3, 'bill_b', 'audit'),"
                + " (104, 1, 12, 0, 4, 'bill_c', 'audit'), (105, 1, 12, 0, 5, null, null)");

        OperationResult result = reexecute(101L, 102L, 103L, 104L, 105L);

        // A TreeMap orders the messages by key so the string compared below is stable.
        Map<Object, String> messages = new TreeMap<>();
        result.getValidateResult().getValidateErrors().forEach(validateResult -> validateResult.getAllErrorInfo()
                .forEach(error -> messages.put(error.getPkValue(), error.getMessage())));
        // The failing bill's message carries its bill number FAIL before the thrown text.
        assertEquals("{102=rejected, 103=The data 3 of bill_b does not exist., 104=FAIL：failed}", messages.toString());
        assertEquals(Arrays.asList(1L), SourceBillOp.EXECUTED);
        assertEquals(Arrays.asList(102L, 103L, 104L, 105L), ids("iep_intellexecdetaillog"));
        // Only log 101 of summary 11 is deleted, so 11 goes from 5 to 4. The later summary 12 of
        // the same scheme also goes from 5 to 4.
        assertEquals("11=4,12=4", failTotals());
    }

    @Test
    void logWithoutSourceBillStopsTheRun() {
        // Log 106 has source bill key 0.
        TestData.sql("insert into t_iep_intellexecdetaillog values (101, 1, 11, 0, 1, 'bill_a', 'audit'),"
                + " (106, 1, 11, 0, 0, 'bill_a', 'audit')");

        OperationResult result = reexecute(101L, 106L);

        // The check comes before any bill runs, so even 101, whose bill is valid, is neither run
        // nor deleted.
        assertEquals("请过滤来源单据编码不为空的单据重新执行。", result.getMessage());
        assertEquals(0, SourceBillOp.EXECUTED.size());
        assertEquals(Arrays.asList(101L, 106L), ids("iep_intellexecdetaillog"));
    }

    @Test
    void sendsEachBillOnceInBatchesOf200() {
        // H2's system_range makes bills 1 to 250 and logs 1001 to 1250 that point at them.
        TestData.sql("delete from t_bill_a", "insert into t_bill_a select x, 'A' || x from system_range(1, 250)",
                "insert into t_iep_intellexecdetaillog select 1000 + x, 1, 11, 0, x, 'bill_a', 'audit' from system_range(1, 250)");

        reexecute(LongStream.rangeClosed(1001, 1250).boxed().toArray());

        // With batches of 200 the bills go as 200 then 50. The test checks only that all 250 ran
        // and that none ran twice.
        assertEquals(250, SourceBillOp.EXECUTED.size());
        assertEquals(250, new HashSet<>(SourceBillOp.EXECUTED).size());
    }
}
