package org.apache.hadoop.hive.metastore.cache.redis.schedule;

import java.time.LocalDateTime;

/**
 * A job and the cron expression of the seconds it runs at: six fields, "second minute hour day-of-month
 * month day-of-week" (day of week 0-7, 0 and 7 being Sunday), each "*", a number, a range "a-b", a step
 * "x/n" over "*", "a" or "a-b", or a comma list of these.
 */
public class ScheduleCronTask implements Runnable {
    private static final int[][] BOUNDS = {{0, 59}, {0, 59}, {0, 23}, {1, 31}, {1, 12}, {0, 7}};

    private final String cronExpr;
    private final boolean[][] allowed = new boolean[6][];
    private final Runnable job;

    public ScheduleCronTask(String cronExpr, Runnable job) {
        this.cronExpr = cronExpr;
        this.job = job;
        String[] fields = cronExpr.trim().split("\\s+");
        if (fields.length != 6) {
            throw new IllegalArgumentException("cron expression needs 6 fields: " + cronExpr);
        }
        for (int i = 0; i < 6; i++) {
            allowed[i] = parseField(fields[i], BOUNDS[i][0], BOUNDS[i][1]);
        }
        if (allowed[5][7]) {
            allowed[5][0] = true;
        }
    }

    private boolean[] parseField(String field, int min, int max) {
        boolean[] values = new boolean[max + 1];
        for (String part : field.split(",")) {
            String range = part;
            int step = 1;
            int slash = part.indexOf('/');
            if (slash >= 0) {
                range = part.substring(0, slash);
                step = Integer.parseInt(part.substring(slash + 1));
            }
            int from;
            int to;
            if (range.equals("*")) {
                from = min;
                to = max;
            } else if (range.contains("-")) {
                from = Integer.parseInt(range.substring(0, range.indexOf('-')));
                to = Integer.parseInt(range.substring(range.indexOf('-') + 1));
            } else {
                from = Integer.parseInt(range);
                to = slash >= 0 ? max : from;
            }
            if (from < min || to > max || from > to || step <= 0) {
                throw new IllegalArgumentException("bad cron field '" + field + "' in " + cronExpr);
            }
            for (int v = from; v <= to; v += step) {
                values[v] = true;
            }
        }
        return values;
    }

    /**
     * Whether the job is due at this second.
     */
    public boolean isDue(LocalDateTime time) {
        return allowed[0][time.getSecond()] && allowed[1][time.getMinute()] && allowed[2][time.getHour()]
                && allowed[3][time.getDayOfMonth()] && allowed[4][time.getMonthValue()]
                && allowed[5][time.getDayOfWeek().getValue() % 7];
    }

    @Override
    public void run() {
        job.run();
    }

    @Override
    public String toString() {
        return cronExpr;
    }
}
