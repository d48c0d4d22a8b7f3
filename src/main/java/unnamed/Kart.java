/*
 * Simulates and draws one kart as five point masses: rows 0..3 of points are drawn as wheels and
 * row 4 as the body. Positions are fixed point, and shifting them right by 10 gives the map cells
 * that GameView.heightAt takes. setKart picks the kart's tuning row, and init then builds the
 * points from a template at the anchor position. After that, applySteering (called directly or by
 * updateCamera's AI helpers) sets steering and throttle, step adds drive force and integrates,
 * satisfyConstraints restores shape and meets the ground, and updateCenter derives center, speed,
 * the orientation frame and screen bounds. collide, pushAnchors and nudgeTarget handle contact
 * with other karts, round objects and the AI look-ahead point, each refreshing the per-tick
 * anchors first; several statics, including the speed sampler and shadow buffers, are shared by
 * every Kart instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Kart {
    /**
     * Top of the scale applySteering uses to fade steering with speed; init replaces this default
     * with 256 × levelParams[16] / 100, so a value of 100 keeps 256.
     */
    private int speedLimit = 256;
    /**
     * The lastPoint fields are static, so all karts share them: updateCenter records points 0 and
     * 1 on odd ticks and reads their midpoint back when it reaches point 4 in the same loop.
     */
    private static int lastPoint0X;
    private static int lastPoint1X;
    private static int lastPoint0Y;
    private static int lastPoint1Y;
    private static int lastPoint0Z;
    private static int lastPoint1Z;
    /**
     * When true, init skips the ground lift, drawShadow flattens the shadow instead of tracing it
     * to the terrain, drawScene gives the body the largest depth key, and steerToward does
     * nothing.
     */
    public boolean airborne;
    private int steerAngle;
    public int kartId;
    /**
     * Five rows of 16 ints: 0..2 current position, 3..5 previous position, 6..8 force for the next
     * step (cleared after use), 9..11 and 12..14 the two damping axes, 15 signed height above
     * ground from the last ground pass.
     */
    private int[][] points;
    /**
     * The kart's 19 tuning values, read by index in init, step, applySteering and getGrip.
     */
    private int[] levelParams;
    /**
     * Map position in point units where init places the kart; updateAi also measures the first
     * target from it, and a respawn copies the current center here.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Mean of the four wheel points, rebuilt by updateCenter; the body point is left out.
     */
    private int centerX;
    private int centerY;
    private int centerZ;
    private int prevCenterX;
    private int prevCenterY;
    private int prevCenterZ;
    /**
     * Point ahead of the kart along frame.up, set by updateAnchors; targetX/Y starts equal to it
     * each new tick and only nudgeTarget moves it, which is how updateCamera detects an obstacle
     * in the way.
     */
    private int lookAheadX;
    private int lookAheadY;
    private int targetX;
    private int targetY;
    private int lookAheadDistance;
    private static final int[] screenCoords;
    /**
     * speedSum and sampleIndex are static, so every kart's updateCenter feeds one shared
     * eight-sample sum, and the kart whose call finds eight samples receives the average.
     */
    private static int speedSum;
    public static int sampleIndex;
    private int speed;
    /**
     * Absolute change between the last two eight-sample averages; updateCenter uses it to decide
     * on wheel effects.
     */
    private int speedChange;
    private int speedAvg;
    private int prevSpeedAvg;
    /**
     * Unclamped frame index into the steering tables from the last applySteering; updateCenter
     * tests it for the 12..36 range.
     */
    private int steerIndex;
    private int pendingEvents;
    private boolean paused;
    /**
     * Charges are spent to start or queue boosts; boostTimer runs from 400 down by 16 per step, so
     * one boost lasts 25 steps, and pendingBoosts start one after another as the timer reaches
     * zero.
     */
    private int boostCharges;
    private int boostTimer;
    /**
     * 1024 applies the drive force unscaled; step raises any other value to at least 600 and
     * scales the force by it out of 1024.
     */
    private int throttle;
    private int pendingBoosts;
    /**
     * Used as difficulty × 5 percent of the sway and lurch noise, so 20 applies them in full and 0
     * removes them.
     */
    private int difficulty;
    private int swayVelocity;
    private int swayCounter;
    private int lurchOffset;
    private int throttleInput;
    private int cachedHeading;
    private int forwardDot;
    private int stepCounter;
    private boolean swayDirection;
    private boolean prevSwayDirection;
    private boolean turning;
    private boolean finished;
    private boolean boosting;
    /**
     * −1 while the body is clear of the ground; satisfyConstraints arms it with 8 when the body
     * drops under height 32, and step re-runs init at the current center when its countdown
     * reaches 0.
     */
    private int respawnTimer;
    private int wheelModel;
    private int bodyModel;
    /**
     * Last tick for which updateAnchors ran, so anchors and the look-ahead point are computed once
     * even when several contact checks share a tick.
     */
    private int latestFrame;
    private int hitPoints;
    /**
     * Chooses the updateCamera behaviour and the updateAi target query: 1 chaseTarget, 2
     * steerAway, 3 steerToward; any other value leaves steering at zero and the start direction at
     * UNIT_Y.
     */
    private int aiMode;
    /**
     * Output of the AI helpers for one updateCamera call: the steer amount and the value passed on
     * as applySteering's throttleInput (−1, 0 or 1).
     */
    private int steerTarget;
    private int steerTurn;
    private int pathIndex;
    /**
     * Direction init builds the kart's orientation from, with frame.up set to its negation;
     * updateAi overwrites it during init.
     */
    private Vec3 cameraPos;
    public int skinId;
    /**
     * Orientation rebuilt from the wheel points by computeBasis; prevFrame is this frame turned by
     * the current steering and is used for points 0 and 1.
     */
    public final Basis frame;
    public final Basis prevFrame;
    private static final int[] pointDepths;
    private static final int[] drawOrder;
    /**
     * Two collision centers: anchor 0 averages the center with points 0 and 1, anchor 1 with
     * points 3 and 2.
     */
    private final Vec3[] anchors;
    /**
     * Row i lists the points moved when anchor i is pushed.
     */
    private static final int[][] pointPairs;
    // triples: first point index, second point index, rest length squared
    private int[] constraints;
    /**
     * Screen rectangle covering the whole drawn kart after drawScene; bodyPoints covers the body
     * alone.
     */
    private int[] trailPoints;
    private int[] bodyPoints;
    /**
     * Scratch rectangle of all point x/y that updateCenter turns into screenBounds.
     */
    private int[] projectionBuffer;
    private int[] screenBounds;
    private int targetIndex;
    private int checkpointIndex;
    private int collisionCount;
    private int bumpCount;
    private int searchHits;
    /**
     * Shared by all karts; set through setXBuffer and setYBuffer and passed to the shadow polygon
     * draw.
     */
    private static int[] screenXBuffer;
    private static int[] screenYBuffer;
    private int recoverX;
    private int recoverY;

    /**
     * Leaves points, levelParams and constraints unset, so setKart and init must run before step,
     * drawScene or collide touch them.
     */
    public Kart() {
        this.kartId = -1;
        this.cameraPos = new Vec3(Vec3.UNIT_Y);
        this.frame = new Basis();
        this.prevFrame = new Basis();
        this.anchors = new Vec3[2];
        this.trailPoints = new int[4];
        this.bodyPoints = new int[4];
        this.projectionBuffer = new int[4];
        this.screenBounds = new int[4];
        for (int i = 0; i < this.anchors.length; ++i) {
            this.anchors[i] = new Vec3();
        }
    }

    /**
     * Picks the body and wheel models from cells 2 and 3 of kartId's entry in resource 292.
     */
    public final void setKart(final int kartId) {
        this.kartId = kartId;
        this.bodyModel = ResourceManager.getCell(292, kartId, 2);
        this.wheelModel = ResourceManager.getCell(292, kartId, 3);
    }

    public final void moveCamera(final int x, final int y, final int z) {
        this.cameraPos.set(x, y, z);
    }

    private void loadLevelParams() {
        final int[] ints = ResourceManager.getInts(292);
        // Each kart has 19 consecutive ints. kartId must be set with setKart before init.
        System.arraycopy(ints, this.kartId * 19, this.levelParams = new int[19], 0, 19);
        // bit of the current theme in the kart's flag mask
        this.boosting = (this.levelParams[11] & 1 << GameView.themeRow) != 0;
    }

    /**
     * Clears race progress, AI state and counters; points, frames and tuning are left for init to
     * rebuild.
     */
    public final void reset() {
        this.aiMode = 1;
        this.cachedHeading = 0;
        this.pathIndex = 0;
        this.targetIndex = 0;
        this.checkpointIndex = 0;
        this.bumpCount = 0;
        this.searchHits = 0;
        this.boostCharges = 0;
        this.pendingEvents = 0;
        this.collisionCount = 0;
        this.finished = false;
        this.recoverX = 0;
        this.recoverY = 0;
        this.stepCounter = 0;
        this.forwardDot = 0;
        this.paused = false;
    }

    public final void init() {
        // Order matters: levelParams must load before the speed limit and constraints, updateAi
        // must set cameraPos before the frame is built from it, and the frame must exist before
        // initPoints rotates the template.
        this.boostTimer = 0;
        this.pendingBoosts = 0;
        this.loadLevelParams();
        this.updateAi();
        this.prevFrame.reset();
        // Start from forward = +Z and up = −cameraPos, take right as their cross product, then let
        // orthonormalize settle the set.
        this.frame.forward.copyFrom(Vec3.UNIT_Z);
        this.frame.up.set(-this.cameraPos.x, -this.cameraPos.y, -this.cameraPos.z);
        this.frame.right.cross(this.frame.up, this.frame.forward);
        this.frame.orthonormalize();
        // Example: levelParams[16] = 150 gives 384.
        this.speedLimit = 256 * this.levelParams[16] / 100;
        this.initPoints();
        // Rest lengths are taken only on the first init; later inits reuse them, since the
        // template is only rotated, which keeps its distances.
        if (this.constraints == null) {
            final int[] constraints = new int[30];
            int n = 0;
            for (int i = 0; i < 10; ++i) {
                final int pixel = ResourceManager.getCell(103, i, 0);
                final int pixel2 = ResourceManager.getCell(103, i, 1);
                final int[] array = this.points[pixel];
                final int[] array2 = this.points[pixel2];
                constraints[n++] = pixel;
                constraints[n++] = pixel2;
                // Squared distance is summed in long to avoid int overflow, then divided by 1024
                // to fit in int; satisfyConstraints compares against this same scale.
                constraints[n++] = (int)(((array2[0] - array[0]) * (long)(array2[0] - array[0]) + (array2[1] - array[1]) * (long)(array2[1] - array[1]) + (array2[2] - array[2]) * (long)(array2[2] - array[2])) >> 10);
            }
            this.constraints = constraints;
        }
        // Move the rotated template from the origin to the anchor, then lift every point by the
        // highest ground cell found under any of the five.
        this.shiftPoints(this.anchorX, this.anchorY, 0);
        // Starting at Integer.MIN_VALUE lets the first height always win; heights are in cells, so
        // the lift is shifted back up by 10.
        int i = Integer.MIN_VALUE;
        for (int j = 0; j < 5; ++j) {
            final int n2 = this.points[j][0] >> 10;
            final int n3 = this.points[j][1] >> 10;
            final int n4 = this.airborne ? 0 : GameView.heightAt(n2, n3);
            if (n4 > i) {
                i = n4;
            }
        }
        this.shiftPoints(0, 0, i << 10);
        // Tick 0 also resets updateAnchors' per-tick guard, so anchors are rebuilt for the new
        // position.
        this.updateCenter(0);
        this.updateAnchors(0);
    }

    /**
     * Builds the five points from template rows of resource 102, scaled by 1330 and turned by the
     * current frame; previous position equals current, so the kart starts at rest.
     */
    public final void initPoints() {
        final Vec3 vec3 = Vec3.TMP_A;
        this.points = new int[5][16];
        for (int i = 0; i < 5; ++i) {
            final int[] array = this.points[i];
            vec3.set(ResourceManager.getCell(102, i, 0) * 1330, ResourceManager.getCell(102, i, 1) * 1330, ResourceManager.getCell(102, i, 2) * 1330);
            this.frame.rotate(vec3);
            array[3] = (array[0] = vec3.x);
            array[4] = (array[1] = vec3.y);
            array[5] = (array[2] = vec3.z);
        }
        // Gives the body a positive height before any ground pass, which drawScene reads to give
        // it the largest depth key.
        this.points[4][15] = 1;
    }

    /**
     * Sets cameraPos from the first target of the current AI mode as the offset from the anchor
     * cell to the target, times 32, in x and y; with no target or an unknown mode it falls back to
     * UNIT_Y.
     */
    private void updateAi() {
        int[] array = null;
        switch (this.aiMode) {
            case 1: {
                array = GameView.queryTarget(3, this, this.targetIndex);
                break;
            }
            case 2: {
                array = GameView.queryTarget(5, this, -1);
                break;
            }
            case 3: {
                array = GameView.queryTarget(0, this, -1);
                break;
            }
        }
        if (array != null && array[0] != Integer.MIN_VALUE) {
            final int n = this.anchorX >> 10;
            final int n2 = this.anchorY >> 10;
            this.cameraPos.x = -(n - array[0] << 5);
            this.cameraPos.y = -(n2 - array[1] << 5);
            this.cameraPos.z = 0;
        }
        else {
            this.cameraPos.copyFrom(Vec3.UNIT_Y);
        }
    }

    /**
     * Draws a four-cornered shadow under points 0..3, each pushed four times frame.up outward
     * (plus for points 0 and 1, minus for 2 and 3) and dropped to the ground along the screen
     * diagonal.
     */
    private final void drawShadow(final Graphics graphics) {
        ResourceManager.resetRect(Kart.screenCoords);
        int n = 0;
        final int[] polyX = Engine.scratchX;
        final int[] polyY = Engine.scratchY;
        final int n2 = this.frame.up.x << 2;
        final int n3 = this.frame.up.y << 2;
        final int n4 = this.frame.up.z << 2;
        for (int i = 0; i < 4; ++i) {
            final int[] array = this.points[i];
            int n5 = (array[0] + (i <= 1 ? n2 : (-n2)) >> 10) + 6;
            int n6 = (array[1] + (i <= 1 ? n3 : (-n3)) >> 10) + 6;
            int n7 = array[2] + (i <= 1 ? n4 : (-n4)) >> 10;
            // Airborne: shift x and y by the full height and draw at height 0.
            if (this.airborne) {
                n5 += n7;
                n6 += n7;
                n7 = 0;
            }
            else {
                // slide the shadow point along the diagonal until it meets the ground
                while (n7 > GameView.heightAt(n5, n6)) {
                    // Example: height 10 over ground at 0 takes five passes, ending 10 cells over
                    // in x and y at height 0, the same shift the airborne branch makes at once.
                    n5 += 2;
                    n6 += 2;
                    n7 -= 2;
                }
            }
            final int n8 = n5;
            // Screen y is half the map y minus the height, the same projection drawScene uses.
            final int n9 = (n6 >> 1) - n7;
            ResourceManager.includePoint(Kart.screenCoords, n8, n9);
            // Vertices go to the rasterizer with 10 fractional bits.
            polyX[n] = n8 << 10;
            polyY[n] = n9 << 10;
            ++n;
        }
        // The rectangle grown by includePoint gives both the buffer offset and the area drawBuffer
        // flushes.
        final int n10 = Kart.screenCoords[0];
        final int n11 = Kart.screenCoords[1];
        TexturedRasterizer.fillBuffer();
        TexturedRasterizer.setOffset(n10, n11);
        TexturedRasterizer.drawTexturedPolygon(graphics, polyX, polyY, Kart.screenXBuffer, Kart.screenYBuffer, 66, 4, -1);
        TexturedRasterizer.drawBuffer(graphics, n10, n11, Kart.screenCoords);
    }

    /**
     * Draws the shadow, then the five parts ordered by map y; yOffset is in cells and is added to
     * every part's y before projection.
     */
    public final void drawScene(final Graphics graphics, final int yOffset) {
        this.drawShadow(graphics);
        ResourceManager.resetRect(this.trailPoints);
        ResourceManager.resetRect(this.bodyPoints);
        for (int i = 0; i < 5; ++i) {
            Kart.drawOrder[i] = i;
            Kart.pointDepths[i] = this.points[i][1];
        }
        // While off the ground or airborne the body gets the largest key, so it sorts to one end.
        if (this.points[4][15] > 0 || this.airborne) {
            Kart.pointDepths[4] = Integer.MAX_VALUE;
        }
        Engine.sortOrder(Kart.pointDepths, Kart.drawOrder);
        final int n2 = this.centerX;
        final int n3 = (this.centerY >> 1) - this.centerZ;
        // Buffer origin lies 48 cells up and left of the projected center.
        final int n4 = (n2 >> 10) - 48;
        final int n5 = (n3 >> 10) - 48;
        TexturedRasterizer.fillBuffer();
        TexturedRasterizer.setOffset(n4, n5);
        final Vec3 tmp_D = Vec3.TMP_D;
        for (int j = 0; j < 5; ++j) {
            final int n6 = Kart.drawOrder[j];
            final int[] array = this.points[n6];
            tmp_D.set(array[0], array[1] + (yOffset << 10), array[2]);
            if (n6 == 4) {
                GameView.projectPart(graphics, this.bodyModel, this.frame, tmp_D, this.bodyPoints);
                // The body rectangle is folded into the kart rectangle before being converted and
                // widened for its own flush.
                ResourceManager.unionRectInPlace(this.trailPoints, this.bodyPoints);
                ResourceManager.shiftRect(this.bodyPoints, 10);
                ResourceManager.inflateRect(this.bodyPoints, 2);
                TexturedRasterizer.drawBuffer(graphics, n4, n5, this.bodyPoints);
            }
            else {
                Basis frame = this.frame;
                // Points 0 and 1 use the steered frame so those wheels show the steering angle.
                if (n6 == 0 || n6 == 1) {
                    frame = this.prevFrame;
                }
                GameView.projectPart(graphics, this.wheelModel, frame, tmp_D, this.trailPoints);
            }
        }
        ResourceManager.shiftRect(this.trailPoints, 10);
        ResourceManager.inflateRect(this.trailPoints, 2);
    }

    /**
     * Moves current and previous positions alike, so the Verlet velocity is unchanged.
     */
    public final void shiftPoints(final int dx, final int dy, final int dz) {
        for (int length = this.points.length, i = 0; i < length; ++i) {
            final int[] array = this.points[i];
            array[0] += dx;
            array[1] += dy;
            array[2] += dz;
            array[3] += dx;
            array[4] += dy;
            array[5] += dz;
        }
    }

    /**
     * AI input for one tick: aims from a random spot up to 30 cells off the center, uses the
     * mode's helper when nothing has nudged the look-ahead target, and passes the result to
     * applySteering without boost or the turning flag.
     */
    public final void updateCamera() {
        this.steerTarget = 0;
        this.steerTurn = 0;
        final int n = this.centerX >> 10;
        final int n2 = this.centerY >> 10;
        int n3;
        int n4;
        if (Engine.randomRange(0, 3) > 0) {
            n3 = n + Engine.randomRange(0, 30);
            n4 = n2 + Engine.randomRange(0, 30);
        }
        else {
            n3 = n - Engine.randomRange(0, 30);
            n4 = n2 - Engine.randomRange(0, 30);
        }
        // Equal only when no nudgeTarget call has moved the target since updateAnchors last set
        // both.
        if (this.lookAheadX == this.targetX && this.lookAheadY == this.targetY) {
            if (this.aiMode == 1) {
                this.chaseTarget(n3, n4);
            }
            if (this.aiMode == 2) {
                this.steerAway(n3, n4);
            }
            if (this.aiMode == 3) {
                this.steerToward(n3, n4);
            }
        }
        else {
            // Something nudged the target, so steer at it from the aim spot; below speed 2048 this
            // also sends −1 as throttle input.
            this.steerTarget = this.projectHeading(this.headingOut, (this.targetX >> 10) - n3, (this.targetY >> 10) - n4);
            this.steerTurn = ((this.speed < 2048) ? -1 : 0);
        }
        this.applySteering(this.steerTarget, this.steerTurn, false, false);
    }
    
    /**
     * One-slot output for projectHeading's dot product, read by chaseTarget.
     */
    private final int[] headingOut = new int[1];

    /**
     * Steers along the vector from the kind-0 target to the aim point, the reverse of
     * chaseTarget's, while hypot of that vector is under 65536; farther away it heads for a random
     * point inside the camera bounds. Sends −1 as throttle input whenever a target exists.
     */
    public void steerToward(final int aimX, final int aimY) {
        if (this.airborne) return; // the posed menu kart is in no race: no karts to steer toward
        final int[] target = GameView.queryTarget(0, this, -1);
        final int n3 = target[0];
        final int n4 = target[1];
        if (n3 != Integer.MIN_VALUE) {
            int n5 = aimX - n3;
            int n6 = aimY - n4;
            if (Engine.hypot(n5, n6) < 65536) {
                final int edgeMask;
                // Near a view edge the matching component is flipped: bits 1 or 4 flip x, bits 2
                // or 8 flip y.
                if ((edgeMask = this.computeEdgeMask()) != 0) {
                    if ((edgeMask & 0x1) != 0x0 || (edgeMask & 0x4) != 0x0) {
                        n5 = -n5;
                    }
                    if ((edgeMask & 0x2) != 0x0 || (edgeMask & 0x8) != 0x0) {
                        n6 = -n6;
                    }
                }
                this.steerTarget = this.projectHeading(this.headingOut, n5, n6);
            }
            else {
                // The random heading is chosen afresh when none is cached or when the last tick
                // updateAnchors saw is a multiple of 16.
                if (this.cachedHeading == 0 || (this.latestFrame & 0xF) == 0x0) {
                    final int[] viewBounds = GameView.camBounds;
                    this.cachedHeading = this.projectHeading(this.headingOut, (Engine.randomRange(viewBounds[0], viewBounds[2]) >> 10) - n3, (Engine.randomRange(viewBounds[1], viewBounds[3]) >> 10) - n4);
                }
                this.steerTarget = this.cachedHeading;
            }
            this.steerTurn = -1;
        }
    }

    /**
     * Steers along the vector from the aim point to the kind-5 target and sends −1 as throttle
     * input unless within 32 cells (squared 1024); with no target, updateCamera's zeros stand.
     */
    private void steerAway(final int aimX, final int aimY) {
        final int[] findTarget = GameView.queryTarget(5, this, -1);
        final int n3 = findTarget[0];
        final int n4 = findTarget[1];
        if (n3 != Integer.MIN_VALUE) {
            final int n5 = n3 - aimX;
            final int n6 = n4 - aimY;
            this.steerTarget = this.projectHeading(this.headingOut, n5, n6);
            if (n5 * n5 + n6 * n6 > 1024) {
                this.steerTurn = -1;
            }
        }
    }

    /**
     * Steers toward a path point queried with kind 2 by pathIndex when there is traffic, otherwise
     * a kind-3 target by targetIndex.
     */
    private void chaseTarget(final int aimX, final int aimY) {
        int[] array;
        if (GameView.hasTraffic) {
            array = GameView.queryTarget(2, this, this.pathIndex);
        }
        else {
            array = GameView.queryTarget(3, this, this.targetIndex);
        }
        final int n3 = array[0];
        final int n4 = array[1];
        if (n3 != Integer.MIN_VALUE) {
            final int n5 = n3 - aimX;
            final int n6 = n4 - aimY;
            // Within 70 cells of the target, counters advance instead of steering. With traffic
            // this moves on to the next path index.
            if (n5 * n5 + n6 * n6 < 4900) {
                ++this.pathIndex;
                ++this.searchHits;
            }
            else {
                this.steerTarget = this.projectHeading(this.headingOut, n5, n6);
                // Sends +1 only when moving along frame.up and speed times the sideways component
                // exceeds 6000; example: speed 8000 with a component of 1024 gives 8000, so +1.
                if (Math.abs(this.speed * this.headingOut[0] >> 10) <= 6000 || this.forwardDot <= 0) {
                    this.steerTurn = -1;
                }
                else {
                    this.steerTurn = 1;
                }
            }
        }
        else if (GameView.hasTraffic) {
            // With no target found with traffic, the path index wraps at the height of the
            // resource.
            this.pathIndex %= ResourceManager.getHeight(GameView.trackRow);
        }
    }

    // bits: 1 near left, 4 near right, 2 near top, 8 near bottom edge of the view bounds
    private int computeEdgeMask() {
        final int[] viewBounds = GameView.camBounds;
        // Margins are 131072 point units, which is 128 cells.
        final int n = viewBounds[0] + 131072;
        final int n2 = viewBounds[2] - 131072;
        final int n3 = viewBounds[1] + 131072;
        final int n4 = viewBounds[3] - 131072;
        int n5 = 0;
        if (this.centerX < n) {
            n5 = 1;
        }
        else if (this.centerX > n2) {
            n5 = 4;
        }
        if (this.centerY < n3) {
            n5 |= 0x2;
        }
        else if (this.centerY > n4) {
            n5 |= 0x8;
        }
        return n5;
    }

    /**
     * Returns a steer amount from the sideways part of the direction (dx, dy): frame.right's x/y
     * dotted with it, then −(23 × dot) >> 11, halved. Example: dot 1024 gives −23552 >> 11 = −12,
     * halved −6; dot −1024 gives 11, halved 5. The shifted retry runs when hypot comes out 0; a
     * second zero returns 0 and leaves out unset.
     */
    private final int projectHeading(final int[] out, final int dx, final int dy) {
        int hypot;
        if ((hypot = Engine.hypot(dx, dy)) == 0) {
            hypot = Engine.hypot(dx << 10, dy << 10);
        }
        if (hypot > 0) {
            final int n3 = (this.frame.right.x * dx + this.frame.right.y * dy) / hypot;
            if (out != null) {
                out[0] = n3;
            }
            if (n3 < 0) {
                return (-(23 * n3) >> 11) / 2;
            }
            if (n3 > 0) {
                return (-(23 * n3) >> 11) / 2;
            }
        }
        return 0;
    }

    /**
     * Updates steering angle, the steered frame and boost use from one tick of input;
     * throttleInput and turning are only stored here for step to read.
     */
    public final void applySteering(final int steer, final int throttleInput, final boolean turning, final boolean boostPressed) {
        if (steer == 0) {
            this.steerAngle = 0;
        }
        else {
            this.steerAngle += steer * 2;
            int clamp;
            // The limit shrinks with speed: speed 0 allows ±23, speed 1024 allows ±19, and speed
            // 1280 or more allows ±18.
            if ((clamp = 23 - (this.speed >> 8)) < 18) {
                clamp = 18;
            }
            this.steerAngle = Engine.clampRange(this.steerAngle, -clamp, clamp);
        }
        // Fades steering with speed: speed >> 5, capped at 3072 and at speedLimit, is taken as a
        // percentage of speedLimit off the angle. Example: speedLimit 256 and speed 4096 give 128,
        // which is 50 percent, so an angle of 20 becomes 10; at the cap the angle drops to 0. A
        // value of −1 in levelParams[16] skips this.
        if (this.levelParams[16] != -1) {
            int n2 = Math.min(this.speed >> 5, 3072);
            if (n2 > this.speedLimit) {
                n2 = this.speedLimit;
            }
            final int n3 = n2 * 100 / this.speedLimit * this.steerAngle / 100;
            if (this.steerAngle != 0) {
                this.steerAngle -= n3;
            }
        }
        final int frameCount = ResourceManager.getWidth(105);
        // Centers the angle in the frame table of resource 105, whose width is the frame count.
        final int n4 = this.steerAngle + (frameCount >> 1);
        // Sway noise: a random walk limited to levelParams[14] percent of the frame count, counted
        // while nonzero and with the direction flags equal, and flipped in sign once the count
        // passes levelParams[13].
        final int n5 = this.levelParams[14] * frameCount / 100;
        this.swayVelocity += Engine.randomRange(-n5, n5);
        if (this.swayVelocity >= n5) {
            this.swayVelocity = n5;
        }
        if (this.swayVelocity < -n5) {
            this.swayVelocity = -n5;
        }
        if (this.swayDirection == this.prevSwayDirection && this.swayVelocity != 0) {
            ++this.swayCounter;
        }
        if (this.swayCounter > this.levelParams[13]) {
            this.swayVelocity = -this.swayVelocity;
            this.swayCounter = 0;
        }
        // Example: difficulty 10 gives 50, so half the sway is added to the frame index.
        final int n6 = this.difficulty * 100 / 20;
        final int n7 = n4 + n6 * this.swayVelocity / 100;
        this.prevSwayDirection = this.swayDirection;
        this.steerIndex = n7;
        // steerIndex keeps the unclamped value; only the table lookup is clamped to
        // 0..frameCount−1.
        final int n8 = (n7 >= frameCount) ? (frameCount - 1) : n7;
        int pixelAt = n8;
        if (n8 < 0) {
            pixelAt = 0;
        }
        final int pixelAt2 = ResourceManager.getCellAt(106, pixelAt);
        final int pixelAt3 = ResourceManager.getCellAt(105, pixelAt);
        final int[] array = this.points[0];
        final int[] array2 = this.points[1];
        final int x = this.frame.up.x;
        final int y = this.frame.up.y;
        // The looked-up pair is applied as a 2D rotation of frame.up's x and y: x' = a·x − b·y, y'
        // = a·y + b·x, shifted by 10.
        array[9] = (array2[9] = pixelAt2 * x - pixelAt3 * y >> 10);
        array[10] = (array2[10] = pixelAt2 * y + pixelAt3 * x >> 10);
        // prevFrame is frame turned by the looked-up pair: the front wheels and the drive follow
        // the steering.
        this.prevFrame.copyFrom(this.frame);
        this.prevFrame.rotateBy(pixelAt2, pixelAt3);
        this.throttleInput = throttleInput;
        this.turning = turning;
        // A press with no boost running spends a charge and starts one; a press while one runs
        // spends a charge to queue another, and the 400 check keeps the same call from doing both.
        if (boostPressed && this.boostTimer == 0 && this.boostCharges > 0) {
            --this.boostCharges;
            this.boostTimer = 400;
        }
        if (boostPressed && this.boostCharges > 0 && this.boostTimer > 0 && this.boostTimer != 400) {
            ++this.pendingBoosts;
            --this.boostCharges;
        }
    }

    /**
     * Advances one physics step: handles a due respawn, loads damping axes into the points, adds
     * drive force to grounded driven wheels, integrates with applyVerlet and runs the boost timer.
     */
    public final void step(final int slot) {
        if (--this.respawnTimer == 0) {
            this.cameraPos.copyFrom(this.frame.up);
            this.anchorX = this.centerX;
            this.anchorY = this.centerY;
            this.init();
        }
        final int[] array = this.points[0];
        final int[] array2 = this.points[1];
        final int[] array3 = this.points[3];
        final int[] array4 = this.points[2];
        final int[] array5 = this.points[4];
        // Damping factors out of 1024 for applyVerlet; the second is scaled by themePrimary unless
        // the kart is boosting, which uses its own pair.
        int n2 = this.levelParams[8];
        int n3 = this.levelParams[9] * GameView.themePrimary >> 10;
        if (this.boosting) {
            n2 = this.levelParams[17];
            n3 = this.levelParams[18];
        }
        final Vec3 up = this.prevFrame.up;
        final Vec3 up2 = this.frame.up;
        final Vec3 right = this.prevFrame.right;
        final Vec3 right2 = this.frame.right;
        // Points 0 and 1 take their axes from the steered prevFrame and points 3 and 2 from frame,
        // so the two wheel pairs resist sliding along different directions.
        array[9] = (array2[9] = up.x);
        array[10] = (array2[10] = up.y);
        array[11] = (array2[11] = up.z);
        array[12] = (array2[12] = right.x);
        array[13] = (array2[13] = right.y);
        array[14] = (array2[14] = right.z);
        array3[9] = (array4[9] = up2.x);
        array3[10] = (array4[10] = up2.y);
        array3[11] = (array4[11] = up2.z);
        array3[12] = (array4[12] = right2.x);
        array3[13] = (array4[13] = right2.y);
        array3[14] = (array4[14] = right2.z);
        final int n4 = this.levelParams[10];
        final Vec3 tmp_A = Vec3.TMP_A;
        // Drive force needs throttle input and the body more than 128 units above ground.
        if (this.throttleInput != 0 && array5[15] > 128) {
            int n5;
            if (this.boosting) {
                n5 = this.levelParams[12];
            }
            else {
                n5 = this.levelParams[5];
            }
            if (slot != 0) {
                // A nonzero slot lowers the base force by levelParams[12] / (slot + 1). Larger slots
                // lower it less.
                n5 -= this.levelParams[12] / (slot + 1);
            }
            // Adds a random 0..levelParams[12]/2, then the levelParams[6] percent bonus while
            // boostTimer runs.
            int n6 = n5 + Engine.randomRange(0, this.levelParams[12] / 2);
            if (this.boostTimer > 0) {
                n6 += n6 * this.levelParams[6] / 100;
            }
            // Lurch is a random walk kept between 0 and levelParams[15] percent of the force, and
            // difficulty × 5 percent of it is subtracted. Example: force 2000 with levelParams[15]
            // of 10 gives a limit of 200, and difficulty 10 removes at most 100.
            final int lurchLimit = this.levelParams[15] * n6 / 100;
            this.lurchOffset += Engine.randomRange(-lurchLimit, lurchLimit);
            if (this.lurchOffset > lurchLimit) {
                this.lurchOffset = lurchLimit;
            }
            if (this.lurchOffset < 0) {
                this.lurchOffset = 0;
            }
            int n7 = n6 - this.difficulty * 100 / 20 * this.lurchOffset / 100;
            // Moving against frame.up caps the force at 1200.
            if (this.forwardDot < 0 && n7 > 1200) {
                n7 = 1200;
            }
            int n8;
            // Example with throttle 0: it is raised to 600 and stored, so a force of 2000 with
            // input 1 becomes 2000 × 600 >> 10 = 1171.
            if (this.throttle == 1024) {
                n8 = n7 * this.throttleInput;
            }
            else {
                if (this.throttle < 600) {
                    this.throttle = 600;
                }
                n8 = n7 * this.throttleInput * this.throttle >> 10;
            }
            // 0: rear wheels drive, 1: all wheels, 2: front wheels
            if (n4 == 0 || n4 == 1) {
                // The force is −n8 along the frame's y axis, turned into map space and written
                // only to wheels below height 32.
                tmp_A.set(0, -n8, 0);
                this.frame.rotate(tmp_A);
                final int x = tmp_A.x;
                final int y = tmp_A.y;
                final int z = tmp_A.z;
                if (array3[15] < 32) {
                    array3[6] = x;
                    array3[7] = y;
                    array3[8] = z;
                }
                if (array4[15] < 32) {
                    array4[6] = x;
                    array4[7] = y;
                    array4[8] = z;
                }
            }
            if (n4 == 2 || n4 == 1) {
                tmp_A.set(0, -n8, 0);
                this.prevFrame.rotate(tmp_A);
                final int x2 = tmp_A.x;
                final int y2 = tmp_A.y;
                final int z2 = tmp_A.z;
                if (array[15] < 32) {
                    array[6] = x2;
                    array[7] = y2;
                    array[8] = z2;
                }
                if (array2[15] < 32) {
                    array2[6] = x2;
                    array2[7] = y2;
                    array2[8] = z2;
                }
            }
        }
        // applyVerlet uses and then clears the forces.
        this.applyVerlet(n2, n3);
        if (this.boostTimer > 0) {
            // Counting down 16 per step from 400 gives 25 steps per boost.
            this.boostTimer -= 16;
            if (this.boostTimer < 0) {
                this.boostTimer = 0;
            }
        }
        if (this.pendingBoosts > 0 && this.boostTimer == 0) {
            --this.pendingBoosts;
            this.boostTimer = 400;
        }
    }

    /**
     * Verlet step for each point: velocity is current minus previous position plus this step's
     * force, with 300 taken off z as gravity.
     */
    private void applyVerlet(final int upDamping, final int rightDamping) {
        final int[][] points = this.points;
        for (int i = 0; i < 5; ++i) {
            final int[] array = points[i];
            final int n3 = array[0];
            final int n4 = array[1];
            final int n5 = array[2];
            int n6 = n3 - array[3] + array[6];
            int n7 = n4 - array[4] + array[7];
            int n8 = n5 - array[5] + array[8] - 300;
            if (array[15] < 32) {
                if (i == 4) {
                    // A grounded body keeps a quarter of its velocity.
                    n6 >>= 2;
                    n7 >>= 2;
                    n8 >>= 2;
                }
                else {
                    // damp the velocity along the wheel's forward and side axes
                    final int n9 = array[12];
                    final int n10 = array[13];
                    final int n11 = array[14];
                    final int n12 = array[9];
                    final int n13 = array[10];
                    final int n14 = array[11];
                    // Velocity is projected onto the up axis (columns 9..11) and the right axis
                    // (columns 12..14), each scaled by its own damping factor (out of 1024), then
                    // subtracted. A factor of 1024 removes that component entirely.
                    final int n15 = n6 * n12 + n7 * n13 + n8 * n14 >> 10;
                    final int n16 = n6 * n9 + n7 * n10 + n8 * n11 >> 10;
                    // The first parameter scales the component along columns 12..14 and the second
                    // the one along columns 9..11.
                    final int n17 = n15 * upDamping >> 10;
                    final int n18 = n16 * rightDamping >> 10;
                    final int n19 = n12 * n17 >> 10;
                    final int n20 = n13 * n17 >> 10;
                    final int n21 = n14 * n17 >> 10;
                    final int n22 = n9 * n18 >> 10;
                    final int n23 = n10 * n18 >> 10;
                    final int n24 = n11 * n18 >> 10;
                    n6 -= n19 + n22;
                    n7 -= n20 + n23;
                    n8 -= n21 + n24;
                }
            }
            array[6] = (array[7] = (array[8] = 0));
            // With turning set, wheels 3 and 2 keep only half their x/y motion.
            if (this.turning && (i == 3 || i == 2)) {
                n6 >>= 1;
                n7 >>= 1;
            }
            array[0] += n6;
            array[1] += n7;
            array[2] += n8;
            // The pre-step position becomes the previous one, which carries the velocity into the
            // next step.
            array[3] = n3;
            array[4] = n4;
            array[5] = n5;
        }
    }

    /**
     * Runs at most once per tick number; tick 0 resets the guard so it always runs.
     */
    public final void updateAnchors(final int tick) {
        if (tick == 0) {
            this.latestFrame = -1;
        }
        if (tick > this.latestFrame) {
            this.latestFrame = tick;
            final int[] array = this.points[0];
            final int[] array2 = this.points[1];
            // (sum of three positions >> 10) × 341 is close to their mean, since 341 is about
            // 1024/3; example: three values of 3072 sum to 9216, >> 10 is 9, times 341 is 3069.
            final int n2 = (this.centerX + array[0] + array2[0] >> 10) * 341;
            final int n3 = (this.centerY + array[1] + array2[1] >> 10) * 341;
            final int n4 = (this.centerZ + array[2] + array2[2] >> 10) * 341;
            this.anchors[0].set(n2, n3, n4);
            final int[] array3 = this.points[3];
            final int[] array4 = this.points[2];
            final int n5 = (this.centerX + array3[0] + array4[0] >> 10) * 341;
            final int n6 = (this.centerY + array3[1] + array4[1] >> 10) * 341;
            final int n7 = (this.centerZ + array3[2] + array4[2] >> 10) * 341;
            this.anchors[1].set(n5, n6, n7);
            // Look-ahead grows with speed: 1000 gives 25000 units, about 24 cells along frame.up.
            this.lookAheadDistance = this.speed * 9 + 16000;
            this.lookAheadX = (this.targetX = this.centerX + (this.frame.up.x * this.lookAheadDistance >> 10));
            this.lookAheadY = (this.targetY = this.centerY + (this.frame.up.y * this.lookAheadDistance >> 10));
        }
    }

    /**
     * Rebuilds center, previous center, speed, frame and screen bounds from the points, feeds the
     * shared speed average and, on odd ticks, spawns wheel and body effects.
     */
    public final void updateCenter(final int tick) {
        final int[] array = this.points[0];
        final int[] array2 = this.points[1];
        final int[] array3 = this.points[3];
        final int[] array4 = this.points[2];
        this.centerX = array[0] + array2[0] + array3[0] + array4[0] >> 2;
        this.centerY = array[1] + array2[1] + array3[1] + array4[1] >> 2;
        this.centerZ = array[2] + array2[2] + array3[2] + array4[2] >> 2;
        this.prevCenterX = array[3] + array2[3] + array3[3] + array4[3] >> 2;
        this.prevCenterY = array[4] + array2[4] + array3[4] + array4[4] >> 2;
        this.prevCenterZ = array[5] + array2[5] + array3[5] + array4[5] >> 2;
        final int n2 = this.centerX - this.prevCenterX;
        final int n3 = this.centerY - this.prevCenterY;
        // Speed is the x/y distance moved this step; height change is left out.
        this.speed = Engine.hypot(n2, n3);
        // Eight calls add to the sum; the ninth computes the average and resets without adding its
        // own speed.
        if (Kart.sampleIndex < 8) {
            Kart.speedSum += this.speed;
            ++Kart.sampleIndex;
        }
        else {
            this.prevSpeedAvg = this.speedAvg;
            this.speedAvg = Kart.speedSum / 8;
            Kart.sampleIndex = 0;
            Kart.speedSum = 0;
            this.speedChange = Math.abs(this.speedAvg - this.prevSpeedAvg);
        }
        this.computeBasis();
        final Vec3 up = this.frame.up;
        array3[9] = (array4[9] = up.x);
        array3[10] = (array4[10] = up.y);
        array3[11] = (array4[11] = up.z);
        // Positive when the kart moved along frame.up this step.
        this.forwardDot = n2 * up.x + n3 * up.y >> 10;
        ResourceManager.resetRect(this.projectionBuffer);
        for (int i = 0; i < 5; ++i) {
            final int[] array5 = this.points[i];
            if ((tick & 0x1) == 0x1) {
                if (i == 0) {
                    Kart.lastPoint0X = array5[0];
                    Kart.lastPoint0Y = array5[1];
                    Kart.lastPoint0Z = array5[2];
                }
                if (i == 1) {
                    Kart.lastPoint1X = array5[0];
                    Kart.lastPoint1Y = array5[1];
                    Kart.lastPoint1Z = array5[2];
                }
                boolean b = false;
                if (this.skinId == 0) {
                    b = true;
                }
                // The loop reaches point 4 after points 0 and 1, so the statics hold this kart's
                // current wheel positions when the midpoint is taken.
                if (b && i == 4) {
                    final int n4 = Kart.lastPoint0X + Kart.lastPoint1X >> 1;
                    final int n5 = Kart.lastPoint0Y + Kart.lastPoint1Y >> 1;
                    final int n6 = Kart.lastPoint0Z + Kart.lastPoint1Z >> 1;
                    if (GameView.speedCurve[this.difficulty] > 0) {
                        for (int j = 0; j < 4; ++j) {
                            GameView.spawnVisual(n4, n5, n6, GameView.speedCurve[this.difficulty], 1, this.skinId);
                        }
                    }
                    if (GameView.gearCurve[this.difficulty] > 0) {
                        for (int k = 0; k < 2; ++k) {
                            GameView.spawnVisual(n4, n5, n6, GameView.gearCurve[this.difficulty], 2, this.skinId);
                        }
                    }
                }
                // Effects at wheels 3 and 2 with no boost: speed between 500 and 5000 with a large
                // average change, a steer index of 12..36 at speed 2000..3000, or a wheel more
                // than 1024 units below ground before the last ground pass lifted it.
                if ((i == 3 || i == 2) && this.boostTimer == 0) {
                    boolean b2 = this.speed < 5000 && this.speed > 500 && this.speedChange > 500;
                    if (this.steerIndex >= 12 && this.steerIndex <= 36 && this.speed > 2000 && this.speed < 3000) {
                        b2 = true;
                    }
                    if (b2 || array5[15] < -1024) {
                        GameView.spawnVisual(array5[0], array5[1], array5[2], GameView.themeSecondary, 0, this.skinId);
                    }
                }
            }
            // Boost markers are placed on every tick above 0, not only odd ones.
            if (tick > 0 && (i == 3 || i == 2) && this.boostTimer > 0) {
                GameView.spawnMarker(array5[0], array5[1], array5[2], 10, (i == 3) ? 1 : 2);
            }
            ResourceManager.includePoint(this.projectionBuffer, array5[0], array5[1]);
        }
        ResourceManager.shiftRect(this.projectionBuffer, 10);
        ResourceManager.inflateRect(this.projectionBuffer, 2);
        this.screenBounds[0] = this.projectionBuffer[0];
        this.screenBounds[2] = this.projectionBuffer[2];
        final int n7 = this.centerZ >> 10;
        // The vertical screen bound is half of y minus height, matching the projection in
        // drawScene and drawShadow.
        this.screenBounds[1] = (this.projectionBuffer[1] >> 1) - n7;
        this.screenBounds[3] = (this.projectionBuffer[3] >> 1) - n7;
        ResourceManager.shiftRect(this.screenBounds, 0);
    }

    /**
     * Builds frame from three wheels: right from point 2 toward point 3, up from point 2 toward
     * point 1, each normalised, and forward from their cross product.
     */
    private final void computeBasis() {
        final int[] array = this.points[1];
        final int[] array2 = this.points[3];
        final int[] array3 = this.points[2];
        final int n = array3[0];
        final int n2 = array3[1];
        final int n3 = array3[2];
        // Differences are shifted down by 4 so the squared sum fits in int; each vector is then
        // scaled by one reciprocal, 2^20 / length, instead of three divisions.
        final int n4 = array2[0] - n >> 4;
        final int n5 = array2[1] - n2 >> 4;
        final int n6 = array2[2] - n3 >> 4;
        final int n7 = array[0] - n >> 4;
        final int n8 = array[1] - n2 >> 4;
        final int n9 = array[2] - n3 >> 4;
        final int sqrt = Engine.sqrt(n4 * n4 + n5 * n5 + n6 * n6 >> 10);
        final int n10 = n4 * (1048576 / sqrt) >> 10;
        final int n11 = n5 * (1048576 / sqrt) >> 10;
        final int n12 = n6 * (1048576 / sqrt) >> 10;
        final int sqrt2 = Engine.sqrt(n7 * n7 + n8 * n8 + n9 * n9 >> 10);
        final int n13 = n7 * (1048576 / sqrt2) >> 10;
        final int n14 = n8 * (1048576 / sqrt2) >> 10;
        final int n15 = n9 * (1048576 / sqrt2) >> 10;
        // forward = right x up
        final int n16 = n11 * n15 - n12 * n14 >> 10;
        final int n17 = n12 * n13 - n10 * n15 >> 10;
        final int n18 = n10 * n14 - n11 * n13 >> 10;
        final Vec3 frame = this.frame.right;
        final Vec3 frame2 = this.frame.up;
        final Vec3 frame3 = this.frame.forward;
        frame.x = n10;
        frame.y = n11;
        frame.z = n12;
        frame2.x = n13;
        frame2.y = n14;
        frame2.z = n15;
        frame3.x = n16;
        frame3.y = n17;
        frame3.z = n18;
    }

    /**
     * Restores the ten rest distances, keeps the body above the wheel plane, optionally meets the
     * ground and updates the respawn countdown, then pulls stray points toward the camera bounds.
     */
    public final void satisfyConstraints(final boolean groundPass) {
        final int[][] points = this.points;
        final int[] constraints = this.constraints;
        for (int length = constraints.length, i = 0; i < length; i += 3) {
            final int n = constraints[i];
            final int n2 = constraints[i + 1];
            final int[] array = points[n];
            final int[] array2 = points[n2];
            final long n3 = constraints[i + 2];
            final long n4 = array2[0] - array[0];
            final long n5 = array2[1] - array[1];
            final long n6 = array2[2] - array[2];
            // Both ends move by the same amount, using rest/(current + rest) in place of a square
            // root: equal lengths give 0. Example: rest 100 against a current 300 on the same
            // scale gives 102400/400 − 512 = −256, so each end moves a quarter of the gap toward
            // the other.
            final long n7 = (n3 << 10) / ((n4 * n4 + n5 * n5 + n6 * n6 >> 10) + n3) - 512L;
            final long n8 = n4 * n7;
            final long n9 = n5 * n7;
            final long n10 = n6 * n7;
            final long n11 = n8 >> 10;
            final long n12 = n9 >> 10;
            final long n13 = n10 >> 10;
            array[0] = (int)(array[0] - n11);
            array[1] = (int)(array[1] - n12);
            array[2] = (int)(array[2] - n13);
            array2[0] = (int)(array2[0] + n11);
            array2[1] = (int)(array2[1] + n12);
            array2[2] = (int)(array2[2] + n13);
        }
        this.computeBasis();
        final Vec3 forward = this.frame.forward;
        final int n14 = forward.x;
        final int n15 = forward.y;
        final int n16 = forward.z;
        final int[] array3 = this.points[4];
        // Height of the body over the center along frame.forward, less 512.
        final int n17 = (n14 * (array3[0] - this.centerX) + n15 * (array3[1] - this.centerY) + n16 * (array3[2] - this.centerZ) >> 10) - 512;
        // Example: 312 gives −200; the wheels move 100 against forward and the body 100 along it,
        // so the body's lead grows by 200 to 512.
        if (n17 < 0) {
            final int n18 = n17 >> 1;
            final int n19 = n14 * n18 >> 10;
            final int n20 = n15 * n18 >> 10;
            final int n21 = n16 * n18 >> 10;
            for (int j = 0; j < 4; ++j) {
                final int[] array4 = points[j];
                array4[0] += n19;
                array4[1] += n20;
                array4[2] += n21;
            }
            final int[] array8 = points[4];
            array8[0] -= n19;
            array8[1] -= n20;
            array8[2] -= n21;
        }
        if (groundPass) {
            for (int k = 0; k < 5; ++k) {
                final int[] array12 = points[k];
                final int n28 = array12[0];
                final int n29 = array12[1];
                final int n30 = array12[2];
                // Ground height in cells, shifted up to point units.
                final int n31 = GameView.heightAt(n28 >> 10, n29 >> 10) << 10;
                final int n32 = n30 - n31;
                // The signed height is stored before clamping, so updateCenter can see how far a
                // point sank.
                array12[15] = n32;
                if (n32 < 0) {
                    array12[2] = n31;
                }
            }
            // A body under height 32 arms the 8-step countdown only if it is not already running;
            // lifting the body disarms it.
            if (this.points[4][15] < 32) {
                if (this.respawnTimer < 0) {
                    this.respawnTimer = 8;
                }
            }
            else {
                this.respawnTimer = -1;
            }
        }
        final int[] viewBounds = GameView.camBounds;
        final int n33 = viewBounds[0];
        final int n34 = viewBounds[1];
        final int n35 = viewBounds[2];
        final int n36 = viewBounds[3];
        // pull points that left the view bounds a quarter of the way back
        for (int l = 0; l < 5; ++l) {
            final int[] array13 = points[l];
            int n38 = array13[0];
            int n42 = array13[1];
            if (n38 < n33) {
                // Example: bound 0 and x −400 moves x to −300.
                n38 += n33 - n38 >> 2;
            }
            if (n38 > n35) {
                n38 += n35 - n38 >> 2;
            }
            if (n42 < n34) {
                n42 += n34 - n42 >> 2;
            }
            if (n42 > n36) {
                n42 += n36 - n42 >> 2;
            }
            array13[0] = n38;
            array13[1] = n42;
        }
    }

    /**
     * Weight used by collide: each kart is moved in proportion to the other kart's grip.
     */
    public final int getGrip() {
        return this.levelParams[7];
    }

    public final int getAnchorX(final int n) {
        return this.anchors[n].x;
    }

    public final int getAnchorY(final int n) {
        return this.anchors[n].y;
    }

    public final int getAnchorZ(final int n) {
        return this.anchors[n].z;
    }

    /**
     * Returns the live row; collide writes into another kart's rows through it.
     */
    public final int[] getPoint(final int n) {
        return this.points[n];
    }

    /**
     * Pushes two karts apart wherever an anchor of one lies within the squared threshold 409600 of
     * an anchor of the other, and returns whether any pair touched; both karts' anchors are
     * refreshed for this tick first.
     */
    public final boolean collide(final Kart kart, final int tick) {
        boolean b = false;
        if (kart == this) {
            return false;
        }
        this.updateAnchors(tick);
        kart.updateAnchors(tick);
        final int n2 = this.levelParams[7];
        final int grip = kart.getGrip();
        final Vec3 tmp_A = Vec3.TMP_A;
        for (int length = this.anchors.length, i = 0; i < length; ++i) {
            for (int j = 0; j < length; ++j) {
                tmp_A.set(this.anchors[i].x - kart.getAnchorX(j), this.anchors[i].y - kart.getAnchorY(j), this.anchors[i].z - kart.getAnchorZ(j));
                int lengthSquared;
                if (tmp_A.isWithin(409600) && (lengthSquared = tmp_A.lengthSquared()) < 409600) {
                    b = true;
                    // Strength falls from 512 at zero distance to 0 at the threshold and is then
                    // shifted by 10; example: 204800 gives 419430400/614400 − 512 = 170, then
                    // 174080.
                    final int n3 = (419430400 / (lengthSquared + 409600) - 512) << 10;
                    tmp_A.scale(n3 / (n2 + grip));
                    for (int length2 = Kart.pointPairs[i].length, k = 0; k < length2; ++k) {
                        final int[] array = this.points[Kart.pointPairs[i][k]];
                        final int[] point = kart.getPoint(Kart.pointPairs[j][k]);
                        // tmp_A points from the other kart to this one, so this kart's points move
                        // along it scaled by the other's grip and the other kart's against it
                        // scaled by this one's.
                        point[0] -= tmp_A.x * n2 >> 10;
                        point[1] -= tmp_A.y * n2 >> 10;
                        point[2] -= tmp_A.z * n2 >> 10;
                        array[0] += tmp_A.x * grip >> 10;
                        array[1] += tmp_A.y * grip >> 10;
                        array[2] += tmp_A.z * grip >> 10;
                    }
                }
            }
        }
        return b;
    }

    /**
     * Pushes the anchors' point pairs out of a round object at (objX, objY) in x/y only; returns
     * 8192 plus the strength of the last anchor that touched, or 0 when none did.
     */
    public final int pushAnchors(final int objX, final int objY, final int objRadius, final int tick) {
        int i = 0;
        int n5 = 0;
        this.updateAnchors(tick);
        final int n6 = 409600 + (objRadius * objRadius >> 10);
        for (int length = this.anchors.length, j = 0; j < length; ++j) {
            final int x = this.anchors[j].x;
            final int y = this.anchors[j].y;
            final long dx = x - objX;
            final long dy = y - objY;
            long n7 = dx * dx + dy * dy >> 10;
            // Faster karts see the object as nearer: the squared distance is halved above speed
            // 8000 and halved again above 12000.
            if (this.speed > 8000) {
                n7 -= n7 / 2L;
            }
            if (this.speed > 12000) {
                n7 -= n7 / 2L;
            }
            if (n7 < n6) {
                i = 1;
                final int n8 = (int)((n6 << 10) / (n6 + n7) - 512L);
                // Takes 60 percent of the 0..512 strength, and 60 percent again above 150;
                // example: zero distance gives 512, then 307, then 184.
                n5 = n8 * 60 / 100;
                if (n5 > 150) {
                    n5 = n5 * 60 / 100;
                }
                for (int length2 = Kart.pointPairs[j].length, k = 0; k < length2; ++k) {
                    final int[] array = this.points[Kart.pointPairs[j][k]];
                    array[0] = (int)(array[0] + (dx * n5 >> 10));
                    array[1] = (int)(array[1] + (dy * n5 >> 10));
                }
            }
        }
        if (i != 0) {
            return n5 + 8192;
        }
        return 0;
    }

    /**
     * Moves the target point away from an object that covers the look-ahead point, with twice the
     * pushAnchors-style strength, so updateCamera steers around it; updateAnchors resets the
     * target on the next tick.
     */
    public final void nudgeTarget(final int objX, final int objY, final int objRadius, final int tick) {
        this.updateAnchors(tick);
        final int n5 = 409600 + (objRadius * objRadius >> 10);
        final int lookAheadX = this.lookAheadX;
        final int lookAheadY = this.lookAheadY;
        final long dx = lookAheadX - objX;
        final long dy = lookAheadY - objY;
        final long n6 = dx * dx + dy * dy >> 10;
        if (n6 < n5) {
            final int n7 = (int)((n5 << 10) / (n5 + n6) - 512L) << 1;
            this.targetX = (int)(this.targetX + (dx * n7 >> 10));
            this.targetY = (int)(this.targetY + (dy * n7 >> 10));
        }
    }

    /**
     * Live array refreshed by updateCenter.
     */
    public final int[] getScreenBounds() {
        return this.screenBounds;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final void setPaused(final boolean paused) {
        this.paused = paused;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void setFinished(final boolean finished) {
        this.finished = finished;
    }

    public final int getAiMode() {
        return this.aiMode;
    }

    public final void setAiMode(final int aiMode) {
        this.aiMode = aiMode;
    }

    public final int getStepCounter() {
        return this.stepCounter;
    }

    public final void setStepCounter(final int stepCounter) {
        this.stepCounter = stepCounter;
    }

    public final int getTargetIndex() {
        return this.targetIndex;
    }

    public final void setTargetIndex(final int targetIndex) {
        this.targetIndex = targetIndex;
    }

    public final void addBump() {
        ++this.bumpCount;
    }

    public final int getBumpCount() {
        return this.bumpCount;
    }

    public final int getCheckpointIndex() {
        return this.checkpointIndex;
    }

    public final void setCheckpointIndex(final int checkpointIndex) {
        this.checkpointIndex = checkpointIndex;
    }

    /**
     * Live array that drawScene rewrites on each call.
     */
    public final int[] getTrailPoints() {
        return this.trailPoints;
    }

    public final void setTurning(final boolean turning) {
        this.turning = turning;
    }

    /**
     * 1024 means full; step raises any other value below 600 to 600.
     */
    public final void setThrottle(final int throttle) {
        this.throttle = throttle;
    }

    public final int getBoostTimer() {
        return this.boostTimer;
    }

    public final int getBoostCharges() {
        return this.boostCharges;
    }

    public final void setBoostCharges(final int boostCharges) {
        this.boostCharges = boostCharges;
    }

    public final int getRecoverY() {
        return this.recoverY;
    }

    public final void setRecoverY(final int recoverY) {
        this.recoverY = recoverY;
    }

    public final int getRecoverX() {
        return this.recoverX;
    }

    public final void setRecoverX(final int recoverX) {
        this.recoverX = recoverX;
    }

    public final int getHitPoints() {
        return this.hitPoints;
    }

    public final void setHitPoints(final int hitPoints) {
        this.hitPoints = hitPoints;
    }

    public final int getCollisionCount() {
        return this.collisionCount;
    }

    public final void setCollisionCount(final int collisionCount) {
        this.collisionCount = collisionCount;
    }

    /**
     * x/y distance moved in the last step, in point units.
     */
    public final int getSpeed() {
        return this.speed;
    }

    public final int getPendingEvents() {
        return this.pendingEvents;
    }

    public final void setPendingEvents(final int pendingEvents) {
        this.pendingEvents = pendingEvents;
    }

    public final int getForwardDot() {
        return this.forwardDot;
    }

    public final int getCenterX() {
        return this.centerX;
    }

    public final int getCenterY() {
        return this.centerY;
    }

    public final int getCenterZ() {
        return this.centerZ;
    }

    public final int getPrevCenterX() {
        return this.prevCenterX;
    }

    public final int getPrevCenterY() {
        return this.prevCenterY;
    }

    public final int getPrevCenterZ() {
        return this.prevCenterZ;
    }

    public final void setAnchorX(final int anchorX) {
        this.anchorX = anchorX;
    }

    public final void setAnchorY(final int anchorY) {
        this.anchorY = anchorY;
    }

    /**
     * Static: one buffer pair serves every kart's shadow.
     */
    public static void setXBuffer(final int[] screenXBuffer) {
        Kart.screenXBuffer = screenXBuffer;
    }

    public static void setYBuffer(final int[] screenYBuffer) {
        Kart.screenYBuffer = screenYBuffer;
    }

    public final int getDifficulty() {
        return this.difficulty;
    }

    public final void setDifficulty(final int difficulty) {
        this.difficulty = difficulty;
    }

    public final void setSkinId(final int skinId) {
        this.skinId = skinId;
    }

    static {
        Kart.lastPoint0X = 0;
        Kart.lastPoint1X = 0;
        Kart.lastPoint0Y = 0;
        Kart.lastPoint1Y = 0;
        Kart.lastPoint0Z = 0;
        Kart.lastPoint1Z = 0;
        screenCoords = new int[4];
        Kart.speedSum = 0;
        Kart.sampleIndex = 0;
        pointDepths = new int[5];
        drawOrder = new int[5];
        // collide uses row i's length to index row j, so both rows must keep the same length.
        pointPairs = new int[][] { { 0, 1 }, { 3, 2 } };
    }
}
