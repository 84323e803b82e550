/*
 * Defines message objects that each carry a message kind string, a database name and a table name,
 * with chained setters that return the object. An abstract base holds the three shared fields, and
 * nested static subclasses for create, drop, rename, retype, plan and metric add kind-specific
 * fields. Only Create and Drop add a readable toString. The msgType string is stored as given and
 * is not checked against the MsgType enum.
 */
package org.apache.hudi.common.model;

public abstract class Hoodie2HDMSMsg {
    /**
     * Package-private rather than private, so the nested subclasses' toString methods read these
     * fields directly.
     */
    String msgType;
    String dataBase;
    String tableName;

    /**
     * Leaves msgType, dataBase and tableName null. Every shown subclass calls the three-argument
     * form instead.
     */
    public Hoodie2HDMSMsg() {
    }

    public Hoodie2HDMSMsg(String msgType, String dataBase, String tableName) {
        this.msgType = msgType;
        this.dataBase = dataBase;
        this.tableName = tableName;
    }

    public String getMsgType() {
        return msgType;
    }

    /**
     * Base setters return Hoodie2HDMSMsg, so a chain loses the subclass type: new
     * Create(...).setTableName(t) is typed as the base, and setOwner cannot follow it without a
     * cast.
     */
    public Hoodie2HDMSMsg setMsgType(String msgType) {
        this.msgType = msgType;
        return this;
    }

    public String getDataBase() {
        return dataBase;
    }

    public Hoodie2HDMSMsg setDataBase(String dataBase) {
        this.dataBase = dataBase;
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public Hoodie2HDMSMsg setTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    /**
     * No code here ties these constants to the msgType field. A caller wanting them to match would
     * pass a name such as MsgType.DROP.name(), which yields "DROP".
     */
    public enum MsgType {
        CREATE, DROP, RENAME, RETYPE, PLAN, METRIC
    }

    public static class Create extends Hoodie2HDMSMsg {
        String tableType;
        String owner;

        /**
         * Leaves tableType and owner null until setTableType and setOwner are called.
         */
        public Create(String msgType, String dataBase, String tableName) {
            super(msgType, dataBase, tableName);
        }

        public Create(String msgType, String dataBase, String tableName, String tabType, String owner) {
            super(msgType, dataBase, tableName);
            this.tableType = tabType;
            this.owner = owner;
        }

        public String getTableType() {
            return tableType;
        }

        /**
         * Returns Create rather than the base type, so Create-specific setters chain, as in
         * setTableType(t).setOwner(o).
         */
        public Create setTableType(String tableType) {
            this.tableType = tableType;
            return this;
        }

        public String getOwner() {
            return owner;
        }

        public Create setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        @Override
        public String toString() {
            // Null fields print as the text null inside the quotes, e.g. owner='null' when no
            // owner was set.
            final StringBuffer sb = new StringBuffer("Create{");
            sb.append("tabType='").append(tableType).append('\'');
            sb.append(", owner='").append(owner).append('\'');
            sb.append(", msgType='").append(msgType).append('\'');
            sb.append(", dataBase='").append(dataBase).append('\'');
            sb.append(", tableName='").append(tableName).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    public static class Drop extends Hoodie2HDMSMsg {
        public Drop(String msgType, String dataBase, String tableName) {
            super(msgType, dataBase, tableName);
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("Drop{");
            sb.append("msgType='").append(msgType).append('\'');
            sb.append(", dataBase='").append(dataBase).append('\'');
            sb.append(", tableName='").append(tableName).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    public static class Rename extends Hoodie2HDMSMsg {
        String newDataBase;
        String newTableName;

        /**
         * The target names start null and are filled through setNewDataBase and setNewTableName,
         * which chain like the Create setters.
         */
        public Rename(String msgType, String dataBase, String tableName) {
            super(msgType, dataBase, tableName);
        }

        public String getNewDataBase() {
            return newDataBase;
        }

        public Rename setNewDataBase(String newDataBase) {
            this.newDataBase = newDataBase;
            return this;
        }

        public String getNewTableName() {
            return newTableName;
        }

        public Rename setNewTableName(String newTableName) {
            this.newTableName = newTableName;
            return this;
        }
    }

    public static class Retype extends Hoodie2HDMSMsg {
        String oldTableType;
        String newTableType;

        public Retype(String msgType, String dataBase, String tableName) {
            super(msgType, dataBase, tableName);
        }
    }

    public static class Plan extends Hoodie2HDMSMsg {

        public Plan(String msgType, String dataBase, String tableName) {
            super(msgType, dataBase, tableName);
        }
    }

    public static class Metric extends Hoodie2HDMSMsg {

        public Metric(String msgType, String dataBase, String tableName) {
            super(msgType, dataBase, tableName);
        }
    }
}
