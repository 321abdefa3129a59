/*
 * Robolectric's test runner, giving each test its own process as a terminal gives each start of
 * the app: a sandbox (class loader) of its own, so that the static state the app keeps for its
 * process life starts over, as it does on the device.
 */
package com.braletec.console;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class FreshProcessRunner extends RobolectricTestRunner {

    public FreshProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        String process = method.getDeclaringClass().getName() + "#" + method.getName();
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("process." + process)
                .build();
    }
}
