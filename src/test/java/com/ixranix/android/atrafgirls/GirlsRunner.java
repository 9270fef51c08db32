package com.ixranix.android.atrafgirls;

import java.io.InputStream;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs a test class as the girls app: its manifest, its resource APK and its package. */
public class GirlsRunner extends RobolectricTestRunner {
	public GirlsRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties p = new Properties();
		try (InputStream in = GirlsRunner.class.getClassLoader().getResourceAsStream("girls_test_config.properties")) {
			p.load(in);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return p;
	}
}
