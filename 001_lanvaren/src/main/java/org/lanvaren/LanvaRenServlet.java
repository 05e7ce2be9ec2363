package org.lanvaren;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.lanvaren.plugin.NodeMode;
import org.lanvaren.plugin.host.LanvarenPlugins;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanvaRenServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected Logger logger = LoggerFactory.getLogger(getClass());

	LanvaRenEngine fcEngine = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Tell the plugin host this node runs standalone.
		LanvarenPlugins.modeKnown(NodeMode.STANDALONE);
		// Runs after the mode is reported, so the engine is obtained with the plugin host already
		// told this node is standalone.
		this.fcEngine = LanvaRenEngine.getLanvaRen();
	}

	@Override
	public void destroy() {
		super.destroy();
		// Tears down the shared engine; clearing the field afterwards leaves this servlet holding
		// no reference to it.
		LanvaRenEngine.destroy();
		this.fcEngine = null;
	}

	public void service(ServletRequest req, ServletResponse res)
			throws ServletException, IOException {
		// Every failure, errors included, is printed and handed to the container, which answers
		// a response not yet committed with a server error.
		try {
			fcEngine.processRequest((HttpServletRequest)req, (HttpServletResponse)res, null);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}
}
