/**
 * screenWidth is zeroed before level setup and again after the final update.
 */
final class ResetThread extends Thread {
    public final void run() {
        Destructor.resetGame(true);
        Destructor.setPaused(false);
        Destructor.setFrameTime(Destructor.getLevel());
        Destructor.screenWidth = 0;
        Destructor.initLevel(Destructor.getLevel(), false);
        Destructor.resetGame(false);
        Destructor.updateAll(false);
        Destructor.screenWidth = 0;
    }
}
