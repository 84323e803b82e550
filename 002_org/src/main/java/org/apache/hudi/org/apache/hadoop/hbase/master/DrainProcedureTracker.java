package org.apache.hudi.org.apache.hadoop.hbase.master;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.HBaseIOException;
import org.apache.hudi.org.apache.hadoop.hbase.conf.ConfigurationObserver;
import org.apache.hudi.org.apache.hadoop.hbase.master.procedure.MasterProcedureEnv;
import org.apache.hudi.org.apache.hadoop.hbase.procedure2.ProcedureExecutor;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKListener;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ZKListener} that watches for the draining procedure data in the registered zookeeper node
 * <b>proc-draining</b>. While the data in that node is marked as start or end, certain Admin
 * operations are blocked. Once all procedures are drained, the data is changed from start to end.
*/
@InterfaceAudience.Private
public class DrainProcedureTracker extends ZKListener
		implements ProcedureExecutor.ProcedureExecutorListener, ConfigurationObserver {
	private static final Logger LOG = LoggerFactory.getLogger(DrainProcedureTracker.class);

	/**
	 * While the data of this node has value either 'start' or 'end',
	 * some Admin operations are blocked. Values can be 'start',
	 * 'end' or ''.
	 */
	public static final String PROC_DRAINING = "proc-draining";
	private static final String START = "start";
	private static final String END = "end";
	protected static final String HBASE_PROCEDURE_DOWNGRADE_FROM_2_4 = "hbase.procedure.downgrade-from-2-4";
	protected static final boolean DEFAULT_HBASE_PROCEDURE_DOWNGRADE_FROM_2_4 = false;

	/**
	 * Set by start() and cleared by stop(). onConfigurationChange compares the new config value
	 * against this flag to decide whether to start or stop.
	 */
	private boolean upgradeInProgress;

	public boolean isUpgradeInProgress() {
		return upgradeInProgress;
	}

	protected final String node;
	private final ProcedureExecutor<MasterProcedureEnv> procedureExecutor;
	/**
	 * Cached data of the znode. The value is "" when the node is absent, empty or deleted. Only
	 * "start" or "end" blocks procedures.
	 */
	protected volatile String nodeValue;

	/**
	 * Types of procedures that are blocked while procedure draining is in progress
	 */
	public enum BlockingProcedure {
		MOVE_REGION, ASSIGN_REGION, UNASSIGN_REGION, SERVER_CRASH_PROCEDURE;
	}

	public DrainProcedureTracker(ZKWatcher watcher, Configuration conf,
			ProcedureExecutor<MasterProcedureEnv> procedureExecutor) {
		super(watcher);
		this.procedureExecutor = procedureExecutor;
		// path of the draining znode
		this.node = ZNodePaths.joinZNode(watcher.getZNodePaths().baseZNode, PROC_DRAINING);
		// initialized with nothing
		this.nodeValue = "";
		// The config is read once here. When it is true, tracking starts at once; otherwise it can
		// start later through onConfigurationChange.
		this.upgradeInProgress = conf.getBoolean(HBASE_PROCEDURE_DOWNGRADE_FROM_2_4,
				DEFAULT_HBASE_PROCEDURE_DOWNGRADE_FROM_2_4);
		if (upgradeInProgress) {
			start();
		}
	}

	/**
	 * Registers with both the watcher and the executor before reading the znode.
	 * watchAndCheckExists sets a watch even when the node is absent, so a later creation reaches
	 * nodeCreated.
	 */
	protected void start() {
		watcher.registerListener(this);
		this.procedureExecutor.registerListener(this);
		try {
			if (ZKUtil.watchAndCheckExists(watcher, this.node)) {
				updateNodeValue();
			} else {
				nodeValue = "";
				LOG.debug("{} doesn't exist.", this.node);
			}
			LOG.info("DrainProcedureTracker started successfully");
			this.upgradeInProgress = true;
		} catch (KeeperException e) {
			LOG.error("Exception occurred while reading {} znode", this.node, e);
		}
	}

	public void stop() {
		// stop watching on node
		watcher.unregisterListener(this);
		this.procedureExecutor.unregisterListener(this);
		this.nodeValue = "";
		this.upgradeInProgress = false;
		LOG.info("DrainProcedureTracker is stopped");
	}

	/**
	 * ZooKeeper watches fire once, so each read uses getDataAndWatch to re-arm the watch for the
	 * next change. On KeeperException the previous cached value is kept.
	 */
	private void updateNodeValue() {
		try {
			byte[] data = ZKUtil.getDataAndWatch(watcher, this.node);
			if (null != data && data.length > 0) {
				nodeValue = Bytes.toString(data);
			} else {
				nodeValue = "";
			}
			LOG.info("Node data for node {} is {}", this.node, nodeValue);
		} catch (KeeperException e) {
			LOG.error("Exception occurred while reading {} znode", this.node, e);
		}
	}

	@Override
	public void nodeCreated(String path) {
		if (path.equals(this.node)) {
			updateNodeValue();
		}
	}

	@Override
	public void nodeDataChanged(String path) {
		if (path.equals(this.node)) {
			updateNodeValue();
		}
	}

	/**
	 * The deletion consumed the watch. It is re-armed here so a re-created node is seen through
	 * nodeCreated.
	 */
	@Override
	public void nodeDeleted(String path) {
		// which means node is deleted from underlying zookeeper
		if (path.equals(this.node)) {
			nodeValue = "";
			LOG.info("Node {} is deleted", this.node);
			// re-add a watch on node,so that if it's re-created we will see values
			try {
				ZKUtil.watchAndCheckExists(watcher, this.node);
			} catch (KeeperException e) {
				LOG.error("Exception occurred while adding watcher on {} znode", this.node, e);
			}
		}
	}

	/**
	 * Procedures are blocked while the node value is start or end
	 */
	public boolean shouldBlockProcedures() {
		// The comparison ignores case. Any other value, including "", lets procedures run.
		return START.equalsIgnoreCase(nodeValue) || END.equalsIgnoreCase(nodeValue);
	}

	// throws a retryable exception while procedure draining is in progress
	public void verifyForBlockingProcedures(BlockingProcedure operationName) throws IOException {
		if (shouldBlockProcedures()) {
			throw new HBaseIOException("Procedure draining is in-progress, ignoring " + operationName
					+ " request for now with retryable exception");
		}
	}

	/**
	 * Only moves "start" to "end"; in any other state this does nothing. The cache is updated only
	 * after the ZooKeeper write succeeds. On failure it stays "start", so the next call tries the
	 * write again.
	 */
	public void procedureDrained() {
		if (START.equalsIgnoreCase(nodeValue)) {
			LOG.info("DOWNGRADE OK: All existed procedures have been finished");
			try {
				ZKUtil.setData(watcher, node, Bytes.toBytes(END));
				// setData leaves no watch of its own, so the watch is re-armed to keep seeing
				// later changes.
				ZKUtil.watchAndCheckExists(watcher, this.node);
				this.nodeValue = END;
				LOG.info("Successfully updated the data of node {} as {}", PROC_DRAINING, END);
			} catch (KeeperException e) {
				LOG.error("Failed updating the data of znode {} with {}", PROC_DRAINING, END);
			}
		}
	}

	/**
	 * Acts only on a transition between the flag and the new config value. An unchanged value does
	 * nothing.
	 */
	@Override
	public void onConfigurationChange(Configuration conf) {
		boolean shouldStartDrainingProcsNew = conf.getBoolean(HBASE_PROCEDURE_DOWNGRADE_FROM_2_4,
				DEFAULT_HBASE_PROCEDURE_DOWNGRADE_FROM_2_4);
		if (!upgradeInProgress && shouldStartDrainingProcsNew) {
			LOG.info("Config {} changed from false to true, starting DrainProcedureTracker.",
					HBASE_PROCEDURE_DOWNGRADE_FROM_2_4);
			start();
		} else if (upgradeInProgress && !shouldStartDrainingProcsNew) {
			LOG.info("Config {} changed from true to false, stopping DrainProcedureTracker.",
					HBASE_PROCEDURE_DOWNGRADE_FROM_2_4);
			stop();
		}
	}
}
