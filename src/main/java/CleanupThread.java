class CleanupThread extends Thread {

  public void run() {
	  // Flags are set before loading so other code sees a loading state; the suppressEnter flag and
	  // scroll reset level are reset only after setScreen returns.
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
