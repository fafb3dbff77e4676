/** Play Thread */
final class PlayThread extends Thread {
    public final void run() {
        // Uses current at run time, which a later play may have changed.
        if(SoundManager.getTable()[SoundManager.current][2] == 1) {
            SoundManager.playCurrent(SoundManager.current);
        } else {
            SoundManager.loadPlayer(SoundManager.current);
            SoundManager.playCurrent(SoundManager.current);
        }
    }
}
