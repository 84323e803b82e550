/*
 * Turns a list of fix-option names into boolean flags for an inconsistency fix run. The
 * constructor checks each name against validOptions and sets the matching flag; an empty list
 * turns on every flag. isFixCJInconsistencies and isFixHbckChoreInconsistencies report whether at
 * least one flag in their group is set, and the individual getters select single fixes.
 */
package org.apache.hudi.org.apache.hadoop.hbase.master;

import java.util.Arrays;
import java.util.List;

import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds fixing options for Inconsistency Fix.
 * Ex: fixHoles, fixOverlaps, scheduleUnknownServersRecovery etc..
 */
@InterfaceAudience.Private
class InconsistencyFixerOptions {
	private static final Logger LOG = LoggerFactory.getLogger(InconsistencyFixerOptions.class);
	static final String FIX_HOLES = "fixHoles";
	static final String FIX_OVERLAPS = "fixOverlaps";
	static final String SCHEDULE_UNKNOWN_SERVERS_RECOVERY = "scheduleUnknownServersRecovery";
	static final String FIX_EMPTY_META_CELLS = "fixEmptyMetaCells";
	static final String FIX_ASSIGNMENTS = "fixAssignments";
	static final String FIX_ORPHAN_REGIONS_ON_RS = "fixOrphanRegionsOnRS";
	static final String FIX_ORPHAN_REGIONS_ON_FS = "fixOrphanRegionsOnFS";
	/**
	 * These are the only names the constructor accepts. Matching is exact and case-sensitive, so
	 * "fixholes" is rejected. A new option must be added both here and in setOptions.
	 */
	static List<String> validOptions = Arrays.asList(
			FIX_HOLES, FIX_OVERLAPS, SCHEDULE_UNKNOWN_SERVERS_RECOVERY, FIX_EMPTY_META_CELLS,
			FIX_ASSIGNMENTS, FIX_ORPHAN_REGIONS_ON_RS, FIX_ORPHAN_REGIONS_ON_FS);
	private boolean fixHoles;
	private boolean fixOverlaps;
	private boolean recoverUnknownServers;
	private boolean fixEmptyMetaCells;
	private boolean fixAssignments;
	private boolean fixOrphanRegionsOnRS;
	private boolean fixOrphanRegionsOnFS;
	private List<String> optionsList;

	/**
	 * The list is kept as given and read only during construction. A null list fails with
	 * NullPointerException at isEmpty.
	 */
	public InconsistencyFixerOptions(List<String> optionsList) {
		this.optionsList = optionsList;
		validateAndInitOptions();
	}

	/**
	 * Validate options and set the flags
	 * if nothing is set in options then all the flags will be set true.
	 */
	private void validateAndInitOptions() {
		// An empty list means fix everything, so both group checks then return true.
		if (optionsList.isEmpty()) {
			enableAllOptions();
		} else {
			for (String option : optionsList) {
				// Names are checked in list order. The first unknown name stops construction with
				// IllegalArgumentException, so no partly initialized instance reaches a caller.
				if (!validOptions.contains(option)) {
					throw new IllegalArgumentException("Invalid fix option: " + option);
				}
				// Setting a flag is idempotent, so a duplicate name such as fixHoles given twice
				// has the same effect as giving it once.
				setOptions(option);
			}
		}
	}

	private void enableAllOptions() {
		fixHoles = true;
		fixOverlaps = true;
		recoverUnknownServers = true;
		fixEmptyMetaCells = true;
		fixAssignments = true;
		fixOrphanRegionsOnRS = true;
		fixOrphanRegionsOnFS = true;
	}

	private void setOptions(String option) {
		switch (option) {
		case FIX_HOLES:
			fixHoles = true;
			break;
		case FIX_OVERLAPS:
			fixOverlaps = true;
			break;
		case SCHEDULE_UNKNOWN_SERVERS_RECOVERY:
			recoverUnknownServers = true;
			break;
		case FIX_EMPTY_META_CELLS:
			fixEmptyMetaCells = true;
			break;
		case FIX_ASSIGNMENTS:
			fixAssignments = true;
			break;
		case FIX_ORPHAN_REGIONS_ON_RS:
			fixOrphanRegionsOnRS = true;
			break;
		case FIX_ORPHAN_REGIONS_ON_FS:
			fixOrphanRegionsOnFS = true;
			break;
		default:
			// This option has already been validated.
			LOG.error("Ignored invalid fix inconsistency option:" + option);
			break;
		}
	}

	/**
	 * Returns true if any of the fix options fixHoles, fixOverlaps,
	 * scheduleUnknownServersRecovery or fixEmptyMetaCells is enabled.
	 */
	public boolean isFixCJInconsistencies() {
		// The option name scheduleUnknownServersRecovery sets recoverUnknownServers. For example,
		// an options list of just fixAssignments makes this return false, while
		// isFixHbckChoreInconsistencies returns true.
		return fixHoles || fixOverlaps || recoverUnknownServers || fixEmptyMetaCells;
	}

	/**
	 * Returns true if any of the fix options fixAssignments, fixOrphanRegionsOnRS
	 * or fixOrphanRegionsOnFS is enabled.
	 */
	public boolean isFixHbckChoreInconsistencies() {
		// This group is separate from the one above, so a list holding only fixHoles makes this
		// return false.
		return fixAssignments || fixOrphanRegionsOnRS || fixOrphanRegionsOnFS;
	}

	public boolean isFixHoles() {
		return fixHoles;
	}

	public boolean isFixOverlaps() {
		return fixOverlaps;
	}

	public boolean isRecoverUnknownServers() {
		return recoverUnknownServers;
	}

	public boolean isFixEmptyMetaCells() {
		return fixEmptyMetaCells;
	}

	public boolean isFixAssignments() {
		return fixAssignments;
	}

	public boolean isFixOrphanRegionsOnRS() {
		return fixOrphanRegionsOnRS;
	}

	public boolean isFixOrphanRegionsOnFS() {
		return fixOrphanRegionsOnFS;
	}
}
