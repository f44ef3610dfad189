/*
 * Connects one MediaExtractor to an output provider, keeping one SwitchingTrackOutput per track id
 * so tracks survive a change of provider. configure is called first: the initial call initialises
 * the extractor with this session as its output, and later calls seek and rebind every known
 * track. The extractor then reports tracks through track and ends them with endTracks, which
 * snapshots each track's format into sampleFormats. It may also report a seek map, which
 * getSeekableMap unwraps.
 */
package unnamed;

import android.util.SparseArray;

public final class ExtractorSession implements ExtractorOutput {

   public static final ExtractorFactory FACTORY = new ExtractorFactory();
   public final Format defaultFormat;
   public final MediaExtractor extractor;
   public boolean initialized;
   public OutputProvider outputProvider;
   public Format[] sampleFormats;
   public SeekMap seekMap;
   public long startTimeUs;
   public final SparseArray tracks;
   public final int trackType;


   public ExtractorSession(MediaExtractor extractor, int trackType, Format defaultFormat) {
      this.extractor = extractor;
      this.trackType = trackType;
      this.defaultFormat = defaultFormat;
      this.tracks = new SparseArray();
   }

   /**
    * Returns the seek map itself when it is a SeekableMap, the map inside a SeekMapWrapper, or
    * null for any other map or none.
    */
   public SeekableMap getSeekableMap() {
      SeekableMap result;
      if(this.seekMap instanceof SeekableMap) {
         result = (SeekableMap)this.seekMap;
      } else if(this.seekMap instanceof SeekMapWrapper) {
         result = ((SeekMapWrapper)this.seekMap).wrapped;
      } else {
         result = null;
      }

      return result;
   }

   public void configure(OutputProvider provider, long positionUs, long startTimeUs) {
      this.outputProvider = provider;
      this.startTimeUs = startTimeUs;
      SparseArray tracks;
      // The first call seeks only when a position is given; later calls always seek, falling back
      // to 0 for an unset position, so each reuse restarts from a known point.
      if(!this.initialized) {
         MediaExtractor extractor = this.extractor;
         extractor.init(this);
         // -9223372036854775807L marks an unset position
         if(positionUs != -9223372036854775807L) {
            extractor.seek(0L, positionUs);
         }

         this.initialized = true;
      } else {
         tracks = this.tracks;
         if(positionUs == -9223372036854775807L) {
            this.extractor.seek(0L, 0L);
         } else {
            this.extractor.seek(0L, positionUs);
         }

         for(int i = 0; i < tracks.size(); ++i) {
            SwitchingTrackOutput entry = (SwitchingTrackOutput)tracks.valueAt(i);
            // Without a provider a track writes into its own sample queue; with one it gets the
            // provider's output from the switch time on and is resent its known format.
            if(provider == null) {
               entry.output = entry.sampleQueue;
            } else {
               entry.switchTimeUs = startTimeUs;
               TrackOutput output = provider.track(entry.trackIndex);
               entry.output = output;
               Format format = entry.outputFormat;
               if(format != null) {
                  output.format(format);
               }
            }
         }
      }

   }

   @Override
   public void endTracks() {
      SparseArray tracks = this.tracks;
      int count = tracks.size();
      Format[] formats = new Format[count];

      for(int i = 0; i < tracks.size(); ++i) {
         Format format = ((SwitchingTrackOutput)tracks.valueAt(i)).outputFormat;
         // Throws NullPointerException if any track still lacks a format, so endTracks must come
         // after every track has received one.
         format.getClass();
         formats[i] = format;
      }

      this.sampleFormats = formats;
   }

   @Override
   public void seekMap(SeekMap seekMap) {
      this.seekMap = seekMap;
   }

   @Override
   public TrackOutput track(int id, int type) {
      SparseArray tracks = this.tracks;
      SwitchingTrackOutput trackOutput = (SwitchingTrackOutput)tracks.get(id);
      if(trackOutput == null) {
         boolean noFormatsYet;
         if(this.sampleFormats == null) {
            noFormatsYet = true;
         } else {
            noFormatsYet = false;
         }

         // New track ids are refused once endTracks has run; ids already seen are still returned
         // afterwards.
         Assertions.checkState(noFormatsYet);
         // Only tracks whose type equals trackType start with defaultFormat.
         SwitchingTrackOutput created = new SwitchingTrackOutput(id, type, type == this.trackType ? this.defaultFormat : null);

         OutputProvider provider = this.outputProvider;
         long startTimeUs = this.startTimeUs;
         if(provider == null) {
            created.output = created.sampleQueue;
         } else {
            created.switchTimeUs = startTimeUs;
            TrackOutput output = provider.track(type);
            created.output = output;
            Format format = created.outputFormat;
            if(format != null) {
               output.format(format);
            }
         }

         tracks.put(id, created);
         trackOutput = created;
      }

      return trackOutput;
   }
}
