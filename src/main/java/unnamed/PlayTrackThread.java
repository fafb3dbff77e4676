/*
 * Starts SoundManager.currentTrack on its own thread, creating its player first unless column 2
 * marks it as created at start.
 */
package unnamed;

public class PlayTrackThread extends Thread{
	public void run(){
		if(SoundManager.getTrackTable()[SoundManager.currentTrack][2]==1){
			SoundManager.startTrack(SoundManager.currentTrack);
		}else{
			SoundManager.preloadTrack(SoundManager.currentTrack);
			SoundManager.startTrack(SoundManager.currentTrack);
		}
	}
}
