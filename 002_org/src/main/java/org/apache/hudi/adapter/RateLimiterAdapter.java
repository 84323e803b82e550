/*
 * Wraps a rate limiter from Flink's shaded Guava behind a static factory. Each acquire call blocks
 * the caller until a permit is free at the configured permits-per-second rate.
 */
package org.apache.hudi.adapter;

import org.apache.flink.shaded.guava31.com.google.common.util.concurrent.RateLimiter;

public class RateLimiterAdapter {
    private final RateLimiter rateLimiter;

    private RateLimiterAdapter(double permitsPerSecond) {
        this.rateLimiter = RateLimiter.create(permitsPerSecond);
    }

    public static RateLimiterAdapter create(double permitsPerSecond) {
        return new RateLimiterAdapter(permitsPerSecond);
    }

    public void acquire() {
        rateLimiter.acquire();
    }
}
