package stubs;

import android.app.IntentService;
import android.app.Notification;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIntentService;

/**
 * Robolectric shadow that does what the platform does for startForeground in an IntentService
 * such as SettingsParserService: id 0 puts nothing in the foreground and throws nothing
 * (Robolectric's own shadow throws for the (0, null) that the app passes). Other ids keep
 * Robolectric's behaviour.
 */
@Implements(IntentService.class)
public class PlatformIntentServiceShadow extends ShadowIntentService {

    @Implementation
    @Override
    protected void startForeground(int id, Notification notification) throws Exception {
        if (id != 0) {
            super.startForeground(id, notification);
        }
    }
}
