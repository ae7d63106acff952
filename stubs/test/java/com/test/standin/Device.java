/*
 * Device stand-in (test class path only): readies Robolectric as the phone would be, and does the
 * window system's and the system's parts that Robolectric leaves out. The start and the tests use it.
 */
package com.test.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valvirio.million.billing.Consts;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Device {
    /** the push service's package, which a phone with Google services has */
    public static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
    /** every media source plays for a minute */
    public static final int MEDIA_DURATION_MS = 60000;

    private static int lastStartId = 0;
    /** the stand-in market that the last ready() bound */
    public static StandInMarket market;

    private Device() {
    }

    /**
     * External storage mounted, every media source playable, data that is no image decoded to
     * null, the stand-in market bound for the billing BIND intent, and the push service's package
     * installed.
     */
    public static StandInMarket ready() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));

        Application application = RuntimeEnvironment.getApplication();
        market = new StandInMarket(application);
        Intent bind = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE_NAME);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(Consts.MARKET_PACKAGE_NAME, StandInMarket.class.getName()), market);

        PackageInfo pushService = new PackageInfo();
        pushService.packageName = PUSH_SERVICE_PACKAGE;
        pushService.applicationInfo = new ApplicationInfo();
        pushService.applicationInfo.packageName = PUSH_SERVICE_PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(pushService);
        return market;
    }

    /** Hands a created view its surface, as the window system would: created, then changed at the display's size. */
    public static void handSurface(SurfaceView view) {
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
        }
    }

    /** Creates and starts each of the app's services that was asked to start, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // Intents aimed at other packages, or with no component, are dropped here; on a phone
            // the system would deliver them, such as a registration request to the push service.
            if (component == null || !component.getPackageName().equals(application.getPackageName())) {
                continue;
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            // Each start builds a new service instance, where the system reuses a running service
            // and calls only onStartCommand.
            Robolectric.buildService(type, intent).create().startCommand(0, ++lastStartId);
        }
    }
}
