/*
 * Holds the stream facts that MPlayer prints as ID_KEY=value lines during identification, and
 * exposes them as typed getters, a property table and a debug string. processIdentification is fed
 * one output line at a time and fills the matching field. Fields that no line has reached keep
 * null or zero. hasVideo and hasAudio judge presence only by whether a codec line arrived, and
 * getProperties turns the collected state back into ID_-keyed strings.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer;

import java.util.Dictionary;
import java.util.Hashtable;

public class MPlayerIdentification {

   /**
    * Numeric fields like this one stay 0 until their ID_ line is parsed, and getProperties reports
    * them even then.
    */
   double timeLength;

   String fileName;

   String demuxer;

   String videoFormat;

   /**
    * A non-null codec is the only signal hasVideo uses; audioCodec plays the same role for
    * hasAudio.
    */
   String videoCodec;

   int videoBitrate;

   int videoWidth;

   int videoHeight;

   float videoFps;

   float videoAspect;

   int videoId;

   String audioFormat;

   String audioCodec;

   int audioBitrate;

   int audioRate;

   int audioChannels;

   int audioId;

   public boolean hasVideo() {
      return this.videoCodec != null;
   }

   public boolean hasAudio() {
      return this.audioCodec != null;
   }

   public final double getTimeLength() {
      return timeLength;
   }

   public final String getFilename() {
      return fileName;
   }

   public final String getDemuxer() {
      return demuxer;
   }

   public final String getVideoFormat() {
      return videoFormat;
   }

   public final String getVideoCodec() {
      return videoCodec;
   }

   public final int getVideoBitrate() {
      return videoBitrate;
   }

   public final int getVideoWidth() {
      return videoWidth;
   }

   public final int getVideoHeight() {
      return videoHeight;
   }

   public final float getVideoFps() {
      return videoFps;
   }

   public final float getVideoAspect() {
      return videoAspect;
   }

   public final int getVideoId() {
      return videoId;
   }

   public final String getAudioFormat() {
      return audioFormat;
   }

   public final String getAudioCodec() {
      return audioCodec;
   }

   public final int getAudioBitrate() {
      return audioBitrate;
   }

   public final int getAudioRate() {
      return audioRate;
   }

   public final int getAudioChannels() {
      return audioChannels;
   }

   public final int getAudioId() {
      return audioId;
   }

   /**
    * Lists every field, with unset strings shown as "null"; PlayerImpl embeds this text in its
    * unsupported-stream exception, so it shows what identification did find.
    */
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("MPlayerIdentification::[");
      sb.append(" timeLength:=").append(timeLength);
      sb.append(" fileName:=").append(fileName);
      sb.append(" demuxer:=").append(demuxer);
      sb.append(" videoFormat:=").append(videoFormat);
      sb.append(" videoCodec:=").append(videoCodec);
      sb.append(" videoBitrate:=").append(videoBitrate);
      sb.append(" videoWidth:=").append(videoWidth);
      sb.append(" videoHeight:=").append(videoHeight);
      sb.append(" videoFps:=").append(videoFps);
      sb.append(" videoAspect:=").append(videoAspect);
      sb.append(" videoId:=").append(videoId);
      sb.append(" audioFormat:=").append(audioFormat);
      sb.append(" audioCodec:=").append(audioCodec);
      sb.append(" audioBitrate:=").append(audioBitrate);
      sb.append(" audioRate:=").append(audioRate);
      sb.append(" audioChannels:=").append(audioChannels);
      sb.append(" audioId:=").append(audioId);
      sb.append("]");
      return sb.toString();
   }

   /**
    * Returns true only when the line starts with ID_, contains '=', and its key is one of the
    * known ones. Unknown ID_ keys, lines without '=', and null all give false. A malformed number
    * makes parseInt or parseFloat throw NumberFormatException to the caller. A repeated key simply
    * overwrites the earlier value.
    */
   boolean processIdentification(String line) {
      if (line != null && line.startsWith("ID_")) {
         String idValue = null;
         // The first '=' ends the key, because no known key contains '='. Everything after it,
         // including further '=' signs in a file name, is the value. Example: "ID_VIDEO_WIDTH=640"
         // has '=' at index 14, so the value is "640".
         int idPos = line.indexOf('=');
         if (-1 != idPos) {
            idValue = line.substring(idPos + 1).trim();
            if (line.startsWith("ID_DEMUXER=")) {
               demuxer = idValue;
            } else if (line.startsWith("ID_LENGTH=")) {
               // The value is parsed as float and then widened to double, so it carries only float
               // precision.
               this.timeLength = Float.parseFloat(idValue);
            } else if (line.startsWith("ID_FILENAME=")) {
               fileName = idValue;
            } else if (line.startsWith("ID_VIDEO_FORMAT=")) {
               videoFormat = idValue;
            } else if (line.startsWith("ID_VIDEO_CODEC=")) {
               videoCodec = idValue;
            } else if (line.startsWith("ID_VIDEO_BITRATE=")) {
               this.videoBitrate = Integer.parseInt(idValue);
            } else if (line.startsWith("ID_VIDEO_WIDTH=")) {
               this.videoWidth = Integer.parseInt(idValue);
            } else if (line.startsWith("ID_VIDEO_HEIGHT=")) {
               this.videoHeight = Integer.parseInt(idValue);
            } else if (line.startsWith("ID_VIDEO_FPS=")) {
               this.videoFps = Float.parseFloat(idValue);
            } else if (line.startsWith("ID_VIDEO_ASPECT=")) {
               this.videoAspect = Float.parseFloat(idValue);
            } else if (line.startsWith("ID_VIDEO_ID=")) {
               this.videoId = Integer.parseInt(idValue);
            } else if (line.startsWith("ID_AUDIO_FORMAT=")) {
               audioFormat = idValue;
            } else if (line.startsWith("ID_AUDIO_CODEC=")) {
               audioCodec = idValue;
            } else if (line.startsWith("ID_AUDIO_BITRATE=")) {
               this.audioBitrate = Integer.parseInt(idValue);
            } else if (line.startsWith("ID_AUDIO_RATE=")) {
               this.audioRate = Integer.parseInt(idValue);
            } else if (line.startsWith("ID_AUDIO_NCH=")) {
               this.audioChannels = Integer.parseInt(idValue);
            } else if (line.startsWith("ID_AUDIO_ID=")) {
               this.audioId = Integer.parseInt(idValue);
            } else {
               return false;
            }
            return true;
         }
      }
      return false;
   }

   /**
    * String fields are put only when known, because Hashtable rejects null values. Numeric fields
    * are always put, as "0" or "0.0" when never reported. Float fields go through Double.toString
    * after widening, so a value such as 0.1f appears as 0.10000000149011612.
    */
   public Dictionary getProperties() {
      // 17 matches the largest number of keys put below: six strings plus eleven numbers.
      Dictionary props = new Hashtable(17);
      if (demuxer != null)
        props.put("ID_DEMUXER", demuxer);
      if (fileName != null)
        props.put("ID_FILENAME", fileName);
      if (videoFormat != null)
        props.put("ID_VIDEO_FORMAT", videoFormat);
      if (videoCodec != null)
        props.put("ID_VIDEO_CODEC", videoCodec);
      if (audioFormat != null)
        props.put("ID_AUDIO_FORMAT", audioFormat);
      if (audioCodec != null)
        props.put("ID_AUDIO_CODEC", audioCodec);
      
      props.put("ID_LENGTH", Double.toString(timeLength));
      props.put("ID_VIDEO_BITRATE", Integer.toString(videoBitrate));
      props.put("ID_VIDEO_WIDTH", Integer.toString(videoWidth));
      props.put("ID_VIDEO_HEIGHT", Integer.toString(videoHeight));
      props.put("ID_VIDEO_FPS", Double.toString(videoFps));
      props.put("ID_VIDEO_ASPECT", Double.toString(videoAspect));
      props.put("ID_VIDEO_ID", Integer.toString(videoId));
      props.put("ID_AUDIO_BITRATE", Integer.toString(audioBitrate));
      props.put("ID_AUDIO_RATE", Integer.toString(audioRate));
      props.put("ID_AUDIO_NCH", Integer.toString(audioChannels));
      props.put("ID_AUDIO_ID", Integer.toString(audioId));
      
      return props;
   }
}
