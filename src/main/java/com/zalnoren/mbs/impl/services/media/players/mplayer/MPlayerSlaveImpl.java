/*
 * Drives an external MPlayer executable in slave mode through a TerminalMonitoredProcess. init
 * parses the URI and may run a short-lived identification process, start launches the playback
 * process and waits for its start-up line, and text commands can then be sent until quit or
 * cleanup ends it. Each command is written to the process, and handleIO, given each output line,
 * passes the answer to the waiting caller through lastLine under the ioSync monitor. cmdSynch lets
 * only one command wait at a time. The integer state (0 to 5) decides which calls are allowed.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer;

import com.zalnoren.mbs.services.media.EventSender;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.util.Util;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Native Player plugin for MPlayer. It is implemented using
 * the slave mode of MPlayer.
 */
public class MPlayerSlaveImpl implements MPlayer {
  /**
   * System property keys: the first holds a comma- or semicolon-separated list of protocols to
   * identify, the second the executable used for audio-only URIs.
   */
  public static final String MPLAYER_IDENTIFY_URLS = "media.mplayer.identify.urls";
  public static final String MPLAYER_ALT_PATH = "media.mplayer.alt.path";

  /**
   * If a URI starts with this modifier the identification will be skipped
   */
  public static final String MPLAYER_NOIDENTIFY_MODIFIER = "noid://";

  /**
   * If a URI starts with this modifier, plays with alternative media player (audio only)
   */
  public static final String MPLAYER_AUDIO_ONLY_MODIFIER = "ao://";

  /**
   * Used to enable timing of the Player operations.
   */
  public static final boolean MEASURE = Boolean.getBoolean("media.mplayer.measure");

  /**
   * Flag for enabling 'safe' command execution. Will used to ensure that
   * always correct responses are read for each command.
   */
  public boolean USE_SAFE_CMD = Boolean.getBoolean("media.mplayer.safeCmd");

  /**
   * Flag for enabling 'skipLines' feature.
   */
  public boolean USE_SKIPLINES = Boolean.getBoolean("media.mplayer.skipLines");

  /**
   * Flag for enabling debug on "commands".
   */
  boolean DEBUG_CMD = Boolean.getBoolean("media.mplayer.debugCmd");

  /**
   * Flag for enabling debug skipped commands.
   */
  boolean DEBUG_CMD_SKIP = Boolean.getBoolean("media.mplayer.debugCmdSkip");

  /**
   * Milliseconds to wait when destroying a process; the timeouts below are also in milliseconds
   * and can be overridden with the named system properties.
   */
  private final int WAIT_TIME_DESTROY = Integer.getInteger(
      "media.mplayer.destroyTimeout", 1000).intValue();
  /**
   * Slave-mode prefix that runs a command without changing the paused state; cmd and cmd_prefix
   * add it only while paused (state 4) and when keepPausing is set.
   */
  private static final String PAUSING_KEEP = "pausing_keep ";

  // The following timeouts can be configured depending on the custom
  // hardware platforms.
  private final int WAIT_TIME_INIT = Integer.getInteger(
      "media.mplayer.initTimeout", 1000).intValue();
  /**
   * WAIT_TIME bounds how long a command that expects an answer waits; CMD_DELAY is the shorter
   * pause after a command sent without expecting one.
   */
  private final int WAIT_TIME = Integer.getInteger(
      "media.mplayer.cmdTimeout", 3000).intValue();
  private final int CMD_DELAY = Integer.getInteger(
      "media.mplayer.cmdDelay", 250).intValue();

  /**
   * The default delay between 'read' commands as read from the Process input
   * stream.
   */
  final int READ_DELAY = Integer.getInteger(
      "media.mplayer.readDelay", 10).intValue();

  /**
   * The time the identification mplayer process is allowed to live.
   */
  private final int IDENTIFY_LIFETIME = Integer.getInteger(
      "media.mplayer.identify.lifeTime", 10000).intValue();

  /**
   * Defines the number of consecutive failed requests after which the
   * player process is killed. Non-positive values disable this.
   */
  final int MAX_ERROR_COUNT = Integer.getInteger(
      "media.mplayer.maxErrors", -1).intValue();
  /**
   * Consecutive queries that got no answer; reset to zero by the first answered query in
   * cmd(String, String).
   */
  private int errorCount;

  /**
   * The MPlayer path.
   */
  private final String mplayerPath;
  
  /**
   * Alternative media player path (when playing only audio)
   */
  private final String mplayerAltPath;
  
  /**
   * Contains the path to the config file
   */
  private final String mplayerConf;

  /**
   * Contains the arguments passed to MPlayer process.
   */
  private String uriArgument;
  
  /**
   * Stores the uri path
   */
  private String uriPath;

  /**
   * The MPlayer process.
   */
  private TerminalMonitoredProcess mProcess;
  /**
   * Environment entries for launched processes, built once in init from media.mplayer.env; null
   * when that property is unset.
   */
  private String[] envp;

  /**
   * Player state: 0 - initial, 1 - identifying, 2 - identified,
   * 3 - running, 4 - paused, 5 - closed.
   */
  private int state;

  /**
   * Caches the meta data acquired from the Player.
   */
  private Hashtable metaInfo;

  /**
   * Stores the identification of the current player.
   */
  private MPlayerIdentification identification;

  /**
   * Used for logging.
   */
  final Log log;

  /**
   * Cached positions: returned unchanged while paused, refreshed by each query otherwise.
   */
  private double lastTimePos = 0.0;
  private int lastPercentPos = 0;
  /**
   * -1 means the length is unknown; set only in start (when identification is off) and in
   * loadFile.
   */
  private double lastTimeLength = -1.0;

  /**
   * Receives the 'playerClosed' event from cleanup; may be null.
   */
  EventSender eventSender;

  /**
   * Monitor for handing an answer line from handleIO to the command methods; lastLine is the line
   * captured for the current command.
   */
  private final Object ioSync = new Object();
  private String lastLine;

  /**
   * waitResponse is the remaining wait of the current command in milliseconds; cmdOn tells
   * handleIO that a command is waiting for a line.
   */
  private long waitResponse = -1;
  private boolean cmdOn;
  private boolean identifyEnabled = true;
  
  private boolean useAltPath = false;
  /**
   * Flag that indicates whether the alternative media player is used
   * (in audio only case).  
   */
  private boolean altPlayerUsed = false;

  /**
   * Prefix the current cmd_prefix call waits for; while non-null, handleIO keeps storing lines
   * instead of handing over just one.
   */
  private String expectedPrefix;
  
  /**
   * Validates before storing anything: a null log or path throws NullPointerException, and a
   * configuration path that does not exist throws IllegalArgumentException; a null configuration
   * path just omits -include.
   */
  public
  MPlayerSlaveImpl(String mplayerPath, String mplayerConf, Log log) {
    if(log == null) {
      throw new NullPointerException("Log is null");
    }
    state = 0;
    if(mplayerPath == null){
      throw new NullPointerException("Path to mplayer executable file is null");
    }
    if(mplayerConf != null) {
      File file = new File(mplayerConf);
      if(!file.exists()) {
        throw new IllegalArgumentException("The specified configuration file " +
        		                               "doesn't exist");
      }
    }
    this.log = log;
    this.mplayerPath = mplayerPath;
    // Check the mplayer alternative path system property.
    // Only takes effect when playing audio only.
    mplayerAltPath = System.getProperty(MPLAYER_ALT_PATH);
    this.mplayerConf = mplayerConf;
    USE_SAFE_CMD = Boolean.getBoolean("media.mplayer.safeCmd");
    USE_SKIPLINES = Boolean.getBoolean("media.mplayer.skipLines");

    if (log.getDebug()) {
      log.debug("[MPlayer] USE_SAFE_CMD=" + USE_SAFE_CMD + ", USE_SKIPLINES="
          + USE_SKIPLINES + (mplayerAltPath != null 
          ? ", mplayerAltPath=" + mplayerAltPath
          : ""), 
          null);
    }
  }

  public int getState() {
    return state;
  }

  /**
   * Moves the player from state 0 to 2, passing through 1 while identification runs; a second call
   * throws IllegalStateException.
   */
  public synchronized
  void init(String uri) throws IOException {
    if(state != 0){
      throw new IllegalStateException("The player is not in STATE_INITIAL");
    }

    int pos = uri.indexOf(' ');
    if(pos != -1) {
      this.uriArgument = uri.substring(pos + 1);
      uri = uri.substring(0, pos);
    }
    
    for (int i = 0; i < 2; i++) {
      if (uri.startsWith(MPLAYER_NOIDENTIFY_MODIFIER)) {
        identifyEnabled = false;
        if (log.getDebug()) {
          log.debug("[MPlayer] No-identify modifier for URI: " + uri, null);
        }
        uri = uri.substring(MPLAYER_NOIDENTIFY_MODIFIER.length());
      } else if (uri.startsWith(MPLAYER_AUDIO_ONLY_MODIFIER)) {
        if (log.getDebug()) {
          log.debug("[MPlayer] AudioOnly modifier for URI: " + uri, null);
        }
        useAltPath = true;
        uri = uri.substring(MPLAYER_AUDIO_ONLY_MODIFIER.length());
      } else {
        break;
      }      
    }
    
    if (identifyEnabled) {
      identifyEnabled = shouldIdentify(uri);
    }
    // If Util.getFilePath yields a path it is used; otherwise the URI itself is passed to MPlayer.
    String filePath = Util.getFilePath(uri);
    uriPath = filePath != null ? filePath : uri;
    this.envp = getCustomEnvironment();
    state = 1;

    if (getIdentifyEnabled()) {
      long t0 = (MEASURE ? System.currentTimeMillis() : 0);

      if (log.getDebug()) {
        log.debug("[MPlayer] Identifying URI: " + uriPath, null);
      }
      // Blocks until the identification process ends or its lifetime runs out; an IOException from
      // starting it propagates and leaves state at 1.
      identify();

      log.info("[MPlayer] " + identification);
      if (MEASURE) {
        MPlayerSlaveImpl.measure("[MPlayer] identify()", t0);
      }
    } else if (log.getDebug()) {
      log.debug("[MPlayer] Identification skipped for URI: " + uriPath, null);
    }
    state = 2;
  }

  /**
   * Launches the playback process embedded in the given window and blocks until it reports
   * start-up or the initial timeout passes; requires state 2 and leaves state 3, or 4 with
   * autoPause.
   */
  public synchronized
  void start(String windowId, boolean autoPause) throws IOException {
    if(state != 2){
      throw new IllegalStateException("The player is not in STATE_IDENTIFIED");
    }

    long t0 = (MEASURE ? System.currentTimeMillis() : 0);

    // User arguments from the URI are included here, unlike for identification unless
    // media.mplayer.identify.args is set.
    Vector _args = initArgs(true);
    _args.addElement("-wid");
    _args.addElement(windowId);
    _args.addElement(uriPath);

    String[] args = new String[_args.size()];
    _args.copyInto(args);
    log.info("[MPlayer] Starting playback with arguments: " + _args);
    boolean isReallyQuiet = false;
    if (uriArgument != null) {
      if (uriArgument.indexOf("-really-quiet") != -1) {
        if (log.getDebug()) {
          log.debug("[MPlayer] Detected '-really-quiet' argument in: " + uriArgument, null);
        }
        isReallyQuiet = true;
      }
    }
    // Cleared before the process is created, so only a start-up line seen after this point can set
    // it through notifyInit.
    notifySuccess = false;
    mProcess = new TerminalMonitoredProcess(
        args, envp, null, READ_DELAY,
        Boolean.getBoolean("media.process.runGC"),
        new MPlayerProcessCallback(this, true, null, log)
    );
    // State must be 3 before pause() below, which only accepts 3 or 4.
    state = 3;

    if (autoPause) {
      pause();
      // Written directly rather than through cmd, so no caller waits for its answer; the pausing
      // prefix keeps the player paused while it reports.
      mProcess.write("pausing get_time_length\n\n\n");
    }
    
    long t1 = (MEASURE ? System.currentTimeMillis() : 0);
    // Either lets the process object consume start-up output, or waits on skipLinesSynch until
    // notifyInit reports the 'Starting playback...' line.
    if(USE_SKIPLINES) {
      mProcess.skipLines(WAIT_TIME_INIT);
    }else{
      // With -really-quiet among the user arguments the wait is fixed at 1000 ms, whatever
      // WAIT_TIME_INIT says.
      long initWait = isReallyQuiet ? 1000 : WAIT_TIME_INIT;
      synchronized (skipLinesSynch) {
        try {
          // Checked under the monitor, so a notification that already arrived is not waited for
          // again.
          if (!notifySuccess) {
            long t2 = log.getDebug() ? System.currentTimeMillis() : 0;
            if (log.getDebug()) {
              log.debug("[MPlayer] Waiting (" + initWait + ") for 'Starting playback...'", null);
            }
            skipLinesSynch.wait(initWait);
            if (log.getDebug()) {
              log.debug("[MPlayer] Notified with notifySuccess=" 
                  + notifySuccess 
                  + " after " + (System.currentTimeMillis() - t2) + " ms."
                  ,null);
            }
            // A timeout alone is not an error: only a process that is gone or no longer running
            // aborts start.
            if (mProcess == null || !mProcess.isRunning()) {
              throw new IOException("mplayer not started!");
            }
          }
        } catch (InterruptedException e) {
          log.error("skipLines interrupted!", e);
        }
      }
      if(MEASURE) {
        MPlayerSlaveImpl.measure("[MPlayer] ## start() / skipLines", t1);
      }
    }

    if (log.getDebug()) {
      log.debug("[MPlayer] MPlayer started!", null);
    }

    // Without identification the length is asked of the running process; failures, including an
    // unparsable number, leave -1.
    if (!getIdentifyEnabled()) {
      try {
        lastTimeLength = isReallyQuiet ? -1 : cmdNum("get_time_length", 
            "ANS_LENGTH=").doubleValue();
      } catch (IllegalArgumentException ex) {
        log.error("failed to get_time_length for : " + uriPath, ex);
        lastTimeLength = -1;
      }
    }

    if (MEASURE) {
      MPlayerSlaveImpl.measure("[MPlayer] start()", t0);
    }
  }

  /**
   * Throws IllegalArgumentException before identification or after close; returns null if
   * identification was skipped.
   */
  public
  MPlayerIdentification getIdentification() {
    if(state < 2 || state == 5){
      throw new IllegalArgumentException("The player is either not identified " +
      		                               "or already closed");
    }

    return identification;
  }
  
  /**
   * Queries seven metadata fields only while running or paused; in other states it returns the
   * cached table or null.
   */
  public synchronized
  Dictionary getMetaInfo() {
    // Cache the results from the first call while running or paused.
    if( metaInfo == null
        && state >= 3 && state <= 4)
    {
      // Each getProp adds its key only when the answer is non-empty, so the table may hold fewer
      // than seven entries.
      metaInfo = new Hashtable(10);
      try {
        getProp("get_meta_artist", "ANS_META_ARTIST=", "author");
        getProp("get_meta_title", "ANS_META_TITLE=", "title");
        getProp("get_meta_year", "ANS_META_YEAR=", "date");
        getProp("get_meta_album", "ANS_META_ALBUM=", "album");
        getProp("get_meta_comment", "ANS_META_COMMENT=", "comment");
        getProp("get_meta_genre", "ANS_META_GENRE=", "genre");
        getProp("get_meta_track", "ANS_META_TRACK=", "track");
      } catch (RuntimeException e) {
        // a failed query caches nothing, so the next call asks again
        metaInfo = null;
        throw e;
      }
    }

    return metaInfo;
  }

  /**
   * Returns the text after the first '=' of whatever line answers; the answer's prefix is not
   * checked, and a line without '=' is returned whole.
   */
  public
  String getProperty(String property) {
    final String result = cmd("get_property " + property, true, true);
    if(result == null){
      throw new IllegalArgumentException("Cannot get response (" + property + ")");
    }
    return result.substring(result.indexOf("=") + 1);
  }

  /**
   * While paused the cached value is returned without sending a command; otherwise the answer is
   * parsed as a double and truncated, so 42.7 gives 42.
   */
  public
  int getPercentPos() {
    return state == 4
    ? lastPercentPos
    : (lastPercentPos = cmdNum("get_percent_pos", "ANS_PERCENT_POSITION=").intValue());
  }

  public
  double getTimePos() {
    return state == 4
    ? lastTimePos
    : (lastTimePos = cmdNum("get_time_pos", "ANS_TIME_POSITION=").doubleValue());
  }

  /**
   * Returns the cached length without querying the process.
   */
  public
  double getTimeLength() {
    return lastTimeLength;
  }

  /**
   * True only when the answer parses to exactly 1.
   */
  public
  boolean isFullscreen() {
    return cmdNum("get_vo_fullscreen", "ANS_VO_FULLSCREEN=").intValue() == 1;
  }

  /**
   * This and the setting commands below wait only CMD_DELAY and ignore any answer, and get the
   * pausing_keep prefix while paused so they do not resume playback.
   */
  public
  void keyDownEvent(String value) {
    cmd("key_down_event " + value, false, true);
  }

  public
  void mute(int value) {
    cmd("mute " + value, false, true);
  }

  /**
   * Toggles between 3 and 4 before sending, and sends without the pausing prefix since the command
   * itself flips MPlayer's pause.
   */
  public synchronized
  void pause() {
    switch(state){
    case 3: state = 4; break;
    case 4: state = 3; break;
    default:
      throw new IllegalStateException("The player is not started or already closed");
    }

    cmd("pause", false, false);
  }

  public synchronized boolean isPaused() {
    return state == 4;
  }

  /**
   * Asks MPlayer to quit, then destroys the process with WAIT_TIME_DESTROY; the finally block runs
   * even when the command throws and the catch returns early.
   */
  public
  void quit() {
    long t0 = MEASURE ? System.currentTimeMillis() : 0;
    try {
      cmd("quit", false, false);
    } catch (Throwable t) {
      return;
    } finally {
      long t1 = MEASURE ? System.currentTimeMillis() : 0;
      if (mProcess != null) {
        // Integer.MIN_VALUE from destroy is treated as failure and turned into a RuntimeException,
        // which replaces the early return.
        if (Integer.MIN_VALUE == mProcess.destroy(WAIT_TIME_DESTROY)) {
          throw new RuntimeException("Process destroy failed!");
        }
      }

      if (MEASURE) {
        measure("[MPlayer] ## mProcess.destroy()", t1);
      }
      if (MEASURE) {
        measure("[MPlayer] quit()", t0);
      }
    }
  }

  public
  void seek(int value, int type) {
    cmd("seek " + value + " " + type, false, true);
  }

  public void setBorder(boolean value) {
    cmd(value ? "vo_border 1" : "vo_border 0", false, true);
  }

  public
  void setBrightness(int value, boolean abs) {
   cmd("brightness " + value + (abs ? " 1" : " 0"), false, true);
  }

  public
  void setContrast(int value, boolean abs) {
   cmd("contrast " + value + (abs ? " 1" : " 0"), false, true);
  }

  public
  void setFulscreen(boolean value) {
    cmd("vo_fullscreen " + (value ? " 1" : " 0"), false, true);
  }

  public
  void setGamma(int value, boolean abs) {
    cmd("gamma " + value + (abs ? " 1" : " 0"), false, true);
  }

  public
  void setHue(int value, boolean abs) {
    cmd("hue " + value + (abs ? " 1" : " 0"), false, true);
  }

  public
  void setProperty(String property, String value) {
    cmd("set_property " + property + " " + value, false, true);
  }

  public
  void setSaturation(int value, boolean abs) {
    cmd("saturation " + value + (abs ? " 1" : " 0"), false, true);
  }

  public
  void setVolume(int value, boolean abs) {
    cmd("volume " + value + (abs ? " 1" : " 0"), false, true);
  }

  public
  void useMaster() {
    cmd("use_master", false, true);
  }

  public
  void setEventSender(EventSender eventSender) {
    this.eventSender = eventSender;
  }

  /**
   * Paused counts as running.
   */
  public synchronized boolean
  isRunning() {
    switch(state){
      case 4:
      case 3: return true;
      default: return false;
    }
  }

  // ----------------------------------------------------------------
  // Internals
  // ----------------------------------------------------------------

  void cleanup() {
    final long t0 = (MEASURE ? System.currentTimeMillis() : 0);

    // Marks the player closed first, then stops a live process, drops the process and cached
    // metadata, and notifies the event sender; afterwards every command through cmd or cmd_prefix
    // throws 'No Player'.
    state = 5;
    if (mProcess != null) {
      if (mProcess.isRunning()) {
        mProcess.destroy(WAIT_TIME_DESTROY);
      }
      
      mProcess = null;
    }
    metaInfo = null;

    if(eventSender != null) {
      eventSender.sendEvent("playerClosed", null);
    }

    if (MEASURE) {
      measure("[MPlayer] cleanup() ", t0);
    }
  }

  /**
   * Prints the milliseconds elapsed since ts to standard output; each call is guarded by MEASURE.
   */
  final static void measure(String msg, long ts) {
    long t = System.currentTimeMillis() - ts;
    System.out.println("[measure] " + msg + " : " + t + " ms");
  }

  /**
   * Sends one command and returns the first line handleIO stores within the wait, or null; a
   * failure inside the send destroys the process and yields null instead of throwing.
   */
  private final String cmd(final String cmd, boolean wait, boolean keepPausing) {
    if (mProcess == null) 
      throw new RuntimeException("No Player");
      
    long t0 = (MEASURE ? System.currentTimeMillis() : 0);
    String ret = null;
    String cmd2 = cmd;

    if (keepPausing && state == 4) {
      cmd2 = PAUSING_KEEP + cmd;
    }

    if(log.getDebug()) {
      log.debug("[MPlayer] TX: " + cmd2, null);
    }
    try {
      // cmdSynch serializes this with cmd_prefix; ioSync is taken before the write so handleIO
      // cannot store an answer before the wait begins.
      synchronized (cmdSynch) {

        synchronized (ioSync) {
          cmdOn = true;
          lastLine = null;
          expectedPrefix = null;

          mProcess.write(cmd2 + "\n\n", -1L);
          // With wait the full WAIT_TIME is allowed, otherwise CMD_DELAY, by default 3000 or 250
          // ms.
          waitResponse = wait ? WAIT_TIME : CMD_DELAY;
          if(waitResponse > 0) {
            // Ends early when handleIO stores a line and notifies; a timeout leaves lastLine null.
            swait(ioSync, waitResponse);
            ret = lastLine;
            // Releases handleIO, which waits on ioSync after handing over a line so it does not
            // overwrite lastLine before it is read here.
            ioSync.notifyAll();
          }
        }
      }
    } catch(Throwable t) {
      // The process is destroyed on failure, and null is returned.
      if (mProcess != null) {
        mProcess.destroy(WAIT_TIME_DESTROY);
      }
    }finally{
      if (MEASURE) { 
        measure("[MPlayer] #cmd(" + cmd2 + ") ", t0);
      }
    }

    return ret;
  }

  /**
   * Held by cmd and cmd_prefix so only one command waits for an answer at a time.
   */
  private final Object cmdSynch = new Object();

  /**
   * Keeps waiting until a line starting with cmd_prefix arrives, skipping other output, and
   * returns that line or null when the time runs out.
   */
  private final String cmd_prefix(final String cmd,
      boolean wait,
      boolean keepPausing,
      String cmd_prefix
  ) {
    synchronized (cmdSynch) {
      if (mProcess == null) 
        throw new RuntimeException("No Player");
      long t0 = (MEASURE ? System.currentTimeMillis() : 0);
      String ret = null;
      String cmd2 = cmd;

      if (keepPausing && state == 4) {
        cmd2 = PAUSING_KEEP + cmd;
      }

      if (DEBUG_CMD && log.getDebug()) {
        log.debug("[cmd_prefix] cmd:'" + cmd2
            + "', waiting for prefix:'" + cmd_prefix + "'", null);
      }
      if(log.getDebug()) {
        log.debug("[MPlayer] TX: " + cmd2, null);
      }
      try {
        {
          synchronized (ioSync) {
            cmdOn = true;
            lastLine = null;
            // A non-null expectedPrefix keeps handleIO from clearing cmdOn, so every line is
            // offered to the loop below.
            expectedPrefix = cmd_prefix;
            mProcess.write(cmd2 + "\n\n", -1L);

            waitResponse = wait ? WAIT_TIME : CMD_DELAY;
            // Wait until a line with the expected prefix arrives or the time runs out
            while (waitResponse > 0) {
              long ts = System.currentTimeMillis();
              swait(ioSync, waitResponse);
              long delta = System.currentTimeMillis() - ts;
              if (DEBUG_CMD && log.getDebug()) {
                log.debug("[cmd_prefix] swait(" + waitResponse 
                    + ") for cmd:'" + cmd2
                    + "', took " + delta + " ms.", null);
              }
              if (expectedPrefix == null) {
                if(log.getDebug()) {
                  log.debug("[cmd_prefix] cmd("+cmd2+") exp.prefix is null!", null);
                }
                break;
              }
              String line = lastLine;
              // A timed-out wait also lands here with a null line, and subtracting its elapsed
              // time normally ends the loop.
              if (line == null || ((!line.startsWith(expectedPrefix)))) {
                if (DEBUG_CMD_SKIP) {
                  if (lastLine != null) {
                    System.out.println("RX[skip]: " + lastLine);
                  }
                }
                waitResponse -= delta;
                if (waitResponse > 0) {
                  cmdOn = true;
                  lastLine = null;
                }
                continue;
              }
              if (DEBUG_CMD && log.getDebug()) {
                log.debug("[cmd_prefix] cmd(" + cmd2 + ") matched /w prefix: '" + line + "'", null);
              }
              ret = line;
              expectedPrefix = null;

              ioSync.notifyAll();
              break;
            } // while
            expectedPrefix = null;
            cmdOn = false;
          } // synchronized (ioSync)
        }
      } catch (Throwable t) {
        if (log.getDebug()) {
          log.debug("[cmd_prefix] cmd(" + cmd2 + ") caused an exception!", t);
        }
        if (mProcess != null) {
          mProcess.destroy(WAIT_TIME_DESTROY);
        }
      } finally {
        // Reset even after an exception, so handleIO stops capturing lines for this command.
        cmdOn = false;
        expectedPrefix = null;
        if (MEASURE)
          measure("[MPlayer] #cmd(" + cmd2 + ") ", t0);
      }
      if (DEBUG_CMD && log.getDebug()) {
        log.debug("[cmd_prefix] cmd(" + cmd2 + ") -> " + ret, null);
      }
      return ret;
    }
  }

  /**
   * Sends a query expecting a line starting with expectedPrefix and returns the value after it
   * with surrounding apostrophes removed; no answer throws IllegalArgumentException.
   */
  private final String cmd(String cmd, String expectedPrefix) {
      
    final String result = 
      USE_SAFE_CMD
      ?
     cmd_prefix(cmd, true, true, expectedPrefix)
      : cmd(cmd, true, true);

    if(result == null){
      errorCount++;

      // With media.mplayer.maxErrors=3, the third unanswered query in a row kills the process; the
      // default -1 never does.
      if ((MAX_ERROR_COUNT > 0) && (errorCount >= MAX_ERROR_COUNT)) {
        log.warning("[MPlayer] Process hanged. Trying to kill the process", null);
        if (mProcess != null) {
          mProcess.destroy(WAIT_TIME_DESTROY);
        }
      }

      throw new IllegalArgumentException(
          "Cannot get response (" + expectedPrefix
          + ") for reasonable time, error #" + errorCount);
    }
    errorCount = 0;

    if(result.startsWith(expectedPrefix)) {
      String result2 = result.substring(expectedPrefix.length());
      // An empty value or two apostrophes alone give the empty string.
      if(result2.length() == 0 || result2.equals("''")) {
        return "";
      }
      // strip the apostrophes from the value at the beginning and end
      int ch = result2.charAt(0);
      // Leading apostrophes go first; a value made only of them, such as ''', ends up empty here.
      while(ch == '\'') {
        result2 = result2.substring(1);

        if(result2.length() > 0) {
          ch = result2.charAt(0);
        } else {
          return result2;
        }
      }
      // The leading loop leaves a first character that is not an apostrophe, so this loop stops
      // before the string gets empty; 'Song' becomes Song.
      ch = result2.charAt(result2.length() - 1);
      while(ch == '\'') {
        result2 = result2.substring(0, result2.length() - 1);
        ch = result2.charAt(result2.length() - 1);
      }
      return result2;
    } else {
      // Reachable only through plain cmd, which returns whatever line came first; cmd_prefix
      // returns only matching lines.
      throw new IllegalArgumentException(
          "Error, expecting prefix '" + expectedPrefix
          + "' got '" + result
          + "'");
    }
  }

  /**
   * An empty or non-numeric answer throws NumberFormatException, an IllegalArgumentException, as
   * caught in start and loadFile.
   */
  private final Number cmdNum(String cmd, String expectedPrefix) {
    return Double.valueOf(cmd(cmd, expectedPrefix));
  }

  /**
   * Stores the trimmed answer under key; failures propagate to getMetaInfo, which drops the
   * partial table.
   */
  private void
  getProp(String value, String expected, String key) {
    final String prop = cmd(value, expected).trim();
    if (prop.length() != 0) {
      metaInfo.put(key, prop);
    }
  }
  
  /**
   * Splits the media.mplayer.env property on CR and LF into one entry per line; empty lines are
   * dropped by the tokenizer.
   */
  private String[] getCustomEnvironment() { 
    String envP = System.getProperty("media.mplayer.env");
    if(envP == null) {
      return null;
    }

    if (log.getDebug()) {
      log.debug("[MPlayer] Using custom env[]\n" + envP, null);
    }
    StringTokenizer st = new StringTokenizer(envP, "\r\n");

    String[] env = new String[st.countTokens()];
    for(int i = 0; st.hasMoreTokens(); i++){
      env[i] = st.nextToken();
    }
    
    return env;
  }

  /**
   * Runs a separate MPlayer with null video and audio output and zero frames, hands a fresh
   * identification object to its callback, waits at most IDENTIFY_LIFETIME ms and then destroys
   * it.
   */
  private void identify() throws IOException {
    Vector _args = initArgs(Boolean.getBoolean(
            "media.mplayer.identify.args"));

    _args.addElement("-really-quiet");
    _args.addElement("-identify");
    _args.addElement("-msglevel");
    _args.addElement("identify=4");
    _args.addElement("-vo");
    _args.addElement("null");
    _args.addElement("-ao");
    _args.addElement("null");
    _args.addElement("-frames");
    _args.addElement("0");
    _args.addElement(uriPath);

    String[] args = new String[_args.size()];
    _args.copyInto(args);

    if (log.getDebug()) {
      log.debug("[MPlayer] Starting identification with arguments: " + _args, null);
    }

    // Checked after the arguments are built, before any process starts.
    if(!getIdentifyEnabled()) {
      throw new IllegalStateException(
          "Trying to call identify(), when identify was disabled!");
    }

    identification = new MPlayerIdentification();

    TerminalMonitoredProcess process = new TerminalMonitoredProcess(
        args, this.envp, null, READ_DELAY, 
         Boolean.getBoolean("media.process.runGC"),
        new MPlayerProcessCallback(this, false, identification, log)
    );

    try {
      process.waitFor(IDENTIFY_LIFETIME);
    } catch (InterruptedException e) {
      log.warning("[MPlayer] Process interrupted during identify", e);
    }

    // Destroyed even after a normal exit or an interrupt, with a 100 ms timeout.
    process.destroy(100);
  }

  /**
   * True once initArgs has picked the alternative executable.
   */
  protected boolean getAltPlayerUsed() {
    return altPlayerUsed;
  }
  
  /**
   * Builds the command line: executable, optional -include config, optional user arguments, -quiet
   * unless media.mplayer.loud is set, and -slave last; callers append their own options after it.
   */
  private final Vector
  initArgs(boolean userParameters) {
    Vector _args = new Vector(5);

    if (useAltPath && mplayerAltPath != null) {
      _args.addElement(mplayerAltPath);
      altPlayerUsed = true;
    } else {
      _args.addElement(mplayerPath);
    }
    
    if(mplayerConf != null){
      _args.addElement("-include");
      _args.addElement(mplayerConf);
    }

    if( userParameters
        && uriArgument != null)
    {
      // Splits on spaces and commas alike: '-ss 10,-nosound' yields -ss, 10 and -nosound.
      StringTokenizer tok = new StringTokenizer( uriArgument, " ," );
      while ( tok.hasMoreElements() )
      {
        String arg = tok.nextToken().trim();
        _args.addElement( arg );
      }
    }

    if(!Boolean.getBoolean("media.mplayer.loud")) {
      _args.addElement("-quiet");
    }
    _args.addElement("-slave");

    return _args;
  }

  /**
   * Used to wait the sync object to be notified.
   */
  private static final boolean swait(Object sync, long time) {
    // Waiting requires owning the monitor; callers already holding it simply re-enter. An
    // interrupt returns false, which callers ignore, so it acts like an early wake-up.
    synchronized(sync) {
      try {
        sync.wait(time);
        return true;
      } catch(InterruptedException e) {
      }
    }
    return false;
  }

  private Object skipLinesSynch = new Object();
  private boolean notifySuccess;

  /**
   * Handles one output line: while a command waits, stores it in lastLine and wakes the caller,
   * and separately signals start-up when the line is 'Starting playback...'.
   */
  void
  handleIO(String line) {
    // Lines shorter than two characters are never stored.
    if (line.length() > 1) {
      // Lines beginning with an escape sequence are ignored.
      if (line.charAt(0) != 27) {
        if (cmdOn) {
          synchronized (ioSync) {
            lastLine = line;
            ioSync.notifyAll();
            // In plain cmd mode only the first line is handed over: cmdOn is cleared and this
            // thread waits until cmd has read lastLine and notified, or waitResponse passes.
            if (expectedPrefix == null) {
              cmdOn = false;
              if (waitResponse > 0) {
                swait(ioSync, waitResponse);
              }
            }
          }
        }
      }
    }
    // notified after the line is handled, so that it is no answer to the next command
    if (!USE_SKIPLINES) {
      // Runs even for lines not stored above, so start-up is seen whether or not a command is
      // waiting.
      if ("Starting playback...".equals(line)) {
        if (log.getDebug()) {
          log.debug("[MPlayer] RX:(" + line + ") -> notifyInit(true)", null);
        }
        notifyInit(true);
      }
    }
  }

  /**
   * Without the property every URI is identified; otherwise only URIs whose protocol from
   * Util.getProtocolType equals a listed token, after the list is lowercased. For the list
   * 'HTTP,rtsp' the tokens are http and rtsp.
   */
  private boolean shouldIdentify(final String uri) {
    final String identifyURIs = 
      System.getProperty(MPLAYER_IDENTIFY_URLS);

    if(identifyURIs == null) {
      return true;
    }

    if(log.getDebug()) {
      log.debug("[MPlayer] shouldIdentify(" + uri
          + "), MPLAYER_IDENTIFY_URLS:" + identifyURIs
          ,null);
    }

    String proto = Util.getProtocolType(uri);
    for( StringTokenizer st = 
         new StringTokenizer(identifyURIs.toLowerCase(), ",;");
         st.hasMoreTokens();)
    {
      String token = st.nextToken();
      if(proto.equals(token)) {
        if(log.getDebug()) {
          log.debug("[MPlayer] shouldIdentify() -> true",null);
        }
        return true;
      }
    }

    if(log.getDebug()) {
      log.debug("[MPlayer] shouldIdentify() -> false",null);
    }
    return false;
  }

  public boolean getIdentifyEnabled() {
    return identifyEnabled;
  }

  /**
   * Replaces the file in the running process, updates uriPath and the cached length, and wraps any
   * failure in MediaException; no state check is made here.
   */
  protected synchronized
  void loadFile(String uri) throws MediaException {
    long t0 = (MEASURE ? System.currentTimeMillis() : 0);
    if(log.getDebug()) {
      log.debug("[MPlayer] load("+ uri + ") -> false", null);
    }

    try {
      // keepPausing is false, so no pausing_keep prefix is added even while paused; the answer
      // line is ignored.
      cmd("loadfile " + uri, true, false);
      uriPath = uri;
      long t1 = (MEASURE ? System.currentTimeMillis() : 0);
      // skipLines is used here whatever USE_SKIPLINES says.
      mProcess.skipLines(WAIT_TIME_INIT);

      if (MEASURE) {
        measure("[MPlayer] ## loadFile() / skipLines", t1);
      }
      try {
        lastTimeLength = cmdNum("get_time_length", "ANS_LENGTH=")
                              .doubleValue();
      } catch(IllegalArgumentException ex) {
        log.error("failed to get_time_length for : " + uri, ex);
        lastTimeLength = -1;
      }
    } catch (Exception ex) {
      // Also covers failures of the length query other than IllegalArgumentException, such as 'No
      // Player' when the process is gone.
      log.error("Failed to load URI: " + uri, ex);
      throw new MediaException("Failed to load URI: " + uri);
    }
    if (MEASURE) {
      measure("[MPlayer] loadFile()", t0);
    }
  }

  /**
   * Records whether start-up succeeded and wakes start, which waits on skipLinesSynch; callable
   * from any thread.
   */
  public void notifyInit(boolean successful) {
    if (log.getDebug()) {
      log.debug("[MPlayer] notifyInit(" + successful + ")", null);
    }
    synchronized (skipLinesSynch) {
      notifySuccess = successful;
      skipLinesSynch.notifyAll();
    }
  }
}
