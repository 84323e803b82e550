package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hudi.com.google.protobuf.InvalidProtocolBufferException;
import org.apache.hudi.com.google.protobuf.Message;
import org.apache.hudi.com.google.protobuf.UninitializedMessageException;
import org.apache.hudi.org.apache.hadoop.hbase.SplitType;
import org.apache.hudi.org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hudi.org.apache.hadoop.hbase.client.RegionInfoBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hudi.org.apache.hadoop.hbase.protobuf.ProtobufMagic;
import org.apache.hudi.org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hudi.org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.apache.hudi.org.apache.hadoop.hbase.util.ByteStringer;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Describes how a region is split: either into daughters (normal split) or
 * by a list of split keys sharing a common region id (multi split).
 */
@InterfaceAudience.Private
public class HSplitInfo implements Writable {

  /**
   * Only the fields for the current type are set. A NORMAL_SPLIT uses daughters, and a MULTI_SPLIT
   * uses splits and commonRegionId.
   */
  private SplitType type;
  private byte[] daughters;
  private byte[][] splits;
  private long commonRegionId;

  /** Default constructor. */
  public HSplitInfo() {}

  public HSplitInfo(byte[] daughterRegions) {
    type = SplitType.NORMAL_SPLIT;
    this.daughters = daughterRegions;
  }

  public HSplitInfo(byte[][] splitKeys, long rid) {
    type = SplitType.MULTI_SPLIT;
    this.splits = splitKeys;
    this.commonRegionId = rid;
  }

  public SplitType getType() {
    return type;
  }

  public void setType(SplitType type) {
    this.type = type;
  }

  public byte[] getDaughters() {
    return this.daughters;
  }

  public void setDaughters(byte[] daughters) {
    this.daughters = daughters;
  }

  public byte[][] getSplits() {
    return this.splits;
  }

  public long getCommonRegionId() {
    return this.commonRegionId;
  }

  // org.apache.hadoop.io.Writable
  /**
   * Deserialize the fields of this object from <code>in</code>.
   */
  @Override
  @Deprecated
  public void readFields(DataInput in) throws IOException {
    // The type is stored by its ordinal, so reordering SplitType breaks compatibility with data
    // already written. An out-of-range value throws ArrayIndexOutOfBoundsException.
    type = SplitType.values()[WritableUtils.readVInt(in)];
    if (type.equals(SplitType.NORMAL_SPLIT)) {
      this.daughters = WritableUtils.readCompressedByteArray(in);
    } else {
      // The field order must match write(): count, then region id, then each key.
      int size = WritableUtils.readVInt(in);
      this.splits = new byte[size][];
      this.commonRegionId = WritableUtils.readVLong(in);
      for (int i = 0; i < size; i++) {
        this.splits[i] = WritableUtils.readCompressedByteArray(in);
      }
    }
  }

  /**
   * reads contents of <code>bytes</code> into this object starting at
   * <code>offset</code> for <code>len</code> length. ATTENTION: this
   * method replaces all fields of this <code>HSplitInfo</code> object.
   */
  @Deprecated
  private void readFields(byte[] bytes, int offset, int len)
  throws IOException {
    // Both null input and zero or negative length are rejected before any decoding.
    if (bytes == null || len <= 0) {
      throw new IllegalArgumentException("Can't build a writable with empty "
          + "bytes array");
    }
    DataInputBuffer in = new DataInputBuffer();
    try {
      in.reset(bytes, offset, len);
      readFields(in);
    } finally {
      in.close();
    }
  }

  /**
   * Serialize this object into <code>out</code>.
   */
  @Override
  @Deprecated
  public void write(DataOutput out) throws IOException {
    WritableUtils.writeVInt(out, type.ordinal());
    if (type.equals(SplitType.NORMAL_SPLIT)) {
      WritableUtils.writeCompressedByteArray(out, this.daughters);
    } else {
      // Null splits are written as a count of 0, so reading them back gives an empty array, not
      // null.
      WritableUtils.writeVInt(out,splits == null ? 0 : splits.length);
      WritableUtils.writeVLong(out, commonRegionId);
      if (splits != null) {
        for (byte[] split : splits) {
          WritableUtils.writeCompressedByteArray(out,split);
        }
      }
    }
  }

  HBaseProtos.SplitInfo convert() {
    return convert(this);
  }

  /**
   * Converts split meta info represented by HSplitInfo to its protobuf form.
   */
  public static HBaseProtos.SplitInfo convert(HSplitInfo info) {
    if (info == null) {
      return null;
    }
    HBaseProtos.SplitInfo.Builder builder = HBaseProtos.SplitInfo
        .newBuilder();
    builder.setType(info.getType().ordinal());
    if (info.getType() == SplitType.NORMAL_SPLIT) {
      if (info.getDaughters() != null) {
        builder.setDaughters(ByteStringer.wrap(info.getDaughters()));
      }
    } else {
      builder.setCommonRegionId(info.getCommonRegionId());
      if (info.getSplits() != null) {
        for (byte[] split : info.getSplits()) {
          builder.addSplits(ByteStringer.wrap(split));
        }
      }
    }
    return builder.build();
  }

  /**
   * Converts split meta info represented by its protobuf form to HSplitInfo.
   */
  public static HSplitInfo convert(HBaseProtos.SplitInfo proto) {
    if (proto == null) {
      return null;
    }
    // The type ordinal from the message indexes SplitType directly, so an unknown value throws.
    SplitType splitType = SplitType.values()[proto.getType()];
    byte[] daughters = null;
    // For a normal split, splits stays unused. Only the daughters bytes, or null, reach the new
    // object.
    byte[][] splits = new byte[proto.getSplitsCount()][];
    HSplitInfo si;
    if (splitType == SplitType.NORMAL_SPLIT) {
      if (proto.hasDaughters()) {
        daughters = proto.getDaughters().toByteArray();
      }
       si = new HSplitInfo(daughters);
    } else {
      long commonRegionId = proto.getCommonRegionId();
      for (int i = 0; i < proto.getSplitsCount(); i++) {
        splits[i] = proto.getSplits(i).toByteArray();
      }
      si = new HSplitInfo(splits,commonRegionId);
    }

    return si;
  }

  /**
   * @return a pb serialized version of this instance, enclosed in a byte array
   * prepended with the PB magic bytes.
   */
  public byte[] toByteArray() {
    byte[] bytes = convert().toByteArray();
    return ProtobufUtil.prependPBMagic(bytes);
  }

  /**
   * Parses a SplitInfo from a pb serialized version of bytes.
   * @return An instance of SplitInfo made from <code>bytes</code> or null
   * @see #toByteArray()
   */
  public static HSplitInfo parseFromOrNull(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    try {
      // UninitializedMessageException is caught here in addition to the DeserializationException
      // that the overload already swallows.
      return parseFromOrNull(bytes, 0, bytes.length);
    } catch (UninitializedMessageException e) {
      return null;
    }
  }

  /**
   * Parses a SplitInfo from a pb serialized version of
   * bytes, starting at offset for length len.
   * @return An instance of SplitInfo created from <code>bytes</code> or null
   * @see #toByteArray()
   */
  public static HSplitInfo parseFromOrNull(byte[] bytes, int offset, int len) {
    if (bytes == null || len <= 0) {
      return null;
    }
    try {
      return parseFrom(bytes, offset, len);
    } catch (DeserializationException e) {
      return null;
    }
  }

  /**
   * Parses a SplitInfo from a pb serialized version of bytes.
   * Expects that the bytes have been pb magic prefix'd.
   * If not, it tries the old Writable deserialization.
   *
   * @return An instance of HSplitInfo made from <code>bytes</code>
   * @throws org.apache.hudi.org.apache.hadoop.hbase.exceptions.DeserializationException
   * @throws IllegalArgumentException
   * @see #toByteArray()
   */
  public static HSplitInfo parseFrom(byte[] bytes)
      throws DeserializationException {
    if (bytes == null) {
      return null;
    }
    return parseFrom(bytes, 0, bytes.length);
  }

  /**
   * Parses a SplitInfo from a pb serialized version of
   * bytes, starting at offset for length len.
   * Expects that the bytes have been pb magic prefix'd.
   * If not, it tries the old Writable deserialization.
   *
   * @return An instance of HSplitInfo made from <code>bytes</code>
   * @throws org.apache.hudi.org.apache.hadoop.hbase.exceptions.DeserializationException
   * @throws IllegalArgumentException
   * @see #toByteArray()
   */
  public static HSplitInfo parseFrom(byte[] bytes, int offset, int len)
      throws DeserializationException {
    // Data without the magic prefix falls back to the old Writable decoding.
    if (ProtobufUtil.isPBMagicPrefix(bytes, offset, len)) {
      int pblen = ProtobufUtil.lengthOfPBMagic();
      try {
        HBaseProtos.SplitInfo si = HBaseProtos.SplitInfo.newBuilder()
            .mergeFrom(bytes, pblen + offset, len - pblen).build();
        return convert(si);
      } catch (InvalidProtocolBufferException e) {
        throw new DeserializationException(e);
      }
    } else {
      try {
        HSplitInfo si = new HSplitInfo();
        si.readFields(bytes, offset, len);
        return si;
      } catch (IOException e) {
        throw new DeserializationException(e);
      }
    }
  }

  /**
   * Converts the protobuf serialized version of this instance to a delimited byte array.
   */
  public byte[] toDelimitedByteArray() throws IOException {
    return toDelimitedByteArray(convert());
  }

  /**
   * Parses a SplitInfo from the content of a delimited byte array, as
   * written by {@link HSplitInfo#toDelimitedByteArray()}.
   * @param in the InputStream to use.
   * @return An instance of SplitInfo.
   * @throws IOException if an I/O problem was encountered
   */
  public static HSplitInfo parseFrom(DataInputStream in) throws IOException {
    // I need to be able to move back in the stream if this is not a pb
    // serialization so I can do the Writable decoding.
    int pblen = ProtobufUtil.lengthOfPBMagic();
    byte [] pbuf = new byte[pblen];
    // mark(pblen) lets reset() rewind over exactly the bytes read to test for the magic.
    if (in.markSupported()) { // read it with mark()
      in.mark(pblen);
    }
    // assumption: if Writable serialization, it should be longer than pblen.
    // fail if the buf was not filled up with exactly pblen bytes.
    int read = in.read(pbuf);
    // A single read() may return fewer bytes than asked for, and any short read is treated as an
    // error, even on valid data.
    if (read != pblen) {
      throw new IOException("read=" + read + ", wanted=" + pblen);
    }
    if (ProtobufUtil.isPBMagicPrefix(pbuf)) {
      return convert(HBaseProtos.SplitInfo.parseDelimitedFrom(in));
    } else {
      // This is old Writable format.  Go back to where we started.
      if (in.markSupported()) { // read it with mark()
        in.reset();
        HSplitInfo si = new HSplitInfo();
        si.readFields(in);
        return si;
      }
      // Else we don't have mark support: open a new DataInputStream
      // with pbuf followed by 'in' as its source.
      ByteArrayInputStream bais = new ByteArrayInputStream(pbuf);
      SequenceInputStream sis = new SequenceInputStream(bais, in);
      HSplitInfo si = new HSplitInfo();
      si.readFields(new DataInputStream(sis));
      return si;
    }
  }

  /**
   * Each element carries its own magic and length prefix, so the joined bytes can be split apart
   * again by parseDelimitedFrom.
   */
  public static byte[] toDelimitedByteArray(HSplitInfo... infos) throws IOException {
    byte[][] bytes = new byte[infos.length][];
    int size = 0;
    for (int i = 0; i < infos.length; i++) {
      bytes[i] = infos[i].toDelimitedByteArray();
      size += bytes[i].length;
    }

    byte[] result = new byte[size];
    int offset = 0;
    for (byte[] b : bytes) {
      System.arraycopy(b, 0, result, offset, b.length);
      offset += b.length;
    }
    return result;
  }

  /**
   * Write a PB-magic-prepended, length-delimited message to bytes.
   */
  public static byte[] toDelimitedByteArray(Message m) throws IOException {
    // 4096 is only the starting capacity, and the stream grows for larger messages.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
    baos.write(ProtobufMagic.PB_MAGIC);
    m.writeDelimitedTo(baos);
    return baos.toByteArray();
  }

  /**
   * Parse messages from a the buffer that might include multiple serialized messages in a
   * length-delimited and pb-magic-prepended way, as written by
   * {@link HSplitInfo#toDelimitedByteArray()}.
   */
  public static List<HSplitInfo> parseDelimitedFrom(byte[] bytes, int offset, int length) throws IOException {
    if (bytes == null) {
      throw new IllegalArgumentException("Can't build an object with empty bytes array");
    }
    DataInputBuffer in = new DataInputBuffer();
    List<HSplitInfo> sis = new ArrayList<HSplitInfo>();
    try {
      in.reset(bytes, offset, length);
      // Each loop turn reads one magic-prefixed, delimited message until the buffer is used up.
      // Empty input gives an empty list.
      while (in.available() > 0) {
        HSplitInfo si = parseFrom(in);
        sis.add(si);
      }
    } finally {
      in.close();
    }

    return sis;
  }

  /**
   * This returns null unless the info is a MULTI_SPLIT with at least one key. Children share the
   * parent's table and a single region id.
   */
  public static List<RegionInfo> createHRegionInfoForChildren(RegionInfo parent,
                                                              HSplitInfo   si) {
    if (si == null || si.getType() != SplitType.MULTI_SPLIT) {
      return null;
    }

    byte[][] splitKeys = si.getSplits();
    int keys = -1;
    if (splitKeys == null || (keys = splitKeys.length) == 0) {
      return null;
    }

    long rid = si.getCommonRegionId();

    byte[] startKey = parent.getStartKey();
    byte[] endKey = parent.getEndKey();
    List<RegionInfo> children = new ArrayList<RegionInfo>(keys);
    // N keys give N+1 children. For example, keys [b, d] under parent [a, z) give [a, b), [b, d)
    // and [d, z). The list capacity of N is only a hint.
    for (int i = 0; i <= keys; ++i) {
      RegionInfoBuilder rBuilder = RegionInfoBuilder
          .newBuilder(parent.getTable());
      children.add(rBuilder
          .setStartKey(i == 0 ? startKey : splitKeys[i - 1])
          .setEndKey(i == keys ? endKey : splitKeys[i]).setSplit(false)
          .setRegionId(rid).build());
    }
    return children;
  }
}
