class CleanupThread extends Thread {

  public void run() {
	  // Flags are set before loading so other code sees a loading state; the reload flag and
	  // scroll reset level are reset only after setScreen returns.
	  Destructor.setBusy(true);
	  Destructor.setKeyLocked(false);
	  Destructor.loadScreenImages(Destructor.getTargetScreen());
	  Destructor.scrollResetLevel = 0;
	  
	  Destructor.setScreen(Destructor.getTargetScreen(), false);
	  
	  Destructor.setBusy(false);
	  Destructor.setReloadFlag(false);
	  Destructor.scrollResetLevel = 0;
  }
}
