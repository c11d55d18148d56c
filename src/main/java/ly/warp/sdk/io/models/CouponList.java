/*
 * A typed ArrayList of Coupon objects with no added behaviour.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

public class CouponList extends ArrayList<Coupon> {
}
