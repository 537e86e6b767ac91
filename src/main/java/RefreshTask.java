/*
 * Timer callback that calls initialize with the start screen until the host is initialized, then
 * moves from the status canvas to nextScreen.
 */
import java.util.TimerTask;

final class RefreshTask extends TimerTask {
  private final start host;

  RefreshTask(start host) {
    this.host = host;
  }

  public final void run() {
    if (!host.initialized) {
      host.initialize(host.startScreen);
      return;
    }
    if (host.display.getCurrent().equals(host.statusCanvas)) {
      host.showScreen(host.nextScreen);
    }
  }
}
