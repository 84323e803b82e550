/*
 * Turns a tuple of record key, partition path and row into a HoodieFlinkRecord, taking the
 * operation from the byte value of the row's kind.
 */
package com.huawei.hudi.rowdata;

import javax.annotation.Nonnull;

import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieOperation;

public class RowDataToHoodieFlinkRecordConverter {
    @Nonnull
    public static HoodieFlinkRecord convert(Tuple3<StringData, StringData, RowData> tuple) {
        return new HoodieFlinkRecord(new HoodieKey(tuple.f0.toString(), tuple.f1.toString()),
                tuple.f2, HoodieOperation.fromValue(tuple.f2.getRowKind().toByteValue()));
    }
}
