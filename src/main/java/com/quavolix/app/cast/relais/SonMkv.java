/*
 * Reads only the start of a remote MKV to learn its audio tracks before casting. lire opens the
 * URL through SourceEnvoi with the cancellation poll. pistesDe then feeds the bytes to
 * MkvExtractor, whose sink records each track as a Piste that keeps the format and throws away
 * sample bytes. Parsing stops once the extractor signals that every track is declared, or on
 * cancellation, at the 8 s deadline, or past 4194304 bytes. The audio formats go to
 * SonVersions.versPistes, and every error or unreadable file gives null.
 */
package com.quavolix.app.cast.relais;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.ParserException;

import com.quavolix.app.messages.Erreurs;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidx.media3.common.util.Assertions;
import unnamed.BoolBox;
import unnamed.ByteSource;
import kotlin.jvm.functions.Function0;
import unnamed.DataSourceInput;
import androidx.media3.extractor.ExtractorInput;
import unnamed.ExtractorDefaults;
import androidx.media3.extractor.ExtractorOutput;
import unnamed.Failure;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.PositionHolder;
import unnamed.Result;
import androidx.media3.extractor.SeekMap;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.extractor.TrackOutput;

/**
 * Analyse le son d'un MKV en **lisant quelques octets réseau**, passés à l'extracteur MKV : dès que les
 * pistes déclarées sont connues, on rend l'analyse. Attente bornée [ATTENTE_MS] + plafond d'octets
 * [LIMITE_OCTETS] ; annulation coopérative via le poll [ef]. null = illisible. Doit être appelé HORS du
 * fil principal (la lecture réseau s'y fait).
 */
public final class SonMkv {
  public static final long ATTENTE_MS = 8000;
  public static final SonMkv INSTANCE = new SonMkv();
  public static final long LIMITE_OCTETS = 4194304;

  private SonMkv() {
  }

  /**
   * Poll used by pistesDe. It is true once ef reports cancellation or the elapsedRealtime clock
   * passes limite.
   */
  public static boolean attenteEcoulee(Function0 ef, long limite) {
    return testerAttente(ef, limite);
  }

  private static final boolean testerAttente(Function0 ef, long limite) {
    // elapsedRealtime is monotonic, so changing the wall clock cannot stretch or cut the deadline.
    return ((Boolean)ef.invoke()).booleanValue() || SystemClock.elapsedRealtime() > limite;
  }

  public final List<RegleSonRelais.Piste> lire(String urlMedia, Function0 ef) {
    Object result;
    DefaultHttpDataSource.Factory usine = new DefaultHttpDataSource.Factory();
    usine.userAgent = TamponEntree.Companion.getAGENT();
    // Connect and read timeouts of 5 s each bound every network wait inside the extractor loop.
    usine.connectTimeoutMs = 5000;
    usine.readTimeoutMs = 5000;
    usine.allowCrossProtocolRedirects = true;
    DataSource source = new SourceEnvoi.Factory(usine, ef).createDataSource();
    // The deadline is fixed before opening. For example, starting at 1000 ms gives a limit of 9000
    // ms, and the loop stops at its first poll after that.
    long limite = SystemClock.elapsedRealtime() + ATTENTE_MS;
    try {
      try {
        Map emptyMap = Collections.EMPTY_MAP;
        Uri uri = Uri.parse(urlMedia);
        Assertions.checkNotNull(uri, "The uri must be set.");
        // The spec asks for the whole resource from offset 0. The length returned by open is
        // handed to DataSourceInput.
        long open = source.open(new DataSpec(uri, 1, null, emptyMap, 0L, -1L, null, 0));
        DataSourceInput entree = new DataSourceInput(source, 0L, open);
        List pistesDe = pistesDe(entree, () -> attenteEcoulee(ef, limite));
        result = pistesDe;
      } finally {
        // The source is closed whether parsing succeeds, returns null or throws.
        source.close();
      }
    } catch (Throwable th) {
      result = new Failure(th);
    }
    Throwable th3 = Result.exceptionOrNull(result);
    if (th3 != null) {
      Erreurs.INSTANCE.noter("cast", "tester le son d'un MKV avant l'envoi", th3);
    }
    // Null means either a logged error or a file whose tracks were not fully declared in time.
    return (List)(result instanceof Failure ? null : result);
  }

  /**
   * Drives the extractor until endTracks fires or the loop is cut short. Cut short, it returns
   * null. Otherwise it collects the known formats of audio tracks, keeping them in declaration
   * order through the LinkedHashMap.
   */
  public final List<RegleSonRelais.Piste> pistesDe(ExtractorInput input, Function0 ef) throws ParserException {
    final LinkedHashMap<Integer, Piste> map = new LinkedHashMap<>();
    final BoolBox sn = new BoolBox();
    ExtractorOutput sortie = new ExtractorOutput() {
      @Override
      public void endTracks() {
        // Only this flag ends parsing successfully. Seek maps and durations are ignored.
        sn.value = true;
      }

      @Override
      public void seekMap(SeekMap seekMap) {
      }

      @Override
      public TrackOutput track(int id, int type) {
        // Tracks are keyed by id, so a repeated track call for the same id gets the same Piste
        // back.
        Integer cle = Integer.valueOf(id);
        Object piste = map.get(cle);
        if (piste == null) {
          piste = new Piste(type);
          map.put(cle, (Piste)piste);
        }
        return (TrackOutput)piste;
      }
    };
    int flags = ExtractorDefaults.factory;
    MatroskaExtractor extractor = new MatroskaExtractor(1, flags);
    extractor.init(sortie);
    PositionHolder extractorFactory = new PositionHolder();
    while (!sn.value) {
      // 4194304 is the same value as LIMITE_OCTETS. It is checked against the input position
      // before each read.
      if (((Boolean)ef.invoke()).booleanValue() || input.getPosition() > 4194304) {
        break;
      }
      int read = extractor.read(input, extractorFactory);
      // Any nonzero result from read ends the loop. If endTracks has not fired by then, the method
      // returns null.
      if (read != 0) {
        break;
      }
    }
    if (!sn.value) {
      return null;
    }
    // pistes son (type 1)
    List<Piste> audio = new ArrayList<>();
    for (Piste p : map.values()) {
      if (p.getType() == 1) {
        audio.add(p);
      }
    }
    ArrayList<Format> formats = new ArrayList<>();
    for (Piste it : audio) {
      Format formatFormat = it.getFormat();
      // Audio tracks whose format never arrived are skipped. For example, two audio tracks with
      // only one format seen give a one-element list.
      if (formatFormat != null) {
        formats.add(formatFormat);
      }
    }
    return SonVersions.INSTANCE.versPistes(formats);
  }

  /**
   * TrackOutput that keeps only the last format it was given. It reads and discards sample data so
   * the extractor can move past it.
   */
  public static final class Piste implements TrackOutput {
    private Format format;
    // tampon où les échantillons lus sont jetés
    private final byte[] jetes;
    private final int type;
    public Piste(int type) {
      this.type = type;
      // A 16384-byte scratch buffer, reused for every discard. A 40000-byte request reads at most
      // 16384 bytes and returns that count, so the extractor calls again for the rest.
      this.jetes = new byte[16384];
    }

    public final Format getFormat() {
      return this.format;
    }

    public final void setFormat(Format format) {
      this.format = format;
    }

    public final int getType() {
      return this.type;
    }

    @Override
    public void durationUs(long durationUs) {
    }

    @Override
    public void format(Format format) {
      this.format = format;
    }

    @Override
    public void sampleData(ParsableByteArray data, int length, int flags) {
      data.skip(length);
    }

    @Override
    public void sampleData(ParsableByteArray data, int length) {
      sampleData(data, length, 0);
    }

    @Override
    public int sampleData(ByteSource input, int length, boolean allowEndOfInput, int flags) {
      try {
        byte[] bArr = this.jetes;
        int bytesRead = input.read(bArr, 0, Math.min(length, bArr.length));
        // End of input is passed through as -1 only when the caller allows it. Otherwise it
        // becomes an EOFException.
        if (bytesRead == -1 && !allowEndOfInput) {
          throw new EOFException();
        }
        return bytesRead;
      } catch (Throwable thrown) {
        throw sneakyThrow(thrown);
      }
    }

    @Override
    public int sampleData(ByteSource input, int length, boolean allowEndOfInput) {
      return sampleData(input, length, allowEndOfInput, 0);
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset, TrackOutput.CryptoData cryptoData) {
    }

    // relance une exception vérifiée sans la déclarer
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
