package com.evvitix.demo.spheremare;

final class BonusRunner implements Runnable {
    private GameThread gameThread;

    BonusRunner(GameThread gameThread) {
        this.gameThread = gameThread;
    }

    @Override
    public final void run() {
        GameThread.loadStep = 5;
        // runLoadStep returns the next step. The loop ends only when that is exactly 100, and
        // then state 14 follows.
        while (GameThread.loadStep != 100) {
            GameThread.loadStep = GameThread.bonusBoard.runLoadStep(GameThread.loadStep);
            try {
                Thread.sleep(80);
            }
            catch (InterruptedException e) {
            }

        }
        gameThread.setState(14);
        GameThread.releaseOverlay();
    }
}
