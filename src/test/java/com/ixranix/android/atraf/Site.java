package com.ixranix.android.atraf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

/** Starts the site stand-in (stubs/server) once for the test JVM and stops it when the JVM ends. */
public class Site {
	static Process server;

	public static synchronized void start() throws Exception {
		if (listening())
			return;
		server = new ProcessBuilder("java", "stubs/server/SiteServer.java").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		for (String line; (line = out.readLine()) != null && !line.contains("site ready");)
			System.out.println(line);
		final Process p = server;
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		new Thread(() -> { try { while (out.readLine() != null); } catch (Exception e) {} }).start();
	}

	/** Stops the server this JVM started; the site is then down until start(). */
	public static synchronized void stop() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	static boolean listening() {
		try (Socket s = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
