package org.apache.hudi.org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.StoreFileWriter;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Observer interface to hook into HFile write operations
 */
@InterfaceAudience.Private
public interface HFileOutputWriterObserver {

    /**
     * Called after a store file is created
     * @param context the writer context
     * @param familyName column family name
     * @throws IOException if write fails
     */
    void postStoreFileCreation(WriterContext context, byte[] familyName) throws IOException;

    /**
     * Called after a cell is appended to the file
     * @param context the writer context
     * @param cell the cell that was appended
     * @throws IOException if append fails
     */
    void postAppend(WriterContext context, Cell cell) throws IOException;

    /**
     * Called after file info is appended
     * @param context the writer context
     * @param writer the store file writer
     * @throws IOException if file info append fails
     */
    void postAppendFileInfo(WriterContext context, StoreFileWriter writer) throws IOException;
}
