// Stand-in for the platform socket's SNI call: NetCipher calls setHostname by reflection, which the
// JVM's sockets lack, so under Robolectric that one call does nothing.
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "info.guardianproject.netcipher.client.TlsOnlySocketFactory$DelegateSSLSocket", isInAndroidSdk = false)
public class ShadowDelegateSSLSocket {
	@RealObject
	Object	real;

	@Implementation
	protected Object setHostname(String aHost) {
		return real;
	}
}
