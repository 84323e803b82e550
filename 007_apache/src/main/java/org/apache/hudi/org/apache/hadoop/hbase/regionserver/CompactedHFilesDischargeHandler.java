package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hudi.org.apache.hadoop.hbase.Server;
import org.apache.hudi.org.apache.hadoop.hbase.StorageAccess;
import org.apache.hudi.org.apache.hadoop.hbase.executor.EventHandler;
import org.apache.hudi.org.apache.hadoop.hbase.executor.EventType;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Handles closing of compacted files(both from hot and cold store)
 * and of the hot store copies of cold files.
 */
@InterfaceAudience.Private
public class CompactedHFilesDischargeHandler extends EventHandler {

  private HStore store;

  public CompactedHFilesDischargeHandler(Server server, EventType eventType, HStore store) {
    super(server, eventType);
    this.store = store;
  }

  /**
   * Compacted files are archived from both the hot and the cold tier, then the hot copies of files
   * already shipped to cold storage are closed and deleted.
   */
  @Override
  public void process() throws IOException {
    this.store.closeAndArchiveCompactedFiles(StorageAccess.HOT);
    this.store.closeAndArchiveCompactedFiles(StorageAccess.COLD);
    this.store.closeAndDeleteHotStoreColdFiles();
  }
}
