package org.apache.hudi.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.flink.table.types.DataType;

/**
 * The columns of a Flink table schema (name and data type), in a form that ships with a job.
 */
public class SerializableSchema implements Serializable {
  private static final long serialVersionUID = 1L;

  private final List<Column> columns;

  public SerializableSchema(List<Column> columns) {
    this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
  }

  public List<Column> getColumns() {
    return columns;
  }

  /** One column: its name and Flink data type. */
  public static class Column implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataType dataType;

    public Column(String name, DataType dataType) {
      this.name = name;
      this.dataType = dataType;
    }

    public String getName() {
      return name;
    }

    public DataType getDataType() {
      return dataType;
    }
  }
}
