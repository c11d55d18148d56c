package ly.warp.sdk.utils.managers;

/**
 * Holds the status so the failure can be reported later, on whichever thread runs this.
 */
class WarplyManager$33$2 implements Runnable {

  final int status;

  final WarplyManager$33 parent;

  WarplyManager$33$2(WarplyManager$33 parent, int status) {
    this.parent = parent;
    this.status = status;
  }

  public void run() {
    this.parent.receiver.onFailure(this.status);
  }
}
