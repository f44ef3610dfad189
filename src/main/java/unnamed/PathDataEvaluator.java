/*
 * Animates path data by interpolating each node parameter between start and end node arrays,
 * writing into one cached node array that is reused across frames. The arrays must have the same
 * shape, as PathParser.canMorph checks; otherwise the evaluator fails.
 */
package unnamed;

import android.animation.TypeEvaluator;
import androidx.core.graphics.PathParser;
import androidx.core.graphics.PathParser.PathDataNode;

public final class PathDataEvaluator implements TypeEvaluator {
    /**
     * Output buffer kept between calls, so each frame avoids allocating new nodes.
     */
    public PathDataNode[] mNodeArray;

    @Override // android.animation.TypeEvaluator
    public final Object evaluate(float f, Object startValue, Object endValue) {
        PathDataNode[] startNodes = (PathDataNode[]) startValue;
        PathDataNode[] endNodes = (PathDataNode[]) endValue;
        PathDataNode[] result = null;
        if (PathParser.canMorph(startNodes, endNodes)) {
            // Reallocates the buffer only when it is missing or shaped differently from the start
            // nodes; otherwise the old nodes are overwritten in place.
            if (!PathParser.canMorph(this.mNodeArray, startNodes)) {
                this.mNodeArray = PathParser.deepCopyNodes(startNodes);
            }
            for (int i = 0; i < startNodes.length; i++) {
                PathDataNode node = this.mNodeArray[i];
                PathDataNode startNode = startNodes[i];
                PathDataNode endNode = endNodes[i];
                node.type = startNode.type;
                int j = 0;
                while (true) {
                    float[] startParams = startNode.params;
                    if (j < startParams.length) {
                        // Linear blend by fraction f; for example, a start of 2, an end of 10 and
                        // f of 0.25 give 2 × 0.75 + 10 × 0.25 = 4.
                        node.params[j] = (startParams[j] * (1.0f - f)) + (endNode.params[j] * f);
                        j++;
                    } else {
                        break;
                    }
                }
            }
            // The same array instance is returned on every call, so a caller that keeps it will
            // see it overwritten by the next evaluate.
            result = this.mNodeArray;
        } else {
            ErreurImpossible.throwIllegalState("Can't interpolate between two incompatible pathData");
        }
        return result;
    }
}
