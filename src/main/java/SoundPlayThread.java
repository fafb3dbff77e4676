final class SoundPlayThread extends Thread{

public void run() {
	// a preloaded sound only needs to be started
	if(SoundManager.getTable()[SoundManager.current][2]==1)
			SoundManager.playCurrent(SoundManager.current);
	else
	{SoundManager.loadPlayer(SoundManager.current);SoundManager.playCurrent(SoundManager.current);}
}
    
}
