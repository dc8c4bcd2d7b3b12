// Stand-in setting for the host: a Robolectric runner that loads org.apache.http from the httpclient
// jar, as a device's org.apache.http.legacy library would serve it, rather than from the partial
// copy inside android-all, whose SSLSocketFactory breaks DefaultHttpClient's https scheme.
package stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HttpClientRunner extends RobolectricTestRunner {
	public HttpClientRunner(Class<?> aTestClass) throws InitializationError {
		super(aTestClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod aMethod) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(aMethod)).doNotAcquirePackage("org.apache.http.").build();
	}
}
