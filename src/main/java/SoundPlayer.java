/*
 * Keeps up to 30 sound clips as byte arrays, each with a MIME type, and plays them through one
 * shared MIDP Player. allocate must run before loadSound. playSound replaces the current player
 * unless that clip, or the looping clip 0, is already playing. stopSound and pauseSound act only
 * while Game.gameOver2 is set.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer {
    
    static void allocate(int n)
    {
        // Both tables always have 30 slots, whatever n is, so clip indexes must stay below 30.
        m_mimeTypes = new String[30];
        m_soundDatas = new byte[30][];
    }
    
    static void loadSound(String path, int index)
    {
        int id = index;
        if(id < 0) {
            return;
        }
        Game.loadResource(path);
        m_soundDatas[id] = Game.readByteArray(index);
        // The type is read from the file header: 'R' of a RIFF WAV, 'M' of a MIDI MThd, or the
        // '#!AMR' magic. Any other header leaves the type unset.
        if(m_soundDatas[id][0] == 82) {
            m_mimeTypes[id] = "audio/x-wav";
        } else
        if(m_soundDatas[id][0] == 77) {
            m_mimeTypes[id] = "audio/midi";
        } else
        if(m_soundDatas[id][0] == 35 && m_soundDatas[id][1] == 33 && m_soundDatas[id][2] == 65 && m_soundDatas[id][3] == 77 && m_soundDatas[id][4] == 82) {
            m_mimeTypes[id] = "audio/amr";
        }
        Game.releaseResources();
    }
    
    static void playSound(int index, int volume, int loop)
    {     
      StringBuffer s = (new StringBuffer()).append("index..............:");
      int i = index;
      StringBuffer indexLine = s.append(i);
      StringBuffer currentLine = (new StringBuffer()).append("m_currentSound..........:");
      int j = m_currentSound;
      StringBuffer currentLineFull = currentLine.append(j);
      
      try{
          Thread.sleep(10);
      }
      catch (Exception exception) { }
      if(i < 0)
          return;
      try{
        if(m_soundDatas[i] == null) {
            StringBuffer missingLine = (new StringBuffer()).append("m_soundDatas[index] = ");
            byte data[] = m_soundDatas[i];
            StringBuffer missingLineFull = missingLine.append(data);
            String message = missingLineFull.toString();
            System.out.println(message);
            return;
        }
        // Restart only when nothing is playing or a different non-looping sound is active
        if(m_player == null || m_player.getState() != 400 || m_currentSound != 0 && m_currentSound != i) {
            m_currentSound = i;
            // The previous player is stopped and closed before a new one is created.
            if(m_player != null) {
                m_player.stop();
                m_player.close();
                m_player = null;
            }
            try {
                Thread.sleep(20);
            }
            catch(Exception sleepError) { }
            m_player = Manager.createPlayer(new ByteArrayInputStream(m_soundDatas[i]), m_mimeTypes[i]);
            if(i == 0) {
                m_player.setLoopCount(100);
            }
            m_player.start();
        } 
      
      }
      catch(Exception error) {
          Exception exception = error;
          exception.printStackTrace();
      }
      StringBuffer endLine = (new StringBuffer()).append("m_currentSound...............:");
      int k = m_currentSound;
      StringBuffer endLineFull = endLine.append(k);
    }
    
    static final void stopSound(int _sound)
    {
        if (!Game.gameOver2) return;
        try{
            if(m_player == null){
                return;
            }
            // STARTED differs from PREFETCHED, so this test passes in every state except
            // PREFETCHED.
            if (m_player.getState() == Player.STARTED || m_player.getState() != Player.PREFETCHED ) {
                StringBuffer stopLine = (new StringBuffer()).append("SSSSS- Snd_Stop ed channel: ");
                int k = _sound;
                StringBuffer stopLineFull = stopLine.append(k);
                m_player.stop();
                m_player.close();
                m_player = null;
		   }
        }catch(Exception ex){ex.printStackTrace();}
        
    }
  
    static void pauseSound()
    {
        if (!Game.gameOver2) return;
        try{
            if (m_player == null) return;
            if (m_player.getState() ==  Player.STARTED || m_player.getState() !=  Player.PREFETCHED) {
                // A stopped player is no longer STARTED, so the next playSound closes it and
                // starts the clip over instead of resuming.
                m_player.stop();
            }
        }catch(Exception ex){ex.printStackTrace();}  
    }
    
    private static byte[][] m_soundDatas = null;
	private static Player m_player = null;
	private static String[] m_mimeTypes = null;
    /**
     * -2 marks that no clip has been requested yet; it is not 0, so it never blocks a request.
     */
    private static int m_currentSound = -2;

}
