/*
 * Turns an SVG path data string into an android.graphics.Path, reading left to right with a
 * Lecteur cursor. lire tracks the current point and the start of the subpath so it can resolve
 * relative coordinates and Z. It hands elliptical arcs to arc, which computes the centre and
 * angles for Path.arcTo with the help of angleEntre. Lecteur holds the only mutable state, the
 * read position, and each lire call creates a fresh one.
 */
package com.quavolix.app.ui.boutonsjeu;

import android.graphics.Path;
import android.graphics.RectF;

import unnamed.MathUtils;

/**
 * Parseur de chemins SVG → `Path` Android (commandes M, L, H, V, C, A, Z,
 * absolues ou relatives ; arcs convertis du paramétrage par extrémités au
 * paramétrage par centre).
 */
public final class CheminSvg {
    public static final CheminSvg INSTANCE = new CheminSvg();

    private CheminSvg() {}

    public static Path lire(String d) {
        Path path = new Path();
        CheminSvg.Lecteur l = new CheminSvg.Lecteur(d);
        // x and y hold the current point, which relative commands need; sx and sy hold the start
        // of the current subpath, which Z restores.
        float x = 0.0F;
        float y = 0.0F;
        float sx = 0.0F;
        float sy = 0.0F;

        char cmd;
        // cmd starts as a space, so a string that begins with a number falls into the default
        // branch and yields an empty path.
        for(cmd = ' '; !l.fini(); ) {
            l.espaces();
            if (l.fini()) {
                break;
            }

            if (l.estCommande()) {
                cmd = l.commande();
            } else if (cmd == 'M') {
                cmd = 'L';
            } else if (cmd == 'm') {
                cmd = 'l';
            }

            boolean rel = Character.isLowerCase(cmd);
            switch (Character.toUpperCase(cmd)) {
                case 'A':
                    float rx = l.nombre();
                    float ry = l.nombre();
                    float rot = l.nombre();
                    boolean large = l.drapeau();
                    boolean sweep = l.drapeau();
                    float ex = l.nombre();
                    float ey = l.nombre();
                    // Only the arc's end point can be relative; radii, rotation and flags are
                    // always absolute.
                    if (rel) {
                        ex += x;
                    }

                    if (rel) {
                        ey += y;
                    }

                    arc(path, x, y, rx, ry, rot, large, sweep, ex, ey);
                    x = ex;
                    y = ey;
                    break;
                case 'C':
                    float x1 = l.nombre();
                    float y1 = l.nombre();
                    float x2 = l.nombre();
                    float y2 = l.nombre();
                    float ex0 = l.nombre();
                    float ey0 = l.nombre();
                    if (rel) {
                        // Relative control points and the end point are all offsets from the point
                        // before the curve, so x and y are updated only after cubicTo.
                        path.cubicTo(x1 + x, y1 + y, x2 + x, y2 + y, x + ex0, y + ey0);
                    } else {
                        path.cubicTo(x1, y1, x2, y2, ex0, ey0);
                    }

                    if (rel) {
                        x += ex0;
                    } else {
                        x = ex0;
                    }

                    if (rel) {
                        y += ey0;
                    } else {
                        y = ey0;
                    }
                    break;
                case 'H':
                    float h = l.nombre();
                    if (rel) {
                        x += h;
                    } else {
                        x = h;
                    }

                    path.lineTo(x, y);
                    break;
                case 'L':
                    float lx = l.nombre();
                    float ly = l.nombre();
                    if (rel) {
                        x += lx;
                    } else {
                        x = lx;
                    }

                    if (rel) {
                        y += ly;
                    } else {
                        y = ly;
                    }

                    path.lineTo(x, y);
                    break;
                case 'M':
                    float mx = l.nombre();
                    float my = l.nombre();
                    if (rel) {
                        x += mx;
                    } else {
                        x = mx;
                    }

                    if (rel) {
                        y += my;
                    } else {
                        y = my;
                    }

                    path.moveTo(x, y);
                    sx = x;
                    sy = y;
                    break;
                case 'V':
                    float v = l.nombre();
                    if (rel) {
                        y += v;
                    } else {
                        y = v;
                    }

                    path.lineTo(x, y);
                    break;
                case 'Z':
                    path.close();
                    // After Z the current point returns to the subpath start, so a following
                    // relative command starts from there.
                    x = sx;
                    y = sy;
                    cmd = ' ';
                    break;
                default:
                    // Any other letter, for example Q, S or T, stops parsing and returns the path
                    // built so far.
                    return path;
            }
        }

        return path;
    }

    /** Arc SVG (paramétrage par extrémités) converti en centre + angles pour
     * Path.arcTo ; un rayon nul donne un segment droit. */
    private static void arc(Path path, float x1, float y1, float rx, float ry, float xRot, boolean large, boolean sweep, float x2, float y2) {
        // Equal end points draw nothing, and a zero radius becomes a straight line, as SVG
        // requires.
        if (!(x1 == x2 && y1 == y2)) {
            double rx0 = Math.abs((double)rx);
            double ry0 = Math.abs((double)ry);
            if (rx0 != 0.0D && ry0 != 0.0D) {
                // The half-difference of the end points is moved into the ellipse's unrotated
                // frame as (x1p, y1p).
                double phi = Math.toRadians((double)xRot);
                double cosP = Math.cos(phi);
                double sinP = Math.sin(phi);
                double dx = ((double)x1 - (double)x2) / (double)2.0F;
                double dy = ((double)y1 - (double)y2) / (double)2.0F;
                double x1p = cosP * dx + sinP * dy;
                double y1p = -sinP * dx + cosP * dy;
                double lambda = x1p * x1p / (rx0 * rx0) + y1p * y1p / (ry0 * ry0);
                // Radii too small to join the end points are scaled up by sqrt(lambda). For
                // example, rx = ry = 1 from (0,0) to (4,0) gives x1p = -2 and lambda = 4, so the
                // radii become 2.
                if (lambda > (double)1.0F) {
                    double s = Math.sqrt(lambda);
                    rx0 *= s;
                    ry0 *= s;
                }

                double num = rx0 * rx0 * (ry0 * ry0) - rx0 * rx0 * (y1p * y1p) - ry0 * ry0 * (x1p * x1p);
                double den = rx0 * rx0 * (y1p * y1p) + ry0 * ry0 * (x1p * x1p);
                double k = 0.0D;
                if (den != 0.0D) {
                    // k places the centre along the perpendicular bisector. In the example above,
                    // num = 16 - 0 - 16 = 0, so k = 0 and the centre is the midpoint (2, 0).
                    // max(0, …) keeps rounding from giving a negative square root.
                    k = Math.sqrt(Math.max((double)0.0F, num / den));
                }

                // Of the two possible centres, the sign of k picks the one that matches the
                // large-arc and sweep flags.
                if (large == sweep) {
                    k = -k;
                }

                double cxp = k * (rx0 * y1p / ry0);
                double cyp = k * (-ry0 * x1p / rx0);
                double cxArc = cosP * cxp - sinP * cyp + ((double)x1 + (double)x2) / (double)2.0F;
                double cyArc = sinP * cxp + cosP * cyp + ((double)y1 + (double)y2) / (double)2.0F;
                double ux = (x1p - cxp) / rx0;
                double uy = (y1p - cyp) / ry0;
                double vx = (-x1p - cxp) / rx0;
                double vy = (-y1p - cyp) / ry0;
                // theta1 is the start angle measured from the x axis. delta is the signed sweep
                // from the start vector to the end vector, shifted by a full turn when needed so
                // its sign matches the sweep flag.
                double theta1 = angleEntre((double)1.0F, (double)0.0F, ux, uy);
                double delta = angleEntre(ux, uy, vx, vy);
                if (!sweep && delta > (double)0.0F) {
                    delta -= (double)2.0F * Math.PI;
                } else if (sweep && delta < (double)0.0F) {
                    delta += (double)2.0F * Math.PI;
                }

                // The oval is the axis-aligned box of the radii around the centre. xRot is added
                // to the start angle in degrees, and forceMoveTo false joins the arc to the
                // current point.
                RectF oval = new RectF((float)(cxArc - rx0), (float)(cyArc - ry0), (float)(cxArc + rx0), (float)(cyArc + ry0));
                float a1 = (float)Math.toDegrees(theta1);
                float sd = (float)Math.toDegrees(delta);
                path.arcTo(oval, a1 + xRot, sd, false);
            } else {
                path.lineTo(x2, y2);
            }
        }
    }

    private static final double angleEntre(double ux, double uy, double vx, double vy) {
        // Clamping the cosine to [-1, 1] keeps acos from returning NaN when rounding pushes it
        // just outside. The sign of the cross product sets the direction, so the result lies in
        // [-π, π].
        double res = Math.acos(MathUtils.clamp((ux * vx + uy * vy) / (Math.sqrt(ux * ux + uy * uy) * Math.sqrt(vx * vx + vy * vy)), (double)-1.0F, (double)1.0F));
        if (ux * vy - uy * vx < (double)0.0F) {
            res = -res;
        }

        return res;
    }

    public static final class Lecteur {
        private final String source;
        private int position;

        public Lecteur(String source) {
            this.source = source;
        }

        public final boolean fini() {
            return position >= source.length();
        }

        public final boolean estCommande() {
            return position < source.length() && Character.isLetter(source.charAt(position));
        }

        public final char commande() {
            return source.charAt(position++);
        }

        public final void espaces() {
            // Separators are space, comma, newline, carriage return and tab; any other character stops the skip.
            while(position < source.length() && (source.charAt(position) == ' ' || source.charAt(position) == ',' || source.charAt(position) == '\n' || source.charAt(position) == '\r' || source.charAt(position) == '\t')) {
                ++position;
            }

        }

        public final float nombre() {
            espaces();
            // A number is an optional sign, then digits with at most one '.', then an optional
            // exponent, so compact forms
            // split correctly: '-1.5-2' reads -1.5 then -2, and '0.5.5' reads 0.5 then .5.
            int debut = position;
            if (position < source.length() && (source.charAt(position) == '-' || source.charAt(position) == '+')) {
                ++position;
            }

            boolean decimal = false;

            while(position < source.length()) {
                char c = source.charAt(position);
                if (Character.isDigit(c)) {
                    ++position;
                } else if (c == '.' && !decimal) {
                    decimal = true;
                    ++position;
                } else {
                    break;
                }
            }

            if (position < source.length() && (source.charAt(position) == 'e' || source.charAt(position) == 'E')) {
                ++position;
                if (position < source.length() && (source.charAt(position) == '-' || source.charAt(position) == '+')) {
                    ++position;
                }

                while(position < source.length() && Character.isDigit(source.charAt(position))) {
                    ++position;
                }
            }

            // With no digits, as with a lone sign or a letter, Float.parseFloat cannot parse the
            // substring and throws NumberFormatException.
            return Float.parseFloat(source.substring(debut, position));
        }

        public final boolean drapeau() {
            espaces();
            // A flag is exactly one character, so packed flags such as '11' read as two flags.
            // Only '1' is true, and reading past the end throws StringIndexOutOfBoundsException.
            return source.charAt(position++) == '1';
        }
    }
}
