package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common;

import org.apache.hudi.org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A row key pointer of the index code: an ImmutableBytesWritable over a whole array.
 */
@InterfaceAudience.Private
public class ImmutableBytesPtr extends ImmutableBytesWritable {

  public ImmutableBytesPtr(byte[] bytes) {
    super(bytes);
  }
}
