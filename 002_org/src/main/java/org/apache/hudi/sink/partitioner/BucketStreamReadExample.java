/*
 * main always passes bucketIndex true. run turns each "partition:bucket" argument into a split
 * that carries its bucket in the file id and its partition in the base path. A local job routes
 * the splits with BucketStreamReadPartitioner, using the whole split as key. Each map subtask then
 * reads the partition and bucket back out of its split and prefixes its own subtask index.
 */
package org.apache.hudi.sink.partitioner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.api.common.functions.RichMapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.util.CloseableIterator;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.index.bucket.BucketIdentifier;
import org.apache.hudi.table.format.mor.MergeOnReadInputSplit;

/**
 * Start of the bucket read partitioner: builds one merge-on-read split a "partition:bucket" given (a base file of
 * that bucket under the table path), routes them to the read tasks of a local Flink job with
 * {@link BucketStreamReadPartitioner} and prints "subtask partition:bucket" for each.
 * <pre>BucketStreamReadExample /tmp/t 4 2024/01/01:0 2024/01/01:1 2024/01/02:0</pre>
 */
public class BucketStreamReadExample {

  public static void main(String[] args) throws Exception {
    for (String line : run(args[0], Integer.parseInt(args[1]), true, Arrays.asList(args).subList(2, args.length))) {
      System.out.println(line);
    }
  }

  static List<String> run(String tablePath, int parallelism, boolean bucketIndex, List<String> buckets) throws Exception {
    List<MergeOnReadInputSplit> splits = new ArrayList<>();
    for (String bucket : buckets) {
      String[] parts = bucket.split(":");
      // The bucket number goes into the file id so that bucketIdFromFileId in map can recover it.
      String fileId = BucketIdentifier.newBucketFileIdPrefix(Integer.parseInt(parts[1])) + "-0";
      // For table "/tmp/t" and "2024/01/01:0" this gives "/tmp/t/2024/01/01/" + fileId +
      // "_0-1-0_001.parquet".
      String basePath = tablePath + "/" + parts[0] + "/" + fileId + "_0-1-0_001.parquet";
      // splits.size() before the add numbers the splits 0, 1, 2 in argument order.
      splits.add(new MergeOnReadInputSplit(splits.size(), basePath, Option.empty(), "001", tablePath,
          1024 * 1024, "payload_combine", null, fileId));
    }
    StreamExecutionEnvironment env = StreamExecutionEnvironment.createLocalEnvironment(parallelism);
    List<String> lines = new ArrayList<>();
    // executeAndCollect runs the job. Lines come back in the order the collector receives them,
    // which with several subtasks need not match the argument order.
    try (CloseableIterator<String> it = env.fromCollection(splits, TypeInformation.of(MergeOnReadInputSplit.class))
        .partitionCustom(new BucketStreamReadPartitioner<>(bucketIndex), split -> split)
        .map(new RichMapFunction<MergeOnReadInputSplit, String>() {
          @Override
          public String map(MergeOnReadInputSplit split) {
            // This relies on the path built above: the text between the table path's trailing
            // slash and the last slash, e.g. "2024/01/01".
            String partition = split.getBasePath().get().substring(tablePath.length() + 1, split.getBasePath().get().lastIndexOf('/'));
            return getRuntimeContext().getIndexOfThisSubtask() + " " + partition + ":" + BucketIdentifier.bucketIdFromFileId(split.getFileId());
          }
        }).executeAndCollect()) {
      it.forEachRemaining(lines::add);
    }
    return lines;
  }
}
