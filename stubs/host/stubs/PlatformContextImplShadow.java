package stubs;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric shadow that checks service intents as the platform does: an implicit intent (no
 * component, no package) is refused only for apps that target Lollipop (21) or later; below that
 * the platform logs a warning and goes on. Robolectric's own shadow refuses it for every target.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class PlatformContextImplShadow extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (service.getComponent() == null && service.getPackage() == null
                && RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
            return;
        }
        super.validateServiceIntent(service);
    }
}
