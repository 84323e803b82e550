package org.apache.hudi.common.partition.transform;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.apache.hudi.common.prune.condition.Condition;

/**
 * One entry of a partitioning rule: a transform, the column it reads and its optional argument.
 */
public class TransformInfo implements Serializable {

  private TransformType type;
  private String columnName;
  @Nullable
  private Object arg;

  public TransformInfo() {
  }

  public TransformInfo(TransformType type, String columnName) {
    this.type = type;
    this.columnName = columnName;
  }

  public TransformType getType() {
    return type;
  }

  public void setType(TransformType type) {
    this.type = type;
  }

  public String getColumnName() {
    return columnName;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  /**
   * Sets a numeric argument, such as the bucket count or the truncate width.
   *
   * @throws HoodieTransformIllegalArgException if the transform does not accept it
   */
  public void setArg(Integer arg) {
    type.getTransform().validateArg(arg);
    this.arg = arg;
  }

  /**
   * Sets a text argument, such as a date pattern, in the form the transform uses.
   *
   * @throws HoodieTransformIllegalArgException if the transform does not accept it
   */
  public void setStrArg(String strArg) {
    Object normalized = type.getTransform().normalizeArg(strArg);
    type.getTransform().validateArg(normalized);
    this.arg = normalized;
  }

  /**
   * The partition path part for a column value, or null if the transform gives no value.
   */
  @Nullable
  public String transformToPath(@Nullable Object value) {
    return type.getTransform().transformToPath(value, arg);
  }

  /**
   * True if a partition whose part for this column is {@code value} may hold rows that match the condition.
   */
  public boolean evaluateCondition(String value, Condition condition) {
    return type.getTransform().evaluateCondition(value, condition, arg instanceof Integer ? (Integer) arg : null);
  }
}
