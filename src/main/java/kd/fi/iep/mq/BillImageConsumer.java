/*
 * Acknowledges every received queue message straight away, without reading its payload or checking
 * whether it was resent.
 */
package kd.fi.iep.mq;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class BillImageConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object msg, String messageId, boolean resend, MessageAcker messageAcker) {
        messageAcker.ack(messageId);
    }
}
