/*
 * Creates one merge-on-read table keyed by id with precombine field ts, then asks two merger
 * factories for LSM record mergers and merges versions of one key through them. The write-config
 * factory picks a merger from explicit merger implementations, or from the payload class when none
 * are given. It returns an empty Option when no LSM merger applies. The second factory takes a
 * payload class name and the table directly. Merge results are read through the ts helper, which
 * needs a present result.
 */
package org.apache.hudi.table.action.compact.lsm;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.EmptyHoodieRecordPayload;
import org.apache.hudi.common.model.HoodieAvroIndexedRecord;
import org.apache.hudi.common.model.HoodieAvroRecord;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieLsmAvroRecordMerger;
import org.apache.hudi.common.model.HoodieLsmEventTimeAvroPrecombineRecordMerger;
import org.apache.hudi.common.model.HoodieLsmEventTimeAvroRecordMerger;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordMerger;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodiePayloadConfig;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The LSM record mergers as the compaction reader gets them: chosen from a write config's
 * hoodie.datasource.write.record.merger.impls (or its payload class) for a real table, ordering by the table's
 * precombine field.
 */
public class TestHoodieLsmRecordMergerFactory {
  /**
   * _hoodie_is_deleted defaults to false; the delete case below sets it to true on the newer
   * record.
   */
  private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"r\",\"fields\":["
      + "{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"ts\",\"type\":\"long\"},"
      + "{\"name\":\"_hoodie_is_deleted\",\"type\":\"boolean\",\"default\":false}]}");

  @TempDir
  static Path tmp;
  private static HoodieTableMetaClient metaClient;

  @BeforeAll
  static void createTable() throws Exception {
    // The precombine field ts set here is the ordering value the mergers compare.
    metaClient = HoodieTableMetaClient.withPropertyBuilder()
        .setTableType(HoodieTableType.MERGE_ON_READ)
        .setTableName("lsm")
        .setRecordKeyFields("id")
        .setPreCombineField("ts")
        .initTable(HadoopFSUtils.getStorageConf(new Configuration()), new File(tmp.toFile(), "lsm").toURI().toString());
  }

  /**
   * A null mergerImpls leaves RECORD_MERGER_IMPLS unset, so only the payload class steers the
   * choice. The payload class is set in every case.
   */
  private static HoodieWriteConfig writeConfig(String mergerImpls, String payloadClass) {
    Properties props = new Properties();
    if (mergerImpls != null) {
      props.setProperty(HoodieWriteConfig.RECORD_MERGER_IMPLS.key(), mergerImpls);
    }
    props.setProperty(HoodiePayloadConfig.PAYLOAD_CLASS_NAME.key(), payloadClass);
    return HoodieWriteConfig.newBuilder().withPath(metaClient.getBasePath().toString())
        .withSchema(SCHEMA.toString()).forTable("lsm").withProps(props).build();
  }

  /**
   * Every record has key k1 in the empty partition, so each merge meets two versions of the same
   * key.
   */
  private static HoodieRecord record(long ts, boolean deleted) {
    GenericRecord r = new GenericData.Record(SCHEMA);
    r.put("id", "k1");
    r.put("ts", ts);
    r.put("_hoodie_is_deleted", deleted);
    return new HoodieAvroIndexedRecord(new HoodieKey("k1", ""), r);
  }

  /**
   * Reads ts from the left record of a merge result, so the Option must be present.
   */
  private static long ts(Option<org.apache.hudi.common.util.collection.Pair<HoodieRecord, Schema>> merged) {
    return (Long) ((GenericRecord) merged.get().getLeft().getData()).get("ts");
  }

  @Test
  void mergerFromRecordMergerImplsKeepsTheGreaterOrderingValue() throws Exception {
    // The default merger list with the LSM event-time merger appended; the factory is expected to
    // pick the LSM one from it.
    HoodieWriteConfig config = writeConfig(
        HoodieWriteConfig.RECORD_MERGER_IMPLS.defaultValue() + "," + HoodieLsmEventTimeAvroRecordMerger.class.getName(),
        "org.apache.hudi.common.model.OverwriteWithLatestAvroPayload");
    HoodieRecordMerger merger = HoodieLsmRecordMergerFactory.buildRecordMerger(config, metaClient).get();
    assertInstanceOf(HoodieLsmEventTimeAvroRecordMerger.class, merger);
    TypedProperties props = new TypedProperties();

    // the table's precombine field orders: an older record with the greater ts survives
    assertEquals(5L, ts(merger.merge(record(5, false), SCHEMA, record(3, false), SCHEMA, props)));
    // Here the newer record's ts of 7 beats the older 5, so the newer record survives.
    assertEquals(7L, ts(merger.merge(record(5, false), SCHEMA, record(7, false), SCHEMA, props)));
    // a newer record flagged deleted removes the key
    assertFalse(merger.merge(record(5, false), SCHEMA, record(7, true), SCHEMA, props).isPresent());
    // an older delete that converts to no record leaves the newer record
    HoodieRecord olderDelete = new HoodieAvroRecord<>(new HoodieKey("k1", ""), new EmptyHoodieRecordPayload());
    assertEquals(3L, ts(merger.merge(olderDelete, SCHEMA, record(3, false), SCHEMA, props)));

    // within the log, pre-combining keeps the greater ordering value and never drops both
    HoodieRecordMerger preCombining = ((HoodieLsmEventTimeAvroRecordMerger) merger).asPreCombiningMode();
    // asPreCombiningMode hands back a merger of the separate pre-combine class.
    assertInstanceOf(HoodieLsmEventTimeAvroPrecombineRecordMerger.class, preCombining);
    HoodieRecord older = record(9, false);
    // The older record's ts of 9 beats 4, and that very object is returned as the left side.
    assertSame(older, preCombining.merge(older, SCHEMA, record(4, false), SCHEMA, props).get().getLeft());
  }

  @Test
  void mergerChoiceFollowsPayloadClassOnlyWithoutExplicitMergers() {
    // EventTimeAvroPayload alone selects the LSM event-time merger
    assertTrue(HoodieLsmRecordMergerFactory.buildRecordMerger(
        writeConfig(null, "org.apache.hudi.common.model.EventTimeAvroPayload"), metaClient).get()
        instanceof HoodieLsmEventTimeAvroRecordMerger);
    // Hudi's default merger alone is no LSM merger: the caller falls back
    assertFalse(HoodieLsmRecordMergerFactory.buildRecordMerger(
        writeConfig(null, "org.apache.hudi.common.model.OverwriteWithLatestAvroPayload"), metaClient).isPresent());
  }

  @Test
  void tableMergerFromPayloadClassOrdersByTheTablePrecombineField() throws Exception {
    // This factory takes a payload class name and the table client instead of a write config.
    // EventTimeAvroPayload again yields a merger ordered by ts, so 5 beats 3.
    HoodieLsmAvroRecordMerger merger = org.apache.hudi.common.model.HoodieLsmRecordMergerFactory
        .buildRecordMerger("org.apache.hudi.common.model.EventTimeAvroPayload", metaClient).get();
    assertEquals(5L, ts(merger.merge(record(5, false), SCHEMA, record(3, false), SCHEMA, new TypedProperties())));
    // OverwriteWithLatestAvroPayload maps to no LSM merger here either.
    assertFalse(org.apache.hudi.common.model.HoodieLsmRecordMergerFactory
        .buildRecordMerger("org.apache.hudi.common.model.OverwriteWithLatestAvroPayload", metaClient).isPresent());
  }
}
