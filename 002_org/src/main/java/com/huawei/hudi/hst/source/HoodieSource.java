/*
 * Builds a bounded Flink source over a Hudi input format. The three static factories set whether a
 * format is present and whether hybrid mode is on, and these two fields drive every later call. On
 * a fresh start, createEnumerator wraps the format's input splits and passes them through
 * restoreEnumerator, so fresh and restored enumerators are built the same way: with a
 * SimpleHoodieSplitAssigner and the format's commit metadata. Readers get the same format, which
 * may be null. Splits and enumerator checkpoints are written with Java serialization under version
 * 0.
 */
package com.huawei.hudi.hst.source;

import com.huawei.hudi.hst.source.enumerator.HoodieSplitEnumerator;
import com.huawei.hudi.hst.source.enumerator.SimpleHoodieSplitAssigner;
import com.huawei.hudi.hst.source.reader.HoodieSourceReader;
import com.huawei.hudi.hst.source.split.HoodieSourceSplit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.api.connector.source.Boundedness;
import org.apache.flink.api.connector.source.Source;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.InstantiationUtil;
import org.apache.flink.util.Preconditions;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.table.format.HoodieInputFormat;
import org.jetbrains.annotations.Nullable;

/**
 * HoodieSource is a Flink {@link Source} implementation reading a Hudi table, always with {@link Boundedness#BOUNDED}.
 * <p>
 * {@link HoodieSource#common(HoodieInputFormat)} and {@link HoodieSource#hybrid(HoodieInputFormat)} read splits of the
 * given input format, {@link HoodieSource#hybridStub()} creates a hybrid source without input format and splits.
 */
public class HoodieSource<SplitT extends InputSplit> implements
    Source<RowData, HoodieSourceSplit<SplitT>, Collection<HoodieSourceSplit<SplitT>>> {
  /**
   * Null only for hybridStub, in which case no splits are created and no commit metadata is read.
   */
  @Nullable
  private final HoodieInputFormat<SplitT> hoodieInputFormat;
  /**
   * Passed to the enumerator, where true makes Kafka offsets in the last commit metadata mandatory
   * whenever there are splits to read.
   */
  private final boolean isHybridSource;

  private HoodieSource(@Nullable HoodieInputFormat<SplitT> hoodieInputFormat, boolean isHybridSource) {
    // Only a hybrid source may lack a format, so common(null) fails here with
    // IllegalArgumentException.
    Preconditions.checkArgument(hoodieInputFormat != null || isHybridSource);
    this.hoodieInputFormat = hoodieInputFormat;
    this.isHybridSource = isHybridSource;
  }

  @Override
  public Boundedness getBoundedness() {
    return Boundedness.BOUNDED;
  }

  @Override
  public HoodieSourceReader<SplitT> createReader(SourceReaderContext readerContext) {
    return new HoodieSourceReader<>(hoodieInputFormat, readerContext);
  }

  @Override
  public HoodieSplitEnumerator<SplitT> createEnumerator(SplitEnumeratorContext<HoodieSourceSplit<SplitT>> enumContext) throws Exception {
    // A stub has nothing to read, so its enumerator starts with an empty split list.
    if (hoodieInputFormat == null) {
      return restoreEnumerator(enumContext, Collections.emptyList());
    }
    @SuppressWarnings("unchecked") SplitT[] inputSplits = (SplitT[]) hoodieInputFormat.createInputSplits(4);
    // Each raw split is wrapped one to one, in the order createInputSplits returned them.
    List<HoodieSourceSplit<SplitT>> hoodieSplits = Arrays.stream(inputSplits)
        .map(HoodieSourceSplit<SplitT>::new).collect(Collectors.toList());
    return restoreEnumerator(enumContext, hoodieSplits);
  }

  @Override
  public HoodieSplitEnumerator<SplitT> restoreEnumerator(SplitEnumeratorContext<HoodieSourceSplit<SplitT>> enumContext,
                                                         Collection<HoodieSourceSplit<SplitT>> checkpointSplits) {
    SimpleHoodieSplitAssigner<SplitT> splitAssigner = new SimpleHoodieSplitAssigner<>(checkpointSplits);
    // Commit metadata is read again on every restore and is not taken from the checkpoint. With no
    // format it is null, so the enumerator keeps no Kafka metadata and, in hybrid mode, throws
    // IllegalStateException unless the split collection is empty.
    @Nullable
    List<HoodieCommitMetadata> commitsMetadata = hoodieInputFormat == null ? null : hoodieInputFormat.getCommitsMetadata();
    return new HoodieSplitEnumerator<>(enumContext, splitAssigner, commitsMetadata, isHybridSource);
  }

  @Override
  public SimpleVersionedSerializer<HoodieSourceSplit<SplitT>> getSplitSerializer() {
    return new SimpleVersionedSerializer<HoodieSourceSplit<SplitT>>() {
      @Override
      public int getVersion() {
        // The deserialize method below never looks at the version it receives.
        return 0;
      }

      @Override
      public byte[] serialize(HoodieSourceSplit hoodieSourceSplit) throws IOException {
        try {
          return InstantiationUtil.serializeObject(hoodieSourceSplit);
        } catch (Exception e) {
          throw new IOException("Failed to serialize Hudi source split " + hoodieSourceSplit.toString(), e);
        }
      }

      @Override
      public HoodieSourceSplit<SplitT> deserialize(int version, byte[] serialized) throws IOException {
        try {
          // Classes are resolved with the loader that loaded this serializer class.
          return InstantiationUtil.deserializeObject(serialized, getClass().getClassLoader());
        } catch (Exception e) {
          throw new IOException("Failed to deserialize Hudi source split.", e);
        }
      }
    };
  }

  @Override
  public SimpleVersionedSerializer<Collection<HoodieSourceSplit<SplitT>>> getEnumeratorCheckpointSerializer() {
    return new SimpleVersionedSerializer<Collection<HoodieSourceSplit<SplitT>>>() {
      @Override
      public int getVersion() {
        return 0;
      }

      @SuppressWarnings("unchecked")
      @Override
      public byte[] serialize(Collection<HoodieSourceSplit<SplitT>> splits) throws IOException {
        // The splits are stored as one array; an empty collection yields an empty array and
        // restores as an empty list.
        HoodieSourceSplit<?>[] hoodieSourceSplits = splits.toArray(new HoodieSourceSplit[0]);
        try {
          return InstantiationUtil.serializeObject(hoodieSourceSplits);
        } catch (Exception e) {
          throw new IOException("Failed to serialize Hudi source splits " + Arrays.toString(hoodieSourceSplits), e);
        }
      }

      @Override
      public Collection<HoodieSourceSplit<SplitT>> deserialize(int version, byte[] serialized) throws IOException {
        try {
          // The splits were written as one array, which is read back and copied into a list.
          HoodieSourceSplit<SplitT>[] hoodieSourceSplits =
              InstantiationUtil.deserializeObject(serialized, getClass().getClassLoader());
          return new ArrayList<>(Arrays.asList(hoodieSourceSplits));
        } catch (Exception e) {
          throw new IOException("Failed to deserialize the Hudi source splits.", e);
        }
      }
    };
  }

  /**
   * Non-hybrid, so a last commit without Kafka metadata is accepted.
   */
  public static <SplitT extends InputSplit> HoodieSource<SplitT> common(HoodieInputFormat<SplitT> hoodieInputFormat) {
    return new HoodieSource<>(hoodieInputFormat, false);
  }

  public static <SplitT extends InputSplit> HoodieSource<SplitT> hybrid(HoodieInputFormat<SplitT> hoodieInputFormat) {
    return new HoodieSource<>(hoodieInputFormat, true);
  }

  /**
   * The stub reads nothing: its enumerator starts with no splits and no Kafka metadata.
   */
  public static <SplitT extends InputSplit> HoodieSource<SplitT> hybridStub() {
    return new HoodieSource<>(null, true);
  }
}
