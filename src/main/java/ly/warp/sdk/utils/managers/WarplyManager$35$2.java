package ly.warp.sdk.utils.managers;

/**
 * Holds the status so the failure can be reported later, on whichever thread runs this.
 */
class WarplyManager$35$2 implements Runnable {

  final int status;

  final WarplyManager$35 parent;

  WarplyManager$35$2(WarplyManager$35 parent, int status) {
    this.parent = parent;
    this.status = status;
  }

  public void run() {
    this.parent.receiver.onFailure(this.status);
  }
}
