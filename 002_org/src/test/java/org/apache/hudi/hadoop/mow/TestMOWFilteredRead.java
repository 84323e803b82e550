/*
 * Writes six records into one partition of a new copy-on-write table with the Java write client,
 * then reads that partition twice through HoodieParquetInputFormat. The first read uses an empty
 * deletion vector to learn each row's index; the second uses a vector holding two of those
 * indices. The read helper wraps each split with the vector-bearing path and round-trips the split
 * through its Writable form. It then collects rows from a FilteredParquetRecordReader into a map
 * from row index to record key.
 */
package org.apache.hudi.hadoop.mow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hudi.client.HoodieJavaWriteClient;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.client.common.HoodieJavaEngineContext;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;
import org.apache.hudi.common.model.HoodieAvroRecord;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.model.OverwriteWithLatestAvroPayload;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.hadoop.HoodieParquetInputFormat;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.storage.StorageConfiguration;
import org.junit.jupiter.api.Test;

/**
 * A base file that Hudi's Java client wrote is read the MapReduce way through hudi-hadoop-mr's input format: its
 * file status carries the deletion vector into the split, the split is shipped (written and read back), and the
 * filtering reader drops the rows whose row index (from _hoodie_commit_seqno) the vector holds.
 */
class TestMOWFilteredRead {

  /**
   * Three fields: the record key, the partition value and a long ordering value.
   */
  private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"rec\",\"fields\":["
      + "{\"name\":\"key\",\"type\":\"string\"},{\"name\":\"part\",\"type\":\"string\"},{\"name\":\"ts\",\"type\":\"long\"}]}");

  @Test
  void readSkipsRowsOfTheDeletionVector() throws Exception {
    StorageConfiguration<?> storageConf = HadoopFSUtils.getStorageConfWithCopy(new org.apache.hadoop.conf.Configuration());
    String basePath = Files.createTempDirectory("mow-read").resolve("t").toUri().toString();
    HoodieTableMetaClient.withPropertyBuilder().setTableType(HoodieTableType.COPY_ON_WRITE).setTableName("t")
        .setPayloadClassName(OverwriteWithLatestAvroPayload.class.getName())
        .setRecordKeyFields("key").setPartitionFields("part").initTable(storageConf, basePath);
    Properties props = new Properties();
    // The metadata table and the embedded timeline server are off, so the write touches only the
    // table's files.
    props.setProperty("hoodie.metadata.enable", "false");
    props.setProperty("hoodie.embed.timeline.server", "false");
    HoodieWriteConfig config = HoodieWriteConfig.newBuilder().withPath(basePath).forTable("t")
        .withSchema(SCHEMA.toString()).withProps(props).build();
    try (HoodieJavaWriteClient<OverwriteWithLatestAvroPayload> client =
             new HoodieJavaWriteClient<>(new HoodieJavaEngineContext(storageConf), config)) {
      // Keys k0..k5 all go to partition p1 with the same ts, so one insert commit writes them to a
      // single base file.
      List<HoodieRecord<OverwriteWithLatestAvroPayload>> records = IntStream.range(0, 6).mapToObj(i -> {
        GenericRecord rec = new GenericData.Record(SCHEMA);
        rec.put("key", "k" + i);
        rec.put("part", "p1");
        rec.put("ts", 1L);
        return (HoodieRecord<OverwriteWithLatestAvroPayload>) new HoodieAvroRecord<>(
            new HoodieKey("k" + i, "p1"), new OverwriteWithLatestAvroPayload(rec, 1L));
      }).collect(Collectors.toList());
      String instant = client.startCommit();
      List<WriteStatus> statuses = client.insert(records, instant);
      // The reads below depend on all six rows having been written.
      assertTrue(statuses.stream().noneMatch(WriteStatus::hasErrors));
    }

    JobConf job = new JobConf(storageConf.unwrapAs(org.apache.hadoop.conf.Configuration.class));
    FileInputFormat.setInputPaths(job, new Path(basePath, "p1"));
    // Hive-style projection with the five Hudi meta columns first, so in each row value index 1 is
    // _hoodie_commit_seqno and index 2 is _hoodie_record_key.
    job.set("columns", "_hoodie_commit_time,_hoodie_commit_seqno,_hoodie_record_key,_hoodie_partition_path,"
        + "_hoodie_file_name,key,part,ts");
    job.set("columns.types", "string,string,string,string,string,string,string,bigint");
    HoodieParquetInputFormat format = new HoodieParquetInputFormat();
    format.setConf(job);

    // no deletion vector yet: every row, keyed by its row index
    Map<Long, String> all = read(format, job, basePath, new RoaringBitmapArray());
    assertEquals(6, all.size());
    RoaringBitmapArray dv = new RoaringBitmapArray();
    // Takes the third and fourth smallest row indices; if the indices ran 0..5, this would delete
    // 2 and 3.
    List<Long> deleted = all.keySet().stream().sorted().skip(2).limit(2).collect(Collectors.toList());
    deleted.forEach(dv::add);

    Map<Long, String> left = read(format, job, basePath, dv);
    Map<Long, String> expected = new HashMap<>(all);
    deleted.forEach(expected::remove);
    // Comparing whole maps checks two things: exactly the two chosen rows are gone, and each
    // remaining index still maps to the same record key.
    assertEquals(expected, left);
  }

  private static Map<Long, String> read(HoodieParquetInputFormat format, JobConf job, String basePath,
                                        RoaringBitmapArray dv) throws Exception {
    // Lists the base files under the input path set on the job.
    FileStatus[] files = format.listStatus(job);
    // One insert into one partition leaves exactly one file.
    assertEquals(1, files.length);
    // The MOWFileStatus wraps the listed status with the base path and the vector; its path, a
    // PathWithDV, is what carries the vector into each split.
    PathWithDV path = (PathWithDV) new MOWFileStatus(files[0], basePath, dv).getPath();
    Map<Long, String> rows = new HashMap<>();
    // A split count hint of 1; the loop still reads every split the format returns.
    for (InputSplit split : format.getSplits(job, 1)) {
      MOWFileSplit mowSplit = new MOWFileSplit((FileSplit) split, path);
      // Writing the split and reading it into an empty MOWFileSplit mimics shipping it to a task,
      // so the vector must survive write and readFields.
      ByteArrayOutputStream shipped = new ByteArrayOutputStream();
      mowSplit.write(new DataOutputStream(shipped));
      MOWFileSplit received = new MOWFileSplit();
      received.readFields(new DataInputStream(new ByteArrayInputStream(shipped.toByteArray())));

      // The filtering reader wraps the format's own reader, opened on the received split rather
      // than the original.
      RecordReader<NullWritable, ArrayWritable> reader =
          new FilteredParquetRecordReader(received, format.getRecordReader(received, job, Reporter.NULL));
      NullWritable key = reader.createKey();
      ArrayWritable value = reader.createValue();
      while (reader.next(key, value)) {
        // The row index is the text after the last underscore of the sequence number; for example,
        // a seqno ending in _4 gives 4.
        String seqNo = value.get()[1].toString();
        rows.put(Long.parseLong(seqNo.substring(seqNo.lastIndexOf('_') + 1)), value.get()[2].toString());
      }
      // Each split's reader is closed before the next one is opened.
      reader.close();
    }
    return rows;
  }
}
