final class StartupThread extends Thread 
{
	public void run() 
	{
		// Runs the screen setup off the UI thread while the loading flag is set.
		Destructor.setLoading(true);
		Destructor.setPaused(false);
		Destructor.initScreen(Destructor.getScreen());
		Destructor.freeMemory();

		Destructor.tickCount = 0;

		Destructor.showScreen(Destructor.getScreen(), false);
		Destructor.setLoading(false);

			Destructor.setInterrupted(false);

		Destructor.freeMemory();

		// Tick counting restarts after the second memory cleanup.
		Destructor.tickCount = 0;
	}
}
