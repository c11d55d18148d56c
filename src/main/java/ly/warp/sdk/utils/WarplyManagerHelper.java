package ly.warp.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.Warply;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.models.MerchantList;
import ly.warp.sdk.io.models.UnifiedCoupon;

/**
 * Holds what the SDK's calls fetched, for the screens and the host to read, and what only the
 * host can give.
 */
public class WarplyManagerHelper {

    /** Steps and meters the step service counted since the web page last received them. */
    public static int mStepsWebview = 0;
    /**
     * Example: 8 steps leave mMetersWebview at 6.0.
     */
    public static double mMetersWebview = 0;

    /**
     * Each field is null until its setter runs; getters hand out the stored object itself, so
     * changes made through it are seen by every reader.
     */
    private static Consumer mConsumer;
    private static MerchantList mMerchantList;
    private static ArrayList<Campaign> mCampaignList;
    private static ArrayList<Campaign> mCarouselList;
    private static CouponsetsList mCouponsetsDeals;
    private static ArrayList<UnifiedCoupon> mMarketCoupons;
    private static ArrayList<UnifiedCoupon> mMarketCouponsList;
    private static CouponList mCouponList;
    private static ArrayList<Coupon> mActiveDFYCoupons;
    /**
     * Starts as "" so a read before the host fetches its vouchers means not fetched yet, not
     * false.
     */
    private static String mShowVouchersBanner = "";

    public static Consumer getConsumer() {
        return mConsumer;
    }

    /**
     * The consumer handlers call this on every successful fetch, null results included.
     */
    public static void setConsumerInternal(Consumer consumer) {
        mConsumer = consumer;
    }

    public static MerchantList getMerchantList() {
        return mMerchantList;
    }

    public static void setMerchantList(MerchantList merchantList) {
        mMerchantList = merchantList;
    }

    public static ArrayList<Campaign> getCampaignList() {
        return mCampaignList;
    }

    public static void setCampaignList(ArrayList<Campaign> campaignList) {
        mCampaignList = campaignList;
    }

    public static ArrayList<Campaign> getCarouselList() {
        return mCarouselList;
    }

    public static void setCarouselList(ArrayList<Campaign> carouselList) {
        mCarouselList = carouselList;
    }

    public static CouponsetsList getCouponsetsDeals() {
        return mCouponsetsDeals;
    }

    public static void setCouponsetsDeals(CouponsetsList couponsets) {
        mCouponsetsDeals = couponsets;
    }

    /** Every unified coupon of the last fetch. */
    public static ArrayList<UnifiedCoupon> getMarketCoupons() {
        return mMarketCoupons;
    }

    public static void setMarketCoupons(ArrayList<UnifiedCoupon> coupons) {
        mMarketCoupons = coupons;
    }

    /** The active unified coupons of the last fetch. */
    public static ArrayList<UnifiedCoupon> getMarketCouponsList() {
        return mMarketCouponsList;
    }

    public static void setMarketCouponsList(ArrayList<UnifiedCoupon> coupons) {
        mMarketCouponsList = coupons;
    }

    public static CouponList getCouponList() {
        return mCouponList;
    }

    public static void setCouponList(CouponList couponList) {
        mCouponList = couponList;
    }

    /** The host's active deals-for-you coupons. */
    public static ArrayList<Coupon> getActiveDFYCoupons() {
        return mActiveDFYCoupons;
    }

    public static void setActiveDFYCoupons(ArrayList<Coupon> coupons) {
        mActiveDFYCoupons = coupons;
    }

    /**
     * The host's vouchers banner flag: "" before the host has fetched its vouchers, "null" when
     * it has no value, "true" or "false".
     */
    public static String getShowVouchersBanner() {
        return mShowVouchersBanner;
    }

    public static void setShowVouchersBanner(String showVouchersBanner) {
        mShowVouchersBanner = showVouchersBanner;
    }

    /**
     * Resets to the not-fetched state, not to "false".
     */
    public static void clearShowVouchersBanner() {
        mShowVouchersBanner = "";
    }

    public static String getUserTag(Context context) {
        return WarpUtils.getUserTag(context);
    }

    /**
     * Whether there is a connection. Unless only checking, it also tells the user when there is
     * none.
     */
    public static boolean noInternetDialog(Context context, boolean checkOnly) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no network at all; a network that is still connecting counts as no
        // connection.
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        // checkOnly lets callers test without a dialog; showing the dialog needs a context that
        // can show windows, such as an activity.
        if (!connected && !checkOnly) {
            noInternetDialog(context);
        }
        return connected;
    }

    /** Tells the user that there is no connection. */
    public static void noInternetDialog(Context context) {
        // The button only dismisses; nothing is retried.
        new AlertDialog.Builder(context)
                .setTitle(R.string.cos_dlg_no_internet_title)
                .setMessage(R.string.cos_dlg_no_internet)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * The page of the questionnaire campaign in the stored campaign list, or "" when there is
     * none.
     */
    public static String openQuestionnaire() {
        // Before the first campaign fetch has stored a list, the answer is "".
        if (mCampaignList != null) {
            // The first questionnaire in list order wins, and the stored list is sorted by sorting
            // value.
            for (Campaign campaign : mCampaignList) {
                // The constant goes first so a campaign with a null offer category is skipped
                // rather than throwing.
                if ("questionnaire".equals(campaign.getOfferCategory())) {
                    // Example: base URL B and session S give B/api/session/S.
                    return WarplyProperty.getBaseUrl(Warply.getWarplyContext()) + "/api/session/" + campaign.getSessionUUID();
                }
            }
        }
        return "";
    }
}
