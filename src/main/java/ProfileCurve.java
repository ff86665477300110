/*
 * Builds a band of terrain from a stream: an upper and a lower surface that share both end points
 * and are each bent by seeded midpoint displacement, the upper one upward and the lower one
 * downward. evaluate gives both surface heights at a column and feeds draw and intersectSegment.
 * measureDistance and pointAtDistance treat the upper surface as a path measured in Manhattan
 * length. The Curve movement and hit members do nothing, since the band never moves.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProfileCurve implements Curve {
    private int[] pointsX;
    private int[] pointsY;
    private int[] altPointsX;
    private int[] altPointsY;

    /**
     * Fields are read in a fixed order and width: four shorts for the end points, then a short and
     * two bytes for the upper surface, a short and two bytes for the lower one, then the long
     * seed.
     */
    public ProfileCurve(DataInputStream input) throws Exception {
        short startX = input.readShort();
        short startY = input.readShort();
        short endX = input.readShort();
        short endY = input.readShort();
        short displacement = input.readShort();
        byte depth = input.readByte();
        byte roughness = input.readByte();
        short altDisplacement = input.readShort();
        byte altDepth = input.readByte();
        byte altRoughness = input.readByte();
        long seed = input.readLong();
        Random random = new Random(seed);
        // depth 3 gives 8 points: indices 0 and 7 are fixed here and 1 to 6 are filled by
        // subdivide.
        int pointCount = 1 << depth;
        pointsX = new int[pointCount];
        pointsX[0] = startX;
        pointsX[pointCount - 1] = endX;
        pointsY = new int[pointCount];
        pointsY[0] = startY;
        pointsY[pointCount - 1] = endY;
        int altPointCount = 1 << altDepth;
        altPointsX = new int[altPointCount];
        altPointsX[0] = startX;
        altPointsX[altPointCount - 1] = endX;
        altPointsY = new int[altPointCount];
        altPointsY[0] = startY;
        altPointsY[altPointCount - 1] = endY;
        // Both surfaces draw from one Random, upper first, so swapping these calls would change
        // the shape a given seed produces.
        subdivide(pointsX, pointsY, 0, pointCount - 1, displacement, roughness, -1, random);
        subdivide(altPointsX, altPointsY, 0, altPointCount - 1, altDisplacement, altRoughness, 1, random);
        int span;
        if (altDisplacement + displacement + 1 < getMaxY() - getMinY() + 1) {
            span = getMaxY() - getMinY() + 1;
        }

    }

    // Midpoint displacement: each level offsets the midpoint by a random amount in the given direction
    private final void subdivide(int[] xArray, int[] yArray, int start, int end, int amplitude, int rougness, int sign, Random random) {
        int middle = (start + end) / 2;
        // Stops when the range has no interior index; for 0 to 7 the midpoints come as 3, then 1
        // and 5, then 2, 4 and 6.
        if (start != middle && end != middle) {
            xArray[middle] = (xArray[start] + xArray[end]) / 2;
            int average = (yArray[start] + yArray[end]) / 2;
            if (amplitude == 0) {
                yArray[middle] = average;
            } else {
                // The offset size lies in [amplitude/4, amplitude): for 40, |(nextInt % 40)·3/4|
                // is 0 to 29, plus 10 gives 10 to 39.
                yArray[middle] = average + (Math.abs(random.nextInt() % amplitude * 3 / 4) + amplitude / 4) * sign;
            }

            // roughness 1 halves the amplitude per level, 2 quarters it.
            amplitude /= 1 << rougness;
            this.subdivide(xArray, yArray, start, middle, amplitude, rougness, sign, random);
            this.subdivide(xArray, yArray, middle, end, amplitude, rougness, sign, random);
        }
    }

    /**
     * Linear interpolation written around the segment midpoint: (0,10) to (10,30) at x 5 gives (40
     * + (−20)·0/(−10))/2 = 20; dx 0 becomes 1 so a vertical step does not divide by zero.
     */
    private final int interpolate(int x1, int y1, int x2, int y2, int x) {
        int dx = x1 - x2;
        if (dx == 0) {
            dx = 1;
        }

        return (y1 + y2 + (y1 - y2) * (2 * x - x1 - x2) / dx) / 2;
    }

    // Fills the upper and lower surface heights at x; -100 where x lies outside a surface
    public final void evaluate(int x, int[] resultY) {
        resultY[0] = -100;
        resultY[1] = -100;
        // Linear scan; a column shared by two segments takes the earlier one.
        if (x >= this.pointsX[0] && x <= this.pointsX[this.pointsX.length - 1]) {
            for (int i = 0; i < this.pointsX.length - 1; ++i) {
                if (x >= this.pointsX[i] && x <= this.pointsX[i + 1]) {
                    resultY[0] = this.interpolate(this.pointsX[i], this.pointsY[i], this.pointsX[i + 1], this.pointsY[i + 1], x);
                    break;
                }
            }
        }

        if (x >= this.altPointsX[0] && x <= this.altPointsX[this.altPointsX.length - 1]) {
            for (int i = 0; i < this.altPointsX.length - 1; ++i) {
                if (x >= this.altPointsX[i] && x <= this.altPointsX[i + 1]) {
                    resultY[1] = this.interpolate(this.altPointsX[i], this.altPointsY[i], this.altPointsX[i + 1], this.altPointsY[i + 1], x);
                    break;
                }
            }

        }
    }

    public final int getStartX() {
        return this.pointsX[0];
    }

    public final int getEndX() {
        return this.pointsX[this.pointsX.length - 1];
    }

    /**
     * Highest point (smallest y) of the upper surface; getMaxY gives the lowest point of the lower
     * surface.
     */
    public final int getMinY() {
        int minY = this.pointsY[0];

        for (int i = 1; i < this.pointsY.length; ++i) {
            if (minY > this.pointsY[i]) {
                minY = this.pointsY[i];
            }
        }

        return minY;
    }

    public final int getMaxY() {
        int maxY = this.altPointsY[0];

        for (int i = 1; i < this.altPointsY.length; ++i) {
            if (maxY < this.altPointsY[i]) {
                maxY = this.altPointsY[i];
            }
        }

        return maxY;
    }

    public final void draw(int offsetX, int offsetY, Graphics graphics, Image texture, int lineColor, int fillColor, int width, int height) {
        int textureWidth = texture.getWidth();
        int textureHeight = texture.getHeight();

        // The last point's column is not painted.
        for (int x = this.pointsX[0]; x < this.pointsX[this.pointsX.length - 1]; ++x) {
            if (x + offsetX >= 0 && x + offsetX <= width) {
                int[] curveYBounds = new int[]{0, 0};
                this.evaluate(x, curveYBounds);

                for (int y = curveYBounds[0]; y <= curveYBounds[1]; ++y) {
                    if (y + offsetY >= 0 && y + offsetY <= height) {
                        graphics.setClip(x + offsetX, y + offsetY, 1, 1);
                        if (y != curveYBounds[0] && y != curveYBounds[1] && y - curveYBounds[0] != 3 && curveYBounds[1] - y != 3) {
                            if (y - curveYBounds[0] >= 3 && curveYBounds[1] - y >= 3) {
                                // The whole tile is drawn at its grid corner and the 1-pixel clip
                                // shows just this pixel of it, so tiles line up in level
                                // coordinates.
                                graphics.drawImage(texture, x - x % textureWidth + offsetX, y - y % textureHeight + offsetY, 20);
                            } else {
                                graphics.setColor(fillColor);
                                graphics.drawLine(x + offsetX, y + offsetY, x + offsetX, y + offsetY);
                            }
                        } else {
                            graphics.setColor(lineColor);
                            graphics.drawLine(x + offsetX, y + offsetY, x + offsetX, y + offsetY);
                        }
                    }
                }
            }
        }

    }

    /**
     * Manhattan length of the upper-surface segment from index to index+1; index must be below the
     * last point.
     */
    public final int segmentLength(int index) {
        return Math.abs(this.pointsX[index] - this.pointsX[index + 1]) + Math.abs(this.pointsY[index] - this.pointsY[index + 1]);
    }

    public final int getTotalLength() {
        int totalLength = 0;

        for (int i = 0; i < this.pointsX.length - 1; ++i) {
            totalLength += this.segmentLength(i);
        }

        return totalLength;
    }

    /**
     * Walks every column from startX to endX inclusive, skipping columns without both surfaces,
     * and writes into out the first hit column and whichever surface y is nearer startY.
     */
    public final boolean intersectSegment(int startX, int startY, int endX, int endY, int[] out) {
        int step;
        if (startX > endX) {
            step = -1;
        } else {
            step = 1;
        }

        for (int x = startX; x != endX + step; x += step) {
            int[] curveValues = new int[]{0, 0};
            this.evaluate(x, curveValues);
            if (curveValues[0] != -100 && curveValues[1] != -100) {
                if (startX == endX) {
                    // A vertical segment hits unless both ends are above the upper surface or both
                    // are below the lower one.
                    if (startY < curveValues[0] && endY < curveValues[0] || startY > curveValues[1] && endY > curveValues[1]) {
                        return false;
                    }

                    out[0] = x;
                    if (Math.abs(startY - curveValues[0]) > Math.abs(startY - curveValues[1])) {
                        out[1] = curveValues[1];
                    } else {
                        out[1] = curveValues[0];
                    }

                    return true;
                }

                // The y of the segment at column x; columns where the segment sits at or between
                // the two surfaces count as hits, except at the start column, where the segment is at
                // its start point.
                int intersection = (x - startX) * (startY - endY) / (startX - endX) + startY;
                if ((intersection - curveValues[0]) * (intersection - curveValues[1]) <= 0 && x != startX) {
                    // The x terms are equal on both sides, so this only compares the distances
                    // from startY to each surface.
                    if (Math.abs(startX - x) + Math.abs(startY - curveValues[0]) > Math.abs(startX - x) + Math.abs(startY - curveValues[1])) {
                        out[0] = x;
                        out[1] = curveValues[1];
                    } else {
                        out[0] = x;
                        out[1] = curveValues[0];
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public final boolean withinBox(int x, int y, int x1, int y1, int x2, int y2) {
        // Both distances at most the box width means x lies between x1 and x2 in either order,
        // ends included; for 0 to 10, x 12 fails since 12 > 10.
        boolean xInRange = Math.abs(x - x1) <= Math.abs(x2 - x1) && Math.abs(x - x2) <= Math.abs(x2 - x1);
        boolean yInRange = Math.abs(y - y1) <= Math.abs(y2 - y1) && Math.abs(y - y2) <= Math.abs(y2 - y1);
        return xInRange && yInRange;
    }

    /**
     * Adds up segment lengths until the first segment whose box holds the point, then adds the
     * Manhattan gap from that segment's start; segments of length 10 and 20 with the point 4 past
     * the second start give 14.
     */
    public final int measureDistance(int x, int y) {
        int distance = 0;

        int i;
        for (i = 0; i < this.pointsX.length - 1 && !this.withinBox(x, y, this.pointsX[i], this.pointsY[i], this.pointsX[i + 1], this.pointsY[i + 1]); ++i) {
            distance += this.segmentLength(i);
        }

        if (i >= this.pointsX.length - 1) {
            return -100;
        } else {
            return distance >= 0 ? distance + Math.abs(x - this.pointsX[i]) + Math.abs(y - this.pointsY[i]) : -100;
        }
    }

    /**
     * Outside 0 to total length it clamps to an end point; otherwise it finds the first segment
     * whose running end reaches targetDist and moves along it in proportion, so lengths 10 and 20
     * with distance 15 land 5/20 along the second.
     */
    public final void pointAtDistance(int targetDist, int[] outputXY) {
        if (targetDist < 0) {
            outputXY[0] = this.pointsX[0];
            outputXY[1] = this.pointsY[0];
        } else if (targetDist > this.getTotalLength()) {
            outputXY[0] = this.pointsX[this.pointsX.length - 1];
            outputXY[1] = this.pointsY[this.pointsY.length - 1];
        } else {
            int distToSegStart = 0;
            int distToSegEnd = 0;
            int segmentLen = 0;

            int i;
            for (i = 0; i < this.pointsX.length - 1; ++i) {
                segmentLen = this.segmentLength(i);
                distToSegStart = distToSegEnd;
                distToSegEnd += segmentLen;
                if (distToSegEnd >= targetDist) {
                    break;
                }
            }

            // A zero-length segment would otherwise divide by zero.
            if (segmentLen == 0) {
                segmentLen = 1;
            }

            outputXY[0] = this.pointsX[i] + (this.pointsX[i + 1] - this.pointsX[i]) * (targetDist - distToSegStart) / segmentLen;
            outputXY[1] = this.pointsY[i] + (this.pointsY[i + 1] - this.pointsY[i]) * (targetDist - distToSegStart) / segmentLen;
        }

    }

    /**
     * Static terrain: hit tests return null, isStopped is true, position and speed read as 0 and
     * the setters do nothing.
     */
    public final Curve findHit(int x1, int y1, int x2, int y2, int[] outputPoint) {
        return null;
    }

    public final void onHit(Curve other, int x, int y) {
    }

    public final void bounce(Curve other, int x, int y) {
    }

    public final boolean isStopped() {
        return true;
    }

    public final void remove() {
    }

    public final void setX(int x) {
    }

    public final int getX() {
        return 0;
    }

    public final int getY() {
        return 0;
    }

    public final int getDx() {
        return 0;
    }

    public final void setY(int y) {
    }

    public final void setDx(int speedX) {
    }

    public final int getDy() {
        return 0;
    }

    public final void setDy(int speedY) {
    }

    public final void move(long time) {
    }
}
