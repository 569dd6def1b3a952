/*
 * Runs loading in a loop: it starts loadStep at 5, calls loadNextStep with resumeSave until
 * loadStep is 100, then sets state 5 on its GameThread and releases the overlay.
 */
package com.evvitix.demo.spheremare;

final class GameLoadRunner implements Runnable {
    private GameThread gameThread;

    GameLoadRunner(GameThread gameThread) {
        this.gameThread = gameThread;
    }

    @Override
    public final void run() {
        GameThread.loadStep = 5;
        // Polls every 80 ms until loadStep is exactly 100, then switches to state 5 and releases
        // the overlay.
        while (GameThread.loadStep != 100) {
            GameThread.loadNextStep(GameThread.resumeSave);
            // An interrupt only cuts one pause short; polling goes on.
            try {
                Thread.sleep(80);
            }
            catch (InterruptedException e) {
            }
        }
        gameThread.setState(5);
        GameThread.releaseOverlay();
    }
}
