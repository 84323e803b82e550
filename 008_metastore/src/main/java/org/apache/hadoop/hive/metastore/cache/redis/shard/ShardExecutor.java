/*
 * Runs a list of tasks on a lazily created shared thread pool and blocks the caller until every
 * task has finished. ShardUtils splits a list into consecutive fixed-size pieces so that each
 * piece can become one task. getInstance creates the pool and the single instance together under a
 * class lock. executorService stays null until getInstance has run.
 */
package org.apache.hadoop.hive.metastore.cache.redis.shard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc shard execute
 */
public class ShardExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(ShardExecutor.class.getName());

    private static volatile ExecutorService executorService;
    private static volatile ShardExecutor scheduleExecutor;
    private static final int CORE_POOL_SIZE = 10;
    private static final int MAX_POOL_SIZE = 100;
    private static final long KEEP_ALIVE_TIME = 60L;
    private static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
    /**
     * The queue is unbounded, so ThreadPoolExecutor never starts threads beyond the 10 core ones;
     * extra tasks wait in the queue instead.
     */
    private static final BlockingQueue<Runnable> BLOCKING_QUEUE = new LinkedBlockingQueue<Runnable>();

    public static ShardExecutor getInstance() {
        if(scheduleExecutor==null){
            synchronized (ShardExecutor.class){
                // The second null check inside the lock stops two racing threads from each
                // building a pool.
                if(scheduleExecutor==null){
                    executorService = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                            KEEP_ALIVE_TIME, TIME_UNIT, BLOCKING_QUEUE);
                    scheduleExecutor = new ShardExecutor();
                }
            }
        }
        return scheduleExecutor;
    }

    /**
     * Runs all shards on the pool and waits until each has finished.
     * @param shardRunnable
     */
    public void execute(List<Runnable> shardRunnable){
        // The count is one per task. With an empty list the count is zero and await returns at
        // once.
        CountDownLatch countDownLatch = new CountDownLatch(shardRunnable.size());
        shardRunnable.forEach(runnable -> executorService.submit(() -> {
            try {
                runnable.run();
            } finally {
                // Counting down in finally means a task that throws still releases the waiting
                // caller.
                countDownLatch.countDown();
            }
        }));
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            LOG.error("countDownLatch await error", e);
            // Restores the interrupt flag; the method then returns without waiting for the tasks
            // still running.
            Thread.currentThread().interrupt();
        }
    }


    public static class ShardUtils{
        public static <T> List<List<T>> shardList(List<T> sourceList, int shardScope) {
            //shard count
            int shardCount = sourceList.size() / shardScope + (sourceList.size() % shardScope == 0 ? 0 : 1);
            List<List<T>> shardList = new ArrayList<>();
            for (int i = 0; i < shardCount; i++) {
                if (i * shardScope + shardScope > sourceList.size()) {
                    //last
                    shardList.add(sourceList.subList(i * shardScope, sourceList.size()));
                } else {
                    shardList.add(sourceList.subList(i * shardScope, i * shardScope + shardScope));
                }
            }
            return shardList;
        }
    }
}
