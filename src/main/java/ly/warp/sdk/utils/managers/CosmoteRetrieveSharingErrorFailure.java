/*
 * Holds an error code and, when run, delivers it to the onFailure of the receiver kept by the
 * given retrieve-sharing handler.
 */
package ly.warp.sdk.utils.managers;

class CosmoteRetrieveSharingErrorFailure implements Runnable {

  final int errorCode;

  final CosmoteRetrieveSharingHandler parent;

  CosmoteRetrieveSharingErrorFailure(CosmoteRetrieveSharingHandler parent, int errorCode) {
    this.parent = parent;
    this.errorCode = errorCode;
  }

  public void run() {
    this.parent.receiver.onFailure(errorCode);
  }
}
