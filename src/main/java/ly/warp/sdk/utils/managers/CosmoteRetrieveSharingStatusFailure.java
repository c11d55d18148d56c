/*
 * When run, reports the stored status as a failure to the receiver held by the given
 * retrieve-sharing handler.
 */
package ly.warp.sdk.utils.managers;

class CosmoteRetrieveSharingStatusFailure implements Runnable {

  final int status;

  final CosmoteRetrieveSharingHandler parent;

  CosmoteRetrieveSharingStatusFailure(CosmoteRetrieveSharingHandler parent, int status) {
    this.parent = parent;
    this.status = status;
  }

  public void run() {
    this.parent.receiver.onFailure(this.status);
  }
}
