package unnamed;

import java.util.List;

public interface ServiceLookup {
   Chunk DEFAULT_LOOKUP = new Chunk();

   List lookup(String hostname);
}
