/*
 * Starts Jetty on the given port with ApiServlet mounted at /api and /dbcontrast and returns the
 * running server; main reads the port from the first argument and blocks until the server stops.
 */
package common;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * 测试用的接口服务：在指定端口挂载ApiServlet
 */
public class TestServer {
    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(ApiServlet.class, "/api");
        context.addServlet(ApiServlet.class, "/dbcontrast");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0])).join();
    }
}
