/*
 * Tests the delete operation on detail logs and on scheme summaries against rows that TestData
 * loads into H2. Deleting details lowers the fail total of their own summary and of the higher-id
 * summaries in the same scheme, stopping at zero. Deleting a summary also deletes its operation
 * and detail logs. Each test reads the tables back through TestData.ids and failTotals.
 */
package kd.fi.iep.log;

import static kd.fi.iep.log.TestData.failTotals;
import static kd.fi.iep.log.TestData.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class LogDeleteTest {

    /** Scheme 1: summaries 11 to 14, scheme 2: summary 21; details 101 and 102 are summary 12's. */
    @BeforeEach
    void setUp() {
        // As the values show, summary rows hold id, scheme and fail total. Operation log rows hold
        // id and summary. Detail rows hold id, scheme, summary, operation log, source bill key,
        // bill entity and operation.
        TestData.reset("insert into t_gl_intellschemasumlog values (11, 1, 5), (12, 1, 5), (13, 1, 1), (14, 1, 0), (21, 2, 5)",
                "insert into t_gl_intellopersumlog values (1101, 11), (1201, 12), (2101, 21)",
                "insert into t_iep_intellexecdetaillog values (101, 1, 12, 1201, 1, 'bill_a', 'audit'),"
                        + " (102, 1, 12, 1201, 2, 'bill_a', 'audit'), (103, 1, 11, 1101, 3, 'bill_a', 'audit'),"
                        + " (104, 1, 13, 0, 4, 'bill_a', 'audit'), (201, 2, 21, 2101, 5, 'bill_a', 'audit')");
    }

    @Test
    void deletingDetailsLowersTheirSummaryAndLaterOnesOfTheScheme() {
        // Two details of summary 12 go, so 12 drops from 5 to 3. Summary 13 goes from 1 to 0.
        // Summary 11 is earlier and 21 is in another scheme, so neither changes.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "iep_intellexecdetaillog",
                new Object[]{101L, 102L}, OperateOption.create());

        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList(103L, 104L, 201L), ids("iep_intellexecdetaillog"));
        // 14 stays at 0 and 13, lowered by more than it holds, stops at 0.
        assertEquals("11=5,12=3,13=0,14=0,21=5", failTotals());
    }

    @Test
    void deletingSummaryDeletesItsLogsAndLowersLaterSummariesOfTheScheme() {
        // Summary 12 goes with operation log 1201 and details 101 and 102. The later summary 13
        // drops from 1 to 0.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_intelschemasumlog",
                new Object[]{12L}, OperateOption.create());

        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList(1101L, 2101L), ids("gl_intellopersumlog"));
        assertEquals(Arrays.asList(103L, 104L, 201L), ids("iep_intellexecdetaillog"));
        assertEquals("11=5,13=0,14=0,21=5", failTotals());
    }
}
