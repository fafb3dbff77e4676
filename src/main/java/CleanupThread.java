class CleanupThread extends Thread {

  public void run() {
	  // Flags are set before loading so other code sees a loading, unpaused state; busy and
	  // progress are reset only after loadLevel returns.
	  Destructor.setLoading(true);
	  Destructor.setPaused(false);
	  Destructor.prepareLevel(Destructor.getCurrentLevel());
	  Destructor.setProgress(0);
	  
	  Destructor.loadLevel(Destructor.getCurrentLevel(), false);
	  
	  Destructor.setLoading(false);
	  Destructor.setBusy(false);
	  Destructor.setProgress(0);
  }
}
