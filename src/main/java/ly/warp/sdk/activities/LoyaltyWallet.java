/*
 * Runs the loyalty wallet screen: the user's profile, count badges for the three coupon lists held
 * by WarplyManagerHelper, and a vouchers area whose state comes from a string flag. onCreate only
 * looks up views. Each onResume resets the tap guards, starts a seconds counter and calls
 * initViews, which fills the badges and profile and then calls checkForEmpty to choose which
 * sections show. Most taps log a tracker event, post an analytics model on the EventBus and then
 * open another activity or post a request model. Bus events received between onStart and onDestroy
 * refresh the badges and visibility on the UI thread, and onPause reports the counted seconds.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.ActiveDFYCouponEventModel;
import ly.warp.sdk.io.models.LoyaltySDKFirebaseEventModel;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.io.models.VouchersActivityEventModel;
import ly.warp.sdk.io.models.WarplyDealsAnalysisEventModel;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.views.adapters.ActiveCouponAdapter;
import ly.warp.sdk.views.adapters.MarketCouponAdapter;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.apmem.tools.layouts.FlowLayout;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Listens to its own views' clicks and to the wallet scroll view's scroll changes. All the
 * listeners are attached in initViews, not in onCreate.
 */
public class LoyaltyWallet extends Activity implements View.OnClickListener, View.OnScrollChangeListener {

    private LinearLayout mLlQuestionnaire, mLlUserBadge, mLlEmptyWallet, mLlDeals, mLlGifts, mLlMarketView, mLlHistory, mLlBannerInfo;
    private LinearLayout mLlVouchers, mLlVouchersSpinner, mLlVouchersDisabled;
    private ConstraintLayout mClDealsBanner, mClGiftsBanner;
    private FlowLayout mLlActiveCodesView;
    private float couponDfyValue = 0, mFavValue = 0;
    private ImageView mIvBack, mIvDealsLogo, mIvProfilePhoto, mIvExpArrow;
    private TextView mTvDealsCountBadge, mTvDealsValue, mTvDealsValueAll, mTvUnifiedCountBadge, mTvGiftsCountBadge, mTvActiveCode, mTvActiveDate,
            mTvActiveTitle, mTvActiveCouponsHeader, mTvMarketValue, mTvMarketAll, mTvFavValue, mTvFavValueAll, mTvUsername, mTvUserBadge,
            mTvGiftsValue, mTvGiftsValueAll;
    private ConstraintLayout mClDealsView, mClToolbar, mClMarket;
    private RecyclerView mRecyclerCoupons, mRvMarketCoupons;
    private ActiveCouponAdapter mAdapterCoupons;
    /**
     * Both dialogs are kept so that initViews can tell whether the non-telco dialog is already up,
     * and so that onDestroy can dismiss either one.
     */
    private AlertDialog mAlertDialogNonTelco, mAlertDialogVouchersService;
    private ScrollView mScActiveCodes;
    private NestedScrollView mSvLoyaltyWallet;
    /**
     * mSecondsHandler is created in onCreate and drives the per-second tick. mTimer counts those
     * ticks and is read once in onPause.
     */
    private Handler mSecondsHandler;
    private int mTimer = 0;
    private ArrayList<UnifiedCoupon> mUnifiedCoupons = new ArrayList<>();
    private float countValue = 0;
    private MarketCouponAdapter mAdapterMarketCoupons;
    private ExpandableLayout mElGifts;
    /**
     * Starts true, so taps on cl_exp do nothing to the expandable layout while it stays true.
     */
    private boolean mIsStayCollapsed = true;
    private CardView mClExp;
    private CardView mCvVouchers, mCvVouchersDisabled;
    /**
     * One-shot guards for taps that navigate or post events: once a flag is set, repeated taps do
     * nothing until onResume clears it. This stops a double tap from opening the same screen
     * twice.
     */
    private boolean mDfyPressed = false, mDealsBannerPressed = false, mQuestionnairePressed = false, mHistoryPressed = false, mHistoryMarketPressed = false;
    private boolean mUnifiedPressed = false, mCouponPressed = false, mHistoryBadgePressed = false;
    private boolean mUnifiedCountPressed = false, mGiftsCountPressed = false;
    private RelativeLayout mRlDeals, mRlUnified, mRlGifts;
    private View mSeparator, mSeparatorDisabled;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout being set first, and each lookup returns
        // null if the id is not in it.
        setContentView(R.layout.activity_loyalty_wallet);
        mSecondsHandler = new Handler();

        mIvBack = findViewById(R.id.iv_back);
        mTvUsername = findViewById(R.id.tv_profile_name);

        mLlQuestionnaire = findViewById(R.id.ll_user_questionnaire);
        mLlUserBadge = findViewById(R.id.ll_user_badge);
        mTvUserBadge = findViewById(R.id.tv_type);

        mTvGiftsValue = findViewById(R.id.tv_gifts_value);
        mTvGiftsValueAll = findViewById(R.id.tv_gifts_value_all);

        mClDealsBanner = findViewById(R.id.cl_deals_win_inner_cos);
        mClGiftsBanner = findViewById(R.id.cl_deals_win_inner);
        mTvDealsValue = findViewById(R.id.tv_deals_value);
        mTvDealsValueAll = findViewById(R.id.tv_deals_value_all);
        mTvActiveCode = findViewById(R.id.tv_active_deals_text);
        mTvActiveDate = findViewById(R.id.tv_active_deals_date_text);
        mIvDealsLogo = findViewById(R.id.dfy_logo);

        mClDealsView = findViewById(R.id.cl_mygifts);
        mLlDeals = findViewById(R.id.ll_mygifts);
        mIvProfilePhoto = findViewById(R.id.iv_profile_photo);
        mTvActiveTitle = findViewById(R.id.tv_active_gifts);
        mTvActiveCouponsHeader = findViewById(R.id.tv_active_coupons_header);
        mLlEmptyWallet = findViewById(R.id.ll_empty_wallet);
        mLlActiveCodesView = findViewById(R.id.ll_active_deals_codes_view);
        mScActiveCodes = findViewById(R.id.sv_active_deals_codes_view);
        mSvLoyaltyWallet = findViewById(R.id.sv_loyalty_wallet);
        mClToolbar = findViewById(R.id.cl_loyalty_wallet_header);
        mLlGifts = findViewById(R.id.ll_gifts_view);
        mLlMarketView = findViewById(R.id.ll_market_view);

        mRvMarketCoupons = findViewById(R.id.rv_market_coupons);
        // The list sits inside the NestedScrollView, so its own nested scrolling is switched off
        // and the outer view does all the scrolling.
        mRvMarketCoupons.setNestedScrollingEnabled(false);
        mRvMarketCoupons.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        mElGifts = findViewById(R.id.el_exp); //show/hide
        mClExp = findViewById(R.id.cl_exp);
        mIvExpArrow = findViewById(R.id.iv_exp_arrow);
        mTvMarketValue = findViewById(R.id.tv_market_value);
        mTvMarketAll = findViewById(R.id.tv_market_value_all);
        mClMarket = findViewById(R.id.cl_market_inner);
        mTvFavValue = findViewById(R.id.tv_exp_value);
        mTvFavValueAll = findViewById(R.id.tv_exp_value_all);
        mLlHistory = findViewById(R.id.ll_loyalty_history);
        mTvDealsCountBadge = findViewById(R.id.tv_deals_count);
        mTvUnifiedCountBadge = findViewById(R.id.tv_sm_count);
        mTvGiftsCountBadge = findViewById(R.id.tv_gifts_count);

        mLlBannerInfo = findViewById(R.id.ll_banner_info_new);

        mRlDeals = findViewById(R.id.rv_deals_count);
        mRlUnified = findViewById(R.id.rv_sm_count);
        mRlGifts = findViewById(R.id.rv_gifts_count);
        mRecyclerCoupons = findViewById(R.id.rv_active_coupons);

        mCvVouchers = findViewById(R.id.cv_vouchers);
        mCvVouchersDisabled = findViewById(R.id.cv_vouchers_disabled);
        mLlVouchers = findViewById(R.id.ll_vouchers);
        mLlVouchersDisabled = findViewById(R.id.ll_vouchers_disabled);
        mLlVouchersSpinner = findViewById(R.id.ll_vouchers_spinner);
        mSeparator = findViewById(R.id.v_separator_vouchers);
        mSeparatorDisabled = findViewById(R.id.v_separator_vouchers_disabled);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again each time the screen comes back into view. The isRegistered check
        // stops a second register call for the same subscriber, because the matching unregister
        // happens only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called before the dialogs are dismissed and the bus is unregistered.
        WarplyManagerHelper.clearShowVouchersBanner();
        // A dialog still showing goes with the screen, so its window does not leak.
        if (mAlertDialogNonTelco != null) {
            mAlertDialogNonTelco.dismiss();
        }
        if (mAlertDialogVouchersService != null) {
            mAlertDialogVouchersService.dismiss();
        }
        // Unregistering here rather than in onStop means bus events still reach the subscriber,
        // and update views, while the screen is stopped behind another activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //log gtm event
        WarplyAnalyticsManager.logTrackersEvent(this, "screen", "LoyaltyWalletScreen");
        // The counter restarts from zero on each resume, so each pause reports only the time since
        // the last resume.
        mTimer = 0;
        // The first run happens almost at once and each run schedules itself a second later, so
        // mTimer counts started seconds. For example, a 2.5 s visit runs at about 0, 1 and 2 s and
        // reports 3. The chain stops only when onPause removes the handler's callbacks.
        mSecondsHandler.post(new Runnable() {
            @Override
            public void run() {
                mTimer++;
                mSecondsHandler.postDelayed(this, 1000);
            }
        });
        // Clearing the guards here re-enables every guarded tap once the user comes back from the
        // screen it opened.
        mDfyPressed = false;
        mDealsBannerPressed = false;
        mQuestionnairePressed = false;
        mHistoryPressed = false;
        mHistoryMarketPressed = false;
        mUnifiedPressed = false;
        mCouponPressed = false;
        mHistoryBadgePressed = false;
        mGiftsCountPressed = false;
        mUnifiedCountPressed = false;
        // Runs on every resume, not only the first, so badges, profile and voucher state pick up
        // changes made on other screens.
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSecondsHandler != null) {
            // Passing null removes every pending callback and message on this handler, which ends
            // the self-rescheduling tick before the seconds are read.
            mSecondsHandler.removeCallbacksAndMessages(null);
            LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
            analyticsEvent.setEventName("time_spent_on_loyalty_sdk");
            analyticsEvent.setParameter("name", "MyRewards");
            // The seconds travel as a string parameter on a LoyaltySDKFirebaseEventModel wrapped
            // in a WarplyEventBusManager. This screen only posts it; it is handled by whatever
            // subscribes to the bus.
            analyticsEvent.setParameter("seconds", String.valueOf(mTimer));
            EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
        }
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id. Two ids share a branch in three places (questionnaire/badge,
        // the two voucher cards, cl_mygifts/rv_deals_count). Ids with no branch are ignored.
        if (v.getId() == R.id.iv_back) {
            onBackPressed();
        } else if (v.getId() == R.id.ll_user_questionnaire || v.getId() == R.id.ll_user_badge) {
            // The questionnaire opens only when noInternetDialog(this, true) returns true.
            // Otherwise the single-argument overload is called instead, and the guard flag stays
            // clear so a later tap can try again.
            if (WarplyManagerHelper.noInternetDialog(this, true)) {
                //log gtm event
                if (!mQuestionnairePressed) {
                    mQuestionnairePressed = true;
                    WarplyAnalyticsManager.logTrackersEvent(this, "click", "LoyaltyWalletScreen" + ":" + "Questionnaire");
                    // Request code 1000 is the value onActivityResult checks before it refreshes
                    // the badge or questionnaire row.
                    startActivityForResult(WarpViewActivity.createIntentFromURL(this, WarplyManagerHelper.openQuestionnaire()), 1000);
                }
            } else {
                WarplyManagerHelper.noInternetDialog(this);
            }
        } else if (v.getId() == R.id.cl_deals_win_inner_cos) {
            // This branch starts no activity itself. It logs the tap, then posts a
            // WarplyDealsAnalysisEventModel marked pressed and an analytics event, in that order.
            if (!mDealsBannerPressed) {
                mDealsBannerPressed = true;
                //log gtm event
                WarplyAnalyticsManager.logTrackersEvent(this, "click", "LoyaltyWalletScreen" + ":" + "DealsBanner");
                WarplyDealsAnalysisEventModel warplyDealsAnalysisEventModel = new WarplyDealsAnalysisEventModel();
                warplyDealsAnalysisEventModel.setPressed(true);
                EventBus.getDefault().post(new WarplyEventBusManager(warplyDealsAnalysisEventModel));
                //deal for you badge pressed, firebase event
                LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                analyticsEvent.setEventName("did_tap_deals_for_you_badge");
                analyticsEvent.setParameter("screen", "Loyalty Wallet");
                EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
            }
        } else if (v.getId() == R.id.rv_sm_count) {
            // The market badge, the gifts badge, the loyalty banner, the market banner and the
            // history row all follow the same order: a tracker log, then a bus analytics event,
            // then startActivity. Each is guarded by its own flag.
            if (!mUnifiedCountPressed) {
                mUnifiedCountPressed = true;
                //log gtm event
                WarplyAnalyticsManager.logTrackersEvent(this, "click", "LoyaltyWalletScreen" + ":" + "ActiveMarketBanner");
                //active market badge pressed, firebase event
                LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                analyticsEvent.setEventName("did_tap_market_active_badge");
                analyticsEvent.setParameter("screen", "Loyalty Wallet");
                EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
                Intent intent = new Intent(this, ActiveUnifiedCouponsActivity.class);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.rv_gifts_count) {
            if (!mGiftsCountPressed) {
                mGiftsCountPressed = true;
                //log gtm event
                WarplyAnalyticsManager.logTrackersEvent(this, "click", "LoyaltyWalletScreen" + ":" + "ActiveLoyaltyBanner");
                //active gifts badge pressed, firebase event
                LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                analyticsEvent.setEventName("did_tap_gifts_for_you_active_badge");
                analyticsEvent.setParameter("screen", "Loyalty Wallet");
                EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
                Intent intent = new Intent(this, ActiveCouponsActivity.class);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.cl_deals_win_inner) {
            if (!mHistoryPressed) {
                mHistoryPressed = true;
                //log gtm event
                WarplyAnalyticsManager.logTrackersEvent(this, "click", "LoyaltyWalletScreen" + ":" + "LoyaltyBanner");
                //gifts for you badge pressed, firebase event
                LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                analyticsEvent.setEventName("did_tap_gifts_for_you_badge");
                analyticsEvent.setParameter("screen", "Loyalty Wallet");
                EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
                Intent intent = new Intent(this, LoyaltyAnalysisActivity.class);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.cl_exp) {
            // The arrow is chosen from isExpanded() read right after toggle(true), so up and down
            // follow the layout's state after the toggle.
            if (!mIsStayCollapsed) {
                //hide/show expandable layout
                mElGifts.toggle(true);
                if (mElGifts.isExpanded()) {
                    mIvExpArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_up_dark_new));
                } else {
                    mIvExpArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_down_dark_new));
                }
            }
        } else if (v.getId() == R.id.cl_market_inner) {
            if (!mHistoryMarketPressed) {
                mHistoryMarketPressed = true;
                //log gtm event
                WarplyAnalyticsManager.logTrackersEvent(this, "click", "LoyaltyWalletScreen" + ":" + "MarketBanner");
                //market badge pressed, firebase event
                LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                analyticsEvent.setEventName("did_tap_market_badge");
                analyticsEvent.setParameter("screen", "Loyalty Wallet");
                EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
                Intent intent = new Intent(this, LoyaltyMarketAnalysisActivity.class);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.ll_loyalty_history) {
            if (!mHistoryBadgePressed) {
                mHistoryBadgePressed = true;
                //log gtm event
                WarplyAnalyticsManager.logTrackersEvent(this, "click", "LoyaltyWalletScreen" + ":" + "LoyaltyHistoryBadge");
                //loyalty history badge pressed, firebase event
                LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                analyticsEvent.setEventName("did_tap_history_badge");
                analyticsEvent.setParameter("screen", "Loyalty Wallet");
                EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
                Intent intent = new Intent(this, LoyaltyHistoryActivity.class);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.cv_vouchers || v.getId() == R.id.cv_vouchers_disabled) {
            //log gtm event
            WarplyAnalyticsManager.logTrackersEvent(this, "click", "LoyaltyWalletScreen" + ":" + "VouchersBadge");
            //normal exchange vouchers pressed, firebase event
            LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
            analyticsEvent.setEventName("did_tap_vouchers_badge");
            analyticsEvent.setParameter("screen", "Loyalty Wallet");
            EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
            VouchersActivityEventModel vouchersActivityEventModel = new VouchersActivityEventModel();
            EventBus.getDefault().post(new WarplyEventBusManager(vouchersActivityEventModel));
        } else if (v.getId() == R.id.cl_mygifts || v.getId() == R.id.rv_deals_count) {
            // The deals area and its count badge share one guard. A tap on either blocks both
            // until the next resume, and it posts an ActiveDFYCouponEventModel marked pressed
            // instead of opening a screen.
            if (!mDfyPressed) {
                mDfyPressed = true;
                //log gtm event
                WarplyAnalyticsManager.logTrackersEvent(this, "click", "LoyaltyWalletScreen" + ":" + "ActiveDealsBanner");
                //deal for you active deal badge pressed, firebase event
                LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                analyticsEvent.setEventName("did_tap_deals_for_you_active_badge");
                analyticsEvent.setParameter("screen", "Loyalty Wallet");
                EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
                ActiveDFYCouponEventModel activeCouponEventModel = new ActiveDFYCouponEventModel();
                activeCouponEventModel.setPressed(true);
                EventBus.getDefault().post(new WarplyEventBusManager(activeCouponEventModel));
            }
        }
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Any movement in either direction raises the toolbar to elevation 14. The zero check runs
        // last and wins, so a scroll from 30 back to 0 first sets 14 and then 0, leaving the
        // toolbar flat at the top.
        if (scrollY > oldScrollY) {
            mClToolbar.setElevation(14);
        }
        if (scrollY < oldScrollY) {
            mClToolbar.setElevation(14);
        }
        if (scrollY == 0) {
            mClToolbar.setElevation(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the questionnaire request updates the row. A cancelled return
        // leaves the current badge or questionnaire row as it is.
        if (requestCode == 1000 && (resultCode == Activity.RESULT_OK)) {
            // A non-empty user tag replaces the questionnaire prompt with the tag badge. An empty
            // or null tag brings the prompt back. initViews applies the same rule on resume.
            if (!TextUtils.isEmpty(WarplyManagerHelper.getUserTag(this))) {
                mTvUserBadge.setText(WarplyManagerHelper.getUserTag(this));
                mLlQuestionnaire.setVisibility(View.GONE);
                mLlUserBadge.setVisibility(View.VISIBLE);
            } else {
                mLlUserBadge.setVisibility(View.GONE);
                mLlQuestionnaire.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Without a thread mode, EventBus calls this on the thread that posted the event, so every
     * view change below is passed to runOnUiThread.
     */
    @Subscribe
    public void onMessageEvent(WarplyEventBusManager event) {
        // The checks run in a fixed order and only the first non-null model in the event is
        // handled. For example, an event that carries both a fetched-vouchers model and a
        // coupons-added model only triggers checkForEmpty, and the gifts badge is not updated.
        if (event.getVouchersServiceUnavailableEventModel() != null) {
            runOnUiThread(this::vouchersServiceUnavailableDialog);
        } else if (event.getVouchersFetched() != null) {
            runOnUiThread(this::checkForEmpty);
        } else if (event.getUnifiedCouponsAdded() != null) {
            runOnUiThread(() -> {
                // A null or empty market list shows "0", and any other list shows its size. The
                // gifts branch below applies the same rule to the coupon list.
                if (WarplyManagerHelper.getMarketCouponsList() != null && WarplyManagerHelper.getMarketCouponsList().size() > 0) {
                    mTvUnifiedCountBadge.setText(String.valueOf(WarplyManagerHelper.getMarketCouponsList().size()));
                } else {
                    mTvUnifiedCountBadge.setText("0");
                }
                checkForEmpty();
            });
        } else if (event.getCouponsAdded() != null) {
            runOnUiThread(() -> {
                if (WarplyManagerHelper.getCouponList() != null && WarplyManagerHelper.getCouponList().size() > 0) {
                    mTvGiftsCountBadge.setText(String.valueOf(WarplyManagerHelper.getCouponList().size()));
                } else {
                    mTvGiftsCountBadge.setText("0");
                }
                checkForEmpty();
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPumpContextWrapper sends this activity's view
        // inflation through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void initViews() {
        // The non-telco dialog can be dismissed only through its button, which leaves the screen.
        // Because this runs on every resume, the dialog comes back whenever the screen returns,
        // unless it is still showing.
        if (WarpUtils.getUserNonTelco(this) && (mAlertDialogNonTelco == null || !mAlertDialogNonTelco.isShowing())) {
            nonTelcoDialog();
        }
        if (WarplyManagerHelper.getMarketCouponsList() != null && WarplyManagerHelper.getMarketCouponsList().size() > 0) {
            mTvUnifiedCountBadge.setText(String.valueOf(WarplyManagerHelper.getMarketCouponsList().size()));
        } else {
            mTvUnifiedCountBadge.setText("0");
        }
        if (WarplyManagerHelper.getCouponList() != null && WarplyManagerHelper.getCouponList().size() > 0) {
            mTvGiftsCountBadge.setText(String.valueOf(WarplyManagerHelper.getCouponList().size()));
        } else {
            mTvGiftsCountBadge.setText("0");
        }
        // Unlike the other two badges, the deals count checks only for null. An empty list shows
        // its size, which is also "0".
        if (WarplyManagerHelper.getActiveDFYCoupons() != null) {
            mTvDealsCountBadge.setText(String.valueOf(WarplyManagerHelper.getActiveDFYCoupons().size()));
        } else {
            mTvDealsCountBadge.setText("0");
        }
        // With no consumer, the name, photo and badge/questionnaire rows keep whatever they showed
        // before. Only the counts and voucher state are refreshed.
        if (WarplyManagerHelper.getConsumer() != null) {
            // The first and last names are filled into the format string from
            // cos_profile_loyalty_name in that order.
            mTvUsername.setText(String.format(getResources().getString(R.string.cos_profile_loyalty_name), WarplyManagerHelper.getConsumer().getFirstName(), WarplyManagerHelper.getConsumer().getLastName()));
            // The literal text "null" is treated like an empty URL, so the default photo is loaded
            // instead of a request for that text.
            if (!TextUtils.isEmpty(WarplyManagerHelper.getConsumer().getImageUrl()) && !WarplyManagerHelper.getConsumer().getImageUrl().equals("null")) {
                Glide.with(this)
                        .load(WarplyManagerHelper.getConsumer().getImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(mIvProfilePhoto);
            } else {
                Glide.with(this)
                        .load(R.drawable.ic_default_photo)
                        .into(mIvProfilePhoto);
            }
            if (!TextUtils.isEmpty(WarplyManagerHelper.getUserTag(this))) {
                mTvUserBadge.setText(WarplyManagerHelper.getUserTag(this));
                mLlQuestionnaire.setVisibility(View.GONE);
                mLlUserBadge.setVisibility(View.VISIBLE);
            } else {
                mLlUserBadge.setVisibility(View.GONE);
                mLlQuestionnaire.setVisibility(View.VISIBLE);
            }
        }
        // checkForEmpty runs after the badges are set. It decides visibility from the helper's
        // lists and banner flag, not from the badge text.
        checkForEmpty();
        // Listeners are set again on every resume. Setting the same listener on a view again
        // simply replaces the previous one.
        mIvBack.setOnClickListener(this);
        mLlQuestionnaire.setOnClickListener(this);
        mLlUserBadge.setOnClickListener(this);
        mClDealsBanner.setOnClickListener(this);
        mClGiftsBanner.setOnClickListener(this);
        mClDealsView.setOnClickListener(this);
        mSvLoyaltyWallet.setOnScrollChangeListener(this);
        mClExp.setOnClickListener(this);
        mClMarket.setOnClickListener(this);
        mLlHistory.setOnClickListener(this);
        mRlDeals.setOnClickListener(this);
        mRlUnified.setOnClickListener(this);
        mRlGifts.setOnClickListener(this);
        mCvVouchers.setOnClickListener(this);
        mCvVouchersDisabled.setOnClickListener(this);
    }

    private void nonTelcoDialog() {
        // No dialog is built once the activity is finishing, so none is shown over a window that
        // is going away.
        if (!isFinishing()) {
            mAlertDialogNonTelco = new AlertDialog.Builder(this)
                    .setTitle(R.string.cos_dlg_non_telco_title)
                    .setMessage(R.string.cos_dlg_non_telco)
                    .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                        dialog.dismiss();
                        onBackPressed();
                    }).setCancelable(false).show();
        }
    }

    private void vouchersServiceUnavailableDialog() {
        if (!isFinishing()) {
            // The spinner is hidden first so that the loading state does not stay under the
            // dialog. Each call builds a new dialog and overwrites the stored reference.
            mLlVouchersSpinner.setVisibility(View.GONE);
            mAlertDialogVouchersService = new AlertDialog.Builder(this)
                    .setTitle(R.string.cos_dlg_try_again)
                    .setMessage(R.string.cos_dlg_service_unavailable)
                    .setPositiveButton(R.string.cos_dlg_return, (dialog, which) -> {
                        dialog.dismiss();
                        onBackPressed();
                    }).setCancelable(false).show();
        }
    }

    private void checkForEmpty() {
        // The banner flag is a string with four handled states. Empty means not fetched yet,
        // "null" means no voucher data, and "true" and "false" are handled in the else branch. Any
        // other value matches neither inner check, so visibility stays unchanged.
        if (TextUtils.isEmpty(WarplyManagerHelper.getShowVouchersBanner()) || (!TextUtils.isEmpty(WarplyManagerHelper.getShowVouchersBanner()) && WarplyManagerHelper.getShowVouchersBanner().equals("null"))) {
            mLlVouchers.setVisibility(View.GONE);
            mSeparator.setVisibility(View.VISIBLE);
            // The spinner shows only for the empty, not-yet-fetched state. The "null" text hides
            // the voucher card and the spinner.
            mLlVouchersSpinner.setVisibility(TextUtils.isEmpty(WarplyManagerHelper.getShowVouchersBanner()) ? View.VISIBLE : View.GONE);
            // The wallet counts as empty only when all three lists are non-null and of size 0. A
            // null list counts as content. For example, with the DFY list empty, the market list
            // null and the coupon list empty, the condition is false, so the empty-wallet view is
            // hidden and the banner info is shown.
            if (WarplyManagerHelper.getActiveDFYCoupons() != null && WarplyManagerHelper.getActiveDFYCoupons().size() == 0 &&
                    WarplyManagerHelper.getMarketCouponsList() != null && WarplyManagerHelper.getMarketCouponsList().size() == 0 &&
                    WarplyManagerHelper.getCouponList() != null && WarplyManagerHelper.getCouponList().size() == 0) {
                //empty wallet
                mLlVouchers.setVisibility(View.GONE);
                mLlVouchersSpinner.setVisibility(View.GONE);
                mSeparator.setVisibility(View.VISIBLE);
                mLlEmptyWallet.setVisibility(View.VISIBLE);
            } else {
                mLlEmptyWallet.setVisibility(View.GONE);
                // The banner info is made visible here but is never hidden in this branch. A hide
                // done earlier by the "true" or "false" branches is undone only when this path
                // runs with some content present.
                mLlBannerInfo.setVisibility(View.VISIBLE);
            }
        } else {
            // "true" shows the enabled voucher card and hides the disabled one. The separator and
            // banner info then depend on whether any coupon list has content, using the same
            // all-non-null-and-empty test as above.
            if (WarplyManagerHelper.getShowVouchersBanner().equals("true")) {
                mLlVouchersSpinner.setVisibility(View.GONE);
                mLlEmptyWallet.setVisibility(View.GONE);
                mLlVouchers.setVisibility(View.VISIBLE);
                mLlVouchersDisabled.setVisibility(View.GONE);
                mSeparatorDisabled.setVisibility(View.VISIBLE);
                if (WarplyManagerHelper.getActiveDFYCoupons() != null && WarplyManagerHelper.getActiveDFYCoupons().size() == 0 &&
                        WarplyManagerHelper.getMarketCouponsList() != null && WarplyManagerHelper.getMarketCouponsList().size() == 0 &&
                        WarplyManagerHelper.getCouponList() != null && WarplyManagerHelper.getCouponList().size() == 0) {
                    //show only normal voucher
                    mSeparator.setVisibility(View.GONE);
                    mLlBannerInfo.setVisibility(View.GONE);
                } else {
                    //show normal voucher & offers
                    mSeparator.setVisibility(View.VISIBLE);
                    mLlBannerInfo.setVisibility(View.VISIBLE);
                }
            } else if (WarplyManagerHelper.getShowVouchersBanner().equals("false")) {
                mLlVouchersSpinner.setVisibility(View.GONE);
                mLlEmptyWallet.setVisibility(View.GONE);
                mLlVouchers.setVisibility(View.GONE);
                mSeparator.setVisibility(View.VISIBLE);
                mLlVouchersDisabled.setVisibility(View.VISIBLE);
                mSeparatorDisabled.setVisibility(View.VISIBLE);
                if (WarplyManagerHelper.getActiveDFYCoupons() != null && WarplyManagerHelper.getActiveDFYCoupons().size() == 0 &&
                        WarplyManagerHelper.getMarketCouponsList() != null && WarplyManagerHelper.getMarketCouponsList().size() == 0 &&
                        WarplyManagerHelper.getCouponList() != null && WarplyManagerHelper.getCouponList().size() == 0) {
                    //hide banner
                    mLlBannerInfo.setVisibility(View.GONE);
                    mLlEmptyWallet.setVisibility(View.GONE);
                    mSeparatorDisabled.setVisibility(View.GONE);
                } else {
                    //show banner without voucher
                    mLlBannerInfo.setVisibility(View.VISIBLE);
                    mSeparatorDisabled.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
