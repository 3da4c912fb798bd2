/*
 * Setup and lifecycle contract for the debug proxy tool: setters for the debug info file, path,
 * IDE port and VM host and port, plus init with a logger, run and interrupt.
 */
package com.oracle.javacard.tools.interfaces;

import java.io.IOException;
import java.util.logging.Logger;

public interface DebugProxyToolInterface {
	void setDebugInfo(String fileName);
	
	void setPath(String path) throws IOException;
	
	void setPort(int port);

	void setVmHost(String cardHost);

	void setVmPort(int vmPort);

	void init(Logger log);

	void run();

	void interrupt();
}
