/*
 * Lets implementations supply only the one-argument consumeDataStream; the two-argument form from
 * the provider interface is routed to it.
 */
package org.apache.hudi.adapter;

import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.datastream.DataStreamSink;
import org.apache.flink.table.connector.ProviderContext;
import org.apache.flink.table.connector.sink.DataStreamSinkProvider;
import org.apache.flink.table.data.RowData;

/**
 * Adapter clazz for {@link DataStreamSinkProvider}.
 */
public interface DataStreamSinkProviderAdapter extends DataStreamSinkProvider {

  @Override
  DataStreamSink<?> consumeDataStream(DataStream<RowData> dataStream);

  default DataStreamSink<?> consumeDataStream(
      ProviderContext providerContext, DataStream<RowData> dataStream) {
    // The ProviderContext is dropped.
    return consumeDataStream(dataStream);
  }
}
