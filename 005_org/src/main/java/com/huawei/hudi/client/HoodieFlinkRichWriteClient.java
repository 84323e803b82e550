/*
 * Extends the Flink write client so that, after the parent's pre-commit step, the partitions
 * touched by the commit are synced to Hive. The sync runs only once a HiveSyncContext has been set
 * through the setter. Until then, commits go ahead with no sync, and the same holds after Java
 * deserialization, because the field is transient.
 */
package com.huawei.hudi.client;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.hudi.client.HoodieFlinkWriteClient;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.data.HoodieData;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.table.timeline.HoodieInstant;
import org.apache.hudi.common.util.HoodieTimer;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.hive.HiveSyncTool;
import org.apache.hudi.sink.utils.HiveSyncContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HoodieFlinkRichWriteClient<T> extends HoodieFlinkWriteClient<T> {

    private static final Logger LOG = LoggerFactory.getLogger(HoodieFlinkRichWriteClient.class);

    private transient HiveSyncContext hiveSyncContext;

    public HoodieFlinkRichWriteClient(HoodieEngineContext context, HoodieWriteConfig clientConfig) {
        super(context, clientConfig);
    }

    @Override
    protected HoodieData<WriteStatus> preCommit(HoodieInstant inflightInstant, HoodieCommitMetadata metadata,
                                                 HoodieData<WriteStatus> writeStatuses) {

        // The parent pre-commit runs first, and its result is returned unchanged whichever branch
        // follows; any exception thrown by the Hive sync propagates out of this method.
        HoodieData<WriteStatus> writeStatus = super.preCommit(inflightInstant, metadata, writeStatuses);
        if (hiveSyncContext != null) {
            // Partition paths come from the keys of the commit's write stats, so a commit that
            // wrote to partitions "a" and "b" syncs exactly those two, while a commit with no
            // write stats skips the sync.
            List<String> writePartitions = metadata.getPartitionToWriteStats().keySet().stream().distinct().collect(
                Collectors.toList());

            if (writePartitions.isEmpty()) {
                return writeStatus;
            }

            doSyncHive(writePartitions);
        }

        return writeStatus;
    }

    public void setHiveSyncContext(HiveSyncContext hiveSyncContext) {
        this.hiveSyncContext = hiveSyncContext;
    }

    private void doSyncHive(List<String> currentWritePartitions) {
        HoodieTimer timer = HoodieTimer.start();
        // A fresh HiveSyncTool is built for each commit and closed by try-with-resources even if
        // the sync throws; the written partitions are handed over as extra partitions before the
        // table sync starts.
        try (HiveSyncTool syncTool = hiveSyncContext.hiveSyncTool()) {
            syncTool.setExtraSyncPartitions(currentWritePartitions);
            syncTool.syncHoodieTable();
        }

        LOG.info("time cost {} to do hive sync", timer.endTimer());
    }
}
