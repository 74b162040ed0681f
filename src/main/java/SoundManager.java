import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Keeps sound clips as byte arrays in 32 slots and plays them through the MMAPI Player. Each slot
 * listed in channelIds gets its own long-lived, realized player; any other slot plays through one
 * shared musicPlayer that is created per play and closed before the next one starts. allocate must
 * run before loadSound or playSound.
 */
final class SoundManager implements SoundChannels
{
	private static String[] mimeTypes = null;
	private static byte[][] clips = null;
	private static Player musicPlayer = null;
	private static Player[] sfxPlayers = null;
	
	static void allocate(int unused)
	{
		mimeTypes = new String[32];
		clips = new byte[32][];
		sfxPlayers = new Player[SoundChannels.channelIds.length];
	}
	
	static void loadSound(String s, int channel)
	{
		int type;
		
		if(channel < 0)
			return;
		Game.openPack(s);
		clips[channel] = Game.readPackEntry(channel);
		// The format comes from Game.soundFormat rather than the data: 0 is WAV, 1 MIDI, 2 AMR;
		// other values leave the MIME type unset.
		if((type = Game.soundFormat) == 0)
			mimeTypes[channel] = "audio/x-wav";
		else if(type == 1)
			mimeTypes[channel] = "audio/midi";
		else if(type == 2)
			mimeTypes[channel] = "audio/amr";
		try
		{
			// A slot in channelIds gets its player built once here, so playSound can start it
			// without creating it again.
			for(int n=0;n<channelIds.length;n++)
			{
				if(channel == channelIds[n])
				{
					sfxPlayers[n] = Manager.createPlayer(new ByteArrayInputStream(clips[channel]), mimeTypes[channel]);
					sfxPlayers[n].realize();
				}
			}
		}
		catch(Exception e)
		{
			StringBuffer debug0 = new StringBuffer().append(">@--------sound createPlayer() exception: ").append(e);
		}
		Game.closePack();
	}
	
	static void clearSlot(int n)
	{
		mimeTypes[n] = null;
		clips[n] = null;
	}
	
	static void playSound(int index, int mode, int reserved)
	{
		try
		{
			if(index < 0)
				return;
			if(clips[index] == null)
				return;
			if(musicPlayer != null)
			{
				// While music is playing (400 is Player.STARTED), a new sound is refused unless
				// gameState is 13, or gameState is 7 with subState 5 and mode not 1.
				if(musicPlayer.getState() == 400 && Game.gameState != 13)
				{
					if(Game.gameState != 7 || Game.subState != 5 || mode == 1)
						return;
				}
			}
			if(musicPlayer != null)
			{
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			}
			for(int n=0;n<channelIds.length;n++)
			{
				if(index == channelIds[n])
				{
					// An effect still playing is not restarted; one back in UNREALIZED (100) is
					// realized again first.
					if(sfxPlayers[n].getState() == 400)
						return;
					if(sfxPlayers[n].getState() == 100)
						sfxPlayers[n].realize();
					sfxPlayers[n].prefetch();
					sfxPlayers[n].start();
					return;
				}
			}
			musicPlayer = Manager.createPlayer(new ByteArrayInputStream(clips[index]), mimeTypes[index]);
			// Slot 0 is set to play 100 times.
			if(index == 0)
				musicPlayer.setLoopCount(100);
			musicPlayer.start();
			if(Game.gameState == 4 && index == 0)
			{
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.realize();
				musicPlayer.prefetch();
				if(index == 0)
					musicPlayer.setLoopCount(100);
				musicPlayer.start();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	final static void stopChannel(int n)
	{
		if(!Game.soundOn)
			return;
		try
		{
			if(musicPlayer != null && (musicPlayer.getState() == 400 || musicPlayer.getState() != 300))
			{
				StringBuffer debug0 = new StringBuffer().append("SSSSS- Snd_Stop ed channel: ").append(n);
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			}
			for(int m=0;m<SoundChannels.channelIds.length;m++)
				sfxPlayers[m].stop();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	static void stopAll()
	{
		if(!Game.soundOn)
			return;
		try
		{
			if(musicPlayer != null && (musicPlayer.getState() == 400 || musicPlayer.getState() != 300))
				musicPlayer.stop();
			for(int n=0;n<channelIds.length;n++)
			{
				if(sfxPlayers[n] != null)
					sfxPlayers[n].stop();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
