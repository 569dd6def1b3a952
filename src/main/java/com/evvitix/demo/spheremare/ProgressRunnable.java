package com.evvitix.demo.spheremare;

final class ProgressRunnable implements Runnable {
  private GameThread host;

  ProgressRunnable(GameThread host) {
    this.host = host;
  }
  /**
   * Advances the bonus board's load from step 5 every 80 ms. It stops only when runLoadStep returns
   * exactly 100.
   */
  @Override
  public final void run() {
    GameThread.loadStep = 5;
    while (GameThread.loadStep != 100) {
      GameThread.loadStep = GameThread.bonusBoard.runLoadStep(GameThread.loadStep);
      try {
        Thread.sleep(80);
      } catch (InterruptedException e) {
      }
    }
    host.setState(18);
    GameThread.releaseOverlay();
  }
}
