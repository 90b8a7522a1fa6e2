package rs.core;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import android.content.Intent;

/**
 * The platform's rule for service intents before Android 5: an app that targets an older SDK may
 * bind an implicit intent (Robolectric refuses every implicit one).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class Pre21ContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		if (getApplicationContext().getApplicationInfo().targetSdkVersion >= 21)
			super.validateServiceIntent(service);
	}

	private android.content.Context getApplicationContext() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}
}
