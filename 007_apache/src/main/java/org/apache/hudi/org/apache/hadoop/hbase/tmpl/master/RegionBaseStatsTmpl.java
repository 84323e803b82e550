/*
 * Proxy for rendering per-region statistics rows of one table as HTML. The caller supplies the
 * region details list and the table descriptor through the chained setters, then calls render or
 * renderNoFlush with the HMaster. The values collect in one ImplData, which the template manager
 * turns into a RegionBaseStatsTmplImpl that writes the rows. That implementation reads its
 * arguments when it is built, so the setters must run before the render call.
 */
package org.apache.hudi.org.apache.hadoop.hbase.tmpl.master;

import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.master.HMaster;
import org.apache.hudi.org.apache.hadoop.hbase.master.http.RegionDetails;

/**
 * master is required and given at render time; regionDetailsList and tableDescriptor are optional
 * and set through setters.
 */
@org.jamon.annotations.Template(signature = "DD45912A7A117FD88DD1BDDE56772F2D", requiredArguments = {
        @org.jamon.annotations.Argument(name = "master", type = "HMaster")}, optionalArguments = {
        @org.jamon.annotations.Argument(name = "regionDetailsList", type = "List<RegionDetails>"),
        @org.jamon.annotations.Argument(name = "tableDescriptor", type = "TableDescriptor")})
public class RegionBaseStatsTmpl extends
        org.jamon.AbstractTemplateProxy {
    // Holds the arguments handed to the implementation. Each optional value has a flag recording
    // whether a setter was called, so a deliberate null can be told apart from an argument that
    // was never set.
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
         * The flag is set even when the list passed is null.
         */
        public void setRegionDetailsList(List<RegionDetails> regionDetailsList) {
            m_regionDetailsList = regionDetailsList;
            m_regionDetailsList__IsNotDefault = true;
        }

        public List<RegionDetails> getRegionDetailsList() {
            return m_regionDetailsList;
        }

        private List<RegionDetails> m_regionDetailsList;

        public boolean getRegionDetailsList__IsNotDefault() {
            return m_regionDetailsList__IsNotDefault;
        }

        private boolean m_regionDetailsList__IsNotDefault;
        public void setTableDescriptor(TableDescriptor tableDescriptor) {
            m_tableDescriptor = tableDescriptor;
            m_tableDescriptor__IsNotDefault = true;
        }

        public TableDescriptor getTableDescriptor() {
            return m_tableDescriptor;
        }

        private TableDescriptor m_tableDescriptor;

        public boolean getTableDescriptor__IsNotDefault() {
            return m_tableDescriptor__IsNotDefault;
        }

        private boolean m_tableDescriptor__IsNotDefault;
    }

    ;
    @Override
    protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
        return new ImplData();
    }

    @Override
    public ImplData getImplData() {
        return (ImplData) super.getImplData();
    }

    ;
    public RegionBaseStatsTmpl(org.jamon.TemplateManager p_manager) {
        super(p_manager);
    }

    protected RegionBaseStatsTmpl(String p_path) {
        super(p_path);
    }

    public RegionBaseStatsTmpl() {
        super("/org/apache/hudi/org/apache/hadoop/hbase/tmpl/master/RegionBaseStatsTmpl");
    }

    // Chainable; the list is stored in ImplData for the implementation to read when it is built.
    public final RegionBaseStatsTmpl setRegionDetailsList(List<RegionDetails> p_regionDetailsList) {
        ((ImplData) getImplData()).setRegionDetailsList(p_regionDetailsList);
        return this;
    }

    protected List<RegionDetails> regionDetailsList;
    // Chainable like the list setter; the implementation uses the descriptor to choose whether
    // hot/cold cells are written.
    public final RegionBaseStatsTmpl setTableDescriptor(TableDescriptor p_tableDescriptor) {
        ((ImplData) getImplData()).setTableDescriptor(p_tableDescriptor);
        return this;
    }

    protected TableDescriptor tableDescriptor;
    // Calls the requested implementation class's (TemplateManager, ImplData) constructor by
    // reflection. RuntimeExceptions are rethrown as they are, and checked reflection exceptions
    // are wrapped in a RuntimeException.
    @Override
    public org.jamon.AbstractTemplateImpl constructImpl(
            Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
        try {
            return p_class.getConstructor(
                    new Class[]{org.jamon.TemplateManager.class, ImplData.class}).newInstance(
                    new Object[]{getTemplateManager(), getImplData()});
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Builds the standard implementation directly, without reflection.
    @Override
    protected org.jamon.AbstractTemplateImpl constructImpl() {
        return new RegionBaseStatsTmplImpl(getTemplateManager(), getImplData());
    }

    // The returned Renderer keeps master and renders with a flush each time renderTo is called.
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

    // renderNoFlush plus a final flush of the writer.
    public void render(java.io.Writer jamonWriter
            , HMaster master
    )
            throws java.io.IOException {
        renderNoFlush(jamonWriter
                , master
        );
        jamonWriter.flush();
    }

    // Adds master to the arguments already in ImplData, builds the implementation through the
    // template manager, writes, then resets the proxy so these arguments do not leak into a later
    // render.
    public void renderNoFlush(final java.io.Writer jamonWriter
            , final HMaster master
    )
            throws java.io.IOException {
        ImplData implData = getImplData();
        implData.setMaster(master);
        Intf instance = (Intf) getTemplateManager().constructImpl(this);
        instance.renderNoFlush(jamonWriter);
        reset();
    }

    ;
    // What the implementation provides: writing the body to a writer without flushing it.
    public interface Intf
            extends org.jamon.AbstractTemplateProxy.Intf {
        void renderNoFlush(final java.io.Writer jamonWriter)
                throws java.io.IOException;
    }

    ;
}
