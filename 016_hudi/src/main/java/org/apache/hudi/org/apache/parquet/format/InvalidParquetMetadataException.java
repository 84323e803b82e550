/*
 * Unchecked exception with a message that can only be constructed inside its own package.
 */
package org.apache.hudi.org.apache.parquet.format;

public class InvalidParquetMetadataException extends RuntimeException {
  InvalidParquetMetadataException(String message) {
    super(message);
  }
}
