/*
 * Reloads the current level on this thread: sets the loading and inactive flags, loads and
 * initializes the level, then clears the loading and showing flags.
 */
package unnamed;

public class InitThread extends Thread{
	
	public void run(){
		Destructor.setLoading(true);
		Destructor.setActive(false);
		Destructor.loadLevel(Destructor.getCurrentLevel());
		Destructor.refresh();
		Destructor.tickCount=0;
		Destructor.initLevel(Destructor.getCurrentLevel(), false);
		Destructor.setLoading(false);
		Destructor.setShowing(false);
		Destructor.refresh();
		Destructor.tickCount=0;
	}
}
