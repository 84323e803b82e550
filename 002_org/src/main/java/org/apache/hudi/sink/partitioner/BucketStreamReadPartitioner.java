/*
 * Assigns each merge-on-read split to a downstream subtask. With bucket indexing on, the choice
 * mixes a hash of the split's partition directory with the bucket id taken from the file id.
 * Otherwise it hashes the file id alone.
 */
package org.apache.hudi.sink.partitioner;

import org.apache.flink.api.common.functions.Partitioner;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.index.bucket.BucketIdentifier;
import org.apache.hudi.table.format.mor.MergeOnReadInputSplit;

public class BucketStreamReadPartitioner<T extends MergeOnReadInputSplit> implements Partitioner<T> {

  private final boolean bucketIndex;

  public BucketStreamReadPartitioner(boolean bucketIndex) {
    this.bucketIndex = bucketIndex;
  }

  @Override
  public int partition(T split, int numPartitions) {
    String fileId = split.getFileId();
    if (bucketIndex) {
      int globalIndex;
      int bucketId = BucketIdentifier.bucketIdFromFileId(fileId);
      // The partition directory comes from the first log path if there is one, otherwise from the
      // base path, and falls back to "/".
      String path = split.getLogPaths().map(l -> l.isEmpty() ? null : l.get(0)).orElse(split.getBasePath().orElse("/"));
      // Masking the sign bit keeps the hash non-negative before the modulo. For example, a parent
      // hash of 10 with 4 partitions gives 2.
      int hash = (new Path(path).getParent().toString().hashCode() & Integer.MAX_VALUE) % numPartitions;
      globalIndex = hash + bucketId;
      return BucketIdentifier.mod(globalIndex, numPartitions);
    } else {
      return (fileId.hashCode() & Integer.MAX_VALUE) % numPartitions;
    }
  }
}
