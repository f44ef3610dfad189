/*
 * Registry keeping exact-type and hierarchy type adapters in two maps, where registering a class
 * in one map removes it from the other. Every new registry starts with hierarchy adapters for
 * String, Boolean and Date, shares the static adapter instances, and leaves null serialization
 * off.
 */
package unnamed;

import java.util.Date;
import java.util.HashMap;

public final class TypeAdapterRegistry implements TypeAdapterBuilder {

  public final HashMap adapters;
  public final HashMap hierarchyAdapters;
  public final ObjectAdapter objectAdapter;
  public boolean serializeNulls;
  public static final ObjectAdapter OBJECT_ADAPTER = new ObjectAdapter((byte) 0);
  public static final PrimitiveAdapter STRING_ADAPTER = new PrimitiveAdapter((byte) 0);
  public static final PrimitiveAdapter BOOLEAN_ADAPTER = new PrimitiveAdapter((byte) 1);
  public static final DateAdapter DATE_ADAPTER = new DateAdapter();

  public final TypeAdapterBuilder registerTypeAdapter(Class type, TypeAdapter typeAdapter) {
    // Replaces any earlier exact adapter for the class and returns this so calls can be chained.
    adapters.put(type, typeAdapter);
    hierarchyAdapters.remove(type);
    return this;
  }

  public TypeAdapterRegistry() {
    this.adapters = new HashMap();
    this.hierarchyAdapters = new HashMap();
    this.objectAdapter = OBJECT_ADAPTER;
    this.serializeNulls = false;
    this.hierarchyAdapters.put(String.class, STRING_ADAPTER);
    this.adapters.remove(String.class);
    this.hierarchyAdapters.put(Boolean.class, BOOLEAN_ADAPTER);
    this.adapters.remove(Boolean.class);
    this.hierarchyAdapters.put(Date.class, DATE_ADAPTER);
    this.adapters.remove(Date.class);
  }

}
