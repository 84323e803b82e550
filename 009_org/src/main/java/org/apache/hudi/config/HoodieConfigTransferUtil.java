/*
 * Expands short SQL option names and hoodie.table.* config keys into hoodie write option keys,
 * returning a new property set that keeps every input entry unchanged and adds the mapped keys
 * alongside it. The two mapSqlOptionsToWriteConfig overloads apply the same mapping, one to
 * TypedProperties and one to a plain String-keyed map, and mapTableConfigToDataSourceConfig maps
 * table config keys to their write option equivalents. Each call only reads its input and fills a
 * fresh result, so callers can pass shared properties without them being changed.
 */
package org.apache.hudi.config;

import java.util.HashMap;
import java.util.Map;

import org.apache.hudi.common.config.TypedProperties;

/**
 * Utility class for transferring table properties.
 * Transfer sql options to spark datasource options.
 * Transfer table configs to hudi options.
 */
public class HoodieConfigTransferUtil {
    /**
     * Map sql options to spark hoodie datasource options.
     *
     * @param inputParam the options contains sql options
     * @return datasource options with sql options and the original options
     */
    public static TypedProperties mapSqlOptionsToWriteConfig(TypedProperties inputParam) {
        // Results go into a new object; inputParam is never written, so unmatched keys are copied
        // rather than moved.
        TypedProperties results = new TypedProperties();
        inputParam.keySet().forEach(key -> {
            String keyName = key.toString();
            // Keys are Objects in TypedProperties, so the switch runs on their string form; for
            // example {"primaryKey": "id"} yields primaryKey=id,
            // hoodie.datasource.write.recordkey.field=id and hoodie.table.recordkey.fields=id.
            switch (keyName) {
                case "primaryKey":
                    results.put(key, inputParam.get(key));
                    // If the input also carries one of these long keys itself, the value left in
                    // the result is whichever key the iteration reaches last, and the iteration
                    // order of the properties is not fixed.
                    results.put("hoodie.datasource.write.recordkey.field", inputParam.get(key));
                    results.put("hoodie.table.recordkey.fields", inputParam.get(key));
                    break;
                case "type":
                    results.put(key, inputParam.get(key));
                    results.put("hoodie.datasource.write.table.type", inputParam.get(key));
                    results.put("hoodie.table.type", inputParam.get(key));
                    break;
                case "preCombineField":
                    results.put(key, inputParam.get(key));
                    results.put("hoodie.datasource.write.precombine.field", inputParam.get(key));
                    results.put("hoodie.table.precombine.field", inputParam.get(key));
                    break;
                case "payloadClass":
                    results.put(key, inputParam.get(key));
                    results.put("hoodie.datasource.write.payload.class", inputParam.get(key));
                    // The same payload class fills both the write option key and the compaction
                    // key.
                    results.put("hoodie.compaction.payload.class", inputParam.get(key));
                    break;
                case "recordMergerStrategy":
                    results.put(key, inputParam.get(key));
                    results.put("hoodie.datasource.write.record.merger.strategy", inputParam.get(key));
                    results.put("hoodie.compaction.record.merger.strategy", inputParam.get(key));
                    break;
                // Any other key, including ones already in hoodie form, passes through as is.
                default:
                    results.put(key, inputParam.get(key));
                    break;
            }
        });
        return results;
    }

    /**
     * Same mapping as the TypedProperties overload, returned as a HashMap; the switch runs on the
     * String key directly, so a null key in the input throws NullPointerException.
     */
    public static Map<String, Object> mapSqlOptionsToWriteConfig(Map<String, Object> inputParam) {
        Map<String, Object> results = new HashMap<>();
        inputParam.keySet().forEach(key -> {
            switch (key) {
                case "primaryKey":
                    results.put(key, inputParam.get(key));
                    results.put("hoodie.datasource.write.recordkey.field", inputParam.get(key));
                    results.put("hoodie.table.recordkey.fields", inputParam.get(key));
                    break;
                case "type":
                    results.put(key, inputParam.get(key));
                    results.put("hoodie.datasource.write.table.type", inputParam.get(key));
                    results.put("hoodie.table.type", inputParam.get(key));
                    break;
                case "preCombineField":
                    results.put(key, inputParam.get(key));
                    results.put("hoodie.datasource.write.precombine.field", inputParam.get(key));
                    results.put("hoodie.table.precombine.field", inputParam.get(key));
                    break;
                case "payloadClass":
                    results.put(key, inputParam.get(key));
                    results.put("hoodie.datasource.write.payload.class", inputParam.get(key));
                    results.put("hoodie.compaction.payload.class", inputParam.get(key));
                    break;
                case "recordMergerStrategy":
                    results.put(key, inputParam.get(key));
                    results.put("hoodie.datasource.write.record.merger.strategy", inputParam.get(key));
                    results.put("hoodie.compaction.record.merger.strategy", inputParam.get(key));
                    break;
                default:
                    results.put(key, inputParam.get(key));
                    break;
            }
        });
        return results;
    }

    /**
     * Map hoodie table configs to spark hoodie datasource options.
     *
     * @param inputParam the options contains hoodie table config
     * @return datasource options with hoodie table config and the original options
     */
    public static TypedProperties mapTableConfigToDataSourceConfig(TypedProperties inputParam) {
        // Each recognised table key adds exactly one write option key, and unlike the SQL mapping
        // it also covers partition fields, for example hoodie.table.partition.fields=dt also
        // yields hoodie.datasource.write.partitionpath.field=dt.
        TypedProperties results = new TypedProperties();
        inputParam.keySet().forEach(key -> {
            String keyName = key.toString();
            switch (keyName) {
                case "hoodie.table.type":
                    results.put(key, inputParam.get(key));
                    results.put("hoodie.datasource.write.table.type", inputParam.get(key));
                    break;
                case "hoodie.table.precombine.field":
                    results.put(key, inputParam.get(key));
                    results.put("hoodie.datasource.write.precombine.field", inputParam.get(key));
                    break;
                case "hoodie.table.partition.fields":
                    results.put(key, inputParam.get(key));
                    results.put("hoodie.datasource.write.partitionpath.field", inputParam.get(key));
                    break;
                case "hoodie.table.recordkey.fields":
                    results.put(key, inputParam.get(key));
                    results.put("hoodie.datasource.write.recordkey.field", inputParam.get(key));
                    break;
                // Default is the last branch, so the missing break has no effect.
                default:
                    results.put(key, inputParam.get(key));
            }
        });
        return results;
    }
}
