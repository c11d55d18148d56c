/*
 * Prepares each Robolectric test so that the SDK talks to a LoyaltyServerStub as if a host app had
 * started it, and gives tests a way to wait for the SDK's asynchronous answers. start must run
 * first in a test: it writes the manifest settings, initializes the SDK and stores the tokens that
 * later calls read. await then pumps the main looper, where WarplyManager posts every receiver
 * call.
 */
package ly.warp.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.function.BooleanSupplier;

import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.stubs.LoyaltyServerStub;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.WarplyProperty;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the host app's start for the tests, against the loyalty server's stand-in. */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Starts the stand-in with its default data, declares the host's settings, initializes the
     * SDK and WorkManager, stores the signed-in user's tokens and empties the SDK's caches.
     */
    public static LoyaltyServerStub start() throws Exception {
        LoyaltyServerStub stub = LoyaltyServerStub.start();
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's mutable package info is edited in place. Its metaData can be null, so a
        // Bundle is created before the four settings are written.
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        // All four settings come from the stub, so requests go to its URL and are signed with its
        // key. They are written before Warply.init runs.
        info.metaData.putString(WarplyProperty.BASE_URL, stub.url());
        info.metaData.putString(WarplyProperty.APP_UUID, stub.appUuid());
        info.metaData.putString(WarplyProperty.WEB_ID, stub.webId());
        info.metaData.putString(WarplyProperty.SIGNATURE_KEY, stub.signatureKey());
        // Runs the androidx.startup initializers, as an app start would.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // WorkManager keeps the first test's application: each test gets its own, in this process.
        Configuration configuration = new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        Warply.init(app);
        // Tokens are saved after init, so bearer() reads the stub's access token on the first user
        // call.
        WarplyDBHelper.getInstance(app).saveAuthAccess(stub.accessToken(), stub.refreshToken());
        // WarplyManagerHelper's caches are static and outlive a test, so each is reset to null or
        // zero here. A new cache needs a reset line here too, or a test can see the previous
        // test's data.
        WarplyManagerHelper.setConsumerInternal(null);
        WarplyManagerHelper.setMerchantList(null);
        WarplyManagerHelper.setCampaignList(null);
        WarplyManagerHelper.setCarouselList(null);
        WarplyManagerHelper.setCouponsetsDeals(null);
        WarplyManagerHelper.setMarketCoupons(null);
        WarplyManagerHelper.setMarketCouponsList(null);
        WarplyManagerHelper.setCouponList(null);
        WarplyManagerHelper.setActiveDFYCoupons(null);
        WarplyManagerHelper.clearShowVouchersBanner();
        WarplyManagerHelper.mStepsWebview = 0;
        WarplyManagerHelper.mMetersWebview = 0;
        return stub;
    }

    /** Runs the main looper until the condition holds; fails the test after 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each pass idles the main looper, running any receiver calls that deliver has posted,
            // and then checks the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met on the last pass
            // still passes. fail throws, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("Condition not met within 10 s");
            }
            try {
                // The short sleep gives OkHttp's threads time to finish their requests between
                // passes; an interrupt fails the test.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
