package ly.warp.sdk.io.models;

/** The campaigns in WarplyManagerHelper were updated. */
public class CampaignsAddedEventModel {
}
