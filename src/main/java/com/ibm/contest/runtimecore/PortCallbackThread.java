/*
 * PortCallbackThread.init reads the enable flag and the port. It opens the server socket, and only
 * if that succeeds does it record "port" and start the daemon thread. That thread accepts
 * connections one at a time, forever. Each client gets the two reports encoded as UTF-8, and its
 * socket is then closed.
 */
package com.ibm.contest.runtimecore;

import com.ibm.contest.MainUsageReportParams;
import com.ibm.contest.config.ContestProperties;
import com.ibm.contest.config.ContestPropertiesHolder;
import com.ibm.contest.runtime.VerbosePrinter;
import com.ibm.contest.utils.OrangeBox;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * With enable_port_callback on, listens on the loopback address at callback_port_number (0 takes
 * any free port, which is printed) and writes the orange-box report and the lock status report to
 * every connection, then closes it.
 */
class PortCallbackThread extends Thread {

	static void init(ContestPropertiesHolder props, MainUsageReportParams params) {
		if (!props.getBooleanProperty(ContestProperties.P_ENABLE_PORT_CALLBACK, false)) {
			return;
		}
		int port = props.getIntProperty(ContestProperties.P_CALLBACK_PORT_NUMBER, ContestProperties.P_DEFAULT_PORT);
		try {
			// Binding to the loopback address accepts only connections from the same host. 50 is
			// the backlog of pending connections. If the socket cannot be opened, a user error is
			// logged and no thread starts.
			ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			params.addSetMember("callback", "port");
			new PortCallbackThread(server).start();
			// getLocalPort gives the port actually bound, so a request for port 0 prints the free
			// port that was chosen.
			VerbosePrinter.verbosePrint("port callback is on: connect to port " + server.getLocalPort() + " for the reports", VerbosePrinter.INFORMATORY);
		} catch (IOException e) {
			VerbosePrinter.printStackTrace("could not open callback port " + port + ":", e, VerbosePrinter.USER_ERROR);
		}
	}

	private final ServerSocket server;

	private PortCallbackThread(ServerSocket server) {
		super("port callback");
		// As a daemon, the endless accept loop does not keep the JVM from exiting.
		setDaemon(true);
		this.server = server;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Socket socket = server.accept();
				try {
					PrintStream out = new PrintStream(socket.getOutputStream(), false, "UTF-8");
					OrangeBox.printReportIfEnabled(null, out);
					LocksInfoImpl.printReport_(out);
					out.flush();
				} finally {
					// The socket is closed even when writing the reports fails.
					socket.close();
				}
			} catch (IOException e) {
				// A failed accept or write is logged and the loop keeps listening for the next
				// client.
				VerbosePrinter.printStackTrace("port callback connection failed:", e, VerbosePrinter.WARNING);
			}
		}
	}
}
