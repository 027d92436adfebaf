/*
 * Checks that BillImageConsumer acknowledges each message by its id, including a resend of an id
 * already acknowledged, so m1 appears twice.
 */
package kd.fi.iep.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class BillImageConsumerTest {

    @Test
    void acknowledgesEachMessageAndItsResend() {
        List<String> acknowledged = new ArrayList<>();
        BillImageConsumer consumer = new BillImageConsumer();
        consumer.onMessage("image", "m1", false, acknowledged::add);
        consumer.onMessage("image", "m1", true, acknowledged::add);
        consumer.onMessage("image", "m2", false, acknowledged::add);
        assertEquals(Arrays.asList("m1", "m1", "m2"), acknowledged);
    }
}
