/*
 * Writes one HTML table row for each table in the given list, showing its namespace, name, state,
 * region counts by assignment state, and the descriptor's customized values. The constructor
 * copies the three arguments out of ImplData and gives unset optional arguments a null default.
 * renderNoFlush reads regions grouped by state for all tables from the master's assignment manager
 * once. For each listed table it then looks up the descriptor, the state from the table state
 * manager, and that table's region lists. A table with no descriptor gets a short row marked
 * DELETED, and its state and counts are skipped.
 */
package org.apache.hudi.org.apache.hadoop.hbase.tmpl.master;

import java.util.List;
import java.util.Map;

import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableState;
import org.apache.hudi.org.apache.hadoop.hbase.master.HMaster;
import org.apache.hudi.org.apache.hadoop.hbase.master.RegionState;
import org.jamon.escaping.Escaping;

public class RSGroupTablesTmplImpl
        extends org.jamon.AbstractTemplateImpl
        implements RSGroupTablesTmpl.Intf {

    /**
     * Gives each optional argument the caller never set a null default. Because the setters turn
     * the flags on, calling this again on the same ImplData changes nothing.
     */
    protected static RSGroupTablesTmpl.ImplData __jamon_setOptionalArguments(RSGroupTablesTmpl.ImplData p_implData) {
        if (!p_implData.getRsGroupTables__IsNotDefault()) {
            p_implData.setRsGroupTables(null);
        }
        if (!p_implData.getTableDescriptors__IsNotDefault()) {
            p_implData.setTableDescriptors(null);
        }
        return p_implData;
    }

    /**
     * Defaults are filled in before the fields are read. rsGroupTables and tableDescriptors stay
     * null unless the caller set them, and renderNoFlush iterates the first and queries the
     * second, so a render needs both.
     */
    public RSGroupTablesTmplImpl(
            org.jamon.TemplateManager p_templateManager, RSGroupTablesTmpl.ImplData p_implData) {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        master = p_implData.getMaster();
        rsGroupTables = p_implData.getRsGroupTables();
        tableDescriptors = p_implData.getTableDescriptors();
    }

    private final HMaster master;
    private final List<TableName> rsGroupTables;
    private final Map<String, TableDescriptor> tableDescriptors;

    @Override
    public void renderNoFlush(final java.io.Writer jamonWriter)
            throws java.io.IOException {
        // Fetched once before the loop, so every row takes its counts from the same map instead of
        // querying per table.
        Map<TableName, Map<RegionState.State, List<RegionInfo>>> allTablesRegionsByState = master
                .getAssignmentManager().getRegionStates().getAllTablesRegionsByState();
        for (TableName tableName : rsGroupTables) {
            jamonWriter.write("\n            ");

            // The map is keyed by the full name including the namespace, so the lookup uses that
            // string form and not the TableName itself.
            TableDescriptor htDesc = tableDescriptors.get(tableName.getNameWithNamespaceInclAsString());

            // A missing descriptor is shown as a deleted table. Its row has namespace, qualifier,
            // the word DELETED and six empty cells, nine cells in all. This matches the full row
            // below: namespace, linked qualifier, state, five counts and descriptor.
            if (htDesc == null) {

                jamonWriter.write("\n                 <tr>\n                   <td>");
                Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(tableName.getNamespaceAsString()),
                        jamonWriter);
                jamonWriter.write(
                        "</td>\n                   <td>");
                Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(tableName.getQualifierAsString()),
                        jamonWriter);
                jamonWriter.write(
                        "</td>\n                   <td style=\"color:rgb(0,0,255);\">");
                Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("DELETED"), jamonWriter);
                jamonWriter.write(
                        "</td>\n                   <td></td>\n                   <td></td>\n                   <td></td>\n                   <td></td>\n                   <td></td>\n                   <td></td>\n                 </tr>\n             ");
                // the row of a deleted table is already complete
                continue;

            } else {

                jamonWriter.write("\n                  <tr>\n                    <td>");
                Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(tableName.getNamespaceAsString()),
                        jamonWriter);
                // The link target carries the full table name while the visible text is only the
                // qualifier; both are HTML-escaped.
                jamonWriter.write(
                        "</td>\n                    <td><a href=\"table.jsp?name=");
                Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(tableName.getNameAsString()),
                        jamonWriter);
                jamonWriter.write("\">");
                Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(tableName.getQualifierAsString()),
                        jamonWriter);
                jamonWriter.write("</a></td>\n             ");
            }
            jamonWriter.write("\n             ");

            TableState tableState = master.getTableStateManager().getTableState(tableName);
            // Disabled and disabling tables get their state name in red; every other state is
            // written plainly.
            if (tableState.isDisabledOrDisabling()) {
                jamonWriter.write("\n                    <td style=\"color:red;\">");
                Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(tableState.getState().name()),
                        jamonWriter);
                jamonWriter.write("</td>\n                ");
            } else {
                jamonWriter.write("\n                    <td>");
                Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(tableState.getState().name()),
                        jamonWriter);
                jamonWriter.write("</td>\n                ");
            }
            jamonWriter.write("\n                ");

            // This table must be present in the map, and its inner map must hold a list, possibly
            // empty, under OPEN, OFFLINE, SPLIT, FAILED_OPEN and FAILED_CLOSE, because size() is
            // called on each lookup.
            Map<RegionState.State, List<RegionInfo>> tableRegions =
                    allTablesRegionsByState.get(tableName);

            int openRegionsCount = tableRegions.get(RegionState.State.OPEN).size();
            int offlineRegionsCount = tableRegions.get(RegionState.State.OFFLINE).size();
            int splitRegionsCount = tableRegions.get(RegionState.State.SPLIT).size();
            // Failed opens and failed closes are summed into one column.
            int failedRegionsCount =
                    tableRegions.get(RegionState.State.FAILED_OPEN).size() +
                            tableRegions.get(RegionState.State.FAILED_CLOSE).size();
            // Starts from the total over every state's list. Example: OPEN 5, OFFLINE 1, SPLIT 0,
            // FAILED_OPEN 1, FAILED_CLOSE 0 and CLOSING 2 give a total of 9, so other is 9 - 5 - 1
            // - 1 - 0 = 2, the two CLOSING regions.
            int otherRegionsCount = 0;
            for (List<RegionInfo> list : tableRegions.values()) {
                otherRegionsCount += list.size();
            }
            // now subtract known states
            otherRegionsCount = otherRegionsCount - openRegionsCount - failedRegionsCount
                    - offlineRegionsCount - splitRegionsCount;
            // Counts are written in the order open, offline, failed, split, other.
            jamonWriter.write("<td>");
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(openRegionsCount), jamonWriter);
            jamonWriter.write(
                    "</td>\n                    <td>");
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(offlineRegionsCount), jamonWriter);
            jamonWriter.write(
                    "</td>\n                    <td>");
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(failedRegionsCount), jamonWriter);
            jamonWriter.write(
                    "</td>\n                    <td>");
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(splitRegionsCount), jamonWriter);
            jamonWriter.write(
                    "</td>\n                    <td>");
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(otherRegionsCount), jamonWriter);
            jamonWriter.write(
                    "</td>\n                    <td>");
            // htDesc is non-null here, because the branch for a missing descriptor ended with
            // continue.
            Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(htDesc.toStringCustomizedValues()),
                    jamonWriter);
            jamonWriter.write("</td>\n                  </tr>\n             ");
        }
    }
}
