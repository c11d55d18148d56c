/*
 * A typed ArrayList of Couponset objects with no added behaviour.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

public class CouponsetsList extends ArrayList<Couponset> {
}
