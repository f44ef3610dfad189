/*
 * Immutable holder of one series read from a Xtream response, with nine strings and two long
 * values exposed only through getters.
 */
package com.quavolix.app.series;

// Série lue depuis une réponse Xtream.
public final class SerieLue {
    private final String added;
    private final String cast;
    private final String category;
    private final String id;
    private final String image;
    private final String last;
    private final String name;
    private final String rating;
    private final long sourceOrder;
    private final long vuA;

    /**
     * Arguments come in the order id, category, name, image, year, rating, added, last, cast,
     * sourceOrder, vuA. Only id and name are checked for null, through getClass, so the other
     * strings may be null and callers must allow for that.
     */
    public SerieLue(String id, String category, String name, String image, String year, String rating, String added, String last, String cast, long sourceOrder, long vuA) {
        id.getClass();
        name.getClass();
        this.id = id;
        this.category = category;
        this.name = name;
        this.image = image;
        this.year = year;
        this.rating = rating;
        this.added = added;
        this.last = last;
        this.cast = cast;
        this.sourceOrder = sourceOrder;
        this.vuA = vuA;
    }

    public final String getAdded() {
        return this.added;
    }

    public final String getCast() {
        return this.cast;
    }

    public final String getCategory() {
        return this.category;
    }

    public final String getId() {
        return this.id;
    }

    public final String getImage() {
        return this.image;
    }

    public final String getLast() {
        return this.last;
    }

    public final String getName() {
        return this.name;
    }

    public final String getRating() {
        return this.rating;
    }

    public final long getSourceOrder() {
        return this.sourceOrder;
    }

    public final long getVuA() {
        return this.vuA;
    }

    public final String getYear() {
        return this.year;
    }

    private final String year;
}
