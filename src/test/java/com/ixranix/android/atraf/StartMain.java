package com.ixranix.android.atraf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The main app's start command (README): its launcher under the host, screen texts printed, window PNG written. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {
	@Test
	public void start() throws Exception {
		Host.show(Host.start(AtrafMain.class), "target/main-window.png");
	}
}
