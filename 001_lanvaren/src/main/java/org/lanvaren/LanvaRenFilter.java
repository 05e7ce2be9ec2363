package org.lanvaren;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.lanvaren.plugin.NodeMode;
import org.lanvaren.plugin.host.LanvarenPlugins;

/**
 * Servlet filter that runs the node inside the application's own web app: the filter chain is the origin.
 */
public class LanvaRenFilter implements Filter {

	LanvaRenEngine fcEngine = null;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Tell the plugin host this node runs as a filter, before the engine is created.
		LanvarenPlugins.modeKnown(NodeMode.FILTER);
		this.fcEngine = LanvaRenEngine.getLanvaRen();
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		// As in LanvaRenServlet, every failure is printed and handed to the container.
		try {
			fcEngine.processRequest((HttpServletRequest)req, (HttpServletResponse)res, chain);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	@Override
	public void destroy() {
		LanvaRenEngine.destroy();
		this.fcEngine = null;
	}
}
