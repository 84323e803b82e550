/*
 * Serves a GET request with a JSON list of the master's user (non-system) tables, filtered by a
 * name substring, optionally sorted by a chosen column, and cut to one page. doGet walks the table
 * descriptors and, when sorting by state or by a region-state count, fills per-table maps that the
 * comparator from setCompactor reads only when tables.sort runs, so those maps must be complete
 * before sorting. The visible page is rendered through UserTablesTmpl into HTML, which Jsoup
 * splits into separate table rows. The JSON holds those rows under "data" and the size of the
 * whole filtered list under "total". Fragmentation figures are computed only when a configuration
 * flag enables them.
 */
package org.apache.hudi.org.apache.hadoop.hbase.master.http;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableState;
import org.apache.hudi.org.apache.hadoop.hbase.master.HMaster;
import org.apache.hudi.org.apache.hadoop.hbase.master.RegionState;
import org.apache.hudi.org.apache.hadoop.hbase.tmpl.master.UserTablesTmpl;
import org.apache.hudi.org.apache.hadoop.hbase.util.FSUtils;
import org.apache.yetus.audience.InterfaceAudience;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@InterfaceAudience.Private
public class UserTablesServlet extends HttpServlet {

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

    // The master is read from a servlet-context attribute; the assert only runs when assertions
    // are enabled, so otherwise a missing master surfaces later as a NullPointerException.
    HMaster master = (HMaster) getServletContext().getAttribute(HMaster.MASTER);
    assert master != null : "No Master in context!";

    Configuration conf = master.getConfiguration();

    // Null when the fragmentation flag is off; the map is passed unchanged to the template.
    Map<String, Integer> frags = getFragmentationInfo(master, conf);

    // Defaults: an empty search keeps every table, an empty sortColumn leaves the list unsorted,
    // and any sortOrder other than "desc" keeps ascending order.
    String search = "";
    String sortColumn = "";
    String order = "asc";

    if (request.getParameter("search") != null) {
      search = request.getParameter("search");
    }
    if (request.getParameter("sortColumn") != null) {
      sortColumn = request.getParameter("sortColumn");
    }
    if (request.getParameter("sortOrder") != null) {
      order = request.getParameter("sortOrder");
    }

    List<TableDescriptor> tables = new ArrayList<>();
    Comparator<TableDescriptor> comparator = null;
    Map<TableName, TableState.State> tableStates = new HashMap<>();
    Map<TableName, Map<String, Integer>> regionCountInfo = new HashMap<>();
    Map<TableName, Map<RegionState.State, List<RegionInfo>>> allTablesRegionsByState = null;

    // Before the master is initialized no tables are gathered, so the response carries no rows and
    // a total of 0.
    if (master.isInitialized()) {

      // Region states are fetched only when the sort column names a region state or "other",
      // because the counts exist solely to feed the comparator.
      if (isSortByRegions(sortColumn)) {
        allTablesRegionsByState =
          master.getAssignmentManager().getRegionStates().getAllTablesRegionsByState();
      }

      try {
        Map<String, TableDescriptor> descriptorMap = master.getTableDescriptors().getAll();
        if (descriptorMap != null) {
          for (TableDescriptor desc : descriptorMap.values()) {
            TableName tableName = desc.getTableName();

            if (tableName.isSystemTable()) {
              continue;
            }

            if (!sortColumn.isEmpty()) {
              // The comparator captures regionCountInfo and tableStates by reference, so entries
              // put into them later in this loop are still seen at sort time.
              comparator = setCompactor(sortColumn, regionCountInfo, tableStates);

              // A table's state is looked up only when sorting by state; the "state" comparator
              // reads it from tableStates.
              if (sortColumn.equalsIgnoreCase("state")) {
                TableState tableState = master.getTableStateManager().getTableState(tableName);
                tableStates.put(tableName, tableState.getState());
              }

              if (null != allTablesRegionsByState) {
                Map<RegionState.State, List<RegionInfo>> tableRegions =
                  allTablesRegionsByState.get(tableName);

                // get count of open, opening, closed, offline, split and closing region state
                int openRegionsCount = tableRegions.get(RegionState.State.OPEN).size();
                int openingRegionsCount = tableRegions.get(RegionState.State.OPENING).size();
                int closedRegionsCount = tableRegions.get(RegionState.State.CLOSED).size();
                int closingRegionsCount = tableRegions.get(RegionState.State.CLOSING).size();
                int offlineRegionsCount = tableRegions.get(RegionState.State.OFFLINE).size();
                int splitRegionsCount = tableRegions.get(RegionState.State.SPLIT).size();
                // "other" is all regions across every state minus the six named ones; for example
                // 10 regions with 7 open and 1 closed give 2 other.
                int otherRegionsCount = 0;
                for (List<RegionInfo> list : tableRegions.values()) {
                  otherRegionsCount += list.size();
                }
                otherRegionsCount =
                  otherRegionsCount - openRegionsCount - offlineRegionsCount - splitRegionsCount
                    - openingRegionsCount - closedRegionsCount - closingRegionsCount;
                Map<String, Integer> regionCountMap = new HashMap<String, Integer>();
                // Keys are lowercase state names so they equal the sortColumn values ("open",
                // "split" and so on) that setCompactor looks up.
                regionCountMap.put(RegionState.State.OPEN.name().toLowerCase(Locale.ROOT),
                  openRegionsCount);
                regionCountMap.put(RegionState.State.OPENING.name().toLowerCase(Locale.ROOT),
                  openingRegionsCount);
                regionCountMap.put(RegionState.State.CLOSED.name().toLowerCase(Locale.ROOT),
                  closedRegionsCount);
                regionCountMap.put(RegionState.State.CLOSING.name().toLowerCase(Locale.ROOT),
                  closingRegionsCount);
                regionCountMap.put(RegionState.State.OFFLINE.name().toLowerCase(Locale.ROOT),
                  offlineRegionsCount);
                regionCountMap.put(RegionState.State.SPLIT.name().toLowerCase(Locale.ROOT),
                  splitRegionsCount);
                regionCountMap.put("other", otherRegionsCount);
                regionCountInfo.put(tableName, regionCountMap);
              }

            }
            // Filtering is a case-insensitive substring match on the full table name string,
            // applied after the sort data has been gathered.
            if (search != null && !search.trim().isEmpty()) {
              if (
                tableName.getNameAsString().toLowerCase(Locale.ROOT)
                  .contains(search.toLowerCase())
              ) {
                tables.add(desc);
              }
            } else {
              tables.add(desc);
            }
          }
        }
      } catch (IOException e) {
        // A failure reading descriptors is passed on so the request ends with an error status.
        throw e;
      }
    }

    // No comparator, from an empty or unrecognized column, leaves the descriptors in map iteration
    // order.
    if (null != comparator) {
      if ("desc".equals(order)) {
        comparator = comparator.reversed();
      }
      tables.sort(comparator);
    }

    List<TableDescriptor> visibleDescriptors = getPaginatedResults(request, tables);

    // The full filtered list is passed so "total" counts every match, not only the current page.
    String json = getJsonResponse(frags, visibleDescriptors, regionCountInfo, master, tables);
    response.setContentType("application/json");
    response.setCharacterEncoding("UTF-8");
    response.getWriter().write(json);
  }

  /**
   * Returns true for "other" or any RegionState.State name in any case; setCompactor matches names
   * case-sensitively, so "OPEN" fetches region states but yields no comparator.
   */
  private boolean isSortByRegions(String sortColumn) {
    if (sortColumn == null || sortColumn.isEmpty()) {
      return false;
    }

    if (sortColumn.equalsIgnoreCase("other")) {
      return true;
    }

    try {
      RegionState.State.valueOf(sortColumn.toUpperCase());
      return true;

    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private static String getJsonResponse(Map<String, Integer> frags,
    List<TableDescriptor> visibleDescriptors, Map<TableName, Map<String, Integer>> regionCountInfo,
    HMaster master, List<TableDescriptor> tables) throws IOException {
    // The template is given only the current page, so it renders just the visible rows.
    UserTablesTmpl tmpl =
      new UserTablesTmpl().setFrags(frags).setTables(visibleDescriptors).
        setRegionCountInfo(regionCountInfo);
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    tmpl.render(pw, master);
    String html = sw.toString();
    // The rows are wrapped in table and tbody because HTML parsing rules drop tr tags that appear
    // outside a table.
    Document doc = Jsoup.parseBodyFragment("<table><tbody>" + html + "</tbody></table>");
    Elements rows = doc.select("tr");
    List<String> rowHtmlList = new ArrayList<>();
    for (Element row : rows) {
      rowHtmlList.add(row.outerHtml());
    }
    // Create a map to store the JSON response
    ObjectMapper mapper = new ObjectMapper();
    Map<String, Object> objectMap = new HashMap<>();
    objectMap.put("data", rowHtmlList);
    // The total is the filtered count before paging, for use in page controls.
    objectMap.put("total", tables.size());
    // Convert the map to JSON
    return mapper.writeValueAsString(objectMap);
  }

  private static List<TableDescriptor> getPaginatedResults(HttpServletRequest request,
    List<TableDescriptor> tables) {
    // With no paging parameters, one page holds the whole list; a non-numeric value makes
    // Integer.parseInt throw NumberFormatException.
    int page = 1;
    int pageSize = tables.size();

    if (request.getParameter("pageNumber") != null) {
      page = Integer.parseInt(request.getParameter("pageNumber"));
      if (page <= 0) {
        page = 1;
      }
    }

    if (request.getParameter("pageSize") != null) {
      pageSize = Integer.parseInt(request.getParameter("pageSize"));
      if (pageSize <= 0) {
        pageSize = tables.size();
      }
    }

    int totalPages;
    try {
      // Ceiling division, so 25 tables with pageSize 10 give (25 + 9) / 10 = 3 pages. An empty
      // list with a zero page size divides by zero and is treated as one page.
      totalPages = Math.max(1, (tables.size() + pageSize - 1) / pageSize);
    } catch (ArithmeticException e) {
      totalPages = 1;
    }
    // A page past the end is clamped to the last one: page 5 of 3 with size 10 becomes page 3,
    // rows 20 to 25.
    if (page > totalPages) {
      page = totalPages;
    }

    int startIndex = Math.max((page - 1) * pageSize, 0);
    int endIndex = Math.min(startIndex + pageSize, tables.size());

    // subList returns a view backed by the tables list.
    return tables.subList(startIndex, endIndex);
  }

  private Map<String, Integer> getFragmentationInfo(HMaster master, Configuration conf)
    throws IOException {
    // Fragmentation is computed only when this configuration key is true; it defaults to false.
    boolean showFragmentation = conf.getBoolean("hbase.master.ui.fragmentation.enabled", false);
    if (showFragmentation) {
      return FSUtils.getTableFragmentation(master);
    } else {
      return null;
    }
  }

  /**
   * Maps a column name to a comparator, or returns null for any other name; matching is
   * case-sensitive. The state and region-count comparators look up per-table entries that doGet
   * must have filled.
   */
  private Comparator<TableDescriptor> setCompactor(String sortColumnName,
    Map<TableName, Map<String, Integer>> regionCountInfo,
    Map<TableName, TableState.State> tableStates) {
    Comparator<TableDescriptor> comparator = null;
    switch (sortColumnName) {
      case "nameSpace":
        comparator = Comparator.comparing(tableDescriptor -> tableDescriptor.getTableName()
          .getNamespaceAsString(), String.CASE_INSENSITIVE_ORDER);
        break;
      case "tableName":
        // Names are compared after URL encoding, so characters that get encoded sort by their
        // escaped form.
        comparator = Comparator.comparing(tableDescriptor -> URLEncoder
          .encode(tableDescriptor.getTableName().getQualifierAsString()),
          String.CASE_INSENSITIVE_ORDER);
        break;
      case "state":
        comparator = Comparator.comparing(tableDescriptor -> tableStates
          .get(tableDescriptor.getTableName()).name(), String.CASE_INSENSITIVE_ORDER);
        break;
      case "description":
        comparator =
          Comparator.comparing(tableDescriptor -> tableDescriptor.toStringCustomizedValues(),
            String.CASE_INSENSITIVE_ORDER);
        break;
      case "open":
      case "opening":
      case "closed":
      case "closing":
      case "offline":
      case "split":
      case "other":
        comparator =
          Comparator.comparingInt(tableDescriptor -> regionCountInfo
            .get(tableDescriptor.getTableName()).get(sortColumnName));
        break;
      default:
        break;
    }
    return comparator;
  }
}
