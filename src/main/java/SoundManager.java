/*
 * Manages one MMAPI Player per row of a static table of sound settings. probeResources fills
 * column 6 from which resource files exist. play decides whether to start a sound from the
 * column-8 priorities and the states of existing players, then starts it directly or through a
 * SoundPlayThread, which reads the shared static current. The constructor must run first: it
 * allocates players and sets the instance that listens to tracks 0 to 3. playerUpdate chains music
 * at end of media and stores a stopped track's position in savedMediaTime and savedTrack, which
 * startPlayer uses once.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundManager implements PlayerListener {

    /**
     * Rows are indexed by sound id. probeResources rewrites column 6 in place. Column 7 is 1 in
     * every row, so play always takes the thread path.
     */
    private static final byte[][] soundTable={
			//0 id, 1 file number, 2 preload, 3 keep player, 4 type, 5 loop count, 6 available, 7 play in thread, 8 priority
					{ 0, 0,   0,   1,   6,   0,    0,   1,  11},
					{ 1, 1,   0,   1,   6,   0,    0,   1,  0 },
					{ 2, 2,   0,   1,   6,   0,    0,   1,  0 },
					{ 3, 3,   0,   1,   6,   0,    0,   1,  0 },
					{ 4, 4,   0,   1,   6,   0,    0,   1,  12},
					{ 5, 5,   0,   1,   6,   0,    0,   1,  9 },
					{ 6, 6,   0,   1,   6,   0,    0,   1,  10},
					{ 7, 7,   0,   1,   6,   0,    0,   1,  11},
					{ 8, 8,   0,   1,   6,   0,    0,   1,  9 },
					{ 9, 10,  0,   1,   6,   0,    0,   1,  5 },
					{ 10,11,  0,   1,   6,   0,    0,   1,  7 },
					{ 11,12,  0,   1,   6,   0,    0,   1,  7 },
					{ 12,13,  0,   1,   6,   0,    0,   1,  0 },
					{ 13,14,  0,   1,   6,   0,    0,   1,  0 },
					{ 14,15,  0,   1,   6,   0,    0,   1,  0 },
					{ 15,16,  0,   1,   6,   0,    0,   1,  1},
					{ 16,17,  0,   1,   6,   0,    0,   1,  9 },
					{ 17,18,  0,   1,   6,   0,    0,   1,  8 },
					{ 18,19,  0,   1,   6,   0,    0,   1,  0 },
					{ 19,20,  0,   1,   6,   0,    0,   1,  1}

			};

    /**
     * Each slot holds a Player for the sound id with the same index, or null.
     */
    static Object[] players;
    /**
     * play writes this before any check, and SoundPlayThread reads it later. A second call to play
     * before the thread runs therefore changes which sound the thread starts.
     */
    public static int current;
    /**
     * Holds the id of the last started sound and starts at 0. startPlayer refuses to start a sound
     * while this player is STARTED.
     */
    private static int playingIndex;
    private static SoundManager instance;
    // last random music track, and the position kept when a music track stops
    private static int lastRandom=-1;
    public static long savedMediaTime=0;
    // the music track whose position savedMediaTime keeps
    private static int savedTrack=-1;
    public SoundManager(Destructor midlet) {
	instance=this;
	players=new Object[soundTable.length];
	probeResources();
    }

    public static final void probeResources()
    {
	String[] typeSuffix={".amr",".mid",".ott",".mmf"};
	int i,j;
	for(i=0;i<soundTable.length;i++)
	{
		for(j=0;j<typeSuffix.length;j++)
		{
			// Suffixes are tried in order, and the file number is padded to two digits. For
			// example, file 5 is tried as "/s05.amr" first and file 12 as "/s12.amr".
			InputStream resource="".getClass().getResourceAsStream("/"+
					(soundTable[i][1]<10?
						"s0":
						"s"
					)+soundTable[i][1]
					+typeSuffix[j]);
			if(resource!=null)
			{
				try{resource.close();}catch(Exception ex){}
				soundTable[i][6]=1;
				break;
			}
			else
			soundTable[i][6]=-1;
		}
	}
	for(i=0;i<soundTable.length;i++)
	{
	    // Preloading applies only to rows whose column 2 is 1.
	    if(soundTable[i][2]==1&&players[i]==null)
		    createPlayer(i);
	}
	
    }

    public final static void play(int index) {
	current=index;
	if(current<0)return;
	// no resource found for this sound
	if(soundTable[current][6]==-1)return;
	// stop sounds of lower priority
	for(int i=0;i<players.length;i++)
	if(soundTable[i][8]<soundTable[current][8])
	    stopSound(i);
	
	// release players up to the first one still playing; give up if one plays
	int i=0;
	do{
	    if(players[i]!=null&&((Player)players[i]).getState()==Player.STARTED)
		break;
	    stopSound(i);
	    // A closed slot is set to null so that createPlayer builds a new Player the next time.
	    if(players[i]!=null)
	    {((Player)players[i]).close();
			players[i]=null;
	    }
	}while(++i<players.length);
	if(i<players.length)
	    return;

	    if(soundTable[current][7]==1)
		new SoundPlayThread().start();
	    else {
		if (soundTable[current][2] == 1)
		    startPlayer(current);
		else {
		    createPlayer(current);
		    startPlayer(current);
		}
	}
    }

    public final static void stopSound(int soundID){
	    if(soundID<0)return;
	stopPlayer(soundID);
    }

    public final static void stopAll(){
	for(int i=soundTable.length;--i>=0;)
	    stopPlayer(i);
    }

    private static void stopPlayer(int soundID) {
	
	// Only types 6, 7 and 10 have players. Any other type is ignored.
	switch(soundTable[soundID][4]){
	    case 6:
	    case 7:
	    case 10:
		if(players[soundID]!=null)
		{
		    Player player=(Player)players[soundID];
		    try{player.stop();}catch(Exception ex){}

		}
	    break;
        }
    }

    private static void createPlayer(int soundID) {
	if(players[soundID]!=null)return;
		String fileSuffix=null;
		String fileType=null;
	switch(soundTable[soundID][4]){
	    case 6:// Midi
		fileSuffix=".mid";
		fileType="audio/midi";
	    break;
	    case 7:// iMelody
		fileSuffix=".iml";
		fileType="audio/imelody";
	    break;
	    case 10://amr
		fileSuffix=".amr";
		fileType="audio/amr";
	    break;
 	}
	// An unknown type leaves the slot null, so startPlayer does nothing for that sound.
	if(players[soundID]!=null||fileSuffix==null||fileType==null)return;
		InputStream stream="".getClass().getResourceAsStream("/"+(soundTable[soundID][1]<10?"s0":"s")+soundTable[soundID][1]+fileSuffix);
		try{
			// If creation or prefetch throws, the stream is closed and the slot is not reset.
			players[soundID]=Manager.createPlayer(stream,fileType);
			if(players[soundID]!=null)
			{   ((Player)players[soundID]).prefetch();
			    // the music tracks 0 to 3 chain the next track at their end
			    if(soundID<=3)
				((Player)players[soundID]).addPlayerListener(instance);
			}
		}catch(Exception ex){try{stream.close();}catch(Exception ex_cl){}}
	
    }
    private static void startPlayer(int soundID) {
	switch(soundTable[soundID][4]){
	    case 6:// Midi
	    case 7:// iMelody
	    case 10://amr
		if(players[soundID]!=null)
		{
		    Player player=(Player)players[soundID];
		    // Only a PREFETCHED player is started. A player that is already STARTED is skipped.
		    if(player.getState()==Player.PREFETCHED)
		    {
			if(players[playingIndex]==null||((Player)players[playingIndex]).getState()!=Player.STARTED){
			    try{
				// A negative column 5 means endless play. Otherwise the sound plays value+1 times,
				// so the table's 0 plays once.
				if(soundTable[soundID][5]<0)
				player.setLoopCount(-1);
				else
				player.setLoopCount(soundTable[soundID][5]+1);

				// a music track resumes at the position kept for it, used once
				try{if(soundID<=3){player.setMediaTime(soundID==savedTrack?savedMediaTime:0);savedMediaTime=0;}else player.setMediaTime(0);}catch(Exception ex_me){}
			    player.start();
			    playingIndex=soundID;
			    }catch(Exception ex){}
			    // When column 3 is 0, the reference is dropped after starting. Every row has 1.
			    if(soundTable[soundID][3]==0)
				players[soundID]=null;
			}
		    }
		}
	    break;
 	}
    }

    public void playerUpdate(Player player,String event,Object eventData) {
	// Events arrive only from tracks 0 to 3, since createPlayer registers the listener only on
	// those.
	if(event.equals(PlayerListener.END_OF_MEDIA)){
	    try{player.stop();}catch(Exception ex){}
	    savedMediaTime=0;
	    try{
		// music on (sound option 2): next random track in game, the title track on menus
		if(Destructor.screenId>=100){
		    if(!Destructor.paused&&Destructor.saveData[2]==2)
			playRandom();
		}else if(Destructor.saveData[2]==2)
		    play(1);
	    }catch(Exception ex){}
	}else if(event.equals(PlayerListener.STOPPED)||event.equals(PlayerListener.ERROR)){
	    try{
		savedMediaTime=player.getMediaTime();
		// If the player is not one of tracks 0 to 3, savedTrack stays -1, and the next start of a
		// music track begins at 0.
		savedTrack=-1;
		for(int i=0;i<=3;i++)
		    if(players[i]==player)
			savedTrack=i;
		player.stop();
	    }catch(Exception ex){}
	}
    }

    // a random music track 2 or 3, other than the last one where possible
    public final static void playRandom() {
	int n=0;
	int track;
	do{
	    track=Destructor.randomBetween(2,3);
	}while(++n<50&&track==lastRandom);
	lastRandom=track;
	play(track);
    }

    // restarts the last music track at its kept position
    public final static void resume() {
	// Before any random track has been chosen, a new one is picked.
	if(lastRandom<0)
	    playRandom();
	else
	    play(lastRandom);
    }

    public final static void stop() {
	stopAll();
    }

    /**
     * Package accessors let SoundPlayThread reach the table and the private player methods.
     */
    static byte[][] getTable() {
	return soundTable;
    }

    static void playCurrent(int soundID) {
	startPlayer(soundID);
    }
    
    static void loadPlayer(int soundID) {
	createPlayer(soundID);
    }

}
