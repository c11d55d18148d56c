/*
 * Robolectric tests for five coupon screens the wallet opens, each reading the coupon data that
 * real WarplyManager calls stored in WarplyManagerHelper from a stub server. setUp starts the
 * stub, runs the user and market coupon fetches with callbacks that ignore the result, and waits
 * until both stores are filled. Each test then builds one screen through shown(), which returns
 * its title followed by a "title | info" line for each row, and compares this with the stub's
 * fixed coupons.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ly.warp.sdk.R;
import ly.warp.sdk.TestHost;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.stubs.LoyaltyServerStub;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The five screens the wallet opens, each over what the coupon calls stored. */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {

    private LoyaltyServerStub stub;

    @Before
    public void setUp() throws Exception {
        stub = TestHost.start();
        WarplyManager.getUserCoupons(new WarplyUserCouponsRequest(), ignore());
        WarplyManager.getMarketCoupons(ignore());
        // The screens read these stores when they are set up, so both must be filled before any
        // test builds one.
        TestHost.await(() -> WarplyManagerHelper.getCouponList() != null && WarplyManagerHelper.getMarketCoupons() != null);
    }

    /** A receiver whose result the test reads from WarplyManagerHelper. */
    private static <T> CallbackReceiver<T> ignore() {
        return new CallbackReceiver<T>() {
            @Override
            public void onSuccess(T result) {
            }

            @Override
            public void onFailure(int errorCode) {
            }
        };
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** The screen's title, then each row it shows. */
    private static List<String> shown(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // setup() lays the list out, so its attached children are the rows rendered on screen.
        RecyclerView list = activity.findViewById(R.id.rv_coupons);
        List<String> rows = new ArrayList<>();
        rows.add(((TextView) activity.findViewById(R.id.tv_coupons_title)).getText().toString());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_coupon_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tv_coupon_info)).getText());
        }
        // Every adapter item must have a laid-out row, plus one for the title, so an item that was
        // not rendered fails here and is not just missing from the list.
        assertEquals(list.getAdapter().getItemCount() + 1, rows.size());
        return rows;
    }

    @Test
    public void activeCouponsListsTheActiveOnes() {
        assertEquals(Arrays.asList("Ενεργά κουπόνια",
                "Δωρεάν καφές | Κωδικός: A100 · Λήγει: 01/03/2030",
                "Έκπτωση 10% | Κωδικός: A200 · Λήγει: 15/01/2030"), shown(ActiveCouponsActivity.class));
    }

    @Test
    public void analysisListsTheCouponsNoLongerActive() {
        assertEquals(Arrays.asList("Κουπόνια που εξαργυρώθηκαν ή έληξαν",
                "Δωρεάν καφές | Κωδικός: A300 · Λήγει: 01/01/2029"), shown(LoyaltyAnalysisActivity.class));
    }

    @Test
    public void historyListsEveryCoupon() {
        // The title plus three rows: the user's three coupons A100, A200 and A300, active or not.
        assertEquals(4, shown(LoyaltyHistoryActivity.class).size());
    }

    @Test
    public void activeUnifiedCouponsListsTheActiveOnesAndGoesBack() {
        assertEquals(Arrays.asList("Ενεργά κουπόνια αγορών",
                "Κωδικός: U100 | Τελική τιμή: 4.50 €",
                "Κωδικός: U200 | Τελική τιμή: 12.00 €"), shown(ActiveUnifiedCouponsActivity.class));

        // A fresh instance is built for the back arrow, which finishes the screen after the looper
        // is idled.
        Activity screen = Robolectric.buildActivity(ActiveUnifiedCouponsActivity.class).setup().get();
        screen.findViewById(R.id.iv_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void marketAnalysisListsEveryUnifiedCoupon() {
        List<String> rows = shown(LoyaltyMarketAnalysisActivity.class);
        assertEquals("Όλα τα κουπόνια αγορών", rows.get(0));
        // Index 0 is the title and index 3 the third row; only these two are checked here.
        assertEquals("Κωδικός: U300 | Τελική τιμή: 3.00 €", rows.get(3));
    }
}
