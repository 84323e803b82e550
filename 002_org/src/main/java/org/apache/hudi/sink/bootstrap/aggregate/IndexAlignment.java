/*
 * Flink aggregate function that folds (name, parallelism, subtask id, count) reports into an
 * IndexAlignmentAccumulator and answers whether alignment has been reached. add mutates and
 * returns the same accumulator, getResult delegates to the accumulator's readiness check, and
 * merge folds the second accumulator into the first.
 */
package org.apache.hudi.sink.bootstrap.aggregate;

import org.apache.flink.api.common.functions.AggregateFunction;
import org.apache.flink.api.java.tuple.Tuple4;

public class IndexAlignment implements AggregateFunction<Tuple4<String, Integer, Integer, Long>, IndexAlignmentAccumulator, Boolean> {
  public static final String NAME = IndexAlignment.class.getSimpleName();

  // Transformer::Parallelism::SubTaskId::TaskCount
  @Override
  public IndexAlignmentAccumulator createAccumulator() {
    return new IndexAlignmentAccumulator();
  }

  @Override
  public IndexAlignmentAccumulator add(Tuple4<String, Integer, Integer, Long> taskCount, IndexAlignmentAccumulator accumulator) {
    accumulator.update(taskCount);
    return accumulator;
  }

  @Override
  public Boolean getResult(IndexAlignmentAccumulator accumulator) {
    return accumulator.isReady();
  }

  /**
   * The first accumulator is mutated and returned; a null second accumulator leaves it unchanged.
   */
  @Override
  public IndexAlignmentAccumulator merge(IndexAlignmentAccumulator accumulator, IndexAlignmentAccumulator acc) {
    return accumulator.merge(acc);
  }
}
