package com.ixranix.android.atrafgirls;

import com.ixranix.android.atraf.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The girls app's start command (README): its launcher under the host, screen texts printed, window PNG written. */
@RunWith(GirlsRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGirls {
	@Test
	public void start() throws Exception {
		Host.show(Host.start(AtrafGirlsMain.class), "target/girls-window.png");
	}
}
