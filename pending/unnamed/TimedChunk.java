package unnamed;

/** Pairs a chunk with a timestamp and exposes it through {@link #getChunk()}. */
public final class TimedChunk extends TimedEntry {

  public final long timeUs;
  public final DataChunk chunk;

  /**
   * Creates a {@link TimedEntry} wrapper for a {@link DataChunk} with a {@code timeUs} timestamp.
   *
   * @param timeUs The timestamp.
   * @param chunk The wrapped chunk.
   */
  public TimedChunk(long timeUs, DataChunk chunk) {
    this.timeUs = timeUs;
    this.chunk = chunk;
  }

  @Override
  public final long getTimeUs() {
    return timeUs;
  }

	@Override
	public final Chunk getChunk() {
		return this.chunk;
	}
}
