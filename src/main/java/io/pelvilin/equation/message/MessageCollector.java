/*
 * Deletes disappearing messages once their timer has run out, then arms a single daemon thread for
 * the earliest expiry still pending. Each run rescans every expiring message from storage.
 */
package io.pelvilin.equation.message;

import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.equation.EquationManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class MessageCollector {
    private static final Logger LOG = Logger.getLogger(MessageCollector.class.getName());

    private final EquationManager equation;
    /**
     * A daemon thread, so a pending expiry never keeps the JVM running.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "messageCollector");
        t.setDaemon(true);
        return t;
    });

    public MessageCollector(EquationManager equation) {
        this.equation = equation;
    }

    /** Deletes every expired message, then schedules itself at the next expiry. */
    public synchronized void trigger() {
        long now = System.currentTimeMillis();
        // Long.MAX_VALUE marks that nothing is pending, and then nothing is scheduled.
        long next = Long.MAX_VALUE;
        for (MessageDbRecord m : equation.getSqliteStorageBean().getMessageData().findExpiring()) {
            // expiresIn is in seconds and expireStarted in milliseconds; e.g. started at 10_000
            // with 30 gives 40_000. The 1000L keeps the product in long arithmetic.
            long end = m.expireStarted() + m.expiresIn() * 1000L;
            if (end <= now) {
                LOG.info("Message " + m.key() + " expired");
                equation.getMessageService().delete(m.key());
            } else {
                next = Math.min(next, end);
            }
        }
        if (next != Long.MAX_VALUE) {
            // Earlier scheduled runs are not cancelled, so several can be pending; a repeated
            // delete does nothing, because delete ignores unknown keys.
            scheduler.schedule(this::trigger, next - now, TimeUnit.MILLISECONDS);
        }
    }
}
