/*
 * Builds a record's partition path from an ordered list of column transforms and parses the rule
 * string that defines that list. parsePartitionRule turns a rule like year(ts), bucket(id, 16)
 * into TransformInfo entries. getPartitionPath then applies those entries to an Avro record in
 * order, one path segment per entry. containsAny is a standalone character search helper.
 */
package org.apache.hudi.common.partition.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.hudi.avro.AvroToJavaConverter;
import org.apache.hudi.avro.HoodieAvroUtils;
import org.apache.hudi.common.config.ConfigProperty;
import org.apache.hudi.common.partition.transform.HoodieTransformIllegalArgException;
import org.apache.hudi.common.partition.transform.TransformInfo;
import org.apache.hudi.common.partition.transform.TransformType;
import org.apache.hudi.common.util.PartitionPathEncodeUtils;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.exception.HoodieException;
import org.apache.avro.generic.GenericRecord;

/**
 * Utils for calculating and retrieving partition path for hidden partitioning
 */
public class HiddenPartitionUtils {

  /**
   * Table setting that turns hidden partitioning on.
   */
  public static final ConfigProperty<Boolean> HIDDEN_PARTITIONING_ENABLED = ConfigProperty
      .key("hoodie.table.hidden.partitioning.enabled")
      .defaultValue(false)
      .withDocumentation("Whether partition paths are built from the hidden partitioning rule.");

  /**
   * Table setting that holds the partitioning rule, e.g. {@code year(ts), bucket(id, 16)}.
   */
  public static final ConfigProperty<String> HIDDEN_PARTITIONING_RULE = ConfigProperty
      .key("hoodie.table.hidden.partitioning.rule")
      .noDefaultValue()
      .withDocumentation("Partitioning rule: comma-separated transforms of columns that build the partition path.");

  private HiddenPartitionUtils() {
  }

  /**
   * Each transform reads its column from the record and converts the Avro value to a Java value,
   * with utcTimezone passed to the converter. It then renders the value with transformToPath, and
   * segments are joined by '/' in list order. An empty list gives an empty path.
   */
  public static String getPartitionPath(GenericRecord record,
      List<TransformInfo> transformInfos, boolean utcTimezone,
      boolean hiveStylePartitioning, boolean encodePartitionPath) {
    StringBuilder partitionPathBuilder = new StringBuilder();
    for (TransformInfo transformInfo : transformInfos) {
      if (partitionPathBuilder.length() != 0) {
        partitionPathBuilder.append('/');
      }
      Object value = HoodieAvroUtils.getNestedFieldVal(record, transformInfo.getColumnName(),
          true , true);
      Object javaValue = AvroToJavaConverter.convertFromAvro(value, utcTimezone);
      String transformedValue = transformInfo.transformToPath(javaValue);

      String prefix = "";
      if (hiveStylePartitioning) {
        // The prefix names the source column, not the transform, and is escaped even when
        // encodePartitionPath is false, e.g. ts= for year(ts).
        prefix = PartitionPathEncodeUtils.escapePathName(transformInfo.getColumnName()) + '=';
      }
      // Null or empty output goes to the default partition name, which is never escaped; the
      // transforms' evaluateCondition checks for this same string.
      if (transformedValue == null || transformedValue.isEmpty()) {
        partitionPathBuilder
            .append(prefix)
            .append("__HIVE_DEFAULT_PARTITION__");
      } else {
        // transform values are escaped when encoding is enabled
        if (encodePartitionPath) {
          transformedValue = PartitionPathEncodeUtils.escapePathName(transformedValue);
        }

        partitionPathBuilder
            .append(prefix)
            .append(transformedValue);
      }
    }
    return partitionPathBuilder.toString();
  }

  /**
   * Scans one character at a time, with flags for a transform name, the column inside parentheses,
   * or an argument after the comma. For bucket(id, 16), '(' sets the type from "bucket", ','
   * stores column id and starts an argument, and ')' parses 16. Bare names such as a in a,
   * year(ts) become IDENTITY entries.
   */
  public static List<TransformInfo> parsePartitionRule(@Nullable String partitionRule) {
    if (StringUtils.isNullOrEmpty(partitionRule)) {
      return Collections.emptyList();
    }
    try {
      boolean isInBraces = false;
      boolean isInDoubleQuotes = false;
      boolean isInQuotes = false;
      boolean isTransformName = true;
      boolean isArg = false;
      boolean isStringArg = false;
      boolean isColumnName = true;
      List<TransformInfo> transformInfos = new ArrayList<>();
      TransformInfo transformInfo = null;
      StringBuilder value = new StringBuilder();
      int i = 0;
      char[] chars = partitionRule.toCharArray();
      for (char sym : chars) {
        switch (sym) {
          case '\r':
          case '\n':
            break;
          case '(':
            // A '(' with no name before it, e.g. (ts), has no TransformInfo to fill and is
            // rejected.
            if (transformInfo == null) {
              throw new HoodieException("Can't parse string " + partitionRule);
            }
            TransformType type = TransformType.byName(value.toString());
            if (type == null) {
              throw new HoodieException("Unknown transformation type " + value);
            }
            transformInfo.setType(type);
            isInBraces = true;
            isTransformName = false;
            isColumnName = true;
            value = new StringBuilder();
            break;
          case ')':
            if (transformInfo != null) {
              if (isArg) {
                if (transformInfo.getType() == TransformType.DATE) {
                  transformInfo.setStrArg(value.toString());
                } else {
                  try {
                    transformInfo.setArg(Integer.parseInt(value.toString()));
                  } catch (HoodieTransformIllegalArgException iae) {
                    throw iae;
                  } catch (Exception e) {
                    throw new HoodieException("Can't parse integer value " + value + " in string " + partitionRule);
                  }
                }
              }
              // isColumnName is still true only when no comma appeared inside the parentheses, as
              // in year(ts).
              if (isColumnName) {
                transformInfo.setColumnName(value.toString());
              }
            }
            isInBraces = false;
            isColumnName = false;
            isTransformName = true;
            isArg = false;
            isStringArg = false;

            transformInfos.add(transformInfo);
            transformInfo = null;
            value = new StringBuilder();
            break;
          case ',':
            if (isInBraces) {
              transformInfo.setColumnName(value.toString());
              value = new StringBuilder();
              isArg = true;
            } else if (isTransformName) {
              // A top-level comma closes a bare column name, which becomes an IDENTITY transform;
              // after a ')' the buffer is empty and nothing is added.
              if (value.length() > 0) {
                transformInfos.add(new TransformInfo(TransformType.IDENTITY, value.toString()));
              }
              transformInfo = null;
              value = new StringBuilder();
            }
            isColumnName = false;
            break;
          case ' ':
            if (isStringArg) {
              value.append(sym);
            }
            break;
          case '"': {
            if (isInQuotes) {
              value.append(sym);
              break;
            }
            // A closing quote is recognised only when followed by ',' or ')', so a same-kind quote
            // inside the value is kept. A quote as the last character makes this lookahead fail,
            // which ends in the wrapping HoodieException.
            char nextSym = chars[i + 1];
            if (isInDoubleQuotes && nextSym != ',' && nextSym != ')') {
              value.append(sym);
              break;
            }
            isInDoubleQuotes = !isInDoubleQuotes;
            // On the closing quote the collected text becomes the string argument and isArg is
            // cleared, so the following ')' doesn't parse it again as an integer; e.g. date(ts,
            // 'yyyy-MM-dd') stores yyyy-MM-dd.
            if (isStringArg) {
              if (transformInfo != null) {
                transformInfo.setStrArg(value.toString());
              }
              isArg = false;
            }
            isStringArg = !isStringArg;
            break;
          }
          case '\'': {
            // Inside double quotes a single quote is plain text, and the reverse holds in the '"'
            // case.
            if (isInDoubleQuotes) {
              value.append(sym);
              break;
            }
            char nextSym = chars[i + 1];
            if (isInQuotes && nextSym != ',' && nextSym != ')') {
              value.append(sym);
              break;
            }
            isInQuotes = !isInQuotes;
            if (isStringArg) {
              if (transformInfo != null) {
                transformInfo.setStrArg(value.toString());
              }
              isArg = false;
            }
            isStringArg = !isStringArg;
            break;
          }
          default:
            if (isTransformName && transformInfo == null) {
              transformInfo = new TransformInfo();
            }
            value.append(sym);
            break;
        }
        i++;
      }

      // A bare column name at the very end has no closing comma, so it is added here.
      if (value.length() > 0) {
        transformInfos.add(new TransformInfo(TransformType.IDENTITY, value.toString()));
      }

      return transformInfos;
    } catch (Exception e) {
      throw new HoodieException("Problem with parsing partition rule string '" + partitionRule + "'", e);
    }
  }

  /**
   * Returns true when any character of cs is in searchChars; null or empty input on either side
   * gives false.
   */
  public static boolean containsAny(CharSequence cs, final char... searchChars) {
    if (cs == null || cs.length() == 0 || searchChars == null || searchChars.length == 0) {
      return false;
    }
    final int csLength = cs.length();
    final int searchLength = searchChars.length;
    final int csLast = csLength - 1;
    final int searchLast = searchLength - 1;
    for (int i = 0; i < csLength; i++) {
      final char ch = cs.charAt(i);
      for (int j = 0; j < searchLength; j++) {
        if (searchChars[j] == ch) {
          // A high surrogate counts only as part of a pair: it matches if it is the last search
          // char, or if the search char after it equals the next char of cs.
          if (!Character.isHighSurrogate(ch)) {
            return true;
          }
          if (j == searchLast) {
            // missing low surrogate, fine, like String.indexOf(String)
            return true;
          }
          if (i < csLast && searchChars[j + 1] == cs.charAt(i + 1)) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
