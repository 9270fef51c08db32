package com.ixranix.android.atraf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

/** Starts the site stand-in (stubs/server) once for the test JVM and stops it when the JVM ends. */
public class Site {
	public static synchronized void start() throws Exception {
		if (listening())
			return;
		Process server = new ProcessBuilder("java", "stubs/server/SiteServer.java").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		for (String line; (line = out.readLine()) != null && !line.contains("site ready");)
			System.out.println(line);
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		new Thread(() -> { try { while (out.readLine() != null); } catch (Exception e) {} }).start();
	}

	/** Stops the server this JVM started; the site is then down until start(). */
	public static synchronized void stop() throws Exception {
		// found among this JVM's children: each Robolectric sandbox loads this class anew
		ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains("SiteServer")).forEach(p -> {
			p.destroy();
			p.onExit().join();
		});
	}

	static boolean listening() {
		try (Socket s = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
