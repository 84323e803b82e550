/*
 * Proxy used to render the rows of a region-server-group tables listing for an HMaster. The caller
 * sets the optional table list and descriptor map through the chained setters, then calls render
 * or renderNoFlush with the master. All arguments collect in one ImplData, from which the template
 * manager builds an RSGroupTablesTmplImpl that writes the HTML. The implementation reads ImplData
 * only when it is built, so optional arguments must be set before the render call.
 */
package org.apache.hudi.org.apache.hadoop.hbase.tmpl.master;

import java.util.List;
import java.util.Map;

import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.master.HMaster;

/**
 * Declares master as the only required argument, passed at render time, and rsGroupTables and
 * tableDescriptors as optional arguments supplied through setters.
 */
@org.jamon.annotations.Template(signature = "5F23C498DCE23E090D4C0FD7FF38F4DF", requiredArguments = {
        @org.jamon.annotations.Argument(name = "master", type = "HMaster")}, optionalArguments = {
        @org.jamon.annotations.Argument(name = "rsGroupTables", type = "List<TableName>"),
        @org.jamon.annotations.Argument(name = "tableDescriptors", type = "Map<String,TableDescriptor>")})
public class RSGroupTablesTmpl extends
        org.jamon.AbstractTemplateProxy {
    // Argument holder passed from this proxy to the implementation. Each optional argument has an
    // __IsNotDefault flag, so the implementation can tell an argument the caller never set from
    // one that was set, even to null.
    public static class ImplData extends
            org.jamon.AbstractTemplateProxy.ImplData {
        public void setMaster(HMaster master) {
            m_master = master;
        }

        private HMaster m_master;

        public HMaster getMaster() {
            return m_master;
        }

        ;
        /**
         * Any call marks the argument as supplied, and the flag stays true even when null is
         * passed.
         */
        public void setRsGroupTables(List<TableName> rsGroupTables) {
            m_rsGroupTables = rsGroupTables;
            m_rsGroupTables__IsNotDefault = true;
        }

        public List<TableName> getRsGroupTables() {
            return m_rsGroupTables;
        }

        private List<TableName> m_rsGroupTables;

        public boolean getRsGroupTables__IsNotDefault() {
            return m_rsGroupTables__IsNotDefault;
        }

        private boolean m_rsGroupTables__IsNotDefault;
        public void setTableDescriptors(Map<String, TableDescriptor> tableDescriptors) {
            m_tableDescriptors = tableDescriptors;
            m_tableDescriptors__IsNotDefault = true;
        }

        public Map<String, TableDescriptor> getTableDescriptors() {
            return m_tableDescriptors;
        }

        private Map<String, TableDescriptor> m_tableDescriptors;

        public boolean getTableDescriptors__IsNotDefault() {
            return m_tableDescriptors__IsNotDefault;
        }

        private boolean m_tableDescriptors__IsNotDefault;
    }

    ;
    // Supplies this template's own ImplData subtype, which the cast in getImplData below relies
    // on.
    @Override
    protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
        return new ImplData();
    }

    @Override
    public ImplData getImplData() {
        return (ImplData) super.getImplData();
    }

    ;
    public RSGroupTablesTmpl(org.jamon.TemplateManager p_manager) {
        super(p_manager);
    }

    protected RSGroupTablesTmpl(String p_path) {
        super(p_path);
    }

    public RSGroupTablesTmpl() {
        super("/org/apache/hudi/org/apache/hadoop/hbase/tmpl/master/RSGroupTablesTmpl");
    }

    // Returns this so both optional arguments can be chained before render; the value is stored in
    // ImplData.
    public final RSGroupTablesTmpl setRsGroupTables(List<TableName> p_rsGroupTables) {
        ((ImplData) getImplData()).setRsGroupTables(p_rsGroupTables);
        return this;
    }

    protected List<TableName> rsGroupTables;
    public final RSGroupTablesTmpl setTableDescriptors(Map<String, TableDescriptor> p_tableDescriptors) {
        ((ImplData) getImplData()).setTableDescriptors(p_tableDescriptors);
        return this;
    }

    protected Map<String, TableDescriptor> tableDescriptors;
    // Looks up the given class's (TemplateManager, ImplData) constructor by reflection and calls
    // it with this proxy's manager and current arguments.
    @Override
    public org.jamon.AbstractTemplateImpl constructImpl(
            Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
        try {
            return p_class.getConstructor(
                    new Class[]{org.jamon.TemplateManager.class, ImplData.class}).newInstance(
                    new Object[]{getTemplateManager(), getImplData()});
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged.
            throw e;
        } catch (Exception e) {
            // Checked reflection failures, such as a missing constructor, are wrapped so callers
            // see only unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected org.jamon.AbstractTemplateImpl constructImpl() {
        return new RSGroupTablesTmplImpl(getTemplateManager(), getImplData());
    }

    // Captures master so the returned Renderer can write the template later to any Writer; each
    // renderTo goes through render and therefore flushes.
    public org.jamon.Renderer makeRenderer(
            final HMaster master) {
        return new org.jamon.AbstractRenderer() {
            @Override
            public void renderTo(java.io.Writer jamonWriter)
                    throws java.io.IOException {
                render(jamonWriter
                        , master
                );
            }
        };
    }

    public void render(java.io.Writer jamonWriter
            , HMaster master
    )
            throws java.io.IOException {
        renderNoFlush(jamonWriter
                , master
        );
        jamonWriter.flush();
    }

    // Stores master in ImplData next to any optional arguments already set, then has the manager
    // build the implementation for this proxy.
    public void renderNoFlush(final java.io.Writer jamonWriter
            , final HMaster master
    )
            throws java.io.IOException {
        ImplData implData = getImplData();
        implData.setMaster(master);
        // The implementation copies every argument in its constructor, so later changes to
        // ImplData do not reach this render.
        Intf instance = (Intf) getTemplateManager().constructImpl(this);
        instance.renderNoFlush(jamonWriter);
        // Runs after writing so this call's arguments are not carried into the next render on the
        // same proxy.
        reset();
    }

    ;
    public interface Intf
            extends org.jamon.AbstractTemplateProxy.Intf {
        void renderNoFlush(final java.io.Writer jamonWriter)
                throws java.io.IOException;
    }

    ;
}
