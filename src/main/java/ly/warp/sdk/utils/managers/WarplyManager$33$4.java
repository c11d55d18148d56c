package ly.warp.sdk.utils.managers;

/**
 * Holds the error code so the failure can be reported later, on whichever thread runs this.
 */
class WarplyManager$33$4 implements Runnable {

  final int errorCode;

  final WarplyManager$33 parent;

  WarplyManager$33$4(WarplyManager$33 parent, int errorCode) {
    this.parent = parent;
    this.errorCode = errorCode;
  }

  public void run() {
    this.parent.receiver.onFailure(errorCode);
  }
}
