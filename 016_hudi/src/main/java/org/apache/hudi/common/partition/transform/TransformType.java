package org.apache.hudi.common.partition.transform;

import java.util.Locale;

import org.apache.hudi.common.partition.transform.impl.BucketTransform;
import org.apache.hudi.common.partition.transform.impl.DateTransform;
import org.apache.hudi.common.partition.transform.impl.DayTransform;
import org.apache.hudi.common.partition.transform.impl.HourTransform;
import org.apache.hudi.common.partition.transform.impl.IdentityTransform;
import org.apache.hudi.common.partition.transform.impl.MonthTransform;
import org.apache.hudi.common.partition.transform.impl.TruncateTransform;
import org.apache.hudi.common.partition.transform.impl.VoidTransform;
import org.apache.hudi.common.partition.transform.impl.YearTransform;

/**
 * The transforms a partitioning rule can name, e.g. {@code year(ts)} or {@code bucket(id, 16)}.
 */
public enum TransformType {
  IDENTITY(new IdentityTransform(), false),
  YEAR(new YearTransform(), true),
  MONTH(new MonthTransform(), true),
  DAY(new DayTransform(), true),
  HOUR(new HourTransform(), true),
  DATE(new DateTransform(), true),
  BUCKET(new BucketTransform(), false),
  TRUNCATE(new TruncateTransform(), false),
  VOID(new VoidTransform(), false);

  private final Transform transform;
  private final boolean dateTime;

  TransformType(Transform transform, boolean dateTime) {
    this.transform = transform;
    this.dateTime = dateTime;
  }

  public Transform getTransform() {
    return transform;
  }

  /**
   * True for the transforms whose output is a date or time value.
   */
  public boolean isDateTime() {
    return dateTime;
  }

  /**
   * The type named in a rule, in any case, or null if no transform has that name.
   */
  public static TransformType byName(String name) {
    for (TransformType type : values()) {
      if (type.name().equals(name.trim().toUpperCase(Locale.ROOT))) {
        return type;
      }
    }
    return null;
  }
}
