final class StartupThread extends Thread 
{
	public void run() 
	{
		// Runs the screen setup off the UI thread while the loading flag is set.
		Destructor.setBusy(true);
		Destructor.setTransitionPending(false);
		Destructor.loadScreenImages(Destructor.getTargetScreen());
		System.gc();

		Destructor.scrollResetLevel = 0;

		Destructor.setScreen(Destructor.getTargetScreen(), false);
		Destructor.setBusy(false);

			Destructor.setSuppressEnter(false);

		System.gc();

		// The scroll reset level is cleared again after the second memory cleanup.
		Destructor.scrollResetLevel = 0;
	}
}
