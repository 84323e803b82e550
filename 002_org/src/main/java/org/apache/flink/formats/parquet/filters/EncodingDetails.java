/*
 * Records, for each leaf column of a Parquet schema, its primitive type keyed by the column's path
 * joined with dots, together with a flag for UTC timestamp handling. It can be built from a schema
 * directly or by reading the schema from a file's footer. Each lookup returns null for an unknown
 * column, and BinaryExpression treats that as no filter.
 */
package org.apache.flink.formats.parquet.filters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.flink.formats.parquet.ParquetInputFile;
import org.apache.parquet.ParquetReadOptions;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;

/**
 * The class represents details of parquet's file schema.
 *
 * <p>Instance of this class can be used in the conversion of filters to {@link
 * org.apache.parquet.filter2.predicate.FilterPredicate}.
 */
public final class EncodingDetails {

    /**
     * Keys are dot-joined paths; for example, the path [a, b] is stored as "a.b".
     */
    @Nonnull final Map<String, PrimitiveType> columns;
    final boolean isUtcTimestamp;

    private EncodingDetails(@Nonnull Map<String, PrimitiveType> columns, boolean isUtcTimestamp) {
        this.columns = Objects.requireNonNull(columns);
        this.isUtcTimestamp = isUtcTimestamp;
    }

    @Nonnull
    public static EncodingDetails of(@Nonnull MessageType schema, boolean isUtcTimestamp) {
        Map<String, PrimitiveType> columns = new HashMap<>();

        for (ColumnDescriptor columnDescriptor : schema.getColumns()) {
            String[] path = columnDescriptor.getPath();
            // Columns with an empty path have no name to key by, so they are skipped.
            if (path.length < 1) {
                continue;
            }
            String fullName = String.join(".", path);
            // If two paths join to the same name, the later column replaces the earlier one.
            columns.put(fullName, columnDescriptor.getPrimitiveType());
        }

        return new EncodingDetails(columns, isUtcTimestamp);
    }

    @Nonnull
    public static EncodingDetails of(@Nonnull ParquetInputFile inputFile, boolean isUtcTimestamp)
            throws IOException {
        ParquetReadOptions options = ParquetReadOptions.builder().build();

        // try-with-resources closes the reader once the footer schema has been read; an
        // IOException from opening the file propagates to the caller.
        try (ParquetFileReader reader = ParquetFileReader.open(inputFile, options)) {
            MessageType fileSchema = reader.getFooter().getFileMetaData().getSchema();
            return EncodingDetails.of(fileSchema, isUtcTimestamp);
        }
    }

    @Nullable
    public PrimitiveType getPrimitiveType(@Nonnull String column) {
        return columns.get(column);
    }

    @Nullable
    public PrimitiveType.PrimitiveTypeName getPrimitiveTypeName(@Nonnull String column) {
        PrimitiveType primitiveType = getPrimitiveType(column);

        if (primitiveType == null) {
            return null;
        }

        return primitiveType.getPrimitiveTypeName();
    }

    /**
     * Returns null unless the column exists and carries a timestamp annotation.
     */
    @Nullable
    public LogicalTypeAnnotation.TimeUnit getTimeUnit(@Nonnull String column) {
        PrimitiveType primitiveType = getPrimitiveType(column);
        if (primitiveType == null) {
            return null;
        }

        LogicalTypeAnnotation annotation = primitiveType.getLogicalTypeAnnotation();
        if (!(annotation instanceof LogicalTypeAnnotation.TimestampLogicalTypeAnnotation)) {
            return null;
        }

        return ((LogicalTypeAnnotation.TimestampLogicalTypeAnnotation) annotation).getUnit();
    }

    /**
     * Read by BinaryExpression to decide whether a timestamp literal is converted as UTC or
     * through the JVM default time zone.
     */
    public boolean isUtcTimestamp() {
        return isUtcTimestamp;
    }
}
