package com.evtavel.family.shopping;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric lacks: its Activity.createPendingResult returns null. Here it
 * returns a broadcast PendingIntent whose receiver hands the service's reply to onActivityResult,
 * as Android does. Registered for all tests in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowPendingResultActivity extends ShadowActivity {

    private static final AtomicInteger pendingResults = new AtomicInteger();
    @RealObject
    private Activity activity;

    @Implementation
    protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
        // One action, and so one receiver, for each PendingIntent made.
        String action = "pending-result-" + pendingResults.incrementAndGet();
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
                        ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                        ReflectionHelpers.ClassParameter.from(int.class, getResultCode()),
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        return PendingIntent.getBroadcast(activity, requestCode, new Intent(action),
                PendingIntent.FLAG_MUTABLE);
    }
}
