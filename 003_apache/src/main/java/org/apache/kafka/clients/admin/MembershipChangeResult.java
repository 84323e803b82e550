package org.apache.kafka.clients.admin;

import java.util.concurrent.ExecutionException;

import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.annotation.InterfaceStability;

/**
 * The result of removing members from a consumer group.
 *
 * The API of this class is evolving.
 */
@InterfaceStability.Evolving
public class MembershipChangeResult {
    private KafkaFuture<RemoveMemberFromGroupResult> future;

    /**
     * Package-private, so instances are only created inside this package.
     */
    MembershipChangeResult(KafkaFuture<RemoveMemberFromGroupResult> future) {
        this.future = future;
    }

    /**
     * Waits for and returns the result of removing the members.
     */
    public RemoveMemberFromGroupResult all() throws ExecutionException, InterruptedException {
        // Blocks until the removal finishes. A failed removal surfaces as ExecutionException.
        return future.get();
    }

    /**
     * Non-blocking access for callers that chain on completion instead of waiting.
     */
    public KafkaFuture<RemoveMemberFromGroupResult> future(){
        return future;
    }
}
