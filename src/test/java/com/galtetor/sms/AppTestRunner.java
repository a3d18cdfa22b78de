/*
 * Gives every test method a class loader built from Robolectric's default configuration plus one
 * exclusion, so that org.apache.http classes are loaded from the test classpath instead of being
 * acquired and instrumented by the sandbox.
 */
package com.galtetor.sms;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with org.apache.http left to the httpclient jar: android-all holds a few
 * of Android's own org.apache.http classes, which clash with the httpclient that the SDK uses. All
 * tests and the start use it, so that they share one sandbox (and one stand-in server).
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Because of the trailing dot, the exclusion matches the package and all of its
        // subpackages by prefix.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
