/*
 * Builds HoodieFlinkTable instances from either a Flink configuration or a ready write config. Two
 * overloads build an engine context from Hadoop storage settings and a task context supplier over
 * the given RuntimeContext. The third uses the default engine context and needs no runtime
 * context.
 */
package org.apache.hudi.util;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.configuration.Configuration;
import org.apache.hudi.client.FlinkTaskContextSupplier;
import org.apache.hudi.client.common.HoodieFlinkEngineContext;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.configuration.HadoopConfigurations;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.table.HoodieFlinkTable;

/**
 * Utilities for {@link org.apache.hudi.table.HoodieFlinkTable}.
 */
public class FlinkTables {

  private FlinkTables() {
  }

  public static HoodieFlinkTable<?> createTable(Configuration conf, RuntimeContext runtimeContext) {
    // Hadoop settings are derived from the Flink configuration here rather than passed in.
    HoodieFlinkEngineContext context = new HoodieFlinkEngineContext(
        HadoopFSUtils.getStorageConf(HadoopConfigurations.getHadoopConf(conf)),
        new FlinkTaskContextSupplier(runtimeContext));
    // The write config comes from the Flink options with the flag set to true.
    HoodieWriteConfig writeConfig = FlinkWriteClients.getHoodieClientConfig(conf, true);
    return HoodieFlinkTable.create(writeConfig, context);
  }

  public static HoodieFlinkTable<?> createTable(
      HoodieWriteConfig writeConfig,
      org.apache.hadoop.conf.Configuration hadoopConf,
      RuntimeContext runtimeContext) {
    // Uses the caller's write config and Hadoop configuration as given, with a task context
    // supplier built from the runtime context.
    HoodieFlinkEngineContext context = new HoodieFlinkEngineContext(
        HadoopFSUtils.getStorageConfWithCopy(hadoopConf),
        new FlinkTaskContextSupplier(runtimeContext));
    return HoodieFlinkTable.create(writeConfig, context);
  }

  /**
   * Creates the hoodie flink table with the default engine context.
   */
  public static HoodieFlinkTable<?> createTable(Configuration conf) {
    // Uses the three-argument variant with both flags false, together with the default engine
    // context.
    HoodieWriteConfig writeConfig = FlinkWriteClients.getHoodieClientConfig(conf, false, false);
    return HoodieFlinkTable.create(writeConfig, HoodieFlinkEngineContext.DEFAULT);
  }
}
