package org.apache.hudi.common.model;

/**
 * A delete read from a log file's delete block, in record form, so that merging can tell it apart from data
 * records by its type and order it against them by its ordering value.
 */
public class HoodieDeleteRecordDump extends HoodieEmptyRecord<Object> {

  public HoodieDeleteRecordDump(HoodieKey key, Comparable<?> orderingValue) {
    super(key, HoodieOperation.DELETE, orderingValue, HoodieRecordType.AVRO);
  }
}
