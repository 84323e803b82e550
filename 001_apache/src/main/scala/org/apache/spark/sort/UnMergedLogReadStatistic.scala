/*
 * Immutable record of log-read counts for rollbacks, log blocks, corrupt blocks, log files and
 * records, carried with payload properties.
 */
package org.apache.spark.sort

import org.apache.hudi.common.config.TypedProperties

case class UnMergedLogReadStatistic(totalRollBacks: Long,
                                    totalLogBlocks: Long,
                                    totalCorruptBlocks: Long,
                                    totalLogFiles: Long,
                                    totalRecords: Long,
                                    payloadProps: TypedProperties)
