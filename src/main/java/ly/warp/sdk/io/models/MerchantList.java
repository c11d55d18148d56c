/*
 * A typed ArrayList of Merchant objects with no added behaviour.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

public class MerchantList extends ArrayList<Merchant> {
}
