package org.apache.hudi.org.apache.hbase.thirdparty.org.eclipse.jetty.server;

import java.io.IOException;

import org.apache.hudi.javax.servlet.ServletException;
import org.apache.hudi.javax.servlet.http.HttpServletRequest;
import org.apache.hudi.javax.servlet.http.HttpServletResponse;
import org.apache.hudi.org.apache.hbase.thirdparty.org.eclipse.jetty.util.annotation.ManagedAttribute;
import org.apache.hudi.org.apache.hbase.thirdparty.org.eclipse.jetty.util.annotation.ManagedObject;
import org.apache.hudi.org.apache.hbase.thirdparty.org.eclipse.jetty.util.annotation.ManagedOperation;
import org.apache.hudi.org.apache.hbase.thirdparty.org.eclipse.jetty.util.component.Destroyable;
import org.apache.hudi.org.apache.hbase.thirdparty.org.eclipse.jetty.util.component.LifeCycle;

/**
 * <p>A Jetty component that handles HTTP requests.</p>
 */
@ManagedObject("Jetty Handler")
public interface Handler extends LifeCycle, Destroyable
{
    /**
     * <p>Services an HTTP request.</p>
     *
     * @param path the target of the request
     * @param request the Jetty {@link Request}
     * @param servletRequest the servlet request
     * @param servletResponse the servlet response
     * @throws IOException if the request cannot be handled
     * @throws ServletException if the request cannot be handled
     */
    void handle(String path, Request request, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException, ServletException;

    /**
     * <p>Sets the {@link Server} associated with this {@link Handler}.</p>
     *
     * @param server the Server associated with this Handler
     */
    void setServer(Server server);

    /**
     * @return the Server associated with this Handler
     */
    @ManagedAttribute(value = "the jetty server for this handler", readonly = true)
    Server getServer();

    @Override
    @ManagedOperation(value = "destroy associated resources", impact = "ACTION")
    void destroy();
}
