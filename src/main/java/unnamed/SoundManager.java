package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Keeps one MMAPI Player per sound name and tracks one "active" sound, which stopAll(false) leaves
 * running and which plays at its own volume.
 */
public final class SoundManager {

    private static final String wavMimeType = "audio/x-wav";
    private static final String mp3MimeType = "audio/mp3";
    private static final String midiMimeType = "audio/midi";
    private Hashtable players;
    private String currentSound = null;
    private static int defaultVolume = 25;
    private static int activeVolume = 20;
    private static boolean enabled = true;
    
    
    public SoundManager() {
        this.players = new Hashtable();
    }
    
    
    // Loads a sound from the given bytes, or from a resource named after the sound when no bytes are given.
    public final void load (String soundName, byte[] sound, boolean isActive) {
        // A name that is already loaded is ignored, so the first load of a name is the one kept.
        if (  (soundName == null)  ||  (this.players.containsKey(soundName) )  ){
            return;
        }
            Player player = null;
            ByteArrayInputStream byteArray = null;
            InputStream input = null;
            try { 
                String name = "";
                if (sound != null)
                {
                    byteArray = new ByteArrayInputStream(sound);
                }
                else
                {
                    // A leading '/' is added so the resource is found from the classpath root
                    // rather than relative to this class's package.
                    name = (soundName.charAt(0) == '/') ? soundName : "/" + soundName;
                    input = this.getClass().getResourceAsStream(name);
                    // A missing resource is ignored and nothing is stored.
                    if (input == null) return;
                }
                
                player = Manager.createPlayer( (sound  == null)?input:byteArray, mimeTypeFor(soundName));
                
                player.prefetch();
                player.realize(); // BLOCK's until it loads
                // The player is stored only after prefetch and realize succeed. Any failure leaves
                // the name unloaded.
                this.players.put(soundName, player);
                if (isActive) {
                    this.currentSound = soundName;
                }
            } catch (Exception e) {
                // A player or stream that failed to load is closed, so it holds no audio resources.
                try {
                    if (player != null) player.close();
                    if (input != null) input.close();
                } catch (Exception e2) {
                }
            }
    }
    
    // Maps the files extension to it's mimetype
    private String mimeTypeFor (String name) {
        if (name == null) return null;
         // The extension is the text after the last '.', or the whole name if there is none. The
         // check is case-sensitive, so "a.WAV" gives null.
         String ext = name.substring(name.lastIndexOf('.')+1);
       
        if (ext.equals("wav")) {
            return SoundManager.wavMimeType;
        }
        if (ext.equals("mp3")) {
            return SoundManager.mp3MimeType;
        }
        if (ext.equals("mid")) {
            return SoundManager.midiMimeType;
        }
        if (ext.equals("midi")) {
            return SoundManager.midiMimeType;
        }
        return null;
    }
    
    // I play or activate a player stopping all other already active players.
    // '-1' loops forever '0' plays once 
    public final void play(String soundName, int repeat)
    {
        if (!enabled)
        {
            return;
        }
        
        if (soundName == null) return;

         // Other sounds are stopped before this one starts. The active sound is left running.
         this.stopAll(false);
         // playback is started on a separate thread
        Thread t = new Thread() {
             public final void run() {
                  try {
                            // The lookup runs on the new thread, so an unknown name fails there
                            // and is swallowed.
                            Player player = (Player) SoundManager.this.players.get(soundName);
                            VolumeControl vol = 
                                    (VolumeControl) player.getControl("VolumeControl");
                            
                            if (vol != null) {
                                // With no active sound every sound plays at defaultVolume (25).
                                // Otherwise the active sound plays at activeVolume (20) and all
                                // others at defaultVolume.
                                vol.setLevel(SoundManager.this.currentSound == null  ?  defaultVolume : (SoundManager.this.currentSound.equals(soundName) ? activeVolume : defaultVolume));
                            }
                            player.setLoopCount(repeat);
                            player.start();
                    }catch (Exception e) {
                    }
             
             }
        };
         t.start();
        
    }
    
    // I stop all players except the active one, then stop the active one as well.
    public final void stop() {
        this.stopAll(false);
         if (this.currentSound != null) 
        {
            try {
                  Player player = (Player) SoundManager.this.players.get(this.currentSound);
                  player.stop();
            } catch (Exception e) {
            }
        }
    }
    
    // I close and remove an already loaded sound.
    public final void release (String soundName) {
        
            if (soundName == null) return;
            try {
                
                Player player = (Player) SoundManager.this.players.get(soundName);
                player.deallocate();
                player.close();
                SoundManager.this.players.remove(soundName);
                // Releasing the active sound clears the active marker, so later volumes fall back
                // to defaultVolume.
                if (soundName.equals(this.currentSound) ) {
                    this.currentSound = null;
                }
                
            } catch (Exception e) {
            }
    }
    
    // Closes, de-allocates and removes all the sounds and music.
    public final void releaseAll() {
        // Every player, including the active one, is stopped before it is released.
        this.stopAll(true);
        int x = 0;
        // Keys are copied into an array first because release() removes entries from the table,
        // which must not happen while it is being enumerated.
        String[] sounds = new String[this.players.size()];
        Enumeration keys = this.players.keys();
        
        while(keys.hasMoreElements()) {
            sounds[x++] = (String) keys.nextElement();
        }
        
        for(int y = 0; y < sounds.length; y++) {
            this.release(sounds[y]);
        }
        this.players.clear();
    }
    
     // I stop and rewind all players; the active one is skipped unless stopActive is set.
     public final void stopAll(boolean stopActive) {
        Enumeration keys = this.players.keys();
        
        while(keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
             Player player = null;
            try {
                // The active sound is stopped only when stopActive is set or no sound is active.
                // Any player that fails to stop is skipped so the rest still get stopped.
                if (stopActive || SoundManager.this.currentSound == null || !key.equals(SoundManager.this.currentSound))  
                {
                     player = (Player) SoundManager.this.players.get(key);
                     player.stop();
                    // Rewinding means the next start() plays from the beginning instead of
                    // resuming.
                    player.setMediaTime(0);
                   
                }
            } catch (Exception e) {
            }
        }
    }
     
     public final void dispose() {
            // Players are stopped and closed before the table is dropped.
            this.releaseAll();
            this.players.clear();
            this.players = null;
     }
     
     // sets whether or not we can use sounds
      public static final void setEnabled(boolean val )
      {
            enabled = val;
      }
}
