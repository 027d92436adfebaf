// Stand-in for the host platform's message queue consumer.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object msg, String messageId, boolean resend, MessageAcker messageAcker);
}
