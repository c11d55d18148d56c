/*
 * A WorkManager worker that posts a unified-coupons-added event, wrapped in WarplyEventBusManager,
 * on the default EventBus and then reports success.
 */
package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ly.warp.sdk.io.models.UnifiedCouponsAddedEventModel;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;

import org.greenrobot.eventbus.EventBus;

/** Tells the EventBus that the market coupons in WarplyManagerHelper were updated. */
public class EventUnifiedCouponsService extends Worker {

    public EventUnifiedCouponsService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The event model is built with no arguments, and it is posted from the worker's
        // background thread rather than the main thread.
        EventBus.getDefault().post(new WarplyEventBusManager(new UnifiedCouponsAddedEventModel()));
        return Result.success();
    }
}
