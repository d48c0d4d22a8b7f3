package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Owns the placed world objects, their per-object states and up to eight moving boosts, and culls,
 * draws and collides them; all state is static, so initObjects must run before any draw, hit or
 * step call.
 */
public final class SpriteManager {

    /**
     * updateStates hides lit objects only when strictly more than this many ticks have passed
     * since the last batch.
     */
    private static final int BATCH_TICKS = 24; // Ticks between state updates

    // Object states
    private static final int STATE_DEFAULT = 0;
    /**
     * Lit objects still draw and still collide; updateStates turns them hidden on the next batch.
     */
    private static final int STATE_LIT = 1;
    /**
     * Anything above STATE_LIT counts as hidden: drawClipped skips it and resolveHits passes over
     * it.
     */
    private static final int STATE_HIDDEN = 2;

    // Object descriptor slots
    private static final int DESC_X = 1;
    private static final int DESC_Y = 2;

    // Object active slots
    private static final int ACTIVE_SRC = 0;
    /**
     * Descriptor offset of the slot that set this one moving, or -1 when the kart did; step skips
     * collisions with it.
     */
    private static final int ACTIVE_OWNER = 9;
    private static final int ACTIVE_POWER = 4;
    private static final int ACTIVE_GRIP = 3;

    private static final int ACTIVE_XSPEED = 1;
    private static final int ACTIVE_YSPEED = 2;

    /**
     * Remaining speed; the slot stays alive only while this is above zero.
     */
    private static final int ACTIVE_ZSPEED = 5;

    private static final int ACTIVE_AGE = 7;

    /**
     * Start speed, the divisor for the remaining-speed ratio in step, so it must not be zero.
     */
    private static final int ACTIVE_SPEED = 6;

    private static final int ACTIVE_TYPE = 10;

    // Number of data slots for drawn sprites
    // 0 - Left x
    // 1 - Top y
    // 2 - Right x
    // 3 - Bottom y
    // 4 - Float skin
    // 5 - Shaded skin
    // 6 - Unused
    // 7 - Offset into the object data
    private static final int DRAWN_SIZE = 8;

    /**
     * Shared buffer handed to SpriteLayer.paintSprites; its contents are overwritten for each
     * sprite.
     */
    public static int[] drawScratch = new int[4];    // Reusable coordinates

    /**
     * Shared output of collectInRect (8 ints per sprite) and collectNear (4 ints per object); each
     * call overwrites what the last left, so read it before the next collect. At 8 ints per sprite
     * it holds 512 sprites, and nothing checks the count.
     */
    public static int[] visibleList = new int[4096];   // Slots for drawn sprites

    // PRIVATE DATA

    private static final int queryRect[] = new int[4];   // Bounding box
    /**
     * Tick of the last state batch; release sets it back to 0.
     */
    private static int lastTick;                        // Last render tick

    // Active boosts
    private static int activeCount = 0;

    /**
     * Eight slots of eleven ints indexed by the ACTIVE_ constants; slot 8 holds the object index.
     * A slot is free when element 0 is -1.
     */
    private static int[][] activeSlots;

    /**
     * Fixed-point (<<10) world bounds set by setLimits; a boost leaving them loses all its speed.
     */
    private static int limitX;
    private static int limitY;

    /**
     * Three shorts per object: type id, x, y. The array is copied, so step can move boosts without
     * touching the caller's data.
     */
    private static short[] objectData;                  // Placed object data
    /**
     * Seven shorts per type: float sprite, shaded sprite, inflate, deflate mode, mode, collision
     * flag, thruster id. It is kept by reference, not copied.
     */
    private static short[] typeTable;                   // Indexes into the skin table
    /**
     * Sized to objectData.length but indexed by descriptor offset (index*3), so only every third
     * entry is used.
     */
    private static int[] objectState;                   // State of world objects
    private static boolean hasActive = false;

    // Returns nothing
    public static final void initObjects(short[] init_obj_data, short[] init_types) {
        // With either array null, earlier state is kept and nothing is allocated.
        if(init_obj_data == null || init_types == null) {
            return;
        }

        // Copy the Object data
        objectData = new short[init_obj_data.length];
        // The copy lets step rewrite object positions without changing the caller's array.
        System.arraycopy(init_obj_data, 0, objectData, 0, objectData.length);

        // Copy the type data
        typeTable = init_types;

        // Allocate for out active boosts list
        activeSlots = new int[8][11];

        // Allocate one state for every object
        objectState = new int[init_obj_data.length];

        // No active items yet
        for (int i = 0; i < activeSlots.length; i++) {
            // Marks every slot free.
            activeSlots[i][0] = -1;
        }
        activeCount = 0;
    }

    // Returns  :   nothing
    public static final void release() {
        // Drop references
        objectData = null;
        // After this every draw, hit or step call fails until initObjects runs again.
        typeTable = null;
        activeSlots = null;
        objectState = null;

        // Reset
        lastTick = 0;

        // Trigger the garbage Collector
        System.gc();
        // Gives the collector a chance to run before new data is loaded.
        Thread.yield();
    }

    //  Periodically hides the lit objects
    //  params  :   current tick
    //  returns :   Nothing
    public static final void updateStates(final int currentTick) {

        // Only update once enough ticks have passed
        if((currentTick - lastTick) > BATCH_TICKS) {
            // Only lit objects change; default and hidden ones keep their state.
            for (int i = 0; i < objectState.length; i++) {
                if(objectState[i] == STATE_LIT) {
                    objectState[i] = STATE_HIDDEN;
                }
            }

            // Set only when a batch runs, so the interval counts from the last batch, not the last
            // call.
            lastTick = currentTick;
        }
    }

    // Draw only the visible environment sprites
    // Returns :
    public static final void drawVisible()
    {
        // Draws every object that overlaps the screen, hidden ones included, in objectData order.
        int drawnCount;

        // Create a viewport rectangle
        ResourceManager.setRect(queryRect, GameView.getCameraX(), GameView.getCameraY(),
                Engine.screenWidth(), Engine.screenHeight());

        // Collect sprites based on the current threshold
        if((drawnCount = collectInRect(queryRect)) > 0) {
            // Entries use the DRAWN_SIZE layout written by collectInRect.
            final int[] pickedSprites = visibleList;
            int offset = 0;

            for (int i = 0; i < drawnCount; i++) {
                // Prepare references for accessed Sprites with a short name
                final int floatSprite = pickedSprites[offset + 4];
                final int shadedSprite = pickedSprites[offset + 5];
                // A descriptor offset, which is also how objectState is indexed.
                final int dataIndex = pickedSprites[offset + 7];
                final int x = pickedSprites[offset + 0];
                final int y = pickedSprites[offset + 1];

                // Draw the float sprite only when there is no shaded sprite
                if(shadedSprite == -1) {
                    // The float sprite is drawn at its top-left corner.
                    Engine.drawImage(floatSprite, x, y);
                } else {
                    // The shaded skin is placed by its center x, so half its width is added back;
                    // the object's state picks the shading.
                    Engine.drawSkin(shadedSprite, x + (Engine.getSkinWidth(shadedSprite) >> 1), y, objectState[dataIndex]);
                }

                // Advance the picked sprites offset
                offset += DRAWN_SIZE;
            }
        }
    }

    /**
     * Draws objects whose bottom edge lies strictly below clipRect[3] and that are not hidden, all
     * inside one beginBatch/endBatch pair.
     */
    public static final void drawClipped(Graphics g, final int[] clipRect) {
        int drawnCount;

        // Collect sprites based on the current threshold
        if((drawnCount = collectInRect(clipRect)) > 0) {
            final int[] pickedSprites = visibleList;
            int offset = 0;

            // Put into batch mode
            Engine.saveClip(g);

            for (int i = 0; i < drawnCount; i++) {

                // Clip its maximum y value
                if(pickedSprites[offset + 3] > clipRect[3]) {
                    // Prepare references for accessed Sprites with a short name
                    final int floatSprite = pickedSprites[offset + 4];
                    final int shadedSprite = pickedSprites[offset + 5];
                    final int dataIndex = pickedSprites[offset + 7];
                    final int x = pickedSprites[offset + 0];
                    final int y = pickedSprites[offset + 1];

                    // This checks the clip rectangle, not the sprite, so the result is the same
                    // for every sprite in the loop.
                    if (Engine.isInClip(g, clipRect)) {
                        // Hidden objects are not drawn
                        if(objectState[dataIndex] != STATE_HIDDEN) {
                            // Draw the float sprite only when there is no shaded sprite
                            if(shadedSprite == -1) {
                                Engine.drawImage(floatSprite, x, y);
                            } else {
                                Engine.drawSkin(shadedSprite, x + (Engine.getSkinWidth(shadedSprite) >> 1), y, objectState[dataIndex]);
                            }
                        }
                    }
                }

                // Advance the picked sprites offset
                offset += DRAWN_SIZE;
            }

            // Must follow every beginBatch; nothing sits between them that can return early.
            Engine.restoreClip(g);
        }
    }

    /**
     * Gives each on-screen object's bounds to the layer in turn; the layer paints, not this
     * method.
     */
    public static final void paintLayer (Graphics g, SpriteLayer spriteLayer)
    {
        int drawnCount;

        // Create a viewport rectangle
        ResourceManager.setRect(queryRect, GameView.getCameraX(), GameView.getCameraY(),
                Engine.screenWidth(), Engine.screenHeight());

        // Collect sprites based on the current threshold
        if((drawnCount = collectInRect(queryRect)) == 0) {
            // Nothing overlaps the viewport, so the layer is never called.
            return;
        }

        final int[] pickedSprites = visibleList;
        int offset = 0;

        for (int i = 0; i < drawnCount; i++) {
            // Copy the sprite bounds
            drawScratch[0]  = pickedSprites[offset + 0];
            drawScratch[1]  = pickedSprites[offset + 1];
            drawScratch[2]  = pickedSprites[offset + 2];
            drawScratch[3]  = pickedSprites[offset + 3];

            spriteLayer.paintSprites(g, drawScratch);

            // Advance the picked sprites offset
            offset += DRAWN_SIZE;
        }
    }

    // Creates a list of sprites drawn inside the specified threshold
    private static final int collectInRect(final int[] pickedRect) {
        // Number of objects, three values each
        int objLength = objectData.length / 3;

        // Index of the current object's type id in objectData (object index * 3).
        int descOffset = 0;
        int offset = 0;
        int drawn = 0;

        // Objects are tested in array order, so the output keeps that order.
        for (int i = 0; i < objLength; i++) {
            // Use a short variable name for accessed values
            final short typeId = objectData[descOffset + 0];
            final int srcX = objectData[descOffset + 1];
            final int srcY = objectData[descOffset + 2];
            final int srcC = GameView.heightAt(srcX, srcY);

            // Compute the center-bottom x
            final int colBotX = srcX;
            // The ground y is half the world y, raised by the ground height. Example: y 200,
            // height 10 gives a bottom of 90.
            final int colBotY = (srcY >> 1) - srcC;

            // Reference every type value
            final int typeOffset = (typeId * 7);
            // Type ids index seven-short rows, so type 3 starts at 21.
            final short floatSrc = typeTable[typeOffset + 0];
            final short shadeSrc = typeTable[typeOffset + 1];

            // Add to list ONLY IF the sprite is visible
            if(floatSrc != -1) {
                // Use the size of the float sprite
                int spriteWidth = ResourceManager.getWidth(floatSrc);
                // getWidth is used for the float sprite; a shaded skin replaces both width and
                // height below.
                int spriteHeight = ResourceManager.getHeight(floatSrc);

                // A shaded sprite overrides the size
                if(shadeSrc != -1) {
                    spriteWidth = Engine.getSkinWidth(shadeSrc);
                    spriteHeight = Engine.getSkinHeight(shadeSrc);
                }

                // Get the top-left corner of the collision rectangle
                final int drX = colBotX - (spriteWidth >> 1);
                // The sprite is centered on x and stands on its bottom y. Example: bottom (100,
                // 90), size 20x30 gives a top-left of (90, 60).
                final int drY = colBotY - spriteHeight;

                // Intersects this rectangle with the viewport
                if(ResourceManager.rectsOverlap(pickedRect, drX, drY, spriteWidth, spriteHeight)) {
                    visibleList[0 + offset] = drX;           // 1st value - Float Sprite x
                    visibleList[1 + offset] = drY;           // 2nd value - Float Sprite y

                    visibleList[2 + offset] = drX + spriteWidth;
                    // The bottom edge is colBotY itself, the same as drY + spriteHeight.
                    visibleList[3 + offset] = colBotY;

                    visibleList[4 + offset] = floatSrc;      // 5th value - Float sprite
                    visibleList[5 + offset] = shadeSrc;      // 6th value - Shaded sprite
                    // Slot 6 is left as it was and nothing reads it.
                    visibleList[7 + offset] = descOffset;    // 8th value - Sprite data off
                    // 7th value not used
                    offset += DRAWN_SIZE;

                    // Only overlapping sprites are counted.
                    drawn++;
                }
            }

            // Advance the drawn objects by the descriptor size
            descOffset += 3;
        }

        // Return the number of drawn sprites
        return drawn;
    }

    // Creates a list of objects near the specified point
    private static final int collectNear(final int kartX, final int kartY) {
        // Convert from fixed point
        final int cmpKartX = kartX >> 10;
        // Object coordinates are whole units, so the kart's 22.10 fixed-point position is shifted
        // down to match.
        final int cmpKartY = kartY >> 10;

        // Number of objects, three values each
        int objLength = objectData.length / 3;

        int descOffset = 0;
        int offset = 0;
        int nearFound = 0;

        for (int i = 0; i < objLength; i++) {
            // Use a short variable name for accessed values
            final short kartID  = objectData[descOffset + 0];
            final short srcX    = objectData[descOffset + 1];
            int    srcY    = objectData[descOffset + 2];

            // Get values from the type table
            final int typeOffset = (kartID * 7);
            // Type slot 5: a value of 1 lifts the test point by half the float sprite's height.
            final short cColW = typeTable[typeOffset + 5];
            final short cSprID = typeTable[typeOffset + 0];
            final short modeID = typeTable[typeOffset + 4];

            // Collision radius
            int srcR = 0;

            // point to the footing
            if(1 == modeID)  {
                // Modes 1 and 2 move the test point up to the footing and set the collision
                // radius, 24 or 14 units.
                srcY -= 24;
                srcR = 24;
            }

            if(2 == modeID) {
                srcY -= 14;
                srcR = 14;
            }

            // Check if sprite is Valid
            if(cSprID > 0) {
                // Objects whose float sprite id is 0 or below never collide.
                if(cColW == 1) {
                    // Apply shifts
                    srcY -= ResourceManager.getHeight(cSprID) >> 1;
                }

                // Compute the delta x and delta y
                final int deltaX = srcX - cmpKartX;
                // The offsets are signed, so objects far to the left or above still reach the
                // squared test.
                final int deltaY = srcY - cmpKartY;

                // Only run the sphere test when near on x or y
                if(deltaX < 48 || deltaY < 48) {

                    // Evaluate the sphere value
                    if(((deltaX * deltaX) + (deltaY * deltaY)) < (48 * 48)) {
                        // Each hit takes 4 ints: x, y and radius back in fixed point, then the
                        // object index, not its offset.
                        visibleList[offset++] = srcX << 10;
                        visibleList[offset++] = srcY << 10;
                        visibleList[offset++] = srcR << 10;
                        visibleList[offset++] = i; // Save object offset

                        nearFound++;
                    }
                }
            }
            // Advance the drawn objects by the descriptor size
            descOffset += 3;
        }

        // Return the number of near objects
        return nearFound;
    }

    /**
     * Inputs are 22.10 fixed point. Using long keeps the squared distance from overflowing.
     */
    private static final boolean withinRadius(int x1, int y1, int x2, int y2, int r) {
        final boolean sphereRes;

        // Add the collision radius square
        final int radius = 409600 + ((r * r) >> 10);

        final long dx = x1 - x2;
        final long dy = y1 - y2;

        // Evaluate the sphere value
        if((((dx * dx) + (dy * dy)) >> 10) < radius) {
            sphereRes = true;
        } else {
            sphereRes = false;
        }

        return sphereRes;
    }

    // Performs sphere testing between the Kart and nearby sprites
    // Returns true when the Kart hits any of them
    // Objects that are already hidden are passed over
    public static final boolean resolveHits(final Kart kart) {
        // Assume no hit
        boolean hasHit = false;

        int drawnCount;

        // Collect sprites near the Kart
        if((drawnCount = collectNear(kart.getCenterX(), kart.getCenterY())) > 0) {
            // Test against the resulting list
            int offset = 0;
            final int[] near = visibleList;
            while (drawnCount > 0) {
                final int snowX = near[0 + offset];
                final int snowY = near[1 + offset];
                final int snowR = near[2 + offset];
                final int srcOff = near[3 + offset];

                // Read elements using the object
                final int descOffs = srcOff * 3;

                // Get the object type
                final int typeOff = objectData[descOffs + 0] * 7;

                final short normInflate = typeTable[typeOff + 2];
                final short normDeflate = typeTable[typeOff + 3];
                final short normThrusId = typeTable[typeOff + 6];
                // objectState is indexed by descriptor offset, not by object index.
                final int objState   = objectState[descOffs + 0];

                if(objState > STATE_LIT) {
                    // Do not collide with hidden object states, but test the ones after them
                    offset += 4;
                    drawnCount--;
                    continue;
                }

                // Make sure the Kart is off the sprite
                kart.nudgeTarget(snowX, snowY, snowR, GameView.tickCount);

                int described;

                // A positive result is a contact, and its size feeds rewardBoost.
                if((described = kart.pushAnchors(snowX, snowY, snowR, GameView.tickCount)) > 0) {
                    // Set tested as hit
                    hasHit = true;

                    // When there is a thruster object
                    if(normThrusId > 0) {
                        // Four thruster effects spawn from the object toward the kart.
                        for (int i = 0; i < 4; i++) {
                            // Spawn a thruster sprite near the Kart
                            GameView.spawnSprite(snowX, snowY, 0, kart.getCenterX(), kart.getCenterY(),
                                    kart.getCenterZ(), normThrusId);
                        }
                    }

                    // Check the deflate/inflate values
                    switch(normDeflate) {
                        // Modes 0 and 2 set the object moving; mode 2 also lights it. Mode 1 only
                        // lights it once. Any other mode gives contact with no effect.
                        case 2:
                        case 0:
                            // Hasn't been consumed yet
                            if(objState == STATE_DEFAULT) {
                                final int maxAmount = 8;

                                // Check for active amount
                                if(activeCount < maxAmount) {
                                    // Checks if the object is only lit on state
                                    if (normDeflate == 2) {
                                        // The lit state is set even when the slot scan below finds
                                        // the object already moving.
                                        objectState[descOffs + 0] = STATE_LIT;
                                    }

                                    // Look for an unsed sprite and the free slot index
                                    boolean isActive = false;
                                    int freeSlot = -1;
                                    for(int i = 0; i < maxAmount; i++) {
                                        // Find the first unused slot
                                        if(freeSlot == -1 && activeSlots[i][0] == -1) {
                                            freeSlot = i;
                                        }

                                        // Determines if the object must not be added
                                        if(activeSlots[i][0] == descOffs) {
                                            isActive = true;
                                            break;
                                        }
                                    }

                                    // When not active
                                    if(isActive == false) {
                                        // activeCount < 8 means a free slot exists, so freeSlot is
                                        // not -1 here if the count matches the slots.
                                        activeSlots[freeSlot][0] = descOffs;
                                        activeSlots[freeSlot][9] = -1;
                                        activeSlots[freeSlot][8] = srcOff;
                                        activeSlots[freeSlot][4] = normInflate;
                                        activeSlots[freeSlot][3] = kart.getGrip();

                                        // Save Kart speed and direction
                                        activeSlots[freeSlot][1] = kart.getCenterX() - kart.getPrevCenterX();
                                        // The kart's movement in the last frame becomes the
                                        // object's direction.
                                        activeSlots[freeSlot][2] = kart.getCenterY() - kart.getPrevCenterY();
                                        activeSlots[freeSlot][10] = normDeflate;

                                        activeSlots[freeSlot][7] = 0;
                                        activeSlots[freeSlot][6] = kart.getSpeed();
                                        // Remaining speed and start speed both begin at the kart's
                                        // speed, so the ratio starts at 100%.
                                        activeSlots[freeSlot][5] = kart.getSpeed();

                                        rewardBoost(kart, described);

                                        // Advance amount
                                        activeCount++;
                                    }
                                }
                            }
                            break;

                        // Only lit once
                        case 1:
                            // Hasn't been hit yet
                            if(objState == STATE_DEFAULT) {
                                // Hit the object once
                                objectState[descOffs] = STATE_LIT;

                                rewardBoost(kart, described);
                            }
                            break;

                        default:
                            break;
                    }
                }

                // Make sure the Kart is not on the radius
                kart.nudgeTarget(snowX, snowY, snowR, GameView.tickCount);

                // Note: No checks on array bounds
                offset += 4;

                drawnCount--;
            }
        }

        return hasHit;
    }

    /**
     * Moves every boost one frame: slows it, carries it, bounces it off tiles and objects, and
     * frees it once stopped.
     */
    public static final void step() {
        // Update Active boosts
        // Itterate thru the length
        for (int i = 0; i < activeSlots.length; i++) {
            // Skip the unused slots
            if (activeSlots[i][0] != -1) {
                // Each slot is freed by its own speed, not by the slots before it
                hasActive = false;

                // Reference descriptor offset
                final int actDescOf = activeSlots[i][ACTIVE_SRC];

                // Source owner
                final int actOwner = activeSlots[i][ACTIVE_OWNER];

                // Object speed
                final int objPower = activeSlots[i][ACTIVE_POWER];
                // Boost slot slot 3 holds the kart's grip or the parent's grip.
                final int objGrip = activeSlots[i][ACTIVE_GRIP];
                final int objSpeed = activeSlots[i][ACTIVE_ZSPEED];

                // Speed and type
                final int xSpeed = activeSlots[i][ACTIVE_XSPEED];
                final int ySpeed = activeSlots[i][ACTIVE_YSPEED];
                final int objType = activeSlots[i][ACTIVE_TYPE];

                // Current position in fixed point
                int curX = objectData[DESC_X + actDescOf] << 10;
                // Boost positions are held as whole units in objectData and used here in 22.10
                // fixed point.
                int curY = objectData[DESC_Y + actDescOf] << 10;

                // Update age: it grows with the boost's speed, in units per frame
                activeSlots[i][ACTIVE_AGE] += Math.abs(Engine.hypot(xSpeed, ySpeed)) >> 10;

                // Active slot age
                final int actAge = activeSlots[i][ACTIVE_AGE];

                if(objSpeed > 0) {
                    hasActive = true;

                    // Deceleration grows with age; it is never less than 5 per frame.
                    int actSpeed = Engine.dampen(actAge * objPower / 100 + Engine.curve(actAge * objGrip * 10 / 100));

                    if(actSpeed < 5) {
                        actSpeed = 5;
                    }

                    // Remaining speed can fall below zero here.
                    activeSlots[i][ACTIVE_ZSPEED] -= actSpeed;

                    // Remaining speed as a percentage of the start speed
                    final int sinRatio = activeSlots[i][ACTIVE_ZSPEED] * 100 / activeSlots[i][ACTIVE_SPEED];

                    // Scale the direction by the ratio
                    final int addX = sinRatio * xSpeed / 100;
                    final int addY = sinRatio * ySpeed / 100;

                    curX += addX;
                    curY += addY;

                    // Do not carry if out of bounds
                    if (curX < 0 || curY < 0 || curX > limitX || curY > limitY) {
                        // Out of bounds the boost stays where it was, inside the map, and loses its
                        // speed; the slot is freed on a later frame.
                        curX -= addX;
                        curY -= addY;
                        activeSlots[i][ACTIVE_ZSPEED] = 0;
                    }

                }

                // Bounce off the nearby tiles
                final int tilesLen = GameView.tilesAt(curX, curY);
                int tileOff = 0;
                final int[] nearTiles = GameView.scratchBuffer();
                int tileLen = tilesLen;

                while (tileLen > 0) {
                    if (withinRadius(curX, curY, nearTiles[0 + tileOff],
                            nearTiles[1 + tileOff],
                            nearTiles[2 + tileOff])) {
                        // Invert the direction
                        activeSlots[i][ACTIVE_XSPEED] = -activeSlots[i][ACTIVE_XSPEED];
                        // Every overlapping tile flips direction and halves speed, so an even
                        // number of overlaps cancels the flip.
                        activeSlots[i][ACTIVE_YSPEED] = -activeSlots[i][ACTIVE_YSPEED];

                        // Halve the speed
                        activeSlots[i][ACTIVE_ZSPEED] >>= 1;
                    }

                    tileOff += 4;
                    tileLen--;
                }

                int drawnCount;

                // Collect objects near the moving object
                if((drawnCount = collectNear(curX, curY)) > 0) {
                    // Test against the resulting list
                    int offset = 0;
                    final int[] near = visibleList;
                    while (drawnCount > 0) {
                        final int snowX = near[0 + offset];
                        final int snowY = near[1 + offset];
                        final int snowZ = near[2 + offset];
                        final int srcOff = near[3 + offset];

                        // Read elements using the object
                        final int descOffs = srcOff * 3;

                        // Get the object type
                        final int typeOff = objectData[descOffs + 0] * 7;

                        final short normInflate = typeTable[typeOff + 2];
                        final short normDeflate = typeTable[typeOff + 3];

                        // Mode 1 objects are only lit and never set moving; mode 0 objects are set
                        // moving but not lit.
                        boolean canEvolve = true;
                        boolean canBounce = true;

                        // Type 1 objects are not set in motion
                        if(normDeflate == 1) {
                            canEvolve = false;
                        }

                        // Type 0 objects are not lit
                        if(normDeflate == 0) {
                            canBounce = false;
                        }

                        // Object is not consumed
                        if(objectState[descOffs] == STATE_DEFAULT) {
                            // When hitting a different object and not the source
                            if(descOffs != actDescOf && descOffs != actOwner) {
                                // While testing for sphere
                                if(withinRadius(curX, curY, snowX, snowY, snowZ) == true) {
                                    // Invert the direction then kill 50%
                                    activeSlots[i][ACTIVE_XSPEED] = -activeSlots[i][ACTIVE_XSPEED];
                                    activeSlots[i][ACTIVE_YSPEED] = -activeSlots[i][ACTIVE_YSPEED];

                                    activeSlots[i][ACTIVE_ZSPEED] >>= 1;

                                    // Set the hit object to be lit
                                    if(canBounce && objectState[descOffs] == 0) {
                                        // The outer check makes this state test always true here;
                                        // only canBounce decides.
                                        objectState[descOffs] = 1;
                                    }

                                    final int maxAmount = 8;

                                    // When more active can be added
                                    if(activeCount < maxAmount && canEvolve) {
                                        // Look for an unsed sprite and the free slot index
                                        boolean isActive = false;
                                        int freeSlot = -1;
                                        // The scan uses j, not i, which names the running boost
                                        // slot.
                                        for(int j = 0; j < maxAmount; j++) {
                                            // Find the first unused slot
                                            if(freeSlot == -1 && activeSlots[j][0] == -1) {
                                                freeSlot = j;
                                            }

                                            // Determines if the object must not be added
                                            if(activeSlots[j][0] == descOffs) {
                                                isActive = true;
                                                break;
                                            }
                                        }

                                        // When not active
                                        if(isActive == false) {
                                            // Save the current owner
                                            activeSlots[freeSlot][9] = actDescOf;

                                            // Base item parameters
                                            activeSlots[freeSlot][0] = descOffs;
                                            activeSlots[freeSlot][8] = srcOff;
                                            activeSlots[freeSlot][4] = normInflate;
                                            activeSlots[freeSlot][3] = activeSlots[i][ACTIVE_GRIP];

                                            // Move away in the inverse direction
                                            activeSlots[freeSlot][1] = -activeSlots[i][ACTIVE_XSPEED];
                                            // The direction was flipped just above, so negating it
                                            // again sends the child the way the parent was moving
                                            // before the hit.
                                            activeSlots[freeSlot][2] = -activeSlots[i][ACTIVE_YSPEED];

                                            activeSlots[freeSlot][ACTIVE_AGE] = 0;//reset age
                                            activeSlots[freeSlot][6] = activeSlots[i][ACTIVE_SPEED];
                                            // Twice the halved speed, so the child gets about the
                                            // parent's speed before impact.
                                            activeSlots[freeSlot][ACTIVE_ZSPEED] = activeSlots[i][ACTIVE_ZSPEED] * 2;
                                            activeSlots[freeSlot][ACTIVE_TYPE] = normDeflate;

                                            // Advance amount
                                            activeCount++;
                                        }
                                    }
                                }
                            }

                        }

                        // Note: No checks on array bounds
                        offset += 4;

                        drawnCount--;
                    }
                }

                // Update the active object position
                objectData[DESC_X + actDescOf] = (short) (curX >> 10);
                // The cast to short drops high bits, so positions must fit a short.
                objectData[DESC_Y + actDescOf] = (short) (curY >> 10);

                // hasActive is cleared for each slot, so a stopped slot is freed whatever the
                // others do.
                if (hasActive == false) {
                    // Drop the object
                    activeSlots[i][ACTIVE_SRC] = -1;

                    activeCount--;

                    // Mode 2 boosts light the object once it stops, unless its state is no longer
                    // default.
                    if (objType == 2) {
                        // Light the object once it stops
                        if (objectState[actDescOf] == 0) {
                            objectState[actDescOf] = 1;
                        }
                    }
                }
            }
        }
    }

    // Rewards the Kart for a strong hit
    private static final void rewardBoost(final Kart kart, final int described) {

        // Equal to 8192; a contact must exceed it by more than 36 before a reward is given.
        final int cost = 4 << 11;

          if ((described - cost) > 36) {
              // Difficulty and boost charges each rise by 1 at most, capped at 20 and 10.
              if (kart.getDifficulty() < 20) {
                  // Give some extra diff
                  kart.setDifficulty(kart.getDifficulty() + 1);
              }

              // Rewards a item use
              if (kart.getBoostCharges() < 10) {
                  kart.setBoostCharges(kart.getBoostCharges() + 1);
              }
          }
    }

    public static final void setLimits (final int maxX, final int maxY) {
        // Stored in fixed point to match the boost positions in step.
        limitX = maxX << 10;
        limitY = maxY << 10;
    }
}
