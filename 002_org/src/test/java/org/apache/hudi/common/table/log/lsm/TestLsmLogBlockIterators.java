/*
 * Writes a log file with one Avro data block and one delete block, then reads each block back as a
 * sorted iterator carrying a priority. It merges them through a priority queue ordered by key
 * bytes. Among equal keys, the lower priority number, which is the newer block, comes first. The
 * expected merge order shows how deletes and inserts of one key line up for the LSM merge,
 * including the ordering values the deletes carry. A shared counter is checked after the merge.
 */
package org.apache.hudi.common.table.log.lsm;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.DefaultHoodieRecordPayload;
import org.apache.hudi.common.model.DeleteRecord;
import org.apache.hudi.common.model.HoodieAvroIndexedRecord;
import org.apache.hudi.common.model.HoodieDeleteRecordDump;
import org.apache.hudi.common.model.HoodieLogFile;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.common.table.log.HoodieLogFormat;
import org.apache.hudi.common.table.log.block.HoodieAvroDataBlock;
import org.apache.hudi.common.table.log.block.HoodieDataBlock;
import org.apache.hudi.common.table.log.block.HoodieDeleteBlock;
import org.apache.hudi.common.table.log.block.HoodieLogBlock;
import org.apache.hudi.common.table.log.block.HoodieLogBlock.HeaderMetadataType;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.ClosableIterator;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.keygen.FastRecordKeyComparator;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.hadoop.HoodieHadoopStorage;
import org.apache.hudi.table.action.compact.lsm.IteratorComparatorFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * The blocks of a log file that Hudi wrote, read as sorted iterators with priorities (data and delete blocks) and
 * ordered the way the LSM merge orders them: by key bytes, the newer block first among equal keys.
 */
public class TestLsmLogBlockIterators {
  private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"r\",\"fields\":["
      + "{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"part\",\"type\":\"string\"},{\"name\":\"ts\",\"type\":\"long\"}]}");

  @TempDir
  Path tmp;

  private static HoodieRecord row(String id, long ts) {
    GenericRecord r = new GenericData.Record(SCHEMA);
    r.put("id", id);
    r.put("part", "p1");
    r.put("ts", ts);
    return new HoodieAvroIndexedRecord(r);
  }

  @Test
  void dataAndDeleteBlocksMergeByKeyBytesThenPriority() throws Exception {
    HoodieStorage storage = new HoodieHadoopStorage(tmp.toString(), new Configuration());
    Map<HeaderMetadataType, String> header = new HashMap<>();
    // Both blocks need an instant time and the schema in the header, and the header map is reused
    // with the instant bumped to 002 before the second block.
    header.put(HeaderMetadataType.INSTANT_TIME, "001");
    header.put(HeaderMetadataType.SCHEMA, SCHEMA.toString());
    StoragePath logPath;
    try (HoodieLogFormat.Writer writer = HoodieLogFormat.newWriterBuilder().onParentPath(new StoragePath(tmp.toString()))
        .withFileId("f1").overBaseCommit("001").withStorage(storage).withFileExtension(HoodieLogFile.DELTA_EXTENSION).build()) {
      writer.appendBlock(new HoodieAvroDataBlock(Arrays.asList(row("a", 1), row("c", 1)), header, "id"));
      header.put(HeaderMetadataType.INSTANT_TIME, "002");
      // Deletes "a", which is also in the data block, with ordering value 7, and "b", which has no
      // insert, with ordering value 3.
      writer.appendBlock(new HoodieDeleteBlock(new DeleteRecord[] {
          DeleteRecord.create("a", "p1", 7L), DeleteRecord.create("b", "p1", 3L)}, header));
      logPath = writer.getLogFile().getPath();
    }

    TypedProperties props = new TypedProperties();
    // the table's settings, as the scanner hands them on
    props.setProperty(HoodieTableConfig.PRECOMBINE_FIELD.key(), "ts");
    // The precombine field makes ts the ordering value that each record reports below.
    props.setProperty(HoodieTableConfig.PAYLOAD_CLASS_NAME.key(), DefaultHoodieRecordPayload.class.getName());
    FastRecordKeyComparator keyComparator = new FastRecordKeyComparator();
    // Shared by the data iterators. The assertion below shows it ends at the two data records, and
    // the deletes are not counted.
    AtomicLong totalRecords = new AtomicLong();
    List<IteratorWithPriority> iterators = new ArrayList<>();
    // blocks are numbered newest first, as the scanner does: the delete block gets 1, the data block 2
    int priority = 2;
    try (HoodieLogFormat.Reader reader = HoodieLogFormat.newReader(storage, new HoodieLogFile(logPath), SCHEMA)) {
      while (reader.hasNext()) {
        HoodieLogBlock block = reader.next();
        if (block instanceof HoodieDataBlock) {
          // priority-- hands out the current value and then lowers it, so the first block read,
          // the data block, gets 2, and the delete block gets 1.
          iterators.add(new WrappedIteratorWithPriority(
              (ClosableIterator) ((HoodieDataBlock) block).getRecordIterator(HoodieRecord.HoodieRecordType.AVRO), SCHEMA, props, Option.empty(),
              Option.of(Pair.of("id", "part")), false, false, keyComparator::getRecordKeyBytes, priority--, totalRecords));
        } else {
          iterators.add(new DeleteRecordsIteratorWithPriority(((HoodieDeleteBlock) block).getRecordsToDelete(),
              priority--, keyComparator::getRecordKeyBytes));
        }
      }

      PriorityQueue<IteratorWithPriority> queue =
          new PriorityQueue<>(IteratorComparatorFactory.createComparatorByKeyBytes(keyComparator));
      for (IteratorWithPriority it : iterators) {
        // Each iterator is advanced to its first record before entering the queue, because the
        // comparator orders iterators by their current value.
        it.next();
        queue.add(it);
      }
      List<String> merged = new ArrayList<>();
      while (!queue.isEmpty()) {
        // A k-way merge: take the smallest head, record it, then advance and requeue that
        // iterator, or close it once it is exhausted.
        IteratorWithPriority head = queue.poll();
        HoodieRecord<?> value = head.getValue();
        // Each entry is key@priority=orderingValue, followed by - for a delete or + for a data
        // record.
        merged.add(value.getRecordKey() + "@" + head.getPriority() + "="
            + value.getOrderingValue(SCHEMA, props) + (value instanceof HoodieDeleteRecordDump ? "-" : "+"));
        if (head.hasNext()) {
          head.next();
          queue.add(head);
        } else {
          head.close();
        }
      }
      // the delete of "a" (newer block) comes before its older insert, and keeps its ordering value for the merge
      assertEquals(Arrays.asList("a@1=7-", "a@2=1+", "b@1=3-", "c@2=1+"), merged);
      assertEquals(2, totalRecords.get());
      // Index 1 is the delete iterator, and its last value remains readable after exhaustion as a
      // HoodieDeleteRecordDump.
      assertInstanceOf(HoodieDeleteRecordDump.class, iterators.get(1).getValue());
    }
  }
}
