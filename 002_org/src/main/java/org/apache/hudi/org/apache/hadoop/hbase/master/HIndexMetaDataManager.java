/*
 * Supplies the name and schema of the index metadata table: a table named hindex in the system
 * namespace, and two column families, gsi and info. Static builders assemble the table descriptor
 * from two family descriptors that are configured the same way.
 */
package org.apache.hudi.org.apache.hadoop.hbase.master;

import org.apache.hudi.org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class responsible for trivial meta APIs
 */
@InterfaceAudience.Private
public class HIndexMetaDataManager {
    private static final Logger LOG = LoggerFactory.getLogger(HIndexMetaDataManager.class);

    /**
     * The constructor is private and every member is static, so the class is never instantiated.
     */
    private HIndexMetaDataManager() {
    }

    /*==================================
     *  HBase Index Metadata Table
     *==================================*/
    public static final TableName INDEX_META_TABLE = TableName
            .valueOf(NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR + TableName.NAMESPACE_DELIM + "hindex");
    /**
     * Name of the column family that holds global index metadata; the builders below use its byte
     * form.
     */
    public static final String GLOBAL_INDEX_META_FAMILY_STR = "gsi";
    public static final byte[] GLOBAL_INDEX_META_FAMILY = Bytes.toBytes(GLOBAL_INDEX_META_FAMILY_STR);
    /**
     * Name of the column family that holds local index metadata. Like gsi, it goes through
     * Bytes.toBytes before reaching the descriptor builder.
     */
    public static final String LOCAL_INDEX_META_FAMILY_STR = "info";
    public static final byte[] LOCAL_INDEX_META_FAMILY = Bytes.toBytes(LOCAL_INDEX_META_FAMILY_STR);

    /**
     * Returns a TableDescriptor for system:hindex table.
     */
    public static TableDescriptor createHIndexMetaTableDescriptor() {
        // Both family descriptors are built again on each call, so every call assembles a new
        // TableDescriptor from the current settings.
        return TableDescriptorBuilder.newBuilder(INDEX_META_TABLE)
                .setColumnFamily(getGlobalIndexFamilyDescForIndexMeta())
                .setColumnFamily(getLocalIndexFamilyDescForIndexMeta())
                .build();
    }

    /**
     * Returns ColumnFamilyDescriptor for index meta gsi.
     */
    public static ColumnFamilyDescriptor getGlobalIndexFamilyDescForIndexMeta() {
        // Keeps one version per cell and keeps the family in memory with block caching on. It uses
        // 8192-byte blocks and a row-plus-column Bloom filter, and sets replication scope 0 so
        // edits stay local.
        return ColumnFamilyDescriptorBuilder.newBuilder(GLOBAL_INDEX_META_FAMILY)
                .setMaxVersions(1)
                .setInMemory(true)
                .setBlockCacheEnabled(true)
                .setBlocksize(8192)
                .setBloomFilterType(BloomType.ROWCOL)
                .setScope(0)
                .build();
    }

    /**
     * Returns ColumnFamilyDescriptor for index meta info.
     */
    public static ColumnFamilyDescriptor getLocalIndexFamilyDescForIndexMeta() {
        // Uses exactly the same settings as the gsi family; only the family name differs, so any
        // tuning change made to one must be made to the other if they are to match.
        return ColumnFamilyDescriptorBuilder.newBuilder(LOCAL_INDEX_META_FAMILY)
                .setMaxVersions(1)
                .setInMemory(true)
                .setBlockCacheEnabled(true)
                .setBlocksize(8192)
                .setBloomFilterType(BloomType.ROWCOL)
                .setScope(0)
                .build();
    }
}
