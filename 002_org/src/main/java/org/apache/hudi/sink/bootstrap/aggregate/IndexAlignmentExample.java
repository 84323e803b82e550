package org.apache.hudi.sink.bootstrap.aggregate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.api.java.tuple.Tuple4;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.operators.AbstractStreamOperator;
import org.apache.flink.streaming.api.operators.BoundedOneInput;
import org.apache.flink.streaming.api.operators.OneInputStreamOperator;
import org.apache.flink.streaming.runtime.streamrecord.StreamRecord;
import org.apache.flink.util.CloseableIterator;

/**
 * Start of the index alignment aggregate: two transformers ("bootstrap" and "write") each count the rows given
 * in their subtasks and, at the end of their input, report (transformer, parallelism, subtask, count) to Flink's global aggregate manager
 * under {@link IndexAlignment#NAME}; prints whether the two lined up. Rows starting with "-" are dropped by
 * the write side, so that the two sides differ.
 * <pre>IndexAlignmentExample 2 a b c -d</pre>
 */
public class IndexAlignmentExample {

  public static void main(String[] args) throws Exception {
    int parallelism = Integer.parseInt(args[0]);
    System.out.println("aligned: " + run(parallelism, Arrays.asList(args).subList(1, args.length)));
  }

  static boolean run(int parallelism, List<String> rows) throws Exception {
    StreamExecutionEnvironment env = StreamExecutionEnvironment.createLocalEnvironment(parallelism);
    DataStream<String> input = env.fromCollection(rows).rebalance();
    DataStream<Boolean> bootstrap = input.transform("bootstrap", Types.BOOLEAN, new CountReporter("bootstrap"));
    DataStream<Boolean> write = input.filter(row -> !row.startsWith("-")).transform("write", Types.BOOLEAN, new CountReporter("write"));
    List<Boolean> results = new ArrayList<>();
    try (CloseableIterator<Boolean> it = bootstrap.union(write).executeAndCollect()) {
      it.forEachRemaining(results::add);
    }
    return results.contains(Boolean.TRUE);
  }

  /** Counts the rows of its subtask and, at the end of its input, reports the count and emits the aggregate's answer. */
  static class CountReporter extends AbstractStreamOperator<Boolean> implements OneInputStreamOperator<String, Boolean>, BoundedOneInput {
    private final String transformer;
    private long count;

    CountReporter(String transformer) {
      this.transformer = transformer;
    }

    @Override
    public void processElement(StreamRecord<String> row) {
      count++;
    }

    @Override
    public void endInput() throws Exception {
      Tuple4<String, Integer, Integer, Long> taskCount = Tuple4.of(transformer,
          getRuntimeContext().getNumberOfParallelSubtasks(), getRuntimeContext().getIndexOfThisSubtask(), count);
      output.collect(new StreamRecord<>(getRuntimeContext().getGlobalAggregateManager()
          .updateGlobalAggregate(IndexAlignment.NAME, taskCount, new IndexAlignment())));
    }
  }
}
