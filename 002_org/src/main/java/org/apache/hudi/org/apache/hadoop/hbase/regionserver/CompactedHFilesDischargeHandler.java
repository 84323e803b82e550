/*
 * Closes and archives a store's compacted files when the event runs. The handler keeps only the
 * store it was given and runs one pass over the HOT tier, then one over the COLD tier.
 */
package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hudi.org.apache.hadoop.hbase.Server;
import org.apache.hudi.org.apache.hadoop.hbase.StorageAccess;
import org.apache.hudi.org.apache.hadoop.hbase.executor.EventHandler;
import org.apache.hudi.org.apache.hadoop.hbase.executor.EventType;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Event handler that handles the removal and archival of the compacted hfiles
 */
@InterfaceAudience.Private
public class CompactedHFilesDischargeHandler extends EventHandler {

  private HStore store;

  public CompactedHFilesDischargeHandler(Server server, EventType eventType, HStore store) {
    super(server, eventType);
    this.store = store;
  }

  @Override
  public void process() throws IOException {
    // HOT goes first. An IOException here ends process() before the COLD pass runs.
    store.closeAndArchiveCompactedFiles(StorageAccess.HOT);
    store.closeAndArchiveCompactedFiles(StorageAccess.COLD);
  }

}
