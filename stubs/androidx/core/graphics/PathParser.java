// Stand-in for androidx.core's PathParser, which no registry here serves: the path-data nodes that
// path morphing interpolates, and the checks and copies it calls.
package androidx.core.graphics;

public final class PathParser {
    private PathParser() {
    }

    /** One command of path data: its letter and its numbers. */
    public static final class PathDataNode {
        public char type;
        public final float[] params;

        public PathDataNode(PathDataNode other) {
            this.type = other.type;
            this.params = other.params.clone();
        }
    }

    /** Whether one path can morph into the other: same commands, each with as many numbers. */
    public static boolean canMorph(PathDataNode[] from, PathDataNode[] to) {
        if (from == null || to == null || from.length != to.length) return false;
        for (int i = 0; i < from.length; i++) {
            if (from[i].type != to[i].type || from[i].params.length != to[i].params.length) return false;
        }
        return true;
    }

    public static PathDataNode[] deepCopyNodes(PathDataNode[] source) {
        PathDataNode[] copy = new PathDataNode[source.length];
        for (int i = 0; i < source.length; i++) copy[i] = new PathDataNode(source[i]);
        return copy;
    }
}
