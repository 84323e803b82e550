/*
 * Writes one HTML table row for each RegionDetails entry: region name, server cell, read and write
 * request counts, sizes, file counts, memory size, key range, state and replica id. Every value
 * except the name and server cell comes from the entry's getRegionBaseStats(). Four hot/cold
 * storage cells are placed between file count and memory size, only when HotColdUtils reports that
 * the table descriptor has a hot-cold column family. The number of cells in a row therefore
 * depends on the table.
 */
package org.apache.hudi.org.apache.hadoop.hbase.tmpl.master;

import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.master.HMaster;
import org.apache.hudi.org.apache.hadoop.hbase.master.http.RegionDetails;
import org.apache.hudi.org.apache.hadoop.hbase.util.HotColdUtils;
import org.jamon.escaping.Escaping;

public class RegionBaseStatsTmplImpl
        extends org.jamon.AbstractTemplateImpl
        implements RegionBaseStatsTmpl.Intf {

    /**
     * Replaces each optional argument the caller never set with null. Afterwards both flags read
     * as set, so a second call has no effect.
     */
    protected static RegionBaseStatsTmpl.ImplData __jamon_setOptionalArguments(RegionBaseStatsTmpl.ImplData p_implData) {
        if (!p_implData.getRegionDetailsList__IsNotDefault()) {
            p_implData.setRegionDetailsList(null);
        }
        if (!p_implData.getTableDescriptor__IsNotDefault()) {
            p_implData.setTableDescriptor(null);
        }
        return p_implData;
    }

    /**
     * The loop iterates regionDetailsList, whose default is null, so a caller must set it before
     * rendering; an empty list writes nothing.
     */
    public RegionBaseStatsTmplImpl(
            org.jamon.TemplateManager p_templateManager, RegionBaseStatsTmpl.ImplData p_implData) {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        master = p_implData.getMaster();
        regionDetailsList = p_implData.getRegionDetailsList();
        tableDescriptor = p_implData.getTableDescriptor();
    }

    private final HMaster master;
    private final List<RegionDetails> regionDetailsList;
    private final TableDescriptor tableDescriptor;

    @Override
    public void renderNoFlush(final java.io.Writer jamonWriter)
            throws java.io.IOException {
        for (RegionDetails regionDetails : regionDetailsList) {
            jamonWriter.write(
                    "\n                <tr>\n                  <td>");
            // The region name is HTML-escaped, unlike the server cell that follows.
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(regionDetails.getRegionName()),
                    jamonWriter);
            jamonWriter.write(
                    "</td>\n                  ");
            // the region server cell is pre-rendered markup
            Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(regionDetails.getRegionServer()),
                    jamonWriter);
            jamonWriter.write(
                    "\n                  <td>");
            // %,1d writes the count with the default locale's grouping separators, e.g. 1234567
            // becomes 1,234,567 under an English locale; a width of 1 never adds padding.
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(String.format("%,1d",
                            regionDetails.getRegionBaseStats().getReadReq())),
                    jamonWriter);
            jamonWriter.write(
                    "</td>\n                  <td>");
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(String.format("%,1d",
                            regionDetails.getRegionBaseStats().getWriteReq())),
                    jamonWriter);
            jamonWriter.write(
                    "</td>\n                  <td>");
            // Sizes are written in their own string form, without the grouping used for counts.
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(regionDetails.getRegionBaseStats()
                    .getRegionSizeUncompressed()), jamonWriter);
            jamonWriter.write(
                    "</td>\n                  <td>");
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(regionDetails.getRegionBaseStats().getRegionSize()),
                    jamonWriter);
            jamonWriter.write(
                    "</td>\n                  <td>");
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(String.format("%,1d",
                    regionDetails.getRegionBaseStats().getFileCount())), jamonWriter);
            jamonWriter.write("</td>\n                  ");
            // Evaluated for every row, but the descriptor is the same for all of them, so either
            // every row gets the four extra cells or none does.
            if (HotColdUtils.tableContainsHotColdColumnFamily(tableDescriptor)) {
                // Order inside the block: hot size, hot file count, cold size, cold file count;
                // the file counts use the same grouping format as the other counts.
                jamonWriter.write("\n                      <td>");
                Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(regionDetails.getRegionBaseStats().getRegionHotSize()),
                        jamonWriter);
                jamonWriter.write("</td>\n                      <td>");
                Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(String.format("%,1d",
                        regionDetails.getRegionBaseStats().getHotFileCount())), jamonWriter);
                jamonWriter.write(
                        "</td>\n                      <td>");
                Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(regionDetails.getRegionBaseStats()
                        .getRegionColdSize()), jamonWriter);
                jamonWriter.write(
                        "</td>\n                      <td>");
                Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(String.format("%,1d",
                        regionDetails.getRegionBaseStats().getColdFileCount())), jamonWriter);
                jamonWriter.write(
                        "</td>\n                  ");
            }
            // The remaining cells follow in the order memory size, start key, end key, state and
            // replica id, each HTML-escaped.
            jamonWriter.write(
                    "\n                  <td>");
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(regionDetails.getRegionBaseStats().getMemSize()),
                    jamonWriter);
            jamonWriter.write(
                    "</td>\n                  <td>");
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(regionDetails.getRegionBaseStats().getStartKey()),
                    jamonWriter);
            jamonWriter.write(
                    "</td>\n                  <td>");
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(regionDetails.getRegionBaseStats().getEndKey()),
                    jamonWriter);
            jamonWriter.write(
                    "</td>\n                  <td>");
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(regionDetails.getRegionBaseStats().getState()),
                    jamonWriter);
            jamonWriter.write(
                    "</td>\n                  <td>");
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(regionDetails.getRegionBaseStats().getReplicaId()),
                    jamonWriter);
            jamonWriter.write("</td>\n                </tr>\n  ");
        }
    }
}
