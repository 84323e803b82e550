package org.apache.hudi.io.storage.row.parquet.arrow;

import org.apache.arrow.vector.FieldVector;

/** Creates an {@link ArrowFieldWriter} for a given arrow vector. */
@FunctionalInterface
public interface ArrowFieldWriterFactory {
  /**
   * Builds a writer for one vector; isNullable states whether the field admits null values.
   */
  ArrowFieldWriter create(FieldVector fieldVector, boolean isNullable);
}
