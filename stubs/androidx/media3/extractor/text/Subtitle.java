// Stand-in for media3's Subtitle, which no registry here serves: timed text events, by index and time.
package androidx.media3.extractor.text;

import java.util.List;

public interface Subtitle {
    int findEventIndex(long timeUs);

    int getEventCount();

    long getEventTime(int index);

    List getItemsAt(long timeUs);
}
