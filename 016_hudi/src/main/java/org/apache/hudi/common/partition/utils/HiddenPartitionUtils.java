/*
 * Parses a partition rule string into an ordered list of column transforms and builds a '/'-joined
 * partition path from an Avro record by applying those transforms, one segment per transform. It
 * also unwraps a nullable union schema and tests a character sequence for any of a set of
 * characters. All methods are static, the private constructor blocks instantiation, and no state
 * is shared between calls.
 */
package org.apache.hudi.common.partition.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hudi.avro.AvroToJavaConverter;
import org.apache.hudi.avro.HoodieAvroUtils;
import org.apache.hudi.common.partition.transform.TransformInfo;
import org.apache.hudi.common.partition.transform.TransformType;
import org.apache.hudi.common.util.PartitionPathEncodeUtils;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.exception.HoodieException;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;

public class HiddenPartitionUtils {

  private HiddenPartitionUtils() {
  }

  /**
   * Each segment reads the nested field named by the transform, converts it from Avro to a Java
   * value (honouring utcTimezone) and passes it to the transform. For example, with hive-style
   * partitioning, column "region" and output "eu", the segment is "region=eu". An empty transform
   * list yields "".
   */
  public static String getPartitionPath(GenericRecord record, List<TransformInfo> transformInfos,
                                        boolean utcTimezone, boolean hiveStylePartitioning,
                                        boolean encodePartitionPath) {
    StringBuilder partitionPathBuilder = new StringBuilder();
    for (TransformInfo transformInfo : transformInfos) {
      // The separator goes only between segments, so the path never starts with '/'.
      if (partitionPathBuilder.length() != 0) {
        partitionPathBuilder.append('/');
      }
      Object value = HoodieAvroUtils.getNestedFieldVal(record, transformInfo.getColumnName(), true, true);
      Object javaValue = AvroToJavaConverter.convertFromAvro(value, utcTimezone);
      String transformedValue = transformInfo.transformToPath(javaValue);
      String prefix = "";
      if (hiveStylePartitioning) {
        // The column name in the prefix is escaped whether or not encodePartitionPath is set.
        prefix = PartitionPathEncodeUtils.escapePathName(transformInfo.getColumnName()) + '=';
      }
      // A null or empty transform output becomes the unescaped literal "default", keeping its
      // prefix, e.g. "region=default".
      if (transformedValue == null || transformedValue.isEmpty()) {
        partitionPathBuilder.append(prefix).append("default");
      } else {
        // Transform output is escaped when encodePartitionPath is set.
        if (encodePartitionPath) {
          transformedValue = PartitionPathEncodeUtils.escapePathName(transformedValue);
        }
        partitionPathBuilder.append(prefix).append(transformedValue);
      }
    }
    return partitionPathBuilder.toString();
  }

  /**
   * A single pass over the characters works as a state machine driven by the flags below. Trace of
   * "bucket(id, 16),region": "bucket" is read as the type, "id" becomes the column at the comma,
   * 16 becomes the integer arg at ')', and the trailing "region" becomes an IDENTITY transform. A
   * rule with no '(', such as "a,b", returns an empty list.
   */
  public static List<TransformInfo> parsePartitionRule(String partitionRule) {
    if (StringUtils.isNullOrEmpty(partitionRule) || !partitionRule.contains("(")) {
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
          case ' ':
            // Spaces are dropped everywhere except inside a quoted string argument.
            if (isStringArg) {
              value.append(sym);
            }
            break;
          case '"':
            if (isInQuotes) {
              value.append(sym);
              break;
            }

            // The character after a quote is read. A quote in the last position has no next
            // character, and the resulting exception is wrapped by the catch at the end.
            char nextSym = chars[i + 1];

            // An opening quote always toggles. A closing quote counts only when followed by ',' or
            // ')'; otherwise it stays literal text. On close, the string argument is stored and
            // isArg is cleared, so ')' does not parse it again as an integer.
            if (!isInDoubleQuotes || (nextSym == ',' || nextSym == ')')) {
              isInDoubleQuotes = !isInDoubleQuotes;
              if (isStringArg) {
                if (transformInfo != null) {
                  transformInfo.setStrArg(value.toString());
                }
                isArg = false;
              }
              isStringArg = !isStringArg;
              break;
            }

            value.append(sym);
            break;

          case '\'':
            // Inside double quotes a single quote is literal, mirroring the check on double quotes
            // above.
            if (isInDoubleQuotes) {
              value.append(sym);
              break;
            }

            nextSym = chars[i + 1];

            if (!isInQuotes || (nextSym == ',' || nextSym == ')')) {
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

            value.append(sym);
            break;
          case '(':
            // '(' needs a name to have been started, so a rule such as "(x)" throws.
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
              // DATE keeps its argument as a string. Every other type parses an integer, so "16"
              // gives 16 and "abc" throws.
              if (isArg) {
                if (transformInfo.getType() == TransformType.DATE) {
                  transformInfo.setStrArg(value.toString());
                } else {
                  try {
                    transformInfo.setArg(Integer.parseInt(value.toString()));
                  } catch (Exception e) {
                    throw new HoodieException("Can't parse integer value " + value + " in string " + partitionRule);
                  }
                }
              }
              // The flag is still set only if no comma appeared, as in "year(ts)", so the buffered
              // text is the column name.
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
            // Inside braces, the comma ends the column name and starts the argument.
            if (isInBraces) {
              transformInfo.setColumnName(value.toString());
              value = new StringBuilder();
              isArg = true;
            } else if (isTransformName) {
              if (value.length() > 0) {
                transformInfos.add(new TransformInfo(TransformType.IDENTITY, value.toString()));
              }
              transformInfo = null;
              value = new StringBuilder();
            }
            isColumnName = false;
            break;
          default:
            // The first ordinary character of a new name creates the transform that '(' will fill
            // in.
            if (isTransformName && transformInfo == null) {
              transformInfo = new TransformInfo();
            }
            value.append(sym);
        }
        i++;
      }

      if (!transformInfos.isEmpty() && value.length() > 0) {
        transformInfos.add(new TransformInfo(TransformType.IDENTITY, value.toString()));
      }

      return transformInfos;
    } catch (Exception e) {
      throw new HoodieException("Problem with parsing partition rule string '" + partitionRule + "'", e);
    }
  }

  /**
   * Returns the first union member that is not nullable, e.g. string for ["null","string"]. A
   * non-union, or a union whose members are all nullable, is returned unchanged.
   */
  public static Schema unwrapUnion(Schema schema) {
    if (schema.isUnion()) {
      for (Schema type : schema.getTypes()) {
        if (!type.isNullable()) {
          return type;
        }
      }
    }
    return schema;
  }

  /**
   * Null or empty input returns false. A matched high surrogate counts only if it is the last
   * search char or the next char in cs equals the next search char, so surrogate pairs in
   * searchChars are matched as pairs.
   */
  public static boolean containsAny(final CharSequence cs, final char... searchChars) {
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
          if (!Character.isHighSurrogate(ch)) {
            return true;
          }
          if (j == searchLast) {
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
