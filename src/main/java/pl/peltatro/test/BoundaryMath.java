/*
 * Distance and containment of a point against the boundary polygons of LocationService.decode:
 * [polygon][ring][point][lon, lat] in WGS84 degrees, the first ring of each polygon its outer
 * edge and further rings its holes. Distances are metres on a local equirectangular projection
 * centred on the point, which is close enough for areas of a few kilometres at any latitude.
 */
package pl.peltatro.test;

final class BoundaryMath {
    private static final double METRES_PER_DEGREE = 6371008.8 * Math.PI / 180;

    /**
     * Metres from the point to the nearest edge of any ring of any polygon; infinity when there
     * are no edges.
     */
    static double distance(double lon, double lat, double[][][][] polygons) {
        double scale = Math.cos(Math.toRadians(lat)), best = Double.POSITIVE_INFINITY;
        for (double[][][] polygon : polygons) for (double[][] ring : polygon) for (int i = 0; i < ring.length; i++) {
            double[] a = ring[i], b = ring[(i + 1) % ring.length];
            double ax = (a[0] - lon) * scale, ay = a[1] - lat, bx = (b[0] - lon) * scale, by = b[1] - lat;
            double dx = bx - ax, dy = by - ay, length = dx * dx + dy * dy;
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length));
            best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
        }
        return best * METRES_PER_DEGREE;
    }

    /**
     * True when the point lies inside the outer ring of some polygon and in none of its holes.
     */
    static boolean inside(double lon, double lat, double[][][][] polygons) {
        for (double[][][] polygon : polygons) {
            if (polygon.length == 0 || !inRing(lon, lat, polygon[0])) continue;
            boolean hole = false;
            for (int r = 1; r < polygon.length && !hole; r++) hole = inRing(lon, lat, polygon[r]);
            if (!hole) return true;
        }
        return false;
    }

    /**
     * Even-odd ray casting; a closing point equal to the first one adds an empty edge.
     */
    private static boolean inRing(double lon, double lat, double[][] ring) {
        boolean in = false;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            if ((ring[i][1] > lat) != (ring[j][1] > lat) &&
                lon < (ring[j][0] - ring[i][0]) * (lat - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0]) in = !in;
        }
        return in;
    }
}
