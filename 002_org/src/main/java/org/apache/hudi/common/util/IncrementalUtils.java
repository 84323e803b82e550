/*
 * Splits an ordered list of commit metadata into contiguous runs, using commits flagged to disable
 * stream read as separators. Each run is paired with an InstantRange that covers it.
 * fillCommitTime stores each commit's time under commit_time in its extra metadata, and the split
 * reads its range bounds from that key. zip pairs two streams by position.
 */
package org.apache.hudi.common.util;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.table.log.InstantRange;
import org.apache.hudi.common.util.collection.Pair;

/**
 * Utilities for fetching based on a timestamp
 * */
public class IncrementalUtils {

  /**
   * Commit time in the commitMetadata has this key.
   * */
  public static final String COMMIT_TIME = "commit_time";

  /**
   * This is an extra-metadata key. A value that parses as true, ignoring case, excludes the commit
   * and splits the surrounding runs.
   */
  public static final String DISABLE_STREAM_READ = "hoodie.disable.stream.read";

  private IncrementalUtils() {
  }

  /**
   * Does nothing when the metadata or its extra-metadata map is null. Otherwise it overwrites any
   * existing commit_time, and it returns the same object.
   */
  public static HoodieCommitMetadata fillCommitTime(HoodieCommitMetadata metadata, String commitTime) {
    if (metadata != null && metadata.getExtraMetadata() != null) {
      metadata.getExtraMetadata().put(COMMIT_TIME, commitTime);
    }
    return metadata;
  }

  public static List<Pair<List<HoodieCommitMetadata>, InstantRange>> filterCommitMetaDataList(List<HoodieCommitMetadata> metadataList,
                                                                                              InstantRange instantRange) {
    return filterCommitMetaData(metadataList, instantRange).collect(Collectors.toList());
  }

  public static Stream<Pair<List<HoodieCommitMetadata>, InstantRange>> filterCommitMetaData(List<HoodieCommitMetadata> metadataList,
                                                                                            InstantRange instantRange) {
    List<List<HoodieCommitMetadata>> res = new ArrayList<>();
    List<InstantRange> ranges = new ArrayList<>();
    List<HoodieCommitMetadata> tmpList = new ArrayList<>();
    // commits with stream read disabled split the range and are left out
    String startRange = instantRange.getStartInstant();
    // If the caller's range excludes its own start instant, the start was open, so the first run
    // keeps an open start.
    boolean startOpen = startRange != null && !instantRange.isInRange(startRange);
    String endRange = instantRange.getEndInstant();
    for (HoodieCommitMetadata metadata : metadataList) {
      // For example, take commits c1, c2, D3, c4 with a closed range [s, e], where D3 is flagged.
      // The result is [c1, c2] paired with CLOSE_CLOSE [s, c2], and [c4] paired with OPEN_CLOSE
      // (D3, e].
      if (disable(metadata)) {
        if (!tmpList.isEmpty()) {
          // The run is copied because tmpList is cleared and reused for the next run.
          res.add(new ArrayList<>(tmpList));
          InstantRange newRange = InstantRange.builder()
              .startInstant(startRange)
              .endInstant(getCommitTimeFromMetaData(tmpList.get(tmpList.size() - 1)))
              .rangeType(getRangeType(startOpen))
              .build();
          ranges.add(newRange);
          tmpList.clear();
        }
        // The next run starts just after the flagged commit, so its start is open. Consecutive
        // flagged commits only move this start forward.
        startOpen = true;
        startRange = getCommitTimeFromMetaData(metadata);
      } else {
        tmpList.add(metadata);
      }
    }
    // The trailing run keeps the caller's end instant. An empty list, or a list of only flagged
    // commits, produces no pairs.
    if (!tmpList.isEmpty()) {
      res.add(tmpList);
      InstantRange newRange = InstantRange.builder()
          .startInstant(startRange)
          .endInstant(endRange)
          .rangeType(getRangeType(startOpen))
          .build();
      ranges.add(newRange);
    }

    // res and ranges grow in lockstep, so positions line up.
    return zip(res.stream(), ranges.stream(), (a, b) -> {
      return Pair.of(a, b);
    });
  }

  /**
   * Pulls one element from each input through its iterator and stops when either input runs out.
   * SIZED and ORDERED are kept only when both sources report them, and closing the result closes
   * both inputs.
   */
  public static <A, B, R> Stream<R> zip(Stream<A> streamA, Stream<B> streamB, BiFunction<? super A, ? super B, R> function) {
    Preconditions.checkNotNull(streamA);
    Preconditions.checkNotNull(streamB);
    Preconditions.checkNotNull(function);

    boolean isParallel = streamA.isParallel() || streamB.isParallel();
    Spliterator<A> splitrA = streamA.spliterator();
    Spliterator<B> splitrB = streamB.spliterator();
    int characteristics = splitrA.characteristics() & splitrB.characteristics() &
        (Spliterator.SIZED | Spliterator.ORDERED);
    Iterator<A> itrA = Spliterators.iterator(splitrA);
    Iterator<B> itrB = Spliterators.iterator(splitrB);
    return StreamSupport.stream(new Spliterators.AbstractSpliterator<R>(
        Math.min(splitrA.estimateSize(), splitrB.estimateSize()), characteristics) {
      @Override
      public boolean tryAdvance(Consumer<? super R> action) {
        if (itrA.hasNext() && itrB.hasNext()) {
          action.accept(function.apply(itrA.next(), itrB.next()));
          return true;
        } else {
          return false;
        }
      }
    }, isParallel).onClose(streamA::close).onClose(streamB::close);
  }

  private static InstantRange.RangeType getRangeType(boolean startOpen) {
    // An open start excludes the start instant; the end is closed in both cases.
    return startOpen ? InstantRange.RangeType.OPEN_CLOSE : InstantRange.RangeType.CLOSE_CLOSE;
  }

  private static String getCommitTimeFromMetaData(HoodieCommitMetadata metadata) {
    // Returns null if commit_time was never filled in.
    return metadata.getExtraMetadata().get(COMMIT_TIME);
  }

  public static boolean disable(HoodieCommitMetadata metadata) {
    // A missing key counts as false.
    return Boolean.parseBoolean(
        metadata.getExtraMetadata().getOrDefault(DISABLE_STREAM_READ, "false")
    );
  }
}
