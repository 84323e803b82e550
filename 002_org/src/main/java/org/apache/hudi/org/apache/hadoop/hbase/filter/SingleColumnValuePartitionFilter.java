package org.apache.hudi.org.apache.hadoop.hbase.filter;

import org.apache.hudi.org.apache.hadoop.hbase.CompareOperator;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A SingleColumnValueFilter on a partition column. The index parser leaves it to the query
 * filters rather than turning it into an index range.
 */
@InterfaceAudience.Private
public class SingleColumnValuePartitionFilter extends SingleColumnValueFilter {

  public SingleColumnValuePartitionFilter(byte[] family, byte[] qualifier, CompareOperator op,
      byte[] value) {
    super(family, qualifier, op, value);
  }
}
