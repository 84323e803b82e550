package org.apache.hudi.source;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.flink.api.common.state.ListStateDescriptor;
import org.apache.flink.api.common.typeutils.base.StringSerializer;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.fs.Path;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.apache.flink.streaming.api.functions.source.SourceWithHistoricalDataFunction;
import org.apache.flink.table.types.logical.RowType;
import org.apache.hudi.common.prune.PartitionPruner;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.util.ValidationUtils;
import org.apache.hudi.configuration.FlinkOptions;
import org.apache.hudi.table.format.mor.MergeOnReadInputSplit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This monitoring function signals the end of the historical data once the stream reading
 * has passed the configured historical instant, and keeps historicalDataEnded in the checkpoint state.
 *
 * <p>These following procedures in order:
 *
 * <ul>
 *   <li>Get the incremental input splits since the last issued instant.</li>
 *   <li>Forward the MergeOnReadInputSplits to the next operator.</li>
 *   <li>Update the issued instant and offset.</li>
 *   <li>Notify the end of the historical data once the issued instant is past <code>lastHistoricalDataTimestamp</code>,
 *   or when no splits are found.</li>
 * </ul>
 */
public class StreamReadWithHistoricalDataMonitoringFunction extends StreamReadMonitoringFunction implements SourceWithHistoricalDataFunction<MergeOnReadInputSplit> {

    private static final Logger LOG = LoggerFactory.getLogger(StreamReadWithHistoricalDataMonitoringFunction.class);

    private static final long serialVersionUID = 1L;

    /**
     * The instant time up to which the read data is treated as historical data.
     */
    private long lastHistoricalDataTimestamp;

    private Runnable notifierEndOfHistoricalData;

    private boolean historicalDataEnded;

    public boolean getHistoricalDataEnded() {
        return historicalDataEnded;
    }

    public long getLastHistoricalDataTimestamp() {
        return lastHistoricalDataTimestamp;
    }

    /**
     * Constructs a {@code StreamReadWithHistoricalDataMonitoringFunction}.
     *
     * <p>The historical data end is taken from {@link FlinkOptions#LAST_HISTORICAL_DATA_INSTANT_TIME}.
     *
     * @param conf                      The hoodie configuration.
     * @param path                      The location of the source table.
     * @param rowType                   The schema of the source.
     * @param maxCompactionMemoryInBytes Maximum memory in bytes for the compactor.
     * @param partitionPruner           The partition pruner.
     */
    public StreamReadWithHistoricalDataMonitoringFunction(Configuration conf, Path path, RowType rowType,
                                                          long maxCompactionMemoryInBytes, @Nullable PartitionPruner partitionPruner) {
        super(conf, path, rowType, maxCompactionMemoryInBytes, partitionPruner);
        this.lastHistoricalDataTimestamp = conf.getLong(FlinkOptions.LAST_HISTORICAL_DATA_INSTANT_TIME);
    }

    @Override
    public void monitorDirAndForwardSplits(SourceFunction.SourceContext<MergeOnReadInputSplit> context) {
        HoodieTableMetaClient metaClient = getOrCreateMetaClient();
        // A null meta client means the table cannot be reached yet, so this poll emits nothing and
        // leaves the issued instant and offset unchanged.
        if (metaClient == null) {
            return;
        }
        // 1. get the incremental splits since the issued instant
        IncrementalInputSplits.Result result =
                this.incrementalInputSplits.inputSplits(metaClient, this.issuedInstant, this.issuedOffset, this.cdcEnabled);
        // An empty result ends the historical phase even when the configured timestamp has not
        // been reached. With no instant issued yet, the "no instants were received" message is
        // logged.
        if (result.isEmpty()) {
            endOfHistoricalData(metaClient, this.issuedInstant);
            return;
        }
        // nothing issued yet and no historical instant configured: the historical data ends right away.
        if ((this.issuedInstant == null) && (FlinkOptions.LAST_HISTORICAL_DATA_INSTANT_TIME.defaultValue()).equals(lastHistoricalDataTimestamp)) {
            endOfHistoricalData(metaClient, this.issuedInstant);
        }

        // 2. emit to the next operator
        for (MergeOnReadInputSplit split : result.getInputSplits()) {
            context.collect(split);
        }

        // 3. update the issue instant time
        this.issuedInstant = result.getEndInstant();
        this.issuedOffset = result.getOffset();

        // 4. check if it has reached the required timestamp
        if (Long.parseLong(this.issuedInstant) > lastHistoricalDataTimestamp) {
            endOfHistoricalData(metaClient, this.issuedInstant);
        } else {
            // Still within the historical range, so only the progress is logged and the end is not
            // signalled.
            LOG.info("""
                            
                            ------------------------------------------------------------
                            ----------Table {} is consumed to instant: {}
                            ------------------------------------------------------------""",
                    metaClient.getTableConfig().getTableName(), this.issuedInstant);
        }
    }

    /**
     * This must be set before the first poll or restore that ends the history, because the
     * notifier is run without a null check.
     */
    public void setNotifierEndOfHistoricalData(Runnable runnable) {
        this.notifierEndOfHistoricalData = runnable;
    }

    /**
     * Idempotent: the flag makes sure the notifier runs at most once per instance, however many
     * polls reach the end condition.
     */
    protected void endOfHistoricalData(HoodieTableMetaClient metaClient, @Nullable String issuedInstant) {
        if (this.historicalDataEnded) {
            return;
        }
        this.historicalDataEnded = true;
        // Notify that the historical data has ended.
        this.notifierEndOfHistoricalData.run();
        if (issuedInstant == null) {
            LOG.info("""

                    ------------------------------------------------------------
                    ----------Table {} historical data ended due to no instants were received.
                    ------------------------------------------------------------""", metaClient.getTableConfig().getTableName());
        } else {
            // This logs the field rather than the parameter. Every current caller passes the
            // field, so the two agree.
            LOG.info("""

                    ------------------------------------------------------------
                    ----------Table {} historical data ended at instant: {}
                    ------------------------------------------------------------""", metaClient.getTableConfig().getTableName(), this.issuedInstant);
        }
    }

    @Override
    public void snapshotState(FunctionSnapshotContext context) throws Exception {
        // The parent writes the issued instant and offset first, and the flag is appended as a
        // third entry. initializeState relies on this order of exactly three entries.
        super.snapshotState(context);
        this.instantState.add(String.valueOf(historicalDataEnded));
    }

    /**
     * In initializeState(),
     * 1. Registers the metrics and the instant state, and on restore retrieves the issued instant and offset.
     * 2. Restores whether the historical data has ended, and notifies it if so.
     *
     * @param context the context for initializing the operator
     */
    @Override
    public void initializeState(FunctionInitializationContext context) throws Exception {
        // A non-null state means initialization already ran. Registering metrics or state twice is
        // rejected here.
        ValidationUtils.checkState(this.instantState == null,
                "The " + getClass().getSimpleName() + " has already been initialized.");

        registerMetrics();

        this.instantState = context.getOperatorStateStore().getListState(
                new ListStateDescriptor<>(
                        "file-monitoring-state",
                        StringSerializer.INSTANCE
                )
        );

        if (context.isRestored()) {
            LOG.info("Restoring state for the class {} with table {} and base path {}.",
                    getClass().getSimpleName(), conf.getString(FlinkOptions.TABLE_NAME), path);

            List<String> retrievedStates = new ArrayList<>();
            for (String entry: this.instantState.get()) {
                retrievedStates.add(entry);
            }

            // Only the three-entry layout written by snapshotState is accepted. State written by
            // the plain parent function, with a different entry count, fails the restore.
            ValidationUtils.checkArgument(retrievedStates.size() == 3,
                    getClass().getSimpleName() + " retrieved invalid state.");

            this.issuedInstant = retrievedStates.get(0);
            this.issuedOffset = retrievedStates.get(1);
            // Any text other than "true", ignoring case, parses as false, so the history is taken
            // as not yet ended.
            this.historicalDataEnded = Boolean.parseBoolean(retrievedStates.get(2));

            if (LOG.isDebugEnabled()) {
                LOG.debug(
                        "{} retrieved an issued instant of time [{}, {}] for table {} with path {} "
                                + "with endOfHistoricalDataTimestamp {} with historicalDataEnded {}.",
                        getClass().getSimpleName(),
                        this.issuedInstant,
                        this.issuedOffset,
                        conf.get(FlinkOptions.TABLE_NAME),
                        path,
                        this.lastHistoricalDataTimestamp,
                        this.historicalDataEnded
                );
            }

            // The end is signalled again after a restore, because endOfHistoricalData will return
            // early now that the flag is already true.
            if (this.historicalDataEnded) {
                // Notify that the historical data has ended.
                this.notifierEndOfHistoricalData.run();
            }
        }
    }
}
