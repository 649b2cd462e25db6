/*
 * Implements a media player on top of an external MPlayer process driven through MPlayerSlaveImpl.
 * Realize builds the slave and, when identification is on, rejects streams with neither audio nor
 * video. Prefetch starts the process with the window handle of an already created video control,
 * and deallocate quits the slave and disposes that control. Start and stop toggle pause, time
 * values are seconds scaled by 100, and controls are handed out according to what identification
 * found. A playerClosed event from the slave tears the player down, and a main method drives a
 * manual end-to-end run.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer;

import com.zalnoren.mbs.impl.services.media.players.mplayer.control.MPAdvancedImageTonalityControl;
import com.zalnoren.mbs.impl.services.media.players.mplayer.control.MPMetaDataControl;
import com.zalnoren.mbs.impl.services.media.players.mplayer.control.MPVolumeControl;
import com.zalnoren.mbs.impl.services.media.players.mplayer.control.MPlayerWidVideoControl;
import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.MonolithicPlayer;
import com.zalnoren.mbs.services.media.Player;
import com.zalnoren.mbs.services.media.PlayerListener;
import com.zalnoren.mbs.services.media.control.AdvancedImageTonalityControl;
import com.zalnoren.mbs.services.media.control.GUIControl;
import com.zalnoren.mbs.services.media.control.MetaDataControl;
import com.zalnoren.mbs.services.media.control.SourceControl;
import com.zalnoren.mbs.services.media.control.VideoControl;
import com.zalnoren.mbs.services.media.control.VolumeControl;
import com.zalnoren.mbs.services.media.protocol.DataSource;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PlayerImpl extends AbstractPlayer implements MonolithicPlayer {
   
   /**
    * Executable path property; the constructor falls back to the plain name "mplayer" when it is
    * unset.
    */
   public static final String MPLAYER_PATH = "media.mplayer.path";
   
   /**
    * Config file property; its value is used only if that file exists.
    */
   public static final String MPLAYER_CFG = "media.mplayer.config";

   
   /**
    * Read when the class loads, and again by main; when true, each lifecycle step prints its
    * elapsed time through measure.
    */
   private static boolean MEASURE_SUMMARY = Boolean
   .getBoolean("media.mplayer.measure.summary");

   /**
    * Created in doRealize and set to null by doDeallocate. Several methods dereference it without
    * a check, so they need a realized player.
    */
   private MPlayerSlaveImpl player;

   /**
    * Created lazily by doGetControl and reused; its window handle is passed on when the process
    * starts.
    */
   private MPlayerWidVideoControl videoControl;

   private final String mplayerPath;

   private final String mplayerConf;

   public PlayerImpl() {
      String configFile = System.getProperty( MPLAYER_CFG);
      // A config path that points at a missing file is treated as no config at all.
      mplayerConf = configFile != null && new File(configFile).exists() ? configFile
            : null;
      mplayerPath = System.getProperty( MPLAYER_PATH, "mplayer");
   }

   /**
    * Debug and console flags are re-read from system properties on every realize. Any init
    * exception, checked or not, becomes a MediaException carrying its toString text.
    */
   protected void doRealize() throws MediaException {
      final long t0 = MEASURE_SUMMARY ? System.currentTimeMillis() : 0L;
      log().setDebug(Boolean.getBoolean("media.mplayer.debug"));      
      log().setPrintOnConsole(Boolean.getBoolean("media.mplayer.console"));
      
     
      player = new MPlayerSlaveImpl(mplayerPath, mplayerConf, log());
      try { 
         player.init(locator);
      } catch (Exception e) {
         log().error("[MPlayer] Error during init", e);
         throw new MediaException(e.toString());
      }

      /* check if MPLayer can play stream */
      if (player.getIdentifyEnabled()) {
         // With identification on, a stream that produced neither an audio nor a video codec line
         // is refused, and the message includes the full identification dump.
         final MPlayerIdentification id = player.getIdentification();
         if (!id.hasAudio() && !id.hasVideo()) {
            throw new MediaException( "Media stream (" + locator + ") is not "
                  + "supported by MPlayer" + ", Identification: " + id);
         }
      }
      if( MEASURE_SUMMARY) {
         measure("*** doRealize()", t0);
      }
   }

   /**
    * The autostart property decides both how the process is started and the returned value.
    * Boolean.getBoolean yields true only when the property text is "true", ignoring case.
    */
   protected boolean doPrefetch() throws MediaException {
      final long t0 = MEASURE_SUMMARY ? System.currentTimeMillis() : 0L;
      boolean autostart = Boolean.getBoolean("media.mplayer.autostart");      
      startProcess(autostart);
      if( MEASURE_SUMMARY) {
         measure("*** doPrefetch(" + locator + ")   total", t0);
      }
      return autostart;
   }

   protected void doDeallocate() {
      final long t0 = MEASURE_SUMMARY ? System.currentTimeMillis() : 0L;
      try {
         if (player != null) {
            // eventSender is cleared before quit, and then the slave reference is dropped. The
            // finally block hides and disposes the video control even if quit throws, and nulls it
            // so a later doGetControl builds a new one.
            player.eventSender = null;
            player.quit();
            player = null;
         }
      } finally {
         if (videoControl != null) {
            videoControl.setVisible(false);
            videoControl.dispose();
            videoControl = null;
         }
         if( MEASURE_SUMMARY) {
            measure("*** doDeallocate(" + locator + ") total", t0);
         }
      }
   }

   /**
    * Deallocates only when a slave still exists, so a second close, or a close after deallocate,
    * does nothing.
    */
   protected void doClose() {
      if (player != null) {
         doDeallocate();
      }
   }

   /**
    * pause() is used as a toggle here: it is called only when the paused state differs from the
    * wanted one, so repeated starts leave playback running.
    */
   protected void doStart() throws MediaException {
      if (player == null) {
         throw new MediaException("No Player!");
      }
      if (player.isPaused()) {
         player.pause();
      }
   }

   protected void doStop() throws MediaException {
      if (player == null) {
         throw new MediaException("No Player!");
      }
      if (!player.isPaused()) {
         player.pause();
      }
   }

   /**
    * Without identification, both audio and video are assumed present. Checks run in order: GUI or
    * video control (one cached instance), tonality (needs video), metadata (needs identification),
    * volume (needs audio), and source control, which is this player itself. Other types, or ones
    * whose media kind is missing, give null. Apart from the video control, each call returns a new
    * control object.
    */
   protected synchronized Control doGetControl(String type) {
      boolean hasVideo = true;
      boolean hasAudio = true;
      if (player.getIdentifyEnabled()) {
         hasVideo = player.getIdentification().hasVideo();
         hasAudio = player.getIdentification().hasAudio();
      }
      if (hasVideo
            && (GUIControl.class.getName().equals(type) || VideoControl.class
                  .getName().equals(type))) {
         if (videoControl == null) {
            videoControl = new MPlayerWidVideoControl(player);
         }
         return videoControl;
      } else if (hasVideo && AdvancedImageTonalityControl.class.getName().equals(type)) {
          return new MPAdvancedImageTonalityControl(player);
      } else if(player.getIdentifyEnabled() && MetaDataControl.class.getName().equals(type)) {
          return new MPMetaDataControl(player);
      } else if (hasAudio && VolumeControl.class.getName().equals(type)) {
         return new MPVolumeControl(player);
      } else if (SourceControl.class.getName().equals(type)) {
         return this;
      }
      return null;
   }

   /**
    * Length in seconds comes from identification when it is enabled, otherwise from the slave,
    * where any error yields -1. A positive length is scaled by 100 and truncated: 12.5 s gives
    * 1250. Zero or a negative length gives -1.
    */
   protected long doGetDuration() {
      double len = -1D;
      if (!player.getIdentifyEnabled()) {
         try {
            len = player.getTimeLength();
         } catch (Throwable t) {
            if (log().getDebug()) {
               log().debug("[MPlayer] Error getting time length", t);
            }
            len = -1D;
         }
      } else {
         len = player.getIdentification().getTimeLength();
      }
      return (long) (len > 0 ? (100D * len) : -1D);
   }

   /**
    * Without identification, a slave length of -1 means no position is reported. Position 0 also
    * maps to -1, because only positive values pass; 3.456 s gives 345.
    */
   protected long doGetMediaTime() {
      double pos = -1D;
      try {
         if (!player.getIdentifyEnabled() && player.getTimeLength() == -1D) {
            return -1L;
         }
         pos = (player != null ? player.getTimePos() : -1D);
      } catch (Throwable t) {
         if (log().getDebug()) {
            log().debug("[MPlayer] Error getting media time", t);
         }
         pos = -1D;
      }
      return pos > 0D ? (long) (pos * 100D) : -1L;
   }

   /**
    * The target is divided by 100 and truncated to whole seconds, so 1299 seeks to 12. The
    * returned value is the position read back, not the requested one.
    */
   protected long doSetMediaTime(long now) throws MediaException {
      // 2: absolute seek position in seconds
      player.seek((int) (now / 100F), 2);
      return doGetMediaTime();
   }

   public void setSource(DataSource source) throws MediaException {
      throw new MediaException("This method is not supported by the player");
   }

   public void setSource(InputStream stream, String type)
         throws MediaException {
      throw new MediaException("This method is not supported by the player");
   }

   /**
    * With a live slave in state 3 or 4, the new locator is loaded into the running process and
    * stored without going through the superclass. In every other case the superclass handles it.
    */
   public void setSource(String locator) throws IOException, MediaException {
      if (player != null	&& (player.getState() == 3 
    						|| player.getState() == 4 )) {
    	player.loadFile(locator);	
        this.locator = locator;
      } else {
        super.setSource(locator);
      }
   }

   /**
    * A handle of 0 is passed when no video control exists. With identification on, an existing
    * control that still reports handle 0 is refused. The slave gets this player as event sender
    * and the negation of autostart. On any failure the video control is disposed and dropped, so a
    * retry must fetch it again, and the error is rethrown as a MediaException with the original
    * message.
    */
   private final void startProcess(boolean autostart) throws MediaException {
      long handle = 0L;
      if (videoControl != null) {
         handle = videoControl.getHandle();
         if (player.getIdentifyEnabled() && handle == 0L) {
            throw new MediaException( "Please SHOW the video control, before realize");
         }
      }
      try {
         player.setEventSender(this);
         player.start(Long.toString(handle), !autostart);
      } catch (Throwable e) {
         if (videoControl != null) {
            log().error("[MPlayer] Error during start, disposing VideoControl",
                  e);
            try {
               if (videoControl != null) {
                  videoControl.dispose();
               }
            } catch (Throwable t) {
               log().warning("[MPlayer] Failed to dispose video control", t);
            }
            videoControl = null;
         } else {
            log().error("[MPlayer] Error during start", e);
         }
         throw new MediaException(e.getMessage());
      }
   }

   public void sendEvent(String evt, Object data) {
      // State is set to CLOSED first, so a repeated playerClosed does no second teardown. Once
      // doDeallocate completes, player is null, so doClose adds nothing. The event is always
      // passed on to the superclass.
      if (state != CLOSED && "playerClosed".equals(evt)) {
         state = CLOSED;
         doDeallocate();
         doClose();
      }
      super.sendEvent(evt, data);
   }
   
   /**
    * Prints the milliseconds elapsed since ts to standard output.
    */
   static final void measure( String msg, long ts) {
      long t = System.currentTimeMillis() - ts;
      System.out.println( "[MEASURE] " + msg + " : " + t + " ms");
   }

   /**
    * Manual test run. It configures the player through system properties, realizes an audio
    * stream, lists its metadata, prefetches, prints positions once per second, switches source
    * while running, and finally stops and closes.
    */
   public static void main(String[] args) throws Exception {
      System.getProperties().put(    
            MPLAYER_PATH,
            "D:\\develop\\clientprojects2\\proj3\\external\\cp\\win\\bin\\mplayer\\win32\\mplayer.exe");      
      System.getProperties().put( "media.mplayer.alt.path",
            "D:\\develop\\clientprojects2\\proj3\\external\\cp\\win\\bin\\mplayer\\win32\\mplayer-ao.exe");
      System.getProperties().put(
              "media.mplayer.killcmd","cmd /c tskill mplayer.exe");
            System.getProperties().put(
              "media.mplayer.alt.killcmd","cmd /c tskill mplayer-ao.exe");
            System.getProperties().put(
              "media.mplayer.autostart", "true");
            System.getProperties().put(  
              "media.mplayer.debug", "true");            
            System.getProperties().put(  
              "media.mplayer.console", "true");
            System.getProperties().put(
              "media.absp.console", "true");
            System.getProperties().put(           
              "media.absp.debug", "true");
            System.getProperties().put(
              "media.core.console", "true");            
            System.getProperties().put(
              "media.core.debug", "true");
            System.getProperties().put(
              "media.mplayer.measure" , "true");
            System.getProperties().put(
              "media.mplayer.measure.summary" , "true");              
            MEASURE_SUMMARY = Boolean.getBoolean("media.mplayer.measure.summary");
            System.getProperties().put(
              "media.mplayer.identify.urls" , ",file,http,rtsp"); 
            System.getProperties().put("media.mplayer.skipLines" , "true");

            System.getProperties().put("media.mplayer.safeCmd" , "true");
            // Overwrites the skipLines value set a few lines above, so false is the one in effect.
            System.getProperties().put("media.mplayer.skipLines" , "false");
            System.getProperties().put("media.mplayer.initTimeout" , "25000");


      final PlayerImpl player = new PlayerImpl();
      final PlayerListener pl = new PlayerListener() {
         public void playerUpdate(Player pl, String topic, Object arg) {
            System.out.println("%%% [PL] event: '" + topic + "' player:" + pl + "', "+ arg);

         }
      };
      player.addPlayerListener(pl);
      // The locator carries extra MPlayer option tokens after the file URL.
      player.setSource("ao://file://d:/develop/samples/mmedia-proj/mp3/1.mp3 -v -ao null -cache 12800");
      player.realizeMedia();
      final VideoControl video = (VideoControl) player.
        getSourceControl(VideoControl.class.getName());
      
      if( video != null)
        video.initDisplayMode( 1, new Long(1382432));
      
      final SourceControl sc = (SourceControl) player.
      getSourceControl(SourceControl.class.getName());      

      final MetaDataControl mp = (MetaDataControl) player.
      getSourceControl(MetaDataControl.class.getName());
      
      System.out.println("### MP:" + mp);  
      
      if( mp != null) {
          final String keys[] = mp.getKeys();
          System.out.println("### MP keys :" + keys + " : " +
                   (keys != null ? keys.length : 0));
          for( int i=0; keys != null && i<keys.length; i++) {
              System.out.println("    - " + keys[i]  + " = " + mp.getKeyValue( keys[i]));
          }
      }
      
      player.prefetchMedia();
      
      System.out.println("### pre-start Duration : " +player.getDuration());
      
      System.out.println("### post-start Duration : "
              + player.getDuration());
      
      int dur = (int) player.getDuration();
      // dur is in hundredths of a second, so the 10-iteration cap, about ten seconds, is what
      // normally ends this loop.
      for( int i=0; i < dur && i < 10; i++ ) {
         System.out.println("[] pos:" + player.getMediaTime());
         Thread.sleep(1000);
      }
      
      // Goes through setSource, which reloads in the running process when the slave state allows
      // it.
      sc.setSource("file://d://develop/samples/mmedia-proj/mp3/x3.mp3");
      // CLOSED is what sendEvent sets on playerClosed; the second loop runs only if that has not
      // happened.
      if( player.getPlayerState() != CLOSED) {
      dur = (int) player.getDuration();
      for( int i=0; i < dur && i < 30; i++ ) {
         System.out.println("[2] pos:" + player.getMediaTime());
         Thread.sleep(1000);
      }
      }
      
      
      player.stopPlaying();
      player.closePlayer();

   }

}
