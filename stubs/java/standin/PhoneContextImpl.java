// Stand-in: Android's delivery of a bound service. As on a phone, a ServiceConnection that is already
// connected is not told again when it binds again; Robolectric tells it at every bind.
package standin;

import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PhoneContextImpl extends ShadowContextImpl {
	static final Set<ServiceConnection> CONNECTED = Collections.newSetFromMap(new WeakHashMap<>());

	@Override
	@Implementation
	protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
		return CONNECTED.add(conn) ? super.bindService(service, conn, flags) : true;
	}
}
