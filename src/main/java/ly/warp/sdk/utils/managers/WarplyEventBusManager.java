/*
 * Lets a single EventBus message type carry any of the SDK's nineteen event models. Each
 * constructor fills its one field and leaves the other eighteen null. There are no setters, so
 * after construction the filled field never changes and the rest never become non-null. A
 * subscriber tells the kinds apart only by which getter returns a value.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.models.ActiveDFYCouponEventModel;
import ly.warp.sdk.io.models.CampaignsAddedEventModel;
import ly.warp.sdk.io.models.CouponEventModel;
import ly.warp.sdk.io.models.CouponsAddedEventModel;
import ly.warp.sdk.io.models.LoyaltySDKDynatraceEventModel;
import ly.warp.sdk.io.models.LoyaltySDKFirebaseEventModel;
import ly.warp.sdk.io.models.QuestionnaireEventModel;
import ly.warp.sdk.io.models.RefreshUnifiedCouponsEventModel;
import ly.warp.sdk.io.models.UnifiedCouponsAddedEventModel;
import ly.warp.sdk.io.models.VouchersActivityEventModel;
import ly.warp.sdk.io.models.VouchersFetchedEventModel;
import ly.warp.sdk.io.models.VouchersServiceUnavailableEventModel;
import ly.warp.sdk.io.models.WarplyCCMSEnabledModel;
import ly.warp.sdk.io.models.WarplyDealsAnalysisEventModel;
import ly.warp.sdk.io.models.WarplyPacingCardEventModel;
import ly.warp.sdk.io.models.WarplyPacingEventModel;
import ly.warp.sdk.io.models.WarplyUnifiedActivatedEventModel;
import ly.warp.sdk.io.models.WarplyWebviewActivityCallbackEventModel;
import ly.warp.sdk.io.models.WarplyWebviewCallbackEventModel;

/**
 * What the SDK posts on the EventBus: one model a message. Subscribers ask each getter in turn;
 * only the model the message was made with is non-null.
 */
public class WarplyEventBusManager {

    /**
     * One field per event kind, each private and set only by its matching constructor. Adding a
     * kind needs a field, a constructor and a getter, and a subscriber only reacts to it once it
     * tests the new getter.
     */
    private LoyaltySDKDynatraceEventModel dynatraceEvent;
    private LoyaltySDKFirebaseEventModel firebaseEvent;
    private WarplyPacingEventModel pacingEvent;
    private WarplyPacingCardEventModel pacingCardEvent;
    private WarplyDealsAnalysisEventModel dealsAnalysis;
    private ActiveDFYCouponEventModel activeDFYCoupon;
    /**
     * vouchersActivity, vouchersServiceUnavailable and vouchersFetched are separate kinds, so a
     * message fills at most one of them.
     */
    private VouchersActivityEventModel vouchersActivity;
    private QuestionnaireEventModel questionnaire;
    private CouponEventModel coupon;
    private WarplyCCMSEnabledModel ccmsEnabled;
    private WarplyUnifiedActivatedEventModel unifiedActivated;
    private RefreshUnifiedCouponsEventModel refreshUnifiedCoupons;
    private VouchersServiceUnavailableEventModel vouchersServiceUnavailable;
    private VouchersFetchedEventModel vouchersFetched;
    /**
     * unifiedCouponsAdded, couponsAdded and campaignsAdded are likewise distinct: a message about
     * one list being added leaves the other two getters null.
     */
    private UnifiedCouponsAddedEventModel unifiedCouponsAdded;
    private CouponsAddedEventModel couponsAdded;
    private CampaignsAddedEventModel campaignsAdded;
    private WarplyWebviewCallbackEventModel webviewCallback;
    private WarplyWebviewActivityCallbackEventModel webviewActivityCallback;

    /**
     * Each constructor takes a different model type, so Java picks the overload at compile time
     * from the argument's static type. A bare null literal matches every overload and does not
     * compile. A typed null variable builds a message whose getters all return null.
     */
    public WarplyEventBusManager(LoyaltySDKDynatraceEventModel dynatraceEvent) {
        this.dynatraceEvent = dynatraceEvent;
    }

    public WarplyEventBusManager(LoyaltySDKFirebaseEventModel firebaseEvent) {
        this.firebaseEvent = firebaseEvent;
    }

    public WarplyEventBusManager(WarplyPacingEventModel pacingEvent) {
        this.pacingEvent = pacingEvent;
    }

    public WarplyEventBusManager(WarplyPacingCardEventModel pacingCardEvent) {
        this.pacingCardEvent = pacingCardEvent;
    }

    public WarplyEventBusManager(WarplyDealsAnalysisEventModel dealsAnalysis) {
        this.dealsAnalysis = dealsAnalysis;
    }

    public WarplyEventBusManager(ActiveDFYCouponEventModel activeDFYCoupon) {
        this.activeDFYCoupon = activeDFYCoupon;
    }

    public WarplyEventBusManager(VouchersActivityEventModel vouchersActivity) {
        this.vouchersActivity = vouchersActivity;
    }

    public WarplyEventBusManager(QuestionnaireEventModel questionnaire) {
        this.questionnaire = questionnaire;
    }

    public WarplyEventBusManager(CouponEventModel coupon) {
        this.coupon = coupon;
    }

    public WarplyEventBusManager(WarplyCCMSEnabledModel ccmsEnabled) {
        this.ccmsEnabled = ccmsEnabled;
    }

    public WarplyEventBusManager(WarplyUnifiedActivatedEventModel unifiedActivated) {
        this.unifiedActivated = unifiedActivated;
    }

    public WarplyEventBusManager(RefreshUnifiedCouponsEventModel refreshUnifiedCoupons) {
        this.refreshUnifiedCoupons = refreshUnifiedCoupons;
    }

    public WarplyEventBusManager(VouchersServiceUnavailableEventModel vouchersServiceUnavailable) {
        this.vouchersServiceUnavailable = vouchersServiceUnavailable;
    }

    public WarplyEventBusManager(VouchersFetchedEventModel vouchersFetched) {
        this.vouchersFetched = vouchersFetched;
    }

    public WarplyEventBusManager(UnifiedCouponsAddedEventModel unifiedCouponsAdded) {
        this.unifiedCouponsAdded = unifiedCouponsAdded;
    }

    public WarplyEventBusManager(CouponsAddedEventModel couponsAdded) {
        this.couponsAdded = couponsAdded;
    }

    public WarplyEventBusManager(CampaignsAddedEventModel campaignsAdded) {
        this.campaignsAdded = campaignsAdded;
    }

    public WarplyEventBusManager(WarplyWebviewCallbackEventModel webviewCallback) {
        this.webviewCallback = webviewCallback;
    }

    public WarplyEventBusManager(WarplyWebviewActivityCallbackEventModel webviewActivityCallback) {
        this.webviewActivityCallback = webviewActivityCallback;
    }

    /**
     * Getters return the stored reference as is. Every getter except the one paired with the
     * constructor used returns null.
     */
    public LoyaltySDKDynatraceEventModel getLoyaltySDKDynatraceEventModel() {
        return dynatraceEvent;
    }

    public LoyaltySDKFirebaseEventModel getLoyaltySDKFirebaseEventModel() {
        return firebaseEvent;
    }

    public WarplyPacingEventModel getWarplyPacingEventModel() {
        return pacingEvent;
    }

    public WarplyPacingCardEventModel getWarplyPacingCardEventModel() {
        return pacingCardEvent;
    }

    public WarplyDealsAnalysisEventModel getWarplyDealsAnalysisEventModel() {
        return dealsAnalysis;
    }

    public ActiveDFYCouponEventModel getActiveDFYCouponEventModel() {
        return activeDFYCoupon;
    }

    public VouchersActivityEventModel getVouchersActivityEventModel() {
        return vouchersActivity;
    }

    public QuestionnaireEventModel getQuestionnaire() {
        return questionnaire;
    }

    public CouponEventModel getCoupon() {
        return coupon;
    }

    public WarplyCCMSEnabledModel getCCMSEnabled() {
        return ccmsEnabled;
    }

    public WarplyUnifiedActivatedEventModel getUnifiedActivated() {
        return unifiedActivated;
    }

    public RefreshUnifiedCouponsEventModel getRefreshUnifiedCoupons() {
        return refreshUnifiedCoupons;
    }

    public VouchersServiceUnavailableEventModel getVouchersServiceUnavailableEventModel() {
        return vouchersServiceUnavailable;
    }

    public VouchersFetchedEventModel getVouchersFetched() {
        return vouchersFetched;
    }

    public UnifiedCouponsAddedEventModel getUnifiedCouponsAdded() {
        return unifiedCouponsAdded;
    }

    public CouponsAddedEventModel getCouponsAdded() {
        return couponsAdded;
    }

    public CampaignsAddedEventModel getCampaignsAdded() {
        return campaignsAdded;
    }

    /**
     * The two webview kinds are separate. A subscriber that checks only this getter never sees
     * messages built from the activity callback model, and the reverse holds for the next getter.
     */
    public WarplyWebviewCallbackEventModel getWarplyWebviewCallbackEventModel() {
        return webviewCallback;
    }

    public WarplyWebviewActivityCallbackEventModel getWarplyWebviewActivityCallbackEventModel() {
        return webviewActivityCallback;
    }
}
