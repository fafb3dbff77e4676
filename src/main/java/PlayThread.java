/** Play Thread */
final class PlayThread extends Thread {
    public final void run() {
        // Uses currentIndex at run time, which a later play may have changed.
        if(SoundManager.getTrackTable()[SoundManager.currentIndex][2] == 1) {
            SoundManager.startTrack(SoundManager.currentIndex);
        } else {
            SoundManager.prepareTrack(SoundManager.currentIndex);
            SoundManager.startTrack(SoundManager.currentIndex);
        }
    }
}
