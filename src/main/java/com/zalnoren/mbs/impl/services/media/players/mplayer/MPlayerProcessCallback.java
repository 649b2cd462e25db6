/*
 * Receives the events of a running MPlayer process. Each stdout line goes to the slave player and,
 * during identification, to an MPlayerIdentification. Stderr lines are logged, and an X11 error
 * ends the process. On exit it reports failed init to the slave, runs an optional external kill
 * command and, if asked, lets the slave clean up. The kill command comes from a system property
 * chosen by whether the slave uses its alternate player.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;
import com.zalnoren.util.ref.Log;

import java.util.StringTokenizer;

class MPlayerProcessCallback implements TerminalMonitoredProcessCallback {

   private final MPlayerSlaveImpl playerSlaveImpl;

   private final Log log;

   /**
    * When true, onClose also calls cleanup on the slave, which must then be non-null.
    */
   private boolean clean;

   /**
    * Non-null only for an identification run; it selects the exit log text and enables parsing of
    * output lines.
    */
   private MPlayerIdentification id;

   MPlayerProcessCallback(MPlayerSlaveImpl playerSlaveImpl, boolean clean,
         MPlayerIdentification id, Log log) {
      if (log == null) {
         throw new NullPointerException("Log is null");
      }
      this.playerSlaveImpl = playerSlaveImpl;
      this.log = log;
      this.clean = clean;
      this.id = id;
   }

   /**
    * The slave is told init did not succeed, then any leftover process is killed by the external
    * command, and only after that is cleanup run.
    */
   public final void onClose(final MonitoredProcess process) {
      if (playerSlaveImpl != null) {
         playerSlaveImpl.notifyInit(false);
      }
      log.info(id == null ? "[MPlayer] Process exited"
            : "[MPlayer] Identification process exited");

      killMPlayer();
      if (clean) {
         playerSlaveImpl.cleanup();
      }
   }

   public final void onCloseHang(final MonitoredProcess process) {
      String killcmd = getKillCmd();
      if (killcmd != null) {
         log.warning("[MPlayer] Process hang! Forcing termination using "
               + killcmd, null);
         killMPlayer();
      } else {
         log.warning("[MPlayer] Process hang but no external KILL command was set", null);
      }
   }

   private String getKillCmd() {
      if (playerSlaveImpl == null) {
         return null;
      }
      return playerSlaveImpl.getAltPlayerUsed() ? System
            .getProperty("media.mplayer.alt.killcmd")
            : System.getProperty("media.mplayer.killcmd");
   }

   /**
    * The command is split on spaces into an argument array, so single arguments cannot contain
    * spaces; "cmd /c x" becomes three tokens. Any failure is logged and never rethrown, so exit
    * handling goes on.
    */
   private void killMPlayer() {
      String killcmd = getKillCmd();
      if (killcmd != null) {
         Thread.yield();
         if (log.getDebug()) {
            log.debug("[MPlayer] killMPlayer executing " + killcmd, null);
         }
         try {
            StringTokenizer st = new StringTokenizer(killcmd, " ");
            String[] cmd = new String[st.countTokens()];
            for (int i = 0; i < cmd.length; i++) {
               cmd[i] = st.nextToken();
            }
            MonitoredProcess kill = new MonitoredProcess(cmd, 100L, false, null);
            kill.waitFor();
         } catch (Throwable e) {
            log.error("[MPlayer] Failed to kill MPlayer process", e);
         }
      }
   }

   public final void onErrLine(final String line,
         final TerminalMonitoredProcess process) {
      if (log.getDebug()) {
         log.debug("[MPlayer] RE: " + line, null);
      }
      // Plain substring match anywhere in the line; a match ends the process through
      // destroy(1000).
      if (line.indexOf("X11 error") != -1) {
         log.error("[MPlayer] Detected X11 Error, exitting", null);
         process.destroy(1000);
      }
   }

   public final void onOutLine(final String line,
         final TerminalMonitoredProcess process) {
      /* Forward all lines to player */
      playerSlaveImpl.handleIO(line);
      // Parsing runs after forwarding, and its true/false result is ignored, so lines without an
      // ID_ key pass through without effect.
      if (id != null) {
         id.processIdentification(line);
      }
      if (log.getDebug()) {
         log.debug("[MPlayer] RX: " + line, null);
      }
   }

}
