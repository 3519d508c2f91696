/*
 * Sends every Activity's showDialog, removeDialog and dismissDialog to the real Activity code
 * instead of ShadowActivity's versions, so managed dialogs behave in tests as on a device.
 */
package com.brameto.lagutasyarosmalaoffline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * The device's managed dialogs (Activity.showDialog/dismissDialog/removeDialog run as Android
 * runs them): Robolectric's removeDialog does not dismiss, and its showDialog prepares a dialog
 * only when it creates it. Set for all tests in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * Robolectric injects the activity being shadowed, and every reflector call below runs on that
     * instance.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Framework.class, activity).removeDialog(id);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Framework.class, activity).dismissDialog(id);
    }

    /**
     * direct = true makes the reflector run the Activity method body itself and skip this shadow;
     * without it each override would call back into itself and never end.
     */
    @ForType(value = Activity.class, direct = true)
    interface Framework {
        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }
}
