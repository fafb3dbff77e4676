/**
 * scrollResetLevel is zeroed before the screen setup and again after the final update.
 */
final class ResetThread extends Thread {
    public final void run() {
        Destructor.setBusy(true);
        Destructor.setTransitionPending(false);
        Destructor.loadScreenImages(Destructor.getTargetScreen());
        Destructor.scrollResetLevel = 0;
        Destructor.setScreen(Destructor.getTargetScreen(), false);
        Destructor.setBusy(false);
        Destructor.setSuppressEnter(false);
        Destructor.scrollResetLevel = 0;
    }
}
