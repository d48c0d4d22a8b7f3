/*
 * Runs one race level through static routines that share every field of the class. reloadLevel
 * reads the level's table rows and builds the terrain, the object grids and the weather choice.
 * resetLevel then places up to four karts and clears the effect pools. After that, tick and
 * renderFrame are called once per frame: tick reads input and calls updateSprites, which steps the
 * karts, resolves contacts, applies the game-mode rules, re-ranks the karts and moves the camera;
 * renderFrame draws the map, the effect cells layer by layer, the karts in Y order and the HUD.
 * handleCommand, onMenuEvent, drawIcon and checkFinish connect level choice, medals and rewards to
 * the menus, and initialize must run once before the first reloadLevel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds no instance state: every member is static, and the private constructor keeps the class
 * from being instantiated.
 */
public final class GameView {

	/**
	 * Toggled by the KEY_AUTO tap in tick and set back to true by resetLevel; while it is true,
	 * tick forces the throttle argument to -1 unless Right is held.
	 */
	private static boolean autoThrottle = true;
	/**
	 * Four karts created once in initWorld and reused for every level; resetLevel copies the first
	 * unitCount of them into units.
	 */
	private static Kart[] spawnUnits;
	/**
	 * Karts of the current race, between one and four of them, rebuilt by resetLevel; index 0 is
	 * always the player.
	 */
	private static Kart[] units;
	/**
	 * Set for a unit whose target index ran past the end of the path; while hasTargets is set,
	 * that unit must cross the gate before path rules apply again.
	 */
	public static boolean[] needsRespawn;
	public static Kart player;
	private static Kart previewKart;

	/**
	 * Tick of the last contact between units i and j, with i below j; updateSprites runs pair
	 * effects only when more than 20 ticks have passed since then.
	 */
	private static int[][] pairTimes = new int[4][4];
	/**
	 * Tick of the last successful SpriteManager.resolveHits per unit; the next check waits until
	 * more than 2 ticks have passed.
	 */
	private static int[] lastHitTimes = new int[4];

	/**
	 * Draw order of the units, reset to 0..n-1 each update and sorted by sortKeys (centre Y)
	 * through Engine.sortOrder; renderFrame draws units[order[i]].
	 */
	private static int[] order;
	private static int[] sortKeys;

	/**
	 * Camera position in fixed point with 10 fractional bits, since renderFrame shifts it right by
	 * 10 to get pixels; focusOn moves it.
	 */
	private static int camX;
	private static int camY;

	/**
	 * Camera position at the end of the last rendered frame; drawParticles moves particles by the
	 * difference between this and camX.
	 */
	private static int prevCamX;
	private static int prevCamY;

	/**
	 * Camera target computed by focusOn: the kart's projected centre minus half the view, plus a
	 * clamped look-ahead.
	 */
	private static int focusDX;
	private static int focusDY;

	/**
	 * Top-left pixel of the view after clamping to bounds; the world is drawn translated by its
	 * negation.
	 */
	private static int viewX;
	private static int viewY;

	/**
	 * View position of the previous frame; drawLayer uses lastView minus view as the per-frame
	 * scroll for drifting effect cells.
	 */
	private static int lastViewX;
	private static int lastViewY;

	/**
	 * View clamp rectangle filled in reloadLevel; renderFrame reads [0] and [1] as the lowest view
	 * x and y and [2] and [3] as the right and bottom edges the view may reach.
	 */
	private static final int[] bounds = new int[4];
	/**
	 * Fixed-point camera rectangle filled by setRect in reloadLevel, then shrunk by 20000 on x and
	 * 40000 on y.
	 */
	public static final int[] camBounds = new int[4];

	/**
	 * Half of the view width and height in pixels, where the view height excludes the bottom bar
	 * image 29; set by layoutView.
	 */
	private static int halfW;
	private static int halfH;

	private static TileScroller map;
	public static TerrainRenderer terrain;
	private static SpriteLayer spriteLayer;

	/**
	 * Five lists of cell indices, one per draw layer, rebuilt each frame by buildTileIndex;
	 * tileCount holds the length of each list.
	 */
	private static short[][] tileIndex;
	private static short[] tileCount;
	/**
	 * Pool of 128 weather particles: [0] and [1] are the fixed-point position, [3] is 1 while
	 * live, and [6] indexes activeEffects.
	 */
	private static int[][] particles;

	/**
	 * Ring cursor into particles, wrapped with & 0x7F so the 129th write reuses slot 0.
	 */
	private static int particleCursor;

	/**
	 * Pool of 512 effect records of nine ints: [0] and [1] position, [3] remaining life, [4] kind,
	 * and the rest per kind. cellCursor wraps with & 0x1FF, so spawning beyond 512 overwrites the
	 * oldest record.
	 */
	private static int[][] cells;
	private static int cellCursor;

	/**
	 * Divisors for the padding repaintOverSmoke adds around each effect box; on a 240-pixel-wide
	 * screen the left pad is 240 / 45 = 5 pixels and the right pad 240 / 15 = 16.
	 */
	private static int marginLeft = 45;
	private static int marginRight = 15;
	private static int marginBottom = 18;
	private static int marginTop = 66;

	/**
	 * Image ids for particle weather; reloadLevel unloads and preloads this same set of ids.
	 */
	private static int[] effectIds = new int[]{46,47,48,49};

	/**
	 * Effect images chosen for particles by buildEffects, together with the largest width and
	 * height among them.
	 */
	private static int[] activeEffects;
	private static int maxSpriteW;
	private static int maxSpriteH;

	/**
	 * Line colours for kind 5 cells, picked by which horizontal band of the screen the line starts
	 * in.
	 */
	private static int[] heatColors = new int[]{
		-1, -3355427, -5592389, -6710870, -8947832, -10066313, -11184794
	};

	/**
	 * Frame numbers for kind 4 cells; drawLayer subtracts 1, so frames 0 to 4 and back are used.
	 */
	private static int[] swayTable = new int[]{1,2,3,4,5,4,3,2,1};

	public static int[] speedCurve = new int[]{
		0, 7, 8, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14,
		14, 15, 15, 16, 16
	};

	public static int[] gearCurve = new int[]{
		0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 6, 7,
		7, 8, 8, 9, 10
	};

	/**
	 * Colours for kind 3 marks, indexed by the mark's age (cell[5] - cell[3]), so that age must
	 * stay within 0..9.
	 */
	public static int[] bandColors = new int[]{
		-1, -2236929, -4473857, -6710785, -7829249, -8947713, -10066177, -11184641, -12303105, -13421569
	};

	/**
	 * Tick of the last deep object contact per unit; updateSprites applies contact rewards only
	 * when more than 20 ticks separate two contacts.
	 */
	private static int[] lastStepFrame = new int[4];

	/**
	 * Frame-step divisors computed in initWorld as 20 or 10 divided by a sprite's frame count;
	 * with 5 frames, scaleA is 20 / 5 = 4, so the frame drops by one every 4 ticks of age.
	 */
	private static int scaleA = 0;
	private static int scaleB = 0;
	private static int scaleC = 0;
	/**
	 * Size of the particle wrap area in fixed point (terrain pixel width << 10); buildEffects
	 * seeds particles on a grid with one seventh of it as the spacing.
	 */
	private static int wrapW;
	private static int wrapH;
	private static int cellStepX;
	private static int cellStepY;

	/**
	 * One random score per weather kind (0 rain, 1 snow, 2 particles), or -1 when that kind is off
	 * for the level.
	 */
	private static int[] weatherScores = new int[3];

	/**
	 * Value of the arc gauge as shown, eased by one unit per frame toward hitPoints * 10; -1 means
	 * it is not set yet.
	 */
	private static int prevHeatBar = -1;

	/**
	 * Last point drawn for each side's chain of kind 3 marks; drawLayer resets all of them to -1
	 * at the start of every call.
	 */
	private static int leftDashX = 0;
	private static int leftDashY = 0;
	private static int rightDashX = 0;
	private static int rightDashY = 0;
	private static int leftRefX = 0;
	private static int leftRefY = 0;
	private static int rightRefX = 0;
	private static int rightRefY = 0;

	/**
	 * Strip index of the last kind 9 piece seen per side; a line is drawn only when the next
	 * piece's index differs by exactly 1.
	 */
	private static int rightRefIdx = 0;
	private static int leftRefIdx = 0;

	private static boolean snowing = false;
	private static boolean raining = false;
	private static boolean particleWeather = false;

	/**
	 * Colour of kind 9 strip lines, read from column 5 of the theme row in reloadLevel.
	 */
	private static int trailColor = 0xff000000;

	/**
	 * Boxes indexed [slot][group][minX, minY, maxX, maxY, unused]; slots 0 and 1 grow around drawn
	 * kind 2 and kind 1 cells, and slot 2 holds their padded union, which repaintOverSmoke
	 * repaints.
	 */
	private static int[][][] rowBounds;

	/**
	 * Player position in pixels and the terrain height under it, refreshed at the end of
	 * updateSprites; drawLayer stops spawning mark strips while playerZ is above groundHeight.
	 */
	private static int groundHeight;
	private static int playerZ;
	private static int playerY;
	private static int playerX;

	/**
	 * Simulation ticks since resetLevel; tick does not advance it while paused or while key 4 or 7
	 * is held.
	 */
	public static int tickCount;
	/**
	 * True from resetLevel until the intro countdown reaches 0 and restartLevel runs; tick
	 * simulates nothing while it is set.
	 */
	private static boolean paused = true;

	/**
	 * Projected vertices written by basis.project with stride ints per vertex, so it holds 96 /
	 * stride vertices; texUs and texVs hold the texture coordinates of one face, up to 32
	 * vertices.
	 */
	private static final int[] projBuf = new int[96];
	private static final int[] texUs = new int[32];
	private static final int[] texVs = new int[32];
	/**
	 * Fixed light and plane vectors; projectPart copies them into the local vectors and transforms
	 * them by the model's basis on every call.
	 */
	private static Vec3 lightDir = new Vec3(0, 1024, 512);
	private static Vec3 lightLocal = new Vec3();
	private static Vec3 planeNormal = new Vec3(-1024, 1024, 1024);
	private static Vec3 planeNormalLocal = new Vec3(-1024, 1024, 1024);

	/**
	 * Set by command 52 for a random level and cleared when the result menu opens; checkFinish
	 * then skips the medal and record handling.
	 */
	private static boolean quickRace;
	/**
	 * Random-level history for pickBonus: levels already picked in this round, and the set size
	 * they were picked from.
	 */
	private static int usedMask;
	private static int lastCount;
	/**
	 * Bit i is set when level i, among the first 24, has a game mode that isPlayable accepts.
	 */
	private static int unlockMask;
	private static int extraMask;
	/**
	 * levelIndex is the current row of table 293; nextLevel is set by selectLevel and copied into
	 * levelIndex by reloadLevel.
	 */
	private static int levelRow;
	private static int levelIndex;
	private static int nextLevel;

	public static int themeRow;
	private static int waveCount;

	/**
	 * Row of table 54 whose columns reloadLevel copies into the rule fields below.
	 */
	private static int gameMode;

	/**
	 * Rule selectors read from table 54: roundMode drives the per-tick counters in updateUnits,
	 * and timerKind with timerPeriod drives wave spawning.
	 */
	private static int roundMode;
	private static int timerKind;

	private static int timerPeriod;
	private static int timerCounter;
	private static int rankKind;

	private static int unitRule;
	private static int unitAlt;

	/**
	 * Kart id given to the player in resetLevel; opponents skip this id when they are assigned
	 * karts.
	 */
	private static int chosenKart;
	/**
	 * Latches a fire tap made while introTimer is between -4 and 4, so the tap adds a boost charge
	 * on the next running tick.
	 */
	private static boolean tapPending = false;
	private static boolean resultPending;
	/**
	 * Table of start points: row i gives unit i's start position, and row 0 also starts the first
	 * leg of pathLengths.
	 */
	private static int startSet;

	/**
	 * trackRow lists the points used by the minimap and by queryTarget kind 2; pathId lists the
	 * checkpoints the units steer toward.
	 */
	public static int trackRow;
	/**
	 * Object records as triples (kind, x, y) in pixels; objectKinds holds four shorts per kind,
	 * where entry 0 is a sprite id, entry 2 an anchor mode and entry 3 a weight.
	 */
	private static short[] objectRecords;
	private static short[] objectKinds;

	public static int pathId;

	/**
	 * Rubber-band factor, with 1024 as 1.0, that updateSprites applies once per path point a unit
	 * is ahead of the player.
	 */
	private static int speedFactor;

	/**
	 * Single result array shared by every queryTarget call; callers must read it before the next
	 * call overwrites it.
	 */
	private static final int[] targetBuf = new int[2];

	/**
	 * Per-model data from table 101: vertex, normal, face, colour and texture tables, plus the
	 * vertex count and the texture id (0 for flat shading).
	 */
	private static int[][] modelVerts;
	private static int[][] modelNormals;
	private static int[][] modelFaces;
	private static int[][] modelColors;
	private static int[] modelColorIdx;
	private static int[][] modelTex;
	private static int[] modelVertCount;
	private static int[] modelSpan;
	private static int[] modelTexture;

	/**
	 * Ints per vertex, taken from the width of the last model's vertex table, so projectPart
	 * treats every model as having this stride.
	 */
	private static int stride;

	private static int lastResult;
	private static final int[] tmpCells = new int[4];

	/**
	 * Scratch buffer of 4096 ints shared by tilesAt, four ints per record, and scanRegion, eight
	 * ints per record; scratchBuffer hands it out, so each call overwrites the last.
	 */
	private static int[] zBuffer;

	/**
	 * Object ids on a 128-pixel grid used for kart contacts; rows are offset by shifting by
	 * columnShift, as both buildColumnIndex and tilesAt compute them.
	 */
	private static int columnShift;
	private static short[][] columnSlots;

	/**
	 * Grid of object ids built by buildCellIndex for scanRegion; a cell index is the column plus
	 * the row shifted by cellRowShift.
	 */
	private static int cellsX;
	private static int cellsY;

	private static int cellRowShift;
	private static short[][] cellSlots;
	private static short[] objectFootY;

	/**
	 * Running strip indices per side passed to spawnStrip, so consecutive kind 9 pieces can be
	 * joined; a fresh fire tap resets both.
	 */
	private static int leftSkids = 0;
	private static int rightSkids = 0;

	/**
	 * The last 32 object ids scanRegion added, used to skip an object listed in several grid
	 * cells; the count wraps at 32.
	 */
	private static final short[] seenCells = new short[32];

	/**
	 * Banner state: the text id, frames left, the current Y and the Y being eased toward.
	 */
	private static int bannerText;
	private static int bannerTimer;
	private static int bannerFrom;
	private static int bannerY;

	/**
	 * Current HUD values, the values last turned into digits, and the digits themselves laid out
	 * by the table 50 rows.
	 */
	private static final int[] statBuf = new int[9];
	private static final int[] statCache = new int[9];
	private static final int[] digitTable = new int[14];

	/**
	 * Redraw bits OR-ed by flagRedraw; renderOverlay repaints the bottom bar only when all 16 low
	 * bits are set and clears the flags after each frame.
	 */
	private static int dirtyFlags;

	/**
	 * Cumulative squared leg lengths along the path, built only when needsPathLengths is true; the
	 * last entry repeats the total.
	 */
	private static int[] pathLengths;
	private static boolean showResultFlag;
	/**
	 * Set after the first renderFrame following resetLevel.
	 */
	private static boolean ready;
	/**
	 * Kart id unlocked by the last reward, previewed in menu 15; -1 when there is none.
	 */
	private static int pendingHint;

	/**
	 * Starts at 60 in resetLevel; at 0 tick calls restartLevel, and the count keeps falling to -6
	 * so the fire-tap window around the start stays open.
	 */
	private static int introTimer;

	/**
	 * -1 while idle; showDefeat sets it to 25 and tick opens the result menu when it reaches 0.
	 */
	private static int defeatTimer;

	/**
	 * Minimap layout and track polyline, set by initMinimapPath and read by drawMinimap; markShift
	 * 5 scales world pixels by 1/32.
	 */
	public static int hudX = 0;
	public static int hudY = 0;
	public static int hudH = 0;
	public static int hudW = 0;
	public static int markRange = 0;
	public static int dotGreen = 0;
	public static int dotRed = 0;
	public static int markShift = 0;
	public static int mapCenterX = 0;
	public static int mapCenterY = 0;
	public static int pathLen = 0;
	public static int[] pathX;
	public static int[] pathY;
	public static int pathCount = 0;
	public static int markerCount = 0;

	/**
	 * Pixel offsets used by crossedGate to place four probe points at the corners of a 20-pixel
	 * square around the kart.
	 */
	private static final int[] probeOffsets = new int[]{10, -10};
	/**
	 * The two gate end points filled by collectGates, in pixels, with z taken from the terrain
	 * height.
	 */
	private static Vec3[] wheelPos = new Vec3[]{new Vec3(), new Vec3()};
	/**
	 * hasTargets is set when the level has gate objects; awaiting makes the player's guide arrow
	 * point at the gate through targetPoint.
	 */
	private static boolean hasTargets = false;
	private static boolean awaiting = false;

	public static int themePrimary;
	public static int themeSecondary;
	public static boolean hasTraffic;

	/**
	 * Counts of extra and fixed effect images; buildEffects sets effectCountB to the length of
	 * effectIds.
	 */
	private static int effectCountA = 0;
	private static int effectCountB = 0;
	/**
	 * Scene mode passed to Kart.drawScene for every kart drawn in renderFrame.
	 */
	private static int sceneMode;

	private GameView() {}

	/**
	 * Tells reloadLevel whether to build pathLengths; true only for unitRule 0 and 3.
	 */
	private static boolean needsPathLengths() {
		if (unitRule == 0 || unitRule == 3) return true; else return false;
	}

	/**
	 * Called from resetLevel: when column 3 of the mode row is 2, every unit starts with the
	 * level's column 4 value as its pending-event count.
	 */
	private static final void applyBonus() {
		int mode = ResourceManager.getCell(54, gameMode, 3);
		int count = units.length;
		for (int idx = 0; idx < count; ++idx) {
			Kart unit = units[idx];
			switch (mode) {
			case 2:
				unit.setPendingEvents(ResourceManager.getCell(293, levelIndex, 4));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Per-tick rule pass after the physics step. roundMode 4 counts pendingEvents up for each
	 * running unit; modes 5 and 6 count it down and pause the unit when it reaches 0, showing the
	 * defeat banner if that unit is the player. Paused units are skipped, so their counters
	 * freeze.
	 */
	private static final void updateUnits() {
		int count = units.length;
		for (int idx = 0; idx < count; ++idx) {
			Kart unit;
			if (!(unit = units[idx]).isPaused()) {
				switch (roundMode) {
				case 4:
					unit.setPendingEvents(unit.getPendingEvents() + 1);
					continue;
				case 5:
				case 6:
					// In mode 6, the unit holding the finished flag also scores one point per tick
					// in its collision count.
					if (roundMode == 6 && unit.isFinished()) {
						unit.setCollisionCount(unit.getCollisionCount() + 1);
					}
					unit.setPendingEvents(unit.getPendingEvents() - 1);
					if (unit.getPendingEvents() <= 0) {
						unit.setPaused(true);
						if (unit == player) showDefeat();
					}
					continue;
				default:
					continue;
				}
			}
		}
		// timerCounter starts at 0, so the first tick drops it to -1 and spawns a wave at once;
		// after that a wave comes every timerPeriod + 1 ticks.
		if (timerKind != 0) {
			timerCounter--;
			if (timerCounter < 0) {
				timerCounter = timerPeriod;
				switch (timerKind) {
				case 1:
					spawnWave(player.getTargetIndex());
					break;
				default:
					break;
				}
			}
		}
		// Runs after the counters, so AI modes reflect any flag changes made during this tick.
		updateAiModes();
	}

	/**
	 * Returns the first unit whose finished flag is set, or null; mode 6 and rule 5 treat that
	 * flag as the single marker one kart holds.
	 */
	private static final Kart findActiveUnit() {
		Kart found = null;
		int count = units.length;
		for (int idx = 0; idx < count; ++idx) {
			if (units[idx].isFinished()) {
				found = units[idx];
				break;
			}
		}
		return found;
	}

	/**
	 * Only game mode 6 changes AI modes: all units get mode 1 while nobody holds the flag;
	 * otherwise the holder gets 3 and the rest get 2, which drawGuideArrow reads to aim at the
	 * holder or hide the arrow.
	 */
	private static final void updateAiModes() {
		if (gameMode == 6) {
			Kart active = findActiveUnit();
			int count = units.length;
			for (int idx = 0; idx < count; ++idx) {
				if (active == null) units[idx].setAiMode(1); else if (units[idx] == active) units[idx].setAiMode(3); else units[idx].setAiMode(2);
			}
		}
	}

	/**
	 * Applied when a unit comes within 150 pixels of its target point. Rules 0 and 3 fall through
	 * to advance the target index and add a bump (lap count); rule 3 also adds the level's time
	 * bonus, except on the last point when unitAlt is 2. The other rules return without advancing.
	 */
	private static final void applyUnitRule(Kart unit) {
		int count;
		switch (unitRule) {
		case 0:
			break;
		case 1:
			unit.setTargetIndex(unit.getTargetIndex() - 1);
			return;
		case 2:
			unit.setCollisionCount(unit.getCollisionCount() + 1);
			spawnWave(unit.getTargetIndex());
			return;
		case 3:
			count = ResourceManager.getHeight(pathId);
			if (unit.getTargetIndex() == count - 1 && unitAlt == 2) break;
			unit.setPendingEvents(unit.getPendingEvents() + ResourceManager.getCell(293, levelIndex, 5));
			break;
		case 4:
			unit.setCollisionCount(unit.getCollisionCount() + 1);
			return;
		case 5:
			if (findActiveUnit() == null) unit.setFinished(true);
			count = units.length;
			// Rule 5 points every unit at index getHeight(pathId), one past the last point, so
			// queryTarget(3, ...) returns MIN_VALUE and updateSprites wraps the index.
			for (int idx = 0; idx < count; ++idx) units[idx].setTargetIndex(ResourceManager.getHeight(pathId));
			return;
		default:
			return;
		}
		unit.setTargetIndex(unit.getTargetIndex() + 1);
		unit.addBump();
	}

	/**
	 * Applied when a unit crosses the gate after passing the last path point. With unitAlt 1 a
	 * running unit counts a lap and stops at the level's lap limit; with 2 it stops at once; in
	 * both cases the player gets the defeat banner. Sound 63 plays for the player first.
	 */
	private static final void applyAltRule(Kart unit) {
		if (unit == player) UserInterface.playSound(63);
		switch (unitAlt) {
		case 1:
			if (!unit.isPaused()) {
				int limit = ResourceManager.getCell(293, levelIndex, 5);
				unit.setCheckpointIndex(unit.getCheckpointIndex() + 1);
				if (unit.getCheckpointIndex() == limit) {
					unit.setPaused(true);
					if (unit == player) showDefeat();
				}
				return;
			}
			break;
		case 2:
			unit.setPaused(true);
			if (unit == player) showDefeat();
			break;
		case 3:
			return;
		default:
			break;
		}
	}

	/**
	 * Called once per new contact between two units. Column 10 value 1 credits the second unit's
	 * recoverX when the first unit is the player; value 3 exchanges the two units' finished flags,
	 * so the flag passes from one kart to the other on contact.
	 */
	private static final void applyPairRule(Kart first, Kart second) {
		switch (ResourceManager.getCell(54, gameMode, 10)) {
		case 0:
			return;
		case 1:
			if (first == player) second.setRecoverX(second.getRecoverX() + 1);
			return;
		case 3:
			boolean firstFlag = first.isFinished();
			first.setFinished(second.isFinished());
			second.setFinished(firstFlag);
			break;
		default:
			break;
		}
	}

	/**
	 * Called on a deep object contact; with column 11 value 2 the player's recoverY goes up by
	 * one.
	 */
	private static final void applyCountRule(Kart unit) {
		switch (ResourceManager.getCell(54, gameMode, 11)) {
		case 0:
			return;
		case 2:
			if (unit == player) unit.setRecoverY(unit.getRecoverY() + 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends all units to one random path point. The draw repeats while Engine.lengthSq of the
	 * offset from point index is below Engine.screenWidth(), so the new point is never right next
	 * to the current one. Outside roundMode 5, reaching the level's wave limit shows the defeat
	 * banner instead.
	 */
	private static final void spawnWave(int index) {
		if (roundMode != 5 && waveCount >= ResourceManager.getCell(293, levelIndex, 5)) {
			showDefeat();
			return;
		}
		int count = ResourceManager.getHeight(pathId);
		int x = ResourceManager.getCell(pathId, index, 0);
		int y = ResourceManager.getCell(pathId, index, 1);
		int slot = -1;
		while (slot < 0) {
			slot = Engine.randomRange(0, count);
			if (Engine.lengthSq(x - ResourceManager.getCell(pathId, slot, 0), y - ResourceManager.getCell(pathId, slot, 1)) < Engine.screenWidth()) slot = -1;
		}
		int length = units.length;
		for (int i = 0; i < length; i++)
			units[i].setTargetIndex(slot);
		waveCount++;
	}

	/**
	 * Returns the target in pixels in the shared targetBuf, or [0] == Integer.MIN_VALUE when there
	 * is none, in which case [1] is stale. Kind 0 aims at the nearest other unit, 1 at the player,
	 * 2 and 3 at a point of trackRow or pathId, and 5 at the flag holder, falling back to path
	 * point 0.
	 */
	public static final int[] queryTarget(int kind, Kart unit, int index) {
		Kart other;
		switch (kind) {
		case 0:
			if ((other = nearestOther(unit)) != null) {
				targetBuf[0] = other.getCenterX() >> 10;
				targetBuf[1] = other.getCenterY() >> 10;
				break;
			}
			targetBuf[0] = Integer.MIN_VALUE;
			break;
		case 1:
			targetBuf[0] = player.getCenterX() >> 10;
			targetBuf[1] = player.getCenterY() >> 10;
			break;
		case 2:
			if (ResourceManager.getHeight(trackRow) > index && index >= 0) {
				targetBuf[0] = ResourceManager.getCell(trackRow, index, 0);
				targetBuf[1] = ResourceManager.getCell(trackRow, index, 1);
				break;
			}
			targetBuf[0] = Integer.MIN_VALUE;
			break;
		case 3:
			if (ResourceManager.getHeight(pathId) > index && index >= 0) {
				targetBuf[0] = ResourceManager.getCell(pathId, index, 0);
				targetBuf[1] = ResourceManager.getCell(pathId, index, 1);
				break;
			}
			targetBuf[0] = Integer.MIN_VALUE;
			break;
		case 5:
			if ((other = findActiveUnit()) != null && other != unit) {
				targetBuf[0] = other.getCenterX() >> 10;
				targetBuf[1] = other.getCenterY() >> 10;
				break;
			}
			return queryTarget(3, unit, 0);
		default:
			break;
		}
		return targetBuf;
	}

	/**
	 * Picks by squared pixel distance; on a tie the earlier unit is kept, and null is returned
	 * when units holds only the given kart.
	 */
	private static final Kart nearestOther(Kart unit) {
		int bestDist = Integer.MAX_VALUE;
		Kart best = null;
		int count = units.length;
		for (int idx = 0; idx < count; ++idx) {
			int dist;
			if (units[idx] != unit && (dist = distSq(unit, units[idx])) < bestDist) {
				bestDist = dist;
				best = units[idx];
			}
		}
		return best;
	}

	/**
	 * Terrain height at a pixel position, delegated to the terrain renderer; collectGates and the
	 * index builders use it to lift objects off the ground.
	 */
	public static final int heightAt(int x, int z) {
		return terrain.sampleHeight(x, z);
	}

	/**
	 * Clamps each channel to 0..255 and packs them as 0xRRGGBB with a zero top byte;
	 * packColor(300, 96, -5) gives 0xFF6000.
	 */
	private static int packColor(int red, int green, int blue) {
		if (red > 255) red = 255;
		if (red < 0) red = 0;
		if (green > 255) green = 255;
		if (green < 0) green = 0;
		if (blue > 255) blue = 255;
		if (blue < 0) blue = 0;
		return (red << 16) & 0xff0000 | (green << 8) & 0xff00 | blue & 0xff;
	}

	private static boolean isActive() {
		if (! paused) return true; else return false;
	}

	/**
	 * Aims the camera at the kart's projected centre (y / 2 - z) minus half the view, plus a
	 * look-ahead of about twelve times the last frame's motion. With halfW 120 the look-ahead is
	 * capped at 30 pixels (30720). With instant true the camera closes a third (341/1024) of the
	 * gap per call; with false it jumps to the target, as resetLevel needs.
	 */
	private static final void focusOn(Kart unit, boolean instant) {
		int halfWorldX = halfW << 10;
		int halfWorldY = halfH << 10;
		int limitX = halfWorldX >> 2;
		int limitY = halfWorldY >> 2;

		int prevX = unit.getPrevCenterX();
		int prevY = (unit.getPrevCenterY() >> 1) - unit.getPrevCenterZ();

		int curX = unit.getCenterX();
		int curY = (unit.getCenterY() >> 1) - unit.getCenterZ();

		// Motion of 1 pixel (1024) gives (1024 << 10) / 341 = 3075, times 4 = 12300, so about 12
		// pixels of look-ahead before clamping.
		int stepX = ((curX - prevX << 10) / 341) << 2;
		int stepY = ((curY - prevY << 10) / 341) << 2;

		focusDX = curX - halfWorldX;
		focusDY = curY - halfWorldY;

		int offsetX = Engine.clampRange(stepX, -limitX, limitX);
		int offsetY = Engine.clampRange(stepY, -limitY, limitY);

		focusDX += offsetX;
		focusDY += offsetY;

		int deltaX = focusDX - camX;
		int deltaY = focusDY - camY;

		if (instant) {
			camX += deltaX * 341 >> 10;
			camY += deltaY * 341 >> 10;
		} else {
			camX += deltaX;
			camY += deltaY;
		}
	}

	/**
	 * Re-ranks by comparing each pair once; orderPair swaps the two karts' hitPoints, which hold
	 * the 1-based place that resetLevel seeds with i + 1, whenever the places disagree with the
	 * ranking key.
	 */
	private static final void sortUnits() {
		int count = units.length;
		for (int i = 0; i < count - 1; i++) {
			for (int j = i + 1; j < count; j++) {
				orderPair(units[i], units[j]);
			}
		}
	}

	/**
	 * A higher key means a better place, and the better kart ends up with the smaller hitPoints.
	 * Rank kind 1 favours more pending events, 3 fewer collisions and 4 more collisions. Kinds 0,
	 * 2 and 5 compare checkpoints, then bumps, then distance to the target, where the keys are
	 * crossed so that the kart nearer its target wins.
	 */
	private static final void orderPair(Kart a, Kart b) {
		int keyA = 0;
		int keyB = 0;

		switch (rankKind) {
		case 1:
			keyA = a.getPendingEvents();
			keyB = b.getPendingEvents();
			break;
		case 3:
			keyA = -a.getCollisionCount();
			keyB = -b.getCollisionCount();
			break;
		case 4:
			keyA = a.getCollisionCount();
			keyB = b.getCollisionCount();
			break;
		case 0:
		case 2:
		case 5:
			if (a.getCheckpointIndex() != b.getCheckpointIndex()) {
				keyA = a.getCheckpointIndex() - b.getCheckpointIndex();
				keyB = b.getCheckpointIndex() - a.getCheckpointIndex();
			} else if (a.getBumpCount() != b.getBumpCount()) {
				keyA = a.getBumpCount() - b.getBumpCount();
				keyB = b.getBumpCount() - a.getBumpCount();
			} else {
				keyA = targetDistSq(b);
				keyB = targetDistSq(a);
			}
			break;
		}

		if (keyA > keyB && a.getHitPoints() > b.getHitPoints()
				|| keyA < keyB && a.getHitPoints() < b.getHitPoints()) {
			int hp = b.getHitPoints();
			b.setHitPoints(a.getHitPoints());
			a.setHitPoints(hp);
		}
	}

	/**
	 * Squared pixel distance from the unit to its current path target; 0 when the target index is
	 * past the end of the path.
	 */
	private static final int targetDistSq(Kart unit) {
		int[] target;
		if ((target = queryTarget(3, unit, unit.getTargetIndex())) [0] == Integer.MIN_VALUE) return 0;
		int unitX = unit.getCenterX() >> 10;
		int unitY = unit.getCenterY() >> 10;
		int dx = target[0] - unitX;
		int dy = target[1] - unitY;
		return dx * dx + dy * dy;
	}

	/**
	 * Squared distance between the two karts' centres in whole pixels.
	 */
	private static final int distSq(Kart a, Kart b) {
		int ax = a.getCenterX() >> 10;
		int ay2 = a.getCenterY() >> 10;
		int bx = b.getCenterX() >> 10;
		int by = b.getCenterY() >> 10;
		int dx = bx - ax;
		int dy = by - ay2;
		return dx * dx + dy * dy;
	}

	/**
	 * Projects one model from table 101 into projBuf through the basis, adds the world offset and
	 * flattens each vertex to screen x and y / 2 - z. When out is given, the flattened points are
	 * added to it as bounds. A model with no face table is filled as one polygon in modelColorIdx;
	 * otherwise each face is lit and filled or textured.
	 */
	public static final void projectPart(Graphics graphics, int index, Basis basis, Vec3 offset, int[] out) {
		int vertexCount = modelVertCount[index];
		int[] verts = modelVerts[index];
		int spanStride = stride;

		int[] projected = projBuf;
		basis.project(verts, 0, projected, 0, vertexCount, spanStride);

		int off = 0;
		int offX = offset.x;
		int offY = offset.y;
		int offZ = offset.z;
		for (int v = 0; v < vertexCount; ++v) {
			int px = projected[off] + offX;
			int py = projected[off + 1] + offY;
			int pz = projected[off + 2] + offZ;
			int yy = (py >> 1) - pz;
			projected[off] = px;
			projected[off + 1] = yy;

			// Screen coordinates overwrite projBuf in place, so the face loops below read entries
			// 0 and 1 of each vertex as screen x and y.
			if (out != null) {
				ResourceManager.includePoint(out, px, yy);
			}
			off += spanStride;
		}

		int k;
		int[] bufX = Engine.scratchX;
		int[] bufY = Engine.scratchY;

		if (modelFaces[index] == null) {
			k = 0;
			for (int v = 0; v < vertexCount; ++v) {
				bufX[v] = projected[k];
				bufY[v] = projected[k + 1];
				k += spanStride;
			}
			Engine.fillPolygon(bufX, 0, bufY, 0, vertexCount, modelColorIdx[index]);
			return;
		}

		int[] normals = modelNormals[index];

		int[] faces = modelFaces[index];
		int[] colors = modelColors[index];
		int shade = modelTexture[index];

		// The face table is laid out as a face count, then per face a vertex count followed by
		// vertex indices; normals hold three ints per face, and texture data holds two ints per
		// vertex of every face in order.
		int faceCount = faces[0];
		lightLocal.copyFrom(lightDir);
		basis.transform(lightLocal);
		planeNormalLocal.copyFrom(planeNormal);
		basis.transform(planeNormalLocal);

		int lx = lightLocal.x;
		int ly = lightLocal.y;
		int lz = lightLocal.z;
		int nx = planeNormalLocal.x;
		int ny = planeNormalLocal.y;
		int nz = planeNormalLocal.z;

		int shadeValue = 0;
		int bufIdx = 0;
		int faceIdx = 1;
		int normalIdx = 0;

		for (int f = 0; f < faceCount; ++f) {
			int vertsInFace = faces[faceIdx++];
			int nxv = normals[normalIdx++];
			int nyv = normals[normalIdx++];
			int nzv = normals[normalIdx++];

			// faces turned away from the light are skipped
			if (lx * nxv + ly * nyv + lz * nzv > 0) {
				int dot;
				int level;

				// Brightness is 100 plus an eighth of the plane dot product (already divided by
				// 1024), floored at 100; a dot of 800 gives 100 + 100 = 200.
				if ((level = ((dot = nx * nxv + ny * nyv + nz * nzv >> 10) >> 3) + 100) < 100) level = 100;

				int[] texCoords = null;

				if (shade > 0) texCoords = modelTex[index];
				else shadeValue = Engine.shadeColor(colors[f], level);

				for (int vi = 0; vi < vertsInFace; ++vi) {
					int vIdx = faces[faceIdx++] * spanStride;
					bufX[vi] = projected[vIdx];
					bufY[vi] = projected[vIdx + 1];
					if (shade > 0) {
						texUs[vi] = texCoords[bufIdx++];
						texVs[vi] = texCoords[bufIdx++];
					}
				}

				if (shade > 0) {
					TexturedRasterizer.drawTexturedPolygon(graphics, bufX, bufY, texUs, texVs, shade, vertsInFace, level);
				} else {
					Engine.fillPolygon(bufX, 0, bufY, 0, vertsInFace, shadeValue);
				}
			} else {
				// Skipping a face still advances both the face cursor and the texture cursor, by
				// two per vertex, so later faces keep their own data.
				faceIdx += vertsInFace;
				bufIdx += vertsInFace << 1;
			}
		}
	}

	/**
	 * Draws one frame in back-to-front order: map tiles, kind 9 strips, sprites, kind 3 marks,
	 * karts by Y, layer 0 effects, repainted sprites over those effects, the guide arrow and
	 * particles. It then returns to screen space for the banner, the intro badge and the HUD. The
	 * view and camera are recorded last, because the next frame's effect drift is measured against
	 * them.
	 */
	public static final void renderFrame(Graphics graphics) {
		int viewW = Engine.screenWidth();
		// The playfield stops above the bottom bar, whose height is that of image 29.
		int viewH = Engine.screenHeight() - Engine.imageHeight(29);

		graphics.setClip(0, 0, viewW, viewH);

		viewX = camX >> 10;
		viewY = camY >> 10;

		// The view is clamped to bounds, and the right and bottom checks run last, so they win
		// when the level is smaller than the view.
		if (viewX < bounds[0]) viewX = bounds[0];
		if (viewX + viewW > bounds[2]) viewX = bounds[2] - viewW;
		if (viewY < bounds[1]) viewY = bounds[1];
		if (viewY + viewH > bounds[3]) viewY = bounds[3] - viewH;

		map.setScroll(viewX, viewY);
		map.paint(graphics);

		graphics.translate(-viewX, -viewY);

		// Lists are rebuilt here, after the previous frame's draws have counted down lives, so
		// cells that died or were replaced since then land in the right layer.
		buildTileIndex();

		drawLayer(graphics, 3, tileIndex[3]);
		SpriteManager.drawVisible();
		drawLayer(graphics, 4, tileIndex[4]);

		int unitCount = units.length;
		// units[order[idx]] walks the karts from low to high centre Y, so nearer karts cover
		// farther ones; karts outside the screen rectangle are skipped.
		for (int idx = 0; idx < unitCount; ++idx) {
			Kart unit;
			if (ResourceManager.rectsOverlap((unit = units[order[idx]]).getScreenBounds(), viewX, viewY, Engine.screenWidth(), Engine.screenHeight())) {
				unit.drawScene(graphics, sceneMode);
				int[] trail = unit.getTrailPoints();
				spriteLayer.paintSprites(graphics, trail);
				SpriteManager.drawClipped(graphics, trail);
			}
		}

		drawLayer(graphics, 0, tileIndex[0]);
		repaintOverSmoke(graphics);

		SpriteManager.paintLayer(graphics, spriteLayer);

		if (! player.isPaused()) drawGuideArrow(graphics);

		drawLayer(graphics, 1, tileIndex[1]);
		if (particleWeather) drawParticles(graphics);

		// Undoes the world translation, so the banner and HUD below are drawn in screen
		// coordinates.
		graphics.translate(viewX, viewY);
		// The banner Y eases a quarter of the remaining gap per frame (from -20 toward 60 the
		// first step is 20); with 30 frames left the target jumps to two font heights above the
		// top, so it slides out.
		if (--bannerTimer > 0) {
			int step = bannerY - bannerFrom >> 2;
			bannerFrom += step;
			if (bannerTimer <= 30 && bannerY > 0) bannerY = -BitmapFont.getFontHeight(Engine.uiFont) << 1;
			UserInterface.drawBanner(graphics, Engine.uiFont, -6226166, ResourceManager.getText(bannerText), halfW, bannerFrom, 17);
		}
		// introTimer 60..41 shows badge 0, 40..21 badge 1 and 20..1 badge 2, as (60 - t) / 20
		// clamped at 2; for example t = 21 gives 39 / 20 = 1.
		if (introTimer > 0) {
			int badgeIdx = (60 - introTimer) / 20;
			int badgeX = Engine.screenWidth() >> 1;
			int badgeY = Engine.screenHeight() >> 2;
			if (badgeIdx > 2) badgeIdx = 2;
			Engine.drawSymbol(26, badgeX, badgeY, badgeIdx);
		}

		int height = ResourceManager.getImage(21).getHeight();
		// Holding key 3 shows a fixed label on a black box below image 21, and holding key 8 shows
		// the player's pixel coordinates at the top left.
		if (Engine.keyHeld(3)) {
			graphics.setFont(Engine.uiFont);
			graphics.setColor(0);
			graphics.fillRect(0, height, BitmapFont.getStringWidth(Engine.uiFont, "D3M0B        ") + 2, BitmapFont.getFontHeight(Engine.uiFont) + 2);
			Engine.drawText("D3M0B        ", 1, 1 + height, 0);
		}
		if (Engine.keyHeld(8)) {
			int px = player.getCenterX() >> 10;
			int py = player.getCenterY() >> 10;
			String coords;
			int width = BitmapFont.getStringWidth(Engine.uiFont, coords = new StringBuffer().append(px).append(", ").append(py) .toString()) + 2;
			graphics.setFont(Engine.uiFont);
			graphics.setColor(0);
			graphics.fillRect(0, 0, width, BitmapFont.getFontHeight(Engine.uiFont));
			graphics.setColor(-1);
			graphics.drawString(coords, 1, 0, 0);
		}
		// Clip opens to the whole screen, so the layer 2 weather and the HUD can reach the bottom
		// bar area.
		graphics.setClip(0, 0, Engine.screenWidth(), Engine.screenHeight());

		drawLayer(graphics, 2, tileIndex[2]);
		renderOverlay(graphics, player);

		// lastView and prevCam are taken only now, because drawLayer and drawParticles this frame
		// still needed the old values to compute the scroll.
		ready = true;
		lastViewX = viewX;
		lastViewY = viewY;
		prevCamX = camX;
		prevCamY = camY;
	}

	/**
	 * Returns the clamped view position in pixels used for the last frame drawn, not camX.
	 */
	public static final int getCameraX() {
		return viewX;
	}

	public static final int getCameraY() {
		return viewY;
	}

	/**
	 * Draws model slot as an arrow from the kart toward a pixel target. The basis up axis is the
	 * direction to the target, scaled by 32 before normalising; forward is the unit Z axis and
	 * right is their cross product. The slot's colour index is overwritten first, so one model can
	 * be drawn in different colours.
	 */
	private static final void drawTransformed(Graphics graphics, int slot, int color, int cx, int cy, int cz, int targetX, int targetY, int radius) {
		int dx = targetX - (cx >> 10);
		int dy = targetY - (cy >> 10);
		int sx = dx << 5;
		int sy = dy << 5;

		Basis basis = Basis.shared;
		Vec3 offset = Vec3.TMP_A;

		Vec3 axisX = basis.right;
		Vec3 axisY = basis.up;
		Vec3 axisZ;
		(axisZ = basis.forward).copyFrom(Vec3.UNIT_Z);
		axisY.set(sx, sy, 0);
		axisY.normalize();
		axisX.cross(axisY, axisZ);
		axisX.normalize();

		offset.set(0, radius, 7168);
		basis.setTranslation(offset);
		offset.add(cx, cy, cz);

		modelColorIdx[slot] = color;
		projectPart(graphics, slot, basis, offset, null);
	}

	/**
	 * Points the player's arrow at the next path point, at the flag holder in AI mode 2, or at the
	 * gate while awaiting; AI mode 3 (holding the flag) draws no arrow. The first copy is drawn
	 * 2048 lower in z in one colour, then the second on top.
	 */
	private static final void drawGuideArrow(Graphics graphics) {
		Kart target = player;
		int kind = 3;
		int index = target.getTargetIndex();
		switch (target.getAiMode()) {
		case 2:
			kind = 5;
			index = -1;
			break;
		case 3:
			return;
		default:
			break;
		}

		int[] aim;
		if (awaiting) aim = targetPoint(); else aim = queryTarget(kind, target, index);
		if (aim[0] != Integer.MIN_VALUE) {
			drawTransformed(graphics, 7, -16119286, target.getCenterX(), target.getCenterY(), target.getCenterZ() - 2048, aim[0], aim[1], 36864);
			drawTransformed(graphics, 7, -16711936, target.getCenterX(), target.getCenterY(), target.getCenterZ(), aim[0], aim[1], 36864);
		}
	}

	/**
	 * Finds the point of the gate segment nearest the player by halving it up to 15 times, keeping
	 * the half whose end is nearer. It stops when the two squared distances differ by at most
	 * 25600, or when either end lies more than 512000 (500 pixels) away on an axis. Unlike
	 * queryTarget it returns a new array.
	 */
	private static final int[] targetPoint() {
		int[] result = new int[2];
		result[0] = Integer.MIN_VALUE;
		Vec3 pA = Vec3.TMP_A;
		Vec3 pB = Vec3.TMP_B;
		Vec3 pC = Vec3.TMP_C;
		Vec3 pD = Vec3.TMP_D;
		pA.set(wheelPos[0].x << 10, wheelPos[0].y << 10, wheelPos[0].z << 10);
		pB.set(wheelPos[1].x << 10, wheelPos[1].y << 10, wheelPos[1].z << 10);
		pC.set(player.getCenterX(), player.getCenterY(), player.getCenterZ());
		int limit = 512000;
		boolean done = false;
		int clipped = 0;
		int iter = 0;
		// bisect the gate segment towards the point nearest to the player
		do {
			int dxA = pC.x - pA.x;
			int dyA = pC.y - pA.y;
			int dxB = pC.x - pB.x;
			int dyB = pC.y - pB.y;
			if (Math.abs(dxA) <= limit && Math.abs(dyA) <= limit &&
					Math.abs(dxB) <= limit && Math.abs(dyB) <= limit) {
				int distA = pC.distanceSquared(pA);
				int distB = pC.distanceSquared(pB);
				int diff;
				if (Math.abs(diff = distA - distB) <= 25600) {
					done = true;
				} else {
					pD.set(pA.x + (pB.x - pA.x >> 1), pA.y + (pB.y - pA.y >> 1), pA.z + (pB.z - pA.z >> 1));
					if (distA < distB) {
						pB.copyFrom(pD);
					} else {
						pA.copyFrom(pD);
					}
				}
			} else {
				done = true;
				clipped = 1;
			}
		} while (!done && ++iter < 15);
		int midX = pA.x + (pB.x - pA.x >> 1);
		int midY = pA.y + (pB.y - pA.y >> 1);
		int playerX2 = player.getCenterX();
		int playerY2 = player.getCenterY();
		int outX;
		int outY;
		// The offset to the midpoint is stretched 32 times when the gate was in range, so the
		// arrow points along that direction to a far point; when out of range the midpoint itself
		// is used.
		if (clipped == 0) {
			outX = playerX2 + (midX - player.getCenterX() << 5);
			outY = playerY2 + (midY - player.getCenterY() << 5);
		} else {
			outX = playerX2 + (midX - player.getCenterX());
			outY = playerY2 + (midY - player.getCenterY());
		}
		result[0] = outX >> 10;
		result[1] = outY >> 10;
		return result;
	}

	/**
	 * Bits accumulate until renderOverlay clears them at the end of the frame.
	 */
	private static final void flagRedraw(int bits) {
		dirtyFlags |= bits;
	}

	/**
	 * Draws the HUD over the finished scene. The bottom bar is repainted only when every one of
	 * the 16 low dirty bits is set, which happens after resetLevel or refreshHud; a left-handed
	 * setting swaps images 29 and 30. Each row of table 50 then draws its digits from digitTable,
	 * where column 5 is the start index and column 6 the count.
	 */
	private static final void renderOverlay(Graphics graphics, Kart unit) {
		if ((dirtyFlags & 0xffff) == 0xffff) {
			boolean leftHanded;
			int slotA = (leftHanded = Engine.leftHanded) ? 30 : 29;
			int slotB = leftHanded ? 29 : 30;

			int xB = Engine.screenWidth() - Engine.frameWidthOf(29);
			int yBase = Engine.screenHeight();
			int barH = Engine.imageHeight(29);

			graphics.setColor(0);
			graphics.fillRect(0, yBase - barH, Engine.screenWidth(), barH);
			Engine.drawSymbol(slotA, 0, yBase - barH, 0);
			Engine.drawSymbol(slotB, xB, yBase - barH, 0);
		}

		updateStats(player);

		drawNeedle(graphics, unit);

		drawMinimap(graphics);

		Engine.drawImage(21, 0, 0);
		Engine.drawImage(19, 87, 0);
		Engine.drawImage(20, 209, 0);
		int spacing = Engine.frameWidthOf(28);
		int reservedRows = ResourceManager.getHeight(50);
		for (int row = 0; row < reservedRows; row++) {
			int mode = ResourceManager.getCell(50, row, 4);
			int rx,ry;
			// Row 7 is placed at the speed dial's corner instead of a table position, and row 8
			// draws no digits.
			if (row == 7) {
				rx = Engine.screenWidth() - ResourceManager.getWidth(17);
				ry = Engine.screenHeight() - ResourceManager.getHeight(17) - Engine.imageHeight(29) - 2;
			} else {
				rx = ResourceManager.getCell(50, row, 0);
				ry = ResourceManager.getCell(50, row, 1);
			}
			int x = rx + ResourceManager.getCell(50, row, 2);
			int y = ry + ResourceManager.getCell(50, row, 3);
			if (row != 8) {
				int digitStart = ResourceManager.getCell(50, row, 5);
				int digitCount = ResourceManager.getCell(50, row, 6);
				for (int d = 0; d < digitCount; d++) {
					Engine.drawSymbol(28, x,y, digitTable[digitStart++]);
					x += spacing;
				}
			}
		}

		dirtyFlags = 0;
	}

	/**
	 * Draws the dial in the bottom right: an animated sprite, an arc whose extent shrinks as
	 * prevHeatBar grows (30 gives 233 - 69 = 164 degrees), and a yellow needle of length 15. Table
	 * 104 is read as a periodic table, with the value at an index and a quarter period later
	 * forming the two needle components; masking with dialSize - 1 requires its width to be a
	 * power of two.
	 */
	private static final void drawNeedle(Graphics graphics, Kart unit) {
		int speed = unit.getSpeed();
		int rx = Engine.screenWidth() - ResourceManager.getWidth(17);
		int ry = Engine.screenHeight() - ResourceManager.getHeight(17) - Engine.imageHeight(29) - 2;
		int frameIdx = tickCount % Engine.extentOf(14);
		int level = unit.getHitPoints() * 10;
		if (prevHeatBar == -1) prevHeatBar = level;
		if (level > prevHeatBar) prevHeatBar++;
		if (level < prevHeatBar) prevHeatBar--;
		Engine.drawSprite(graphics, 14, rx + 30, ry - 2, frameIdx);
		graphics.setColor(-10263709);
		graphics.fillArc(rx + 30 - 30, ry - 2 + 3, 59, 59, 3, 233 - prevHeatBar * 233 / 100);
		Engine.drawSymbol(27, rx, ry, 0);
		int dialSize;
		// For a table width of 256 the needle starts at index -64 and moves one step per 32 units
		// of speed, capped at 128 + 28 = 156 steps.
		int dialStart = -((dialSize = ResourceManager.getWidth(104)) / 4);
		int dialPos = Math.min(speed >> 5, 3072);
		int dialLimit = (dialSize >> 1) + dialSize / 9;
		if (dialPos > dialLimit) dialPos = dialLimit;
		int angleIdx = dialStart + dialPos;
		int cosV = ResourceManager.getCellAt(104, angleIdx & dialSize - 1);
		int sinV = ResourceManager.getCellAt(104, angleIdx + (dialSize >> 2) & dialSize - 1);
		int dxN = 15 * cosV - 15 * sinV >> 10;
		int dyN = -15 * cosV - 15 * sinV >> 10;
		int cx = 30 + rx;
		int cy = 30 + ry;
		int ex = dxN + cx;
		int ey = dyN + cy;
		graphics.setColor(-256);
		graphics.drawLine(cx, cy, ex, ey);
	}

	/**
	 * Copies the trackRow points into pathX and pathY and repeats point 0 at the end, so
	 * drawMinimap draws a closed loop of pathLen segments. Markers are the units other than the
	 * player, and the map is a 42-pixel square sitting 2 pixels above the bottom bar.
	 */
	private static final void initMinimapPath() {
		pathLen = ResourceManager.getHeight(trackRow);
		pathX = new int[pathLen + 1];
		pathY = new int[pathLen + 1];
		pathCount = 0;
		markerCount = units.length - 1;
		hudX = 2;
		hudY = Engine.screenHeight() - Engine.imageHeight(29) - 42 - 2;
		hudH = 42;
		hudW = 42;
		markRange = 1000;
		markShift = 5;
		dotRed = -65536;
		dotGreen = -16711936;
		int n = 0;
		for (int i = 0; i < pathLen; i++) {
			pathX[n] = ResourceManager.getCell(trackRow, i, 0);
			pathY[n] = ResourceManager.getCell(trackRow, i, 1);
			n++;
		}
		pathX[n] = ResourceManager.getCell(trackRow, 0, 0);
		pathY[n] = ResourceManager.getCell(trackRow, 0, 1);
		n++;
		pathCount = n;
	}

	/**
	 * Draws the track and opponents relative to the player at 1/32 scale, with the player as a dot
	 * in the centre; a point 320 pixels away lands 10 pixels from the centre. Opponents more than
	 * 1000 pixels away on either axis are left off.
	 */
	private static void drawMinimap(Graphics graphics) {
		Engine.drawBackdrop(graphics);
		mapCenterX = player.getCenterX() >> 10;
		mapCenterY = player.getCenterY() >> 10;

		Engine.drawImage(22, hudX, hudY);
		graphics.clipRect(hudX + 2, hudY + 2, hudW - 4, hudH - 4);
		graphics.setColor(-1);
		if (pathCount >= 2) {
			for (int i = 0; i < pathCount - 1; i++) {
				int x1 = pathX[i] - mapCenterX;
				int y1 = pathY[i] - mapCenterY;
				int x2 = pathX[i + 1] - mapCenterX;
				int y2 = pathY[i + 1] - mapCenterY;
				int sx1 = x1 >> markShift;
				int sy1 = y1 >> markShift;
				int sx2 = x2 >> markShift;
				int sy2 = y2 >> markShift;
				graphics.drawLine(hudX + sx1 + (hudW >> 1), hudY + sy1 + (hudH >> 1), hudX + sx2 + (hudW >> 1), hudY + sy2 + (hudH >> 1));
			}
		}
		if (markerCount > 0) {
			for (int i = 1; i < markerCount + 1; i++) {
				int mx = units[i].getCenterX() >> 10;
				int my = units[i].getCenterY() >> 10;
				if (Math.abs(mx - mapCenterX) < markRange && Math.abs(my - mapCenterY) < markRange) {
					int dx = mx - mapCenterX;
					int dy = my - mapCenterY;
					int sx = dx >> markShift;
					int sy = dy >> markShift;
					graphics.setColor(dotRed);
					graphics.fillRect(hudX + (hudW >> 1) + sx - 2, hudY + (hudH >> 1) + sy - 2, 4, 4);
				}
			}
		}
		graphics.setColor(dotGreen);
		graphics.fillRect(hudX + (hudW >> 1) - 2, hudY + (hudW >> 1) - 2, 4, 4);
		Engine.resetClip();
	}

	/**
	 * For each of the four groups, joins the boxes that layer 0 grew for kind 1 and kind 2 cells,
	 * pads them by a fraction of the screen size and repaints the sprite layer and SpriteManager
	 * sprites inside, so those sprites stay above the effect cells drawn beneath them. It depends
	 * on drawLayer(0) having just filled the boxes.
	 */
	private static final void repaintOverSmoke(Graphics graphics) {
		for (int i = 0; i < spawnUnits.length; i++) {
			int minX = rowBounds[0][i][0] < rowBounds[1][i][0] ? rowBounds[0][i][0] : rowBounds[1][i][0];
			int maxX = rowBounds[0][i][2] > rowBounds[1][i][2] ? rowBounds[0][i][2] : rowBounds[1][i][2];
			int minY = rowBounds[0][i][1] < rowBounds[1][i][1] ? rowBounds[0][i][1] : rowBounds[1][i][1];
			int maxY = rowBounds[0][i][3] > rowBounds[1][i][3] ? rowBounds[0][i][3] : rowBounds[1][i][3];
			rowBounds[2][i][0] = minX - Engine.screenWidth() / marginLeft;
			rowBounds[2][i][2] = maxX + Engine.screenWidth() / marginRight;
			rowBounds[2][i][3] = maxY + Engine.screenHeight() / marginBottom;
			rowBounds[2][i][1] = minY - Engine.screenHeight() / marginTop;
			spriteLayer.paintSprites(graphics, rowBounds[2][i]);
			SpriteManager.drawClipped(graphics, rowBounds[2][i]);
		}
	}

	/**
	 * Sorts all 512 cells into layer lists by kind: 3 goes to layer 4, 4 and 5 to layer 2, 9 to
	 * layer 3, and 0, 1, 2, 6, 8 and 10 to layer 0. Other kinds, including -1 for cleared records,
	 * are listed nowhere, and layer 1 stays empty. Dead cells are still listed; drawLayer skips
	 * them.
	 */
	private static final void buildTileIndex() {
		int[][] cellTable = cells;
		for (int i = 0; i < tileCount.length; i++) {
			tileCount[i] = 0;
			for (int j = 0; j < tileIndex.length; j++) {
				tileIndex[i][j] = -1;
			}
		}
		for (short s = 0; s < 512; s++) {
			int[] cell;
			switch ((cell = cellTable[s])[4]) {
			case 3:
				tileIndex[4][tileCount[4]] = s;
				tileCount[4]++;
				break;
			case 4:
			case 5:
				tileIndex[2][tileCount[2]] = s;
				tileCount[2]++;
				break;
			case 9:
				tileIndex[3][tileCount[3]] = s;
				tileCount[3]++;
				break;
			case 0:
			case 1:
			case 2:
			case 6:
			case 8:
			case 10:
				tileIndex[0][tileCount[0]] = s;
				tileCount[0]++;
				break;
			}
		}
	}

	private static void growBounds(int slot, int idx, int x, int y) {
		if (x < rowBounds[slot][idx][0]) rowBounds[slot][idx][0] = x;
		if (x > rowBounds[slot][idx][2]) rowBounds[slot][idx][2] = x;
		if (y < rowBounds[slot][idx][1]) rowBounds[slot][idx][1] = y;
		if (y > rowBounds[slot][idx][3]) rowBounds[slot][idx][3] = y;
	}

	/**
	 * Deterministic wobble for a given tick and offset: it reads every fourth entry of table 108,
	 * cycling through area / 4 entries, and divides the value by 256.
	 */
	private static int randomOffset(int offset) {
		int count = ResourceManager.getArea(108);
		return ResourceManager.getCellAt(108, ((tickCount + offset) % (count >> 2)) << 2) >> 8;
	}

	/**
	 * A mark strip is a kind 10 blob at the point plus a kind 9 piece carrying the side's running
	 * strip index.
	 */
	private static void spawnStrip(int x, int y, int len, int kind, int extra) {
		spawnBlob(x, y, 8, 10);
		spawnPuff(x, y, len, kind, extra);
	}

	/**
	 * Both later blocks test raining, so particleWeather never spawns kind 6 cells from here.
	 */
	private static void updateEffects() {
		// With snow, one kind 4 cell every other tick; with rain, four kind 5 and six kind 6 cells
		// every other tick.
		if (snowing && tickCount % 2 == 0) {
			for (int i = 0; i < 1; i++) spawnCloud(4);
		}
		if (raining && tickCount % 2 == 0) {
			for (int i = 0; i < 4; i++) spawnCloud(5);
		}
		if (raining && tickCount % 2 == 0) {
			for (int i = 0; i < 6; i++) spawnCloud(6);
		}
	}

	/**
	 * Draws and ages the live cells of one layer; each draw lowers cell[3], and a cell stops being
	 * drawn once that reaches 0. Layer 0, 3 and 4 cells hold fixed-point world positions drawn
	 * with the world translation. Layer 2 cells hold screen pixels and are shifted by the scroll
	 * each frame so they stay put on screen while the world moves under them.
	 */
	private static final void drawLayer(Graphics graphics, int layer, short[] list) {
		int[][] cellTable = cells;
		int scrollX = lastViewX - viewX;
		int scrollY = lastViewY - viewY;
		int screenW = Engine.screenWidth();
		int screenH = Engine.screenHeight();
		rightDashX = -1;
		leftDashX = -1;
		rightDashY = -1;
		leftDashY = -1;
		rightRefX = -1;
		leftRefX = -1;
		rightRefY = -1;
		leftRefY = -1;
		// The boxes are reset on every call, but only layer 0 grows them, so repaintOverSmoke sees
		// just the layer 0 cells of this frame.
		for (int i = 0; i < spawnUnits.length; i++) {
			rowBounds[1][i][0] = Integer.MAX_VALUE;
			rowBounds[0][i][0] = Integer.MAX_VALUE;
			rowBounds[1][i][2] = Integer.MIN_VALUE;
			rowBounds[0][i][2] = Integer.MIN_VALUE;
			rowBounds[1][i][1] = Integer.MAX_VALUE;
			rowBounds[0][i][1] = Integer.MAX_VALUE;
			rowBounds[1][i][3] = Integer.MIN_VALUE;
			rowBounds[0][i][3] = Integer.MIN_VALUE;
		}
		for (int i = 0; i < tileCount[layer]; i++) {
			int[] cell;
			if ((cell = cellTable[list[i]])[3] > 0) {
				int group = cell[8];
				int x = cell[0] >> 10;
				int y = cell[1] >> 10;
				int age = cell[5] - cell[3];
				int spread = cell[5] - (cell[3] >> 2);
				// Kind 1 rises as it ages, jitters more as it gets older, and steps its frame down
				// from the last one by age / scaleA; in world space it moves a quarter of the
				// view's scroll in the same direction.
				if (cell[4] == 1 && layer == 0) {
					cell[3]--;
					int jitterY = y - Engine.randomRange(0, age >> 3);
					x = x - Engine.randomRange(-age >> 3, age >> 3) + cell[6];
					y = jitterY - (cell[7] + spread + age);
					growBounds(1, group, x, y);
					Engine.drawSprite(graphics, 13, x, y, Engine.extentOf(13) - age / scaleA);
					cell[0] -= (scrollX >> 2) << 10;
					cell[1] -= (scrollY >> 2) << 10;
				}
				if (cell[4] == 10 && layer == 0) {
					cell[3]--;
					int jitterY = y - Engine.randomRange(-age >> 3, age >> 3);
					x = x - Engine.randomRange(-age >> 3, age >> 3) + cell[6];
					y = jitterY - cell[7];
					Engine.drawSprite(graphics, 12, x, y, Engine.extentOf(12) - age / scaleB);
				}
				// Kind 2 works like kind 1 with sprite 11 and scaleC, but moves half the scroll,
				// and its positions grow box slot 0.
				if (cell[4] == 2 && layer == 0) {
					cell[3]--;
					int jitterY = y - Engine.randomRange(0, age >> 3);
					x = x - Engine.randomRange(-age >> 3, age >> 3) + cell[6];
					y = jitterY - (cell[7] + spread + age);
					Engine.drawSprite(graphics, 11, x, y, Engine.extentOf(11) - (age + 1) / scaleC);
					growBounds(0, group, x, y);
					cell[0] -= (scrollX - (scrollX >> 1)) << 10;
					cell[1] -= (scrollY - (scrollY >> 1)) << 10;
				}
				// Kind 8 is a spark line drawn from the current point by its velocity, which then
				// moves it by that velocity each frame.
				if (cell[4] == 8 && layer == 0) {
					cell[3]--;
					int startX = cell[0] >> 10;
					int startY = cell[1] >> 10;
					x = cell[0] >> 10;
					y = cell[1] >> 10;
					// Glow is about 256 * life / start life: with 9 of 18 left, (9 << 7) / 18 =
					// 64, shifted to 128, so the colour is packColor(256, 128, 0), which clamps
					// red to 255.
					int glow = ((cell[3] << 7) / cell[5]) << 8 >> 7;
					graphics.setColor(packColor(128 + glow, 96 + (glow >> 2), 0));
					graphics.drawLine(startX, startY, startX + cell[6], startY + cell[7]);
					cell[0] += (cell[6] << 10);
					cell[1] += (cell[7] << 10);
				}
				// Kind 4 cells lose 3 life per frame, sway through swayTable frames, fall by
				// cell[5] pixels a frame and wrap around the screen edges.
				if (cell[4] == 4 && layer == 2) {
					cell[3] -= 3;
					int baseX = cell[0];
					int baseY = cell[1];
					int wobble = randomOffset(cell[3]);
					int frame = swayTable[Math.abs(wobble) % swayTable.length];
					int drawX = baseX + (wobble << 1);
					graphics.setClip(0, 0, Engine.screenWidth(), Engine.screenHeight() - Engine.imageHeight(29));
					Engine.drawSprite(graphics, 10, drawX, baseY, frame - 1);
					graphics.setClip(0, 0, Engine.screenWidth(), Engine.screenHeight());
					cell[1] += cell[5];
					cell[0] += cell[6] + scrollX;
					cell[1] += cell[7] + scrollY;
					if (cell[0] > screenW) cell[0] -= screenW;
					if (cell[1] > screenH) cell[1] -= screenH;
					if (cell[0] < 0) cell[0] = screenW - cell[0];
					if (cell[1] < 0) cell[1] = screenH - cell[1];
				}
				// Kind 5 lines are drawn only while fully inside the screen, coloured by band: on
				// a 320-pixel-high screen bands are 320 / 6 = 53 pixels tall, so y = 120 picks
				// band 2.
				if (cell[4] == 5 && layer == 2) {
					cell[3]--;
					int baseX = cell[0];
					int baseY = cell[1];
					int wobble = randomOffset(cell[3]);
					int length = cell[2];
					int drawX;
					if ((drawX = baseX + wobble) - (scrollX >> 1) > 0 && drawX < Engine.screenWidth() && baseY > 0 && baseY + length < Engine.screenHeight()) {
						int band;
						if ((band = (baseY + 1) / (Engine.screenHeight() / (heatColors.length - 1))) >= heatColors.length) band = heatColors.length - 1;
						graphics.setColor(heatColors[band]);
						graphics.setClip(0, 0, Engine.screenWidth(), Engine.screenHeight() - Engine.imageHeight(29));
						graphics.drawLine(drawX - (scrollX >> 1), baseY, drawX, baseY + length);
						graphics.setClip(0, 0, Engine.screenWidth(), Engine.screenHeight());
					}
					cell[1] += cell[5] - wobble;
					cell[1] += cell[7] - wobble;
				}
				// Kind 6 shows frame 1 while 4 or more ticks of life remain, then frame 0.
				if (cell[4] == 6 && layer == 0) {
					cell[3]--;
					Engine.drawSprite(graphics, 9, x, y, (cell[3] >= 4) ? 1 : 0);
				}
				// Kind 3 marks lose a random 2 to 4 life per frame; each is joined by a
				// two-pixel-wide line to the previous mark of the same side (cell[6] 1 for left, 2
				// for right) and, while alive, lays a strip of kind 9 and kind 10 cells at its
				// position.
				if ((bandColors != null) && (cell[4] == 3 && layer == 4)) {
					cell[3] -= Engine.randomRange(2, 5);
					graphics.setColor(bandColors[age]);
					int isLeft = (cell[6] == 1) ? 1 : 0;
					int isRight = (cell[6] == 2) ? 1 : 0;
					if (isLeft != 0 && leftDashX == -1 && leftDashY == -1) {
						leftDashX = x;
						leftDashY = y;
					}
					if (isRight != 0 && rightDashX == -1 && rightDashY == -1) {
						rightDashX = x;
						rightDashY = y;
					}
					if (cell[3] > 0) {
						graphics.drawLine((isLeft != 0) ? leftDashX : rightDashX, (isLeft != 0) ? leftDashY : rightDashY, x, y);
						graphics.drawLine((isLeft != 0) ? leftDashX + 1 : rightDashX + 1, (isLeft != 0) ? leftDashY : rightDashY, x + 1, y);
						int stripLength = 75;
						// Strips are not spawned while the player's height is above the terrain
						// height under it.
						if (playerZ > groundHeight) stripLength = 0;
						if (stripLength > 0) spawnStrip(cell[0], cell[1], stripLength, (isLeft != 0) ? 1 : 2, (isLeft != 0) ? leftSkids : rightSkids);
						if (isLeft != 0) leftSkids++;
						if (isRight != 0) rightSkids++;
					}
					if (isLeft != 0) {
						leftDashX = x;
						leftDashY = y;
					}
					if (isRight != 0) {
						rightDashX = x;
						rightDashY = y;
					}
				}
				// Kind 9 pieces count down both their life and cell[5], and are joined by lines in
				// trailColor.
				if (cell[4] == 9 && layer == 3) {
					cell[3]--;
					cell[5]--;
					graphics.setColor(trailColor);
					int stripIdx = cell[2];
					int remaining = cell[5];
					int isLeft = (cell[6] == 1) ? 1 : 0;
					int isRight = (cell[6] == 2) ? 1 : 0;
					if (isLeft != 0 && leftRefX == -1 && leftRefY == -1) {
						leftRefX = x;
						leftRefY = y;
					}
					if (isRight != 0 && rightRefX == -1 && rightRefY == -1) {
						rightRefX = x;
						rightRefY = y;
					}
					// only consecutive strip pieces are joined
					if (cell[3] > 0 && Math.abs(stripIdx - ((isLeft != 0) ? leftRefIdx : rightRefIdx)) == 1 && remaining > 0) {
						graphics.drawLine((isLeft != 0) ? leftRefX : rightRefX, (isLeft != 0) ? leftRefY : rightRefY, x, y);
						graphics.drawLine((isLeft != 0) ? leftRefX + 1 : rightRefX + 1, (isLeft != 0) ? leftRefY : rightRefY, x + 1, y);
					}
					if (isLeft != 0) {
						leftRefX = x;
						leftRefY = y;
						leftRefIdx = stripIdx;
					}
					if (isRight != 0) {
						rightRefX = x;
						rightRefY = y;
						rightRefIdx = stripIdx;
					}
				}
				// Kind 0 shows symbol cell[2] at frame life / 2, and spawnVisual gives it twice
				// the frame count as life, so each frame lasts two ticks.
				if (cell[4] == 0 && layer == 0) {
					cell[3]--;
					Engine.drawSymbol(cell[2], x, y, cell[3] >> 1);
				}
			}
		}
	}

	/**
	 * Moves every live particle by the camera's motion since the last frame and wraps it in the
	 * wrapW by wrapH area; it is drawn only when its image overlaps the view. Nothing is done
	 * unless buildEffects has counted effect images.
	 */
	private static final void drawParticles(Graphics graphics) {
		if (effectCountA > 0 || effectCountB > 0) {
			int[][] particleTable = particles;

			int dx = prevCamX - camX;
			int dy = prevCamY - camY;

			int screenW = Engine.screenWidth();
			int screenH = Engine.screenHeight();

			for (int i = 0; i < 128; i++) {
				int[] p;
				if ((p = particleTable[i])[3] == 1) {
					int px = p[0] >> 10;
					int py = p[1] >> 10;

					p[0] += dx;
					p[1] += dy;

					if (p[0] > wrapW) p[0] -= wrapW;
					if (p[1] > wrapH) p[1] -= wrapH;
					if (p[0] < 0) p[0] = wrapW - p[0];
					if (p[1] < 0) p[1] = wrapH - p[1];

					int id;
					int width = ResourceManager.getImage(id = activeEffects[p[6]]).getWidth();
					int height = ResourceManager.getImage(id).getHeight();

					if (px > viewX - width && py > viewY - height &&
							px < viewX + screenW && py < viewY + screenH) {
						Engine.drawSpriteFrame(graphics, id, px, py, false, 0);
					}
				}
			}
		}
	}

	/**
	 * Fills activeEffects from effectIds, records the largest image size and seeds one particle
	 * per point of a jittered grid spaced a seventh of the wrap size. For a 512-pixel terrain the
	 * step is 74898 and six steps fit on each axis, giving 36 particles, each jittered by up to a
	 * sixth of a step with a random image.
	 */
	private static void buildEffects() {
		effectCountB = effectIds.length;
		if (effectCountA > 0 || effectCountB > 0) {
			int next = 0;
			activeEffects = new int[effectCountA + effectCountB];
			for (int i = 0; i < effectCountB; i++) {
				activeEffects[next] = effectIds[i];
				next++;
			}
			maxSpriteW = ResourceManager.getImage(activeEffects[0]).getWidth();
			maxSpriteH = ResourceManager.getImage(activeEffects[0]).getHeight();
			for (int i = 1; i < activeEffects.length; i++) {
				int width = ResourceManager.getImage(activeEffects[i]).getWidth();
				int height = ResourceManager.getImage(activeEffects[i]).getHeight();
				maxSpriteW = (width > maxSpriteW) ? width : maxSpriteW;
				maxSpriteH = (height > maxSpriteH) ? height : maxSpriteH;
			}
			wrapW = (terrain.getPixelWidth() << 10);
			wrapH = (terrain.getPixelWidth() << 10);
			cellStepX = wrapW / 7;
			cellStepY = wrapH / 7;
			for (int ry = cellStepX; ry < wrapH - cellStepY; ry += cellStepY) {
				for (int rx = cellStepY; rx < wrapW - cellStepX; rx += cellStepX) {
					int[] p = particles[particleCursor++];
					particleCursor &= 0x7F;

					int jx = Engine.randomRange(-cellStepX / 6, cellStepX / 6);
					int jy = Engine.randomRange(-cellStepY / 6, cellStepY / 6);
					p[0] = rx + jx;
					p[1] = ry + jy;
					p[3] = 1; p[4] = 7;
					p[6] = Engine.randomRange(0, activeEffects.length);
				}
			}
		}
	}

	private static void spawnCloud(int kind) {
		int[] cell = cells[cellCursor++];
		cellCursor &= 0x1FF;
		if (kind == 4) {
			cell[0] = Engine.randomRange(0, Engine.screenWidth());
			cell[1] = 0;
			cell[3] = Engine.randomRange(100, 400);
			cell[5] = Engine.randomRange(2, 6);
			cell[4] = kind; return;
		}
		if (kind == 5) {
			cell[0] = Engine.randomRange(0, Engine.screenWidth());
			cell[1] = 0;
			cell[3] = Engine.randomRange(100, 300);
			cell[5] = Engine.randomRange(20, 30);
			cell[4] = kind;
			cell[2] = Engine.randomRange(12, 25);
			return;
		}
		if (kind == 6) {
			cell[3] = Engine.randomRange(5, 9);
			cell[4] = kind;
			int baseX = camX;
			int baseY = camY;
			int dx = Engine.randomRange(-100000, 200000);
			int dy = Engine.randomRange(-100000, 200000);
			cell[0] = baseX + dx;
			cell[1] = baseY + dy;
		}
	}

	/**
	 * Spawns a kind 8 spark at the midpoint of two points, using the y / 2 - z projection. Its
	 * velocity is random around a quarter of a third of the pixel gap: with life 18 and a
	 * 120-pixel x gap, cx is 40, the range is 1..19 before halving, so 0..9 pixels per frame.
	 */
	public static final void spawnSprite(int x, int y, int z, int targetX, int targetY, int targetZ, int life) {
		int dy = (y >> 1) - z;
		int[] cell = cells[cellCursor++];
		cellCursor &= 0x1FF;
		int dxW = targetX - x;
		int targetDy = (targetY >> 1) - targetZ;
		int dyW = targetDy - dy;
		cell[0] = x + targetX >> 1;
		cell[1] = dy + targetDy >> 1;
		int wx = dxW >> 10;
		int wy = dyW >> 10;
		int cx = wx / 3;
		int cy = wy / 3;
		cell[2] = life;
		cell[5] = life;
		cell[3] = life;
		cell[4] = 8;
		int rx0 = (-cell[3] >> 1) + (cx >> 2);
		int rx1 = (cell[3] >> 1) + (cx >> 2);
		int ry0 = (-cell[3] >> 1) + (cy >> 2);
		int ry1 = (cell[3] >> 1) + (cy >> 2);
		cell[6] = Engine.randomRange(rx0, rx1) >> 1;
		cell[7] = Engine.randomRange(ry0, ry1) >> 1;
	}

	/**
	 * Spawns a cell of any kind at a projected point. Kind 0 gets twice the sprite's frame count
	 * as life; other kinds use the sprite argument as life. The random draw offsets scale with
	 * life, and extra picks one of the four rowBounds groups.
	 */
	public static final void spawnVisual(int x, int y, int z, int sprite, int kind, int extra) {
		int halfY = y >> 1;
		int dy = halfY - z;
		int[] cell = cells[cellCursor++];
		cellCursor &= 0x1FF;
		cell[0] = x;
		cell[1] = dy;
		cell[2] = sprite;
		cell[5] = sprite;
		cell[3] = (kind == 0) ? Engine.extentOf(sprite) << 1 : sprite;
		cell[4] = kind;
		cell[6] = Engine.randomRange(-cell[3] >> 1, cell[3] >> 1);
		cell[7] = Engine.randomRange(0, cell[3] >> 1);
		cell[8] = extra;
	}

	/**
	 * Spawns a kind 10 cell with 10 life and a random offset of up to 5 pixels each way.
	 */
	private static void spawnBlob(int x, int y, int len, int kind) {
		int[] cell = cells[cellCursor++];
		cellCursor &= 0x1FF;
		cell[0] = x;
		cell[1] = y;
		cell[2] = len;
		cell[5] = len;
		cell[3] = 10;
		cell[4] = kind;
		cell[6] = Engine.randomRange(-cell[3] >> 1, cell[3] >> 1);
		cell[7] = Engine.randomRange(-cell[3] >> 1, cell[3] >> 1);
	}

	/**
	 * Spawns a kind 3 mark at a projected point for the given side, 1 or 2 as drawLayer reads it;
	 * it does nothing before initWorld has allocated the pool.
	 */
	public static final void spawnMarker(int x, int y, int z, int life, int side) {
		if (cells != null) {
			int dy = (y >> 1) - z;
			int[] cell = cells[cellCursor++];
			cellCursor &= 0x1FF;
			cell[0] = x;
			cell[1] = dy;
			cell[2] = life;
			cell[5] = life;
			cell[3] = life;
			cell[4] = 3;
			cell[6] = side;
		}
	}

	/**
	 * Spawns a kind 9 piece whose cell[2] is the running strip index and whose cell[5] is a random
	 * 10..len counter; drawLayer joins pieces only while that counter is above 0.
	 */
	private static void spawnPuff(int x, int y, int len, int kind, int extra) {
		int[] cell = cells[cellCursor++];
		cellCursor &= 0x1FF;
		cell[0] = x;
		cell[1] = y;
		cell[2] = extra;
		cell[5] = Engine.randomRange(10, len);
		cell[3] = len;
		cell[4] = 9;
		cell[6] = kind;
	}

	/**
	 * Ends the intro pause: racing starts, sound 60 plays and banner text 140 slides in.
	 */
	private static final void restartLevel() {
		paused = false;
		UserInterface.playSound(60);
		startBanner(31, 140);
	}

	/**
	 * Per-frame update. It runs the intro countdown first, latches an early fire tap, and returns
	 * while paused. Holding key 4 or 7 opens the result menu instead of simulating. Otherwise it
	 * reads the player's input, advances the simulation through updateSprites and counts down the
	 * defeat timer.
	 */
	public static final void tick() {
		if (showResultFlag && ready) {
			showResultFlag = false;
			if (quickRace) Engine.setVibration(6, -1);
			else Engine.setVibration(6, 20);
		}
		if (introTimer >= -5) {
			if (introTimer == 0) restartLevel();
			introTimer--;
		}
		// Only taps made while introTimer is between -4 and 4 are latched, so a tap made right at
		// the start is kept instead of lost during the pause.
		if (!tapPending && Engine.fireTapped() && introTimer < 5 && introTimer > -5) tapPending = true;
		if (paused) return;
		if (!Engine.keyHeld(4) && !Engine.keyHeld(7)) {
			tickCount++;
			int moved = 0;
			Kart kart;
			if (!(kart = player).isPaused()) {
				int steer = 0;
				int throttle = 0;
				if (Engine.keyTapped(Engine.KEY_AUTO)) autoThrottle = !autoThrottle;
				// Left and Right feed the throttle argument and Up and Down the steering argument
				// of applySteering; moved records that Left or Right was pressed.
				if (Engine.keyLeft()) {
					throttle--;
					moved = 1;
				}
				if (Engine.keyRight()) {
					throttle++;
					moved = 1;
				}
				if (Engine.keyUp()) steer--;
				if (Engine.keyDown()) steer++;
				// With autoThrottle set, the throttle is forced on (-1) unless Right brakes; a boost
				// also forces it. Otherwise, with no input, the throttle eases back toward the
				// forward direction.
				if (autoThrottle && throttle != 1 || kart.getBoostTimer() > 0) throttle = -1;
				else if (throttle == 0 && kart.getStepCounter() != kart.getForwardDot()) {
					throttle = (kart.getStepCounter() - kart.getForwardDot() > 0) ? -1 : 1;
				}
				boolean fresh = false;
				// A fresh tap clears both strip counters; with key 6 held and no charge left, the
				// player gets one charge.
				if (!tapPending && Engine.fireTapped()) {
					fresh = true;
					leftSkids = 0;
					rightSkids = 0;
					if (Engine.keyHeld(6) && player.getBoostCharges() == 0) player.setBoostCharges(1);
				}
				// The latched intro tap counts as a fresh tap and adds a charge.
				if (tapPending) {
					fresh = true;
					tapPending = false;
					player.setBoostCharges(player.getBoostCharges() + 1);
				}
				if (kart.getBoostTimer() == 0 && fresh && kart.getBoostCharges() > 0) {
					UserInterface.playSound(64);
				}
				// Called only while the player is not paused; otherwise the simulation below still
				// runs for the other karts.
				kart.applySteering(steer, throttle, false, fresh);
			}
			updateSprites();
			// With manual throttle, pressing Left or Right sets the step counter to the forward
			// dot, so the easing above stops once input is given.
			if (!autoThrottle && moved != 0) kart.setStepCounter(kart.getForwardDot());
			if (defeatTimer >= 0) {
				if (defeatTimer == 0) openResultMenu();
				defeatTimer--;
			}
			return;
		}
		openResultMenu();
	}

	/**
	 * Steps the whole race once. For each unit, in order: AI steering, physics step and
	 * constraints, sprite hits, kart-kart contacts, object contacts, constraints again, centre
	 * update, then checkpoint and gate rules. Afterwards it updates the sprites, re-ranks, sets
	 * each opponent's rubber-band throttle, sorts the draw order, moves the camera and runs the
	 * per-tick rules.
	 */
	private static final void updateSprites() {
		Kart unit;
		int length = units.length;
		updateEffects();
		for (int i = 0; i < length; i++) {
			if ((unit = units[i]) != player) {
				// AI steering runs for running opponents and for a paused one still at target 0; a
				// paused one past target 1 is set to turning.
				if (!unit.isPaused() || unit.isPaused() && unit.getTargetIndex() == 0)
					unit.updateCamera();
				if (unit.isPaused() && unit.getTargetIndex() > 1) unit.setTurning(true);
			}
			unit.step(i);
			unit.satisfyConstraints(false);
			if (tickCount - lastHitTimes[i] > 2 && SpriteManager.resolveHits(unit)) {
				lastHitTimes[i] = tickCount;
			}
			for (int j = i + 1; j < length; j++) {
				if (unit.collide(units[j], tickCount)) {
					// pairTimes is refreshed on every tick of contact, so a continuous contact
					// triggers the rule, the sparks and the rewards only once, at its start.
					if (tickCount - pairTimes[i][j] > 20) {
						applyPairRule(unit, units[j]);
						for (int k = 0; k < 4; k++) {
							spawnSprite(units[j].getCenterX(), units[j].getCenterY(), units[j].getCenterZ(), unit.getCenterX(), unit.getCenterY(), unit.getCenterZ(), 18);
						}
						// Contact rewards are capped: difficulty at 20 and boost charges at 10.
						if (unit.getDifficulty() < 20)
							unit.setDifficulty(unit.getDifficulty() + 1);
						if (unit.getBoostCharges() < 10)
							unit.setBoostCharges(unit.getBoostCharges() + 1);
					}
					pairTimes[i][j] = tickCount;
				}
			}
			int tiles;
			// tilesAt fills the scratch buffer with four ints per nearby object (fixed-point x and
			// y, a fixed height of 24576, and a weight), and the loop walks them four at a time.
			if ((tiles = tilesAt(unit.getCenterX(), unit.getCenterY())) > 0) {
				int j = 0;
				int[] records = scratchBuffer();
				for (; tiles > 0; tiles--) {
					int rx = records[j + 0];
					int ry = records[j + 1];
					int rz = records[j + 2];
					int rk = records[j + 3];
					int hitDepth;
					// Only pushes deeper than 8192 count. Sparks use the object's weight as their
					// life, and a depth above 28 beyond that threshold also grants the capped
					// rewards.
					if ((hitDepth = unit.pushAnchors(rx, ry, rz, tickCount) - 8192) > 0) {
						if (tickCount - lastStepFrame[i] > 20) {
							applyCountRule(unit);
							if (rk > 0) {
								for (int k = 0; k < 4; k++)
									spawnSprite(rx, ry, 0, unit.getCenterX(), unit.getCenterY(), unit.getCenterZ(), rk);
							}
							if (hitDepth > 28) {
								if (unit.getDifficulty() < 20)
									unit.setDifficulty(unit.getDifficulty() + 1);
								if (unit.getBoostCharges() < 10)
									unit.setBoostCharges(unit.getBoostCharges() + 1);
							}
						}
						// Refreshed on every deep contact, so pushing against an object
						// continuously does not repeat the rewards.
						lastStepFrame[i] = tickCount;
					}
					unit.nudgeTarget(rx, ry, rz, tickCount);
					j += 4;
				}
			}
			unit.satisfyConstraints(true);
			unit.updateCenter(tickCount);
			order[i] = i;
			sortKeys[i] = unit.getCenterY();
			int[] target;
			// A target of MIN_VALUE means the index ran past the last path point; otherwise the
			// rule fires within 150 pixels, since 22500 = 150 * 150.
			int tx = (target = queryTarget(3, unit, unit.getTargetIndex()))[0];
			int ty = target[1];
			if (tx != Integer.MIN_VALUE) {
				if (isAwaiting(i)) {
					if (crossedGate(unit)) {
						applyAltRule(unit);
						needsRespawn[i] = false;
						if (unit == player) awaiting = false;
					}
				} else {
					int dx = tx - (unit.getCenterX() >> 10);
					int dy = ty - (unit.getCenterY() >> 10);
					if (dx * dx + dy * dy < 22500) {
						applyUnitRule(unit);
						// Once the player passes the last path point on a level with gates, the
						// guide arrow switches to the gate.
						if (unit == player && hasTargets && unit.getTargetIndex() >= ResourceManager.getHeight(pathId))
							awaiting = true;
					}
				}
			} else {
				// Wraps the index back into the path; for 10 points an index of 10 becomes 0. The
				// unit then has to cross the gate before isAwaiting lets path rules apply again.
				unit.setTargetIndex(unit.getTargetIndex() % ResourceManager.getHeight(pathId));
				needsRespawn[i] = true;
				if (unit == player) awaiting = true;
			}
		}
		SpriteManager.updateStates(tickCount);
		SpriteManager.step();
		// Ranking runs after every unit has moved this tick, so places and throttles use final
		// positions.
		sortUnits();
		Kart leader;
		int leaderIdx = (leader = player).getTargetIndex();
		leader.setThrottle(1024);
		for (int i = 0; i < length; i++) {
			if ((unit = units[i]) != player) {
				int steps;
				// In game mode 0 laps count as whole path lengths: with 10 points, a unit on lap 2
				// at point 3 against the player on lap 2 at point 1 is 2 steps ahead.
				if (gameMode == 0) {
					int count = ResourceManager.getHeight(pathId);
					steps = unit.getBumpCount() * count + unit.getTargetIndex() - (player.getBumpCount() * count + leaderIdx);
				} else steps = unit.getTargetIndex() - leaderIdx;
				// units further ahead of the player get a lower throttle
				int throttle = 1024;
				// The factor is applied steps + 1 times, so a unit level with the player is
				// already slowed once. With speedFactor 900 and 2 steps ahead: 1024 becomes 900,
				// then 791, then 695. Units behind keep 1024.
				for (; steps >= 0; steps--) {
					throttle = throttle * speedFactor >> 10;
				}
				unit.setThrottle(throttle);
			}
		}
		Engine.sortOrder(sortKeys, order);
		focusOn(player, true);
		updateUnits();
		playerZ = player.getCenterZ() >> 10;
		playerX = player.getCenterX() >> 10;
		playerY = player.getCenterY() >> 10;
		groundHeight = terrain.sampleHeight(playerX, playerY);
	}

	/**
	 * Lists the objects registered in the 128-pixel grid cell under a fixed-point point, writing
	 * four ints per object into the scratch buffer and returning the count. It returns 0 when the
	 * cell index is past the grid or the cell is empty.
	 */
	public static final int tilesAt(int worldX, int worldY) {
		int x = worldX >> 10;
		int y = worldY >> 10;
		short[] bufB = objectRecords;
		short[] bufC = objectKinds;
		int[] zBuf = zBuffer;
		int z = 0;
		int cellIdx;
		if ((cellIdx = (x >> 7) + ((y >> 7) << columnShift)) >= columnSlots.length) return 0;
		short[] slots;
		if ((slots = columnSlots[cellIdx]) == null) return 0;
		int length = slots.length;
		for (int i = 0; i < length; i++) {
			int ri = slots[i] * 3;
			short kindRef = bufB[ri + 0];
			short posX = bufB[ri + 1];
			short posY = bufB[ri + 2];
			int ki = kindRef * 4;
			short anchorMode = bufC[ki + 2];
			short spriteId = bufC[ki + 0];
			short weight = bufC[ki + 3];
			// Contact height sits 24 pixels above the object's y, raised by half the sprite height
			// for anchor mode 1: y 300 with a 40-pixel sprite gives 256.
			int yy = posY - 24;
			if (anchorMode == 1) yy -= ResourceManager.getHeight(spriteId) >> 1;
			zBuf[z++] = posX << 10;
			zBuf[z++] = yy << 10;
			zBuf[z++] = 24576;
			zBuf[z++] = weight;
		}
		return length;
	}

	/**
	 * Lists objects whose sprite rectangle overlaps a pixel box. It writes left, top, right,
	 * bottom (the foot Y) and the sprite id into eight-int slots of the scratch buffer and returns
	 * how many it wrote. The box is clamped to the grid, and seenCells drops an object already
	 * listed through another cell.
	 */
	public static final int scanRegion(int[] box) {
		int found = 0;
		short[] bufB = objectRecords;
		short[] bufC = objectKinds;
		int[] zBuf = zBuffer;
		int z = 0;
		int x0 = box[0] >> 7;
		int x1 = box[2] >> 7;
		int y0 = box[1] >> 7;
		int y1 = box[3] >> 7;
		int maxX = cellsX - 1;
		int maxY = cellsY - 1;
		if (x0 < 0) x0 = 0;
		if (x0 > maxX) x0 = maxX;
		if (x1 < 0) x1 = 0;
		if (x1 > maxX) x1 = maxX;
		if (y0 < 0) y0 = 0;
		if (y0 > maxY) y0 = maxY;
		if (y1 < 0) y1 = 0;
		if (y1 > maxY) y1 = maxY;
		int seen = 0;
		for (int cy = y0; cy <= y1; cy++) {
			for (int cx = x0; cx <= x1; cx++) {
				int cellIdx = cx + (cy << cellRowShift);
				short[] slots;
				if ((slots = cellSlots[cellIdx]) != null) {
					for (int slotIdx = 0; slotIdx < slots.length; slotIdx++) {
						short rec = slots[slotIdx];
						boolean fresh = true;
						for (int k = 0; k < seen; k++)
							if (seenCells[k] == rec) {
								fresh = false;
								break;
							}
						if (fresh) {
							seenCells[seen] = rec;
							seen++;
							// Only the last 32 ids are remembered; after that the count wraps to 0
							// and older entries are overwritten.
							seen &= 0x1F;
							int ri = rec * 3;
							short kindRef = bufB[ri + 0];
							int px = bufB[ri + 1];
							short sx = objectFootY[rec];
							short spriteId;
							int w = ResourceManager.getWidth(spriteId = bufC[kindRef * 4 + 0]);
							int hgt = ResourceManager.getHeight(spriteId);
							int ox = px - (w >> 1);
							int oy = sx - hgt;
							if (ResourceManager.rectsOverlap(box, ox, oy, w, hgt)) {
								zBuf[z + 0] = ox;
								zBuf[z + 1] = oy;
								zBuf[z + 2] = ox + w;
								zBuf[z + 3] = sx;
								zBuf[z + 4] = spriteId;
								z += 8;
								found++;
							}
						}
					}
				}
			}
		}
		return found;
	}

	public static final int[] scratchBuffer() {
		return zBuffer;
	}

	/**
	 * Shows defeat banner 141 and opens the result menu 25 ticks later through tick.
	 */
	private static final void showDefeat() {
		defeatTimer = 25;
		startBanner(33, 141);
	}

	/**
	 * checkFinish runs first because it fills the result texts; menu 14 follows a quick race, 13 a
	 * race that reached a medal tier, and 12 any other race.
	 */
	private static final void openResultMenu() {
		boolean playable = checkFinish();
		if (quickRace) { quickRace = false; UserInterface.openMenu(14, false); }
		else if (playable) UserInterface.openMenu(13, false);
		else UserInterface.openMenu(12, false);
	}

	/**
	 * Works out the result tier from the player's score against the level's three thresholds
	 * (columns 7..9) and formats the result texts. Tier 1 is the best and 0 means no medal; a
	 * medal is awarded and the record saved before true is returned. Holding key 4 or 7 forces the
	 * score to the top threshold.
	 */
	private static final boolean checkFinish() {
		int thresholdLow = ResourceManager.getCell(293, levelIndex, 7);
		int thresholdMid = ResourceManager.getCell(293, levelIndex, 8);
		int thresholdHigh = ResourceManager.getCell(293, levelIndex, 9);

		int floorFormat = ResourceManager.getCell(53, rankKind, 2);
		int valueFormat = ResourceManager.getCell(53, rankKind, 0);
		int sign = ResourceManager.getCell(53, rankKind, 1);
		int labelText = ResourceManager.getCell(53, rankKind, 3);

		int rank;
		int place;
		switch (rankKind) {
		case 2:
			rank = player.getPendingEvents();
			place = player.getHitPoints();
			break;
		case 3:
		case 4:
			place = rank = player.getCollisionCount();
			break;
		case 5:
			place = rank = leadGap();
			break;
		default:
			place = player.getPendingEvents();
			rank = player.getPendingEvents();
			break;
		}

		if (Engine.keyHeld(4) || Engine.keyHeld(7)) {
			if (Engine.keyHeld(7)) Engine.consumeKey(7);
			place = thresholdHigh;
		}

		int tier = 0;
		int scaled;
		// sign comes from table 53 and flips the comparisons for scores where lower is better:
		// with sign -1 and thresholds 60, 45, 30, a score of 40 passes -40 >= -60 and -40 >= -45
		// but not -40 >= -30, giving tier 2.
		if ((scaled = place * sign) >= thresholdLow * sign) {
			tier = 3;
			if (scaled >= thresholdMid * sign) {
				tier = 2;
				if (scaled >= thresholdHigh * sign) tier = 1;
			}
		}

		String line1 = formatTime(rank, valueFormat);
		ResourceManager.formatTextPair(6, ResourceManager.getText(labelText), line1);

		if (quickRace) return false;
		resultPending = false;

		if (tier == 0) {
			ResourceManager.formatText(5, formatTime(thresholdLow, floorFormat));
			UserInterface.selectItem(5, UserInterface.lookupText(5, 134));
			return false;
		}
		String line2 = ResourceManager.getText(ResourceManager.getCell(51, tier, 0));
		ResourceManager.formatText(7, line2);
		awardItem(levelIndex, tier);
		lastResult = tier;
		if (resultPending = UserInterface.saveRecord(levelIndex, rank, null, sign)) {
			ResourceManager.formatTextPair(18, line2, line1);
		}
		UserInterface.selectItem(5, UserInterface.lookupText(5, 135));
		return true;
	}

	/**
	 * Returns a score from the distance between the karts placed 1st and 2nd, positive when the
	 * player leads: lengthSq divided by 1024, then by 8.
	 */
	private static final int leadGap() {
		Kart lead = null;
		Kart second = null;
		int count = units.length;
		for (int i = 0; i < count; ++i) {
			Kart u;
			if ((u = units[i]).getHitPoints() == 1) lead = u;
			if (u.getHitPoints() == 2) second = u;
		}
		int tilt = Engine.lengthSq(lead.getCenterX() - second.getCenterX(),
				lead.getCenterY() - second.getCenterY()) >> 10;
		if (lead != player) tilt *= -1;
		return tilt >> 3;
	}

	/**
	 * Enables the medal item for the tier only when it beats the stored best, where a lower tier
	 * number is better: items 12, 10 and 8 stand for tiers 1, 2 and 3.
	 */
	private static final void awardItem(int slot, int tier) {
		int prev = bestMedal(slot);
		if (tier != 0 && (tier < prev || prev == 0)) {
			switch (tier) {
			case 1:
				UserInterface.enableItem(12, slot);
				break;
			case 2:
				UserInterface.enableItem(10, slot);
				return;
			case 3:
				UserInterface.enableItem(8, slot);
				return;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the best medal enabled for a level: 1 the highest, 3 the lowest, 0 none.
	 */
	private static int bestMedal(int slot) {
		if (UserInterface.isItemEnabled(12, slot)) return 1;
		if (UserInterface.isItemEnabled(10, slot)) return 2;
		if (UserInterface.isItemEnabled(8, slot)) return 3;
		return 0;
	}

	/**
	 * Collects nine HUD values and converts only the ones that changed into digits, flagging their
	 * redraw bits from column 4 of table 50. Digits are zero-padded to each row's count: with a
	 * cap of 99, div is 10, so 7 becomes 0 and 7.
	 */
	private static final void updateStats(Kart unit) {
		int remaining = unit.getPendingEvents() * 60;
		statBuf[0] = Engine.hoursPart(remaining);
		statBuf[1] = Engine.minutesPart(remaining);
		statBuf[2] = Engine.secondsPart(remaining);
		statBuf[3] = unit.getHitPoints();
		statBuf[4] = units.length;
		statBuf[8] = unit.getBoostCharges();
		if (gameMode == 0) {
			statBuf[5] = ResourceManager.getCell(293, levelIndex, 5);
			// In game mode 0 the count shown is the lap in progress (completed + 1) while racing,
			// and the final count once the kart is stopped.
			if (!unit.isPaused()) statBuf[6] = unit.getCheckpointIndex() + 1;
			else statBuf[6] = unit.getCheckpointIndex();
		} else {
			statBuf[5] = ResourceManager.getHeight(pathId);
			statBuf[6] = unit.getTargetIndex();
		}
		// The dial value uses the same cap as drawNeedle; any exception here leaves statBuf[7] at
		// its previous value.
		try {
			int speed = unit.getSpeed();
			int width = ResourceManager.getWidth(104);
			int shadeCap = Math.min(speed >> 5, 3072);
			int limit2 = (width >> 1) + width / 9;
			if (shadeCap > limit2) shadeCap = limit2;
			statBuf[7] = shadeCap;
		}
		catch (Exception ignored) {}
		int digitPos = 0;
		for (int i = 0; i < 9; i++) {
			int digitCount = ResourceManager.getCell(50, i, 6);
			int v;
			if ((v = statBuf[i]) != statCache[i]) {
				statCache[i] = v;
				flagRedraw(ResourceManager.getCell(50, i, 4));
				if (i != 8) {
					int max = ResourceManager.getCell(50, i, 7);
					int cur = v < max ? v : max;
					int div = (max + 1) / 10;
					int pos = digitPos;
					for (int d = 0; d < digitCount; d++) {
						int digit = cur / div;
						cur -= digit * div;
						div /= 10;
						digitTable[pos++] = digit;
					}
				}
			}
			// Every row advances the digit position by its count even when unchanged, so each
			// value keeps fixed slots in digitTable.
			digitPos += digitCount;
		}
	}

	/**
	 * Must run once before reloadLevel, which needs the terrain, the pools, the karts and the
	 * models built here.
	 */
	public static final void initialize() {
		initWorld();
	}

	/**
	 * Builds the parts that outlive a level: scroller layers, effect pools, four karts, a preview
	 * kart, the model tables of table 101, a palette, the kart point buffers, the scratch buffer
	 * and the unlock mask. System.gc and Thread.yield between the large allocations give the
	 * runtime a chance to reclaim memory.
	 */
	private static void initWorld() {
		prepare();
		System.gc();
		Thread.yield();
		terrain = new TerrainRenderer();
		map.setLayer(0, terrain);
		spriteLayer = new SpriteLayer();
		map.setLayer(1, spriteLayer);
		cells = new int[512][9];
		particles = new int[128][9];
		tileIndex = new short[5][512];
		tileCount = new short[5];
		rowBounds = new int[3][4][5];

		// Integer division: a sprite with more than 20 frames (10 for scaleC) would give a divisor
		// of 0.
		scaleA = 20 / Engine.extentOf(13);
		scaleB = 20 / Engine.extentOf(12);
		scaleC = 10 / Engine.extentOf(11);

		spawnUnits = new Kart[4];
		for (int i = 0; i < 4; i++) {
			spawnUnits[i] = new Kart();
			spawnUnits[i].setSkinId(i);
			spawnUnits[i].setDifficulty(0);
		}

		System.gc();
		Thread.yield();
		previewKart = new Kart();
		previewKart.airborne = true;

		int count;
		int vertRes;
		int faceRes;
		int normRes;
		int colorRes;
		int shadeRes;
		int texRes;

		modelVerts = new int[count = ResourceManager.getHeight(101)][];
		modelNormals = new int[count][];
		modelFaces = new int[count][];
		modelColors = new int[count][];
		modelColorIdx = new int[count];
		modelVertCount = new int[count];
		modelSpan = new int[count];
		modelTexture = new int[count];
		modelTex = new int[count][];
		for (int i = 0; i < count; i++) {
			vertRes = ResourceManager.getCell(101, i, 0);
			faceRes = ResourceManager.getCell(101, i, 2);
			normRes = ResourceManager.getCell(101, i, 1);
			colorRes = ResourceManager.getCell(101, i, 3);
			shadeRes = ResourceManager.getCell(101, i, 5);
			texRes = ResourceManager.getCell(101, i, 6);
			modelVertCount[i] = ResourceManager.getHeight(vertRes);
			modelVerts[i] = ResourceManager.getInts(vertRes);
			// Models 0, 3 and 4 are lowered by 2048 in z once, at load.
			if (i == 0 || i == 3 || i == 4) {
				int[] vv = modelVerts[i];
				for (int k = 0; k < vv.length; k += 3) {
					vv[k + 2] -= 2048;
				}
			}
			if (faceRes >= 0) modelFaces[i] = ResourceManager.getInts(faceRes);
			if (normRes >= 0) {
				modelSpan[i] = ResourceManager.getHeight(normRes);
				modelNormals[i] = ResourceManager.getInts(normRes);
			}
			modelColorIdx[i] = ResourceManager.getCell(101, i, 4);
			if (colorRes >= 0) modelColors[i] = ResourceManager.getInts(colorRes);
			if (texRes >= 0) modelTex[i] = ResourceManager.getInts(texRes);
			if (shadeRes >= 0) modelTexture[i] = shadeRes;
			stride = ResourceManager.getWidth(vertRes);
		}

		int[] palette;
		int paletteLength = (palette = ResourceManager.getPalette(66)) .length;
		// Keeps only the low byte of each palette entry, moved into the top byte: 0x000080 becomes
		// 0x80000000.
		for (int i = 0; i < paletteLength; ++i) palette[i] = (palette[i] & 0xff) << 24;

		int[] pairs;
		int half;
		// Table 65 holds interleaved x, y pairs, split here into the two arrays Kart reads.
		int[] xs = new int[half = (pairs = ResourceManager.getInts(65)).length >> 1];
		int[] ys = new int[half];
		for (int i = 0; i < half; i++) {
			xs[i] = pairs[i << 1];
			ys[i] = pairs[(i << 1) + 1];
		}
		Kart.setXBuffer(xs);
		Kart.setYBuffer(ys);

		zBuffer = new int[0x1000];
		initUnlocks();
	}

	/**
	 * The map viewport and the half sizes leave out the bottom bar, so the camera centres on the
	 * playfield only.
	 */
	private static void layoutView() {
		int viewH = Engine.screenHeight() - Engine.imageHeight(29);
		if (map != null) map.configure(0, 0, Engine.screenWidth(), viewH);
		halfW = Engine.screenWidth() >> 1;
		halfH = viewH >> 1;
	}

	/**
	 * Loads level nextLevel: reads its table rows, rebuilds the terrain and object indexes and the
	 * path lengths, picks the weather, then calls resetLevel. Must run after initWorld.
	 */
	public static final void reloadLevel(boolean withHint) {
		if (withHint) UserInterface.showWait(106);
		if (ResourceManager.isLoaded(-1)) ResourceManager.unloadResource(-1);
		if (ResourceManager.isLoaded(-1)) ResourceManager.unloadResource(-1);
		if (ResourceManager.isLoaded(-1)) ResourceManager.unloadResource(-1);
		if (ResourceManager.isLoaded(-1)) ResourceManager.unloadResource(-1);
		// Effect images are dropped here and preloaded again below only when the new level picks
		// particle weather.
		if (ResourceManager.isLoaded(46)) ResourceManager.unloadResource(46);
		if (ResourceManager.isLoaded(47)) ResourceManager.unloadResource(47);
		if (ResourceManager.isLoaded(48)) ResourceManager.unloadResource(48);
		if (ResourceManager.isLoaded(49)) ResourceManager.unloadResource(49);
		System.gc();
		Thread.yield();

		levelIndex = nextLevel;
		levelRow = ResourceManager.getCell(293, levelIndex, 0);
		gameMode = ResourceManager.getCell(293, levelIndex, 1);
		speedFactor = ResourceManager.getCell(293, levelIndex, 6);

		themeRow = ResourceManager.getCell(290, levelRow, 0);
		int heightmapRes = ResourceManager.getCell(290, levelRow, 1);
		int tileMapRes = ResourceManager.getCell(290, levelRow, 3);
		int objRes = ResourceManager.getCell(290, levelRow, 5);
		startSet = ResourceManager.getCell(290, levelRow, 4);
		trackRow = ResourceManager.getCell(290, levelRow, 6);
		pathId = ResourceManager.getCell(290, levelRow, 7);

		rankKind = ResourceManager.getCell(54, gameMode, 2);
		timerKind = ResourceManager.getCell(54, gameMode, 7);
		timerPeriod = ResourceManager.getCell(54, gameMode, 8);
		roundMode = ResourceManager.getCell(54, gameMode, 4);
		unitRule = ResourceManager.getCell(54, gameMode, 5);
		unitAlt = ResourceManager.getCell(54, gameMode, 6);

		int tileColorsRes = ResourceManager.getCell(289, themeRow, 0);
		int objectKindsRes = ResourceManager.getCell(289, themeRow, 1);

		themeSecondary = ResourceManager.getCell(289, themeRow, 4);
		themePrimary = ResourceManager.getCell(289, themeRow, 3);

		// The heightmap must be loaded before the object indexes and collectGates, which all
		// sample terrain height.
		terrain.releaseBuffers();
		terrain.loadHeightmap(heightmapRes);
		ResourceManager.unloadResource(heightmapRes);
		terrain.loadTiles(tileMapRes, tileColorsRes);
		terrain.computeBounds();

		// (pixel width - 32) << 10; with 512 pixels the right limit is 480 pixels.
		int tw = terrain.getPixelWidth() - 32 << 10;
		ResourceManager.setRect(camBounds, 0, terrain.maxX, tw, terrain.maxY);
		ResourceManager.setRect(bounds, 0, terrain.anchorX, tw >> 10, terrain.anchorY - terrain.anchorX);

		// Opponent traffic needs both a track row and a nonzero column 9 in the mode row.
		hasTraffic = trackRow > 0 && ResourceManager.getCell(54, gameMode, 9) != 0;

		objectRecords = null;
		System.gc();
		Thread.yield();

		objectRecords = ResourceManager.getShorts(objRes);
		objectKinds = ResourceManager.getShorts(objectKindsRes);

		// The column index, the cell index and the gates are rebuilt from the new objectRecords,
		// so they must come after it is loaded.
		buildColumnIndex();
		buildCellIndex();
		collectGates();

		camBounds[0] += 20000;
		camBounds[2] -= 20000;
		camBounds[1] += 40000;
		camBounds[3] -= 40000;

		// Leg 0 runs from start position 0 to path point 0, and each later leg from point i - 1 to
		// point i; the values add squared lengths, and the extra last entry repeats the total.
		pathLengths = null;
		if (needsPathLengths()) {
			int count;
			pathLengths = new int[(count = ResourceManager.getHeight(pathId)) + 1];
			int acc = 0;
			for (int i = 0; i < count; i++) {
				int px, py;
				if (i == 0) {
					px = ResourceManager.getCell(startSet, 0, 0);
					py = ResourceManager.getCell(startSet, 0, 1);
				} else {
					px = ResourceManager.getCell(pathId, i - 1, 0);
					py = ResourceManager.getCell(pathId, i - 1, 1);
				}
				acc += Engine.lengthSq(ResourceManager.getCell(pathId, i, 0) - px,
						ResourceManager.getCell(pathId, i, 1) - py);
				pathLengths[i] = acc;
			}
			pathLengths[count] = acc;
		}

		raining = false;
		int rainChance = ResourceManager.getCell(293, levelIndex, 12);
		// Each weather with a nonzero threshold draws a random score; only the highest wins,
		// so at most one flag is set, and none when every threshold is 0. On a tie the earliest
		// index wins.
		weatherScores[0] = rainChance > 0 ? Engine.randomRange(rainChance, 100) : -1;
		snowing = false;
		int snowChance = ResourceManager.getCell(293, levelIndex, 13);
		weatherScores[1] = snowChance > 0 ? Engine.randomRange(snowChance, 100) : -1;
		particleWeather = false;
		int particleChance = ResourceManager.getCell(293, levelIndex, 14);
		weatherScores[2] = particleChance > 0 ? Engine.randomRange(particleChance, 100) : -1;
		int best = -1;
		int bestVal = -1;
		for (int i = 0; i < weatherScores.length; i++) {
			if (bestVal < weatherScores[i]) {
				bestVal = weatherScores[i];
				best = i;
			}
		}
		if (best != -1) {
			if (best == 0) raining = true;
			if (best == 1) snowing = true;
			if (best == 2) particleWeather = true;
		}
		if (particleWeather) {
			ResourceManager.preloadResource(46);
			ResourceManager.preloadResource(47);
			ResourceManager.preloadResource(48);
			ResourceManager.preloadResource(49);
		}
		trailColor = ResourceManager.getCell(289, themeRow, 5);
		resetLevel(false);
		if (withHint) UserInterface.flush();
	}

	/**
	 * True only for a unit that ran off the end of the path on a level with gates.
	 */
	private static final boolean isAwaiting(int i) {
		if (hasTargets && needsRespawn[i]) return true;
		else return false;
	}

	/**
	 * Object kinds treated as gate ends: 7 and 6 for themes 0..2; other themes return -1.
	 */
	private static final int kindA(int kind) {
		int result = -1;
		switch (kind) {
		case 0:
		case 1:
		case 2:
			result = 7;
			break;
		default:
			break;
		}
		return result;
	}

	private static final int kindB(int kind) {
		int result = -1;
		switch (kind) {
		case 0:
		case 1:
		case 2:
			result = 6;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Records the positions of the gate objects. With two or more matches wheelPos would overflow,
	 * and crossedGate reads entries 0 and 1 as the two gate ends.
	 */
	private static final void collectGates() {
		hasTargets = false;
		int count = objectRecords.length / 3;
		int found = 0;
		for (int i = 0; i < count; i++) {
			int ri = i * 3;
			short kind;
			// Each matching record fills the next wheelPos slot, with z from the terrain height
			// under it.
			if ((kind = objectRecords[ri + 0]) == kindA(themeRow) || kind == kindB(themeRow)) {
				short sx = objectRecords[ri + 1];
				short sy = objectRecords[ri + 2];
				int height = heightAt(sx, sy);
				wheelPos[found].x = sx;
				wheelPos[found].y = sy;
				wheelPos[found].z = height;
				found++;
				hasTargets = true;
			}
		}
	}

	// True once the unit, or a point just around it, lies on the other side of the gate line.
	private static final boolean crossedGate(Kart unit) {
		// Compares in screen space (y / 2 - z, in pixels) so the unit and the gate ends use the
		// same projection.
		Vec3 pos = Vec3.TMP_A;
		pos.x = unit.getCenterX() >> 10;
		pos.y = (unit.getCenterY() >> 1) - unit.getCenterZ() >> 10;
		Vec3 gateA = Vec3.TMP_B;
		gateA.x = wheelPos[0].x;
		gateA.y = (wheelPos[0].y >> 1) - wheelPos[0].z;
		Vec3 gateB = Vec3.TMP_C;
		gateB.x = wheelPos[1].x;
		gateB.y = (wheelPos[1].y >> 1) - wheelPos[1].z;
		Vec3 probe = Vec3.TMP_D;
		int length = probeOffsets.length;
		for (int i = 0; i < length; i++) {
			probe.x = pos.x + probeOffsets[i];
			for (int j = 0; j < length; j++) {
				probe.y = pos.y + probeOffsets[j];
				// A crossing counts when the probe or the unit is within the gate's box and the
				// two lie on opposite sides of the gate line.
				if (nearSegment(probe, gateA, gateB) || nearSegment(pos, gateA, gateB)) {
					int probeSide = turnDirection(gateA, gateB, probe);
					if (turnDirection(gateA, gateB, pos) != probeSide) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the side of second relative to the line from origin to first: 1 or -1 by the sign of
	 * the cross product. When collinear, it returns 1 when second is further along the same
	 * direction, 0 when it is not further, and -1 when it points the other way; for origin (0,0),
	 * first (10,0) and second (20,0) it gives 1.
	 */
	private static final int turnDirection(Vec3 origin, Vec3 first, Vec3 second) {
		int ax = first.x - origin.x;
		int ay = first.y - origin.y;
		int bx = second.x - origin.x;
		int by = second.y - origin.y;
		int crossA = ax * by;
		int crossB = ay * bx;
		if (crossA > crossB) return 1;
		if (crossA < crossB) return -1;
		if (ax * bx >= 0 && ay * by >= 0) {
			if (ax * ax + ay * ay < bx * bx + by * by) return 1;
			return 0;
		}
		return -1;
	}

	/**
	 * Bounding-box test around the gate. An axis thinner than 25 pixels is widened by 12 on each
	 * side, so a vertical gate spanning x 100..104 accepts x 88..116.
	 */
	private static final boolean nearSegment(Vec3 point, Vec3 start, Vec3 end) {
		int minX = start.x <= end.x ? start.x : end.x;
		int maxX = end.x >= start.x ? end.x : start.x;
		int minY = start.y <= end.y ? start.y : end.y;
		int maxY = end.y >= start.y ? end.y : start.y;
		if (maxX - minX < 25) {
			minX -= 12;
			maxX += 12;
		}
		if (maxY - minY < 25) {
			minY -= 12;
			maxY += 12;
		}
		if (point.x >= minX && point.x <= maxX && point.y >= minY && point.y <= maxY) return true;
		return false;
	}

	/**
	 * Starts a banner of 60 frames that eases in from two font heights above the top toward a
	 * quarter of the playfield height.
	 */
	private static final void startBanner(int image, int textId) {
		bannerText = textId;
		bannerTimer = 30;
		bannerY = halfH - (halfH >> 1);
		bannerTimer <<= 1;
		bannerFrom = -BitmapFont.getFontHeight(Engine.uiFont) << 1;
	}

	/**
	 * Restarts the current level with the loaded terrain: it resets the timers and flags, picks up
	 * to four karts from the level's kart bits, places them at the start points, snaps the camera
	 * and clears the effect pools. It must follow reloadLevel, which sets levelIndex, startSet and
	 * the rule fields.
	 */
	public static final void resetLevel(boolean withHint) {
		if (withHint) UserInterface.showWait(106);
		introTimer = 60;
		defeatTimer = -1;
		paused = true;
		bannerTimer = -1;
		waveCount = 0;
		timerCounter = 0;
		lastResult = 0;
		pendingHint = -1;
		tapPending = false;
		awaiting = false;

		int unitsRes = ResourceManager.getCell(293, levelIndex, 2);
		ResourceManager.getCell(293, levelIndex, 3);
		int unitCount;
		// The unit count is the number of set kart bits, at most 4 and at least 1: 0b10110 gives 3
		// units.
		if ((unitCount = Math.min(4, Engine.bitCount(unitsRes))) == 0) unitCount = 1;

		units = new Kart[unitCount];
		sortKeys = new int[unitCount];
		order = new int[unitCount];
		needsRespawn = new boolean[unitCount];

		for (int i = 0; i < 4; i++) {
			lastStepFrame[i] = 0;
			for (int j = 0; j < 4; j++) pairTimes[i][j] = 0;
		}
		for (int i = 0; i < 4; i++) lastHitTimes[i] = 0;

		player = spawnUnits[0];
		player.setKart(chosenKart);
		units[0] = player;
		autoThrottle = true;

		int mask = 0;
		for (int i = 1; i < unitCount; i++) {
			Kart other = spawnUnits[i];
			units[i] = other;
			order[i] = i;

			// mask moves past the last kart used, so each opponent takes the next set bit above it
			// among bits 0..4, skipping the player's kart.
			for (int b = mask; b < 5; b++) {
				if (b != chosenKart && (unitsRes & 1 << b) != 0) {
					other.setKart(b);
					mask = b + 1;
					break;
				}
			}
		}

		for (int i = 0; i < unitCount; i++) {
			Kart u = units[i];
			int sx = ResourceManager.getCell(startSet, i, 0) << 10;
			int sy = ResourceManager.getCell(startSet, i, 1) << 10;

			u.setAnchorX(sx);
			u.setAnchorY(sy);
			// Positions are the start points in fixed point; hitPoints seeds the places 1..n in
			// unit order before sortUnits re-ranks them.
			u.moveCamera(0, 1024, 0);
			u.reset();
			u.setHitPoints(i + 1);
			u.init();
			u.setDifficulty(0);
		}

		// instant false snaps the camera, so the first frame shows no easing.
		focusOn(player, false);
		map.invalidate();
		tickCount = 0;
		ready = false;
		applyBonus();
		sortUnits();
		initMinimapPath();
		prevCamX = camX;
		prevCamY = camY;
		loadObjects();

		// -1 in the cache marks every HUD value as changed, and 65535 forces the bottom bar
		// repaint on the first frame.
		for (int i = 0; i < statCache.length; i++) statCache[i] = -1;
		flagRedraw(65535);

		// Filling the pools with -1 makes every cell's kind -1, which buildTileIndex lists in no
		// layer, and its life -1, which drawLayer skips.
		for (int i = 0; i < 512; i++)
			for (int j = 0; j < 9; j++) cells[i][j] = -1;
		for (int i = 0; i < 128; i++)
			for (int j = 0; j < 9; j++) particles[i][j] = -1;
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 512; j++) tileIndex[i][j] = -1;
		for (int i = 0; i < 5; i++) tileCount[i] = -1;
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++)
				for (int k = 0; k < 5; k++) rowBounds[i][j][k] = -1;

		if (particleWeather) buildEffects();
		if (withHint) UserInterface.flush();
	}

	/**
	 * Hands the level's objects and the theme's kinds to SpriteManager. Any skin entry in table
	 * 158 that an object's kind refers to and still flags 1 in entry 5 is reset once through
	 * Engine.resetSkin and then has its flag cleared.
	 */
	private static final void loadObjects() {
		SpriteManager.release();
		short[] objects = null;
		short[] kinds = null;
		int objectsRes;
		if ((objectsRes = ResourceManager.getCell(290, levelRow, 9)) != -1) objects = ResourceManager.getShorts(objectsRes);
		int kindsRes;
		if ((kindsRes = ResourceManager.getCell(289, themeRow, 2)) != -1) kinds = ResourceManager.getShorts(kindsRes);

		int count = objects.length / 3;
		short[] table = ResourceManager.getShorts(158);
		for (int i = 0; i < count; i++) {
			short kind;
			if ((kind = kinds[objects[i * 3 + 0] * 7 + 1]) != -1) {
				int ti = kind * 6;
				short flag = table[ti + 5];
				short val = table[ti + 0];
				if (flag == 1) {
					Engine.resetSkin(table, ti, val);
					table[ti + 5] = 0;
				}
			}
		}
		SpriteManager.initObjects(objects, kinds);
		SpriteManager.setLimits(terrain.getPixelWidth(), terrain.getPixelHeight());
		System.gc();
		Thread.yield();
	}

	/**
	 * Two passes over the objects: the first counts how many grid cells each sprite rectangle
	 * touches, and the second fills arrays of exactly that size with object ids. Rectangles run
	 * from the projected foot (y / 2 - ground) up by the sprite height, centred on x.
	 */
	private static final void buildCellIndex() {
		int pw = terrain.getPixelWidth();
		int ph = terrain.getPixelHeight();
		cellsX = pw >> 7;
		cellsY = ph >> 8;
		cellRowShift = Engine.shiftOf(cellsX);

		int total;
		short[] counts = new short[total = cellsX * cellsY];
		int objCount;
		objectFootY = new short[objCount = objectRecords.length / 3];

		for (int i = 0; i < objCount; i++) {
			int ri = i * 3;
			short kind = objectRecords[ri + 0];
			short kindId;
			if ((kindId = objectKinds[kind * 4 + 0]) >= 0) {
				short sx = objectRecords[ri + 1];
				short sy = objectRecords[ri + 2];
				int w = ResourceManager.getWidth(kindId);
				int hgt = ResourceManager.getHeight(kindId);
				int ground = heightAt(sx, sy);
				int ix = sx;
				int half = (sy >> 1) - ground;
				int left;
				int right = (left = ix - (w >> 1)) + w;
				// gatherCells gives only the corner cells of the rectangle, so an object lands in
				// one, two or four cells.
				int count = gatherCells(tmpCells, left, half - hgt, right, half, cellsX - 1, cellsY - 1, 7, cellRowShift);
				for (int k = 0; k < count; k++) counts[tmpCells[k]]++;
			}
		}

		cellSlots = new short[total][];
		for (int i = 0; i < total; i++) {
			short c = counts[i];
			counts[i] = 0;
			if (c > 0) cellSlots[i] = new short[c];
		}

		for (int i = 0; i < objCount; i++) {
			int ri = i * 3;
			short kind = objectRecords[ri + 0];
			short kindId;
			if ((kindId = objectKinds[kind * 4 + 0]) >= 0) {
				short sx = objectRecords[ri + 1];
				short sy = objectRecords[ri + 2];
				int w = ResourceManager.getWidth(kindId);
				int hgt = ResourceManager.getHeight(kindId);
				int ground = heightAt(sx, sy);
				int ix = sx;
				int half = (sy >> 1) - ground;
				int left;
				int right = (left = ix - (w >> 1)) + w;
				int top = half;
				int bottom = half - hgt;
				// objectFootY keeps the projected ground Y of the sprite's foot, which scanRegion uses
				// as the bottom edge.
				objectFootY[i] = (short) half;
				int count = gatherCells(tmpCells, left, bottom, right, top, cellsX - 1, cellsY - 1, 7, cellRowShift);
				for (int k = 0; k < count; k++) {
					int cell = tmpCells[k];
					cellSlots[cell][counts[cell]++] = (short) i;
				}
			}
		}
	}

	/**
	 * Converts a pixel rectangle to cells of 1 << shift pixels, clamped to the grid, and writes
	 * its corner cells without repeats: 1, 2 or 4 indices. For x 100..200 and y 50..60 with shift
	 * 7 it writes cells 0 and 1.
	 */
	private static final int gatherCells(int[] out, int x0, int y0, int x1, int y1, int maxX, int maxY, int shift, int rowShift) {
		int cx0 = x0 >> shift;
		int cx1 = x1 >> shift;
		int cy0 = y0 >> shift;
		int cy1 = y1 >> shift;
		if (cx0 < 0) cx0 = 0;
		if (cx0 > maxX) cx0 = maxX;
		if (cx1 < 0) cx1 = 0;
		if (cx1 > maxX) cx1 = maxX;
		if (cy0 < 0) cy0 = 0;
		if (cy0 > maxY) cy0 = maxY;
		if (cy1 < 0) cy1 = 0;
		if (cy1 > maxY) cy1 = maxY;
		int n = 0;
		out[n++] = cx0 + (cy0 << rowShift);
		if (cx0 == cx1) {
			if (cy0 != cy1) out[n++] = cx0 + (cy1 << rowShift);
		} else {
			out[n++] = cx1 + (cy0 << rowShift);
			if (cy0 != cy1) {
				out[n++] = cx0 + (cy1 << rowShift);
				out[n++] = cx1 + (cy1 << rowShift);
			}
		}
		return n;
	}

	/**
	 * Same two-pass build as buildCellIndex, for the contact grid: each object with a sprite and a
	 * nonzero entry 1 of its kind is registered by a 32-pixel square around (x, y - 24); per-cell
	 * counts are held in bytes.
	 */
	private static final void buildColumnIndex() {
		int pw = terrain.getPixelWidth();
		int ph = terrain.getPixelHeight();
		int cw = pw >> 7;
		int ch = ph >> 7;
		columnShift = Engine.shiftOf(cw);

		int total;
		byte[] counts = new byte[total = cw * ch];

		int objCount = objectRecords.length / 3;
		for (int i = 0; i < objCount; i++) {
			int ri = i * 3;
			short kind = objectRecords[ri + 0];
			short kindId;
			short kindW;
			if ((kindId = objectKinds[kind * 4 + 0]) >= 0 && (kindW = objectKinds[kind * 4 + 1]) != 0) {
				short sx = objectRecords[ri + 1];
				int sy = objectRecords[ri + 2];
				sy -= 24;
				int count = gatherRange(tmpCells, sx, sy, cw - 1, ch - 1, 7, 32, columnShift);
				for (int k = 0; k < count; k++) counts[tmpCells[k]]++;
			}
		}

		columnSlots = new short[total][];
		for (int i = 0; i < total; i++) {
			byte c = counts[i];
			counts[i] = 0;
			if (c > 0) columnSlots[i] = new short[c];
		}

		for (int i = 0; i < objCount; i++) {
			int ri = i * 3;
			short kind = objectRecords[ri + 0];
			short kindId;
			short kindW;
			if ((kindId = objectKinds[kind * 4 + 0]) >= 0 && (kindW = objectKinds[kind * 4 + 1]) != 0) {
				short sx = objectRecords[ri + 1];
				int sy = objectRecords[ri + 2];
				sy -= 24;

				int count = gatherRange(tmpCells, sx, sy, cw - 1, ch - 1, 7, 32, columnShift);
				for (int k = 0; k < count; k++) {
					int cell = tmpCells[k];
					columnSlots[cell][counts[cell]++] = (short) i;
				}
			}
		}
	}

	/**
	 * Like gatherCells, but for a square of half-size radius around a centre: cx 130 with radius
	 * 32 and shift 7 spans cells 0 and 1.
	 */
	private static final int gatherRange(int[] out, int cx, int cy, int maxX, int maxY, int radiusShift, int radius, int rowShift) {
		int x0 = cx - radius >> radiusShift;
		int x1 = cx + radius >> radiusShift;
		int y0 = cy - radius >> radiusShift;
		int y1 = cy + radius >> radiusShift;
		if (x0 < 0) x0 = 0;
		if (x0 > maxX) x0 = maxX;
		if (x1 < 0) x1 = 0;
		if (x1 > maxX) x1 = maxX;
		if (y0 < 0) y0 = 0;
		if (y0 > maxY) y0 = maxY;
		if (y1 < 0) y1 = 0;
		if (y1 > maxY) y1 = maxY;
		int n = 0;
		out[n++] = x0 + (y0 << rowShift);
		if (x0 == x1) {
			if (y0 != y1) out[n++] = x0 + (y1 << rowShift);
		} else {
			out[n++] = x1 + (y0 << rowShift);
			if (y0 != y1) {
				out[n++] = x0 + (y1 << rowShift);
				out[n++] = x1 + (y1 << rowShift);
			}
		}
		return n;
	}

	/**
	 * Sets every redraw bit, so the next frame repaints the bottom bar and the digits.
	 */
	public static final void refreshHud(boolean withHint) {
		flagRedraw(65535);
	}

	/**
	 * Sets states 14 and 17 to their starting values and makes kart 0 the chosen kart.
	 */
	public static final void resetProgress() {
		UserInterface.setStateOf(14, 7);
		UserInterface.setStateOf(17, 1);
		chosenKart = 0;
	}

	/**
	 * Dispatches menu commands. Most cases return after their own action. Commands 10 and 11 fall
	 * through to the kart step at the end: the kart menu opens when more than one kart is unlocked
	 * (or key 2 is held); otherwise kart 0 is chosen and screen 9 shown.
	 */
	public static final void handleCommand(int command, int argument) {
		switch (command) {
		case 49: {
			boolean playable = checkFinish();
			if (quickRace) { quickRace = false; UserInterface.sendCommand(6, 14); return; }
			if (playable) { UserInterface.sendCommand(7, 13); return; }
			UserInterface.sendCommand(7, 12);
			return;
		}
		case 10:
			break;
		case 11:
			if (nextLevel != levelIndex) selectLevel(levelIndex);
			break;
		case 47:
			selectLevel(argument);
			UserInterface.setParent(12, UserInterface.currentMenu());
			UserInterface.sendCommand(6, 8);
			return;
		case 15:
			handleCommand(47, levelIndex + 1);
			return;
		case 46:
			quickRace = false;
			labelLevelList(argument);
			UserInterface.sendCommand(6, argument);
			return;
		case 12:
			chosenKart = argument;
			UserInterface.showScreen(9);
			return;
		// After a result, one reward is granted per pass: the two level rewards first, then a
		// pending record message. Then, if every level has a medal and state 18 is still 0, the
		// completion message is shown once.
		case 13: {
			if (grantReward(ResourceManager.getCell(293, levelIndex, 10))) return;
			if (grantReward(ResourceManager.getCell(293, levelIndex, 11))) return;
			if (resultPending) {
				resultPending = false;
				UserInterface.sendCommand(6, 16);
				UserInterface.refresh();
				return;
			}
			if (UserInterface.stateOf(18) == 0) {
				int count = ResourceManager.getHeight(293);
				int done = 0;
				for (int i = 0; i < count; i++) {
					int level;
					if ((level = bestMedal(i)) > 0 && level < 4) done++;
				}
				if (done == count) {
					UserInterface.setStateOf(18, 1);
					ResourceManager.setText(164, ResourceManager.getText(151));
					UserInterface.sendCommand(6, 15);
					return;
				}
			}
			UserInterface.closeMenus();
			if (bestMedal(levelIndex) != 0) UserInterface.sendCommand(7, 5);
			return;
		}
		// A quick race picks a random unlocked level and always the base kart.
		case 52:
			quickRace = true;
			selectLevel(pickBonus());
			chosenKart = getBase();
			UserInterface.showScreen(9);
			return;
		case 53: {
			int menuId;
			int count = UserInterface.countItems(menuId = bestCount(levelIndex));
			for (int i = 0; i < count; i++) {
				if (UserInterface.itemArgument(menuId, i) == levelIndex) {
					UserInterface.selectItem(menuId, i);
					break;
				}
			}
			labelLevelList(menuId);
			UserInterface.sendCommand(7, menuId);
			return;
		}
		default:
			return;
		}
		if (canUse(12, -1)) {
			UserInterface.sendCommand(6, 6);
			return;
		}
		chosenKart = 0;
		UserInterface.showScreen(9);
	}

	/**
	 * In menu 6 the usable kart items get their names from table 292 and the current kart is
	 * selected again; locked ones show text 116. Menus 6 and 15 (with a reward kart pending)
	 * reserve rows for the kart preview.
	 */
	public static final void onMenuEvent(int menu, int item) {
		int saved;
		if (menu == 6) {
			saved = chosenKart;
			int count = UserInterface.countItems(menu);
			for (int i = 0; i < count; i++) {
				int id;
				if ((id = UserInterface.itemArgument(menu, i)) != -1) {
					if (UserInterface.isUsable(menu, i)) {
						UserInterface.setItemText(menu, i, ResourceManager.getCell(292, id, 0));
						if (id == saved) UserInterface.selectItem(menu, i);
					} else {
						UserInterface.setItemText(menu, i, 116);
					}
				}
			}
		}
		if (menu == 6 || menu == 15 && pendingHint >= 0) UserInterface.reserveRows(60);
		if (menu == 5 && item == 8 && nextLevel != levelIndex) {
			selectLevel(levelIndex);
			UserInterface.resetParent(menu);
		}
	}

	/**
	 * Labels each common-text item with its level's mode name; the last item is skipped.
	 */
	private static final void labelLevelList(int menuId) {
		int count = UserInterface.countItems(menuId) - 1;
		for (int i = 0; i < count; i++) {
			int itemText;
			if (ResourceManager.isCommonText(itemText = UserInterface.itemText(menuId, i))) {
				applyLevelLabel(itemText, UserInterface.itemArgument(menuId, i));
			}
		}
	}

	/**
	 * Returns the first of menus 2, 3 and 4 whose items list the given level, or 1 when none does.
	 */
	private static final int bestCount(int kind) {
		if (hasItem(kind, 2)) return 2;
		if (hasItem(kind, 3)) return 3;
		if (hasItem(kind, 4)) return 4;
		return 1;
	}

	/**
	 * Scans every item but the last for the argument.
	 */
	private static final boolean hasItem(int value, int menu) {
		int count = UserInterface.countItems(menu);
		for (int i = 0; i < count - 1; i++) {
			if (UserInterface.itemArgument(menu, i) == value) return true;
		}
		return false;
	}

	/**
	 * Id 0 means no reward; each reward is granted only once, tracked through item 16.
	 */
	private static final boolean grantReward(int id) {
		if (id == 0 || UserInterface.isItemEnabled(16, id)) return false;
		UserInterface.enableItem(16, id);
		applyReward(id);
		UserInterface.sendCommand(6, 15);
		return true;
	}

	private static final void applyLevelLabel(int id, int level) {
		ResourceManager.formatText(id, ResourceManager.getText(ResourceManager.getCell(54, ResourceManager.getCell(293, level, 1), 0)));
	}

	/**
	 * Reward kind 1 unlocks a level item and kind 2 a kart, which becomes pendingHint for the
	 * preview; the reward's text is then copied into text 164.
	 */
	private static final void applyReward(int id) {
		int kind = ResourceManager.getCell(294, id, 1);
		int value = ResourceManager.getCell(294, id, 0);
		int target = ResourceManager.getCell(52, kind, 0);
		switch (kind) {
		case 1:
			UserInterface.enableItem(14, ResourceManager.getCell(294, id, 2));
			break;
		case 2:
			pendingHint = ResourceManager.getCell(294, id, 2);
			UserInterface.enableItem(17, pendingHint);
			break;
		default:
			break;
		}
		if (ResourceManager.isCommonText(target)) ResourceManager.formatText(target, ResourceManager.getText(value));
		ResourceManager.setText(164, ResourceManager.getText(target));
	}

	/**
	 * Records the chosen level and formats its info texts: the three tier thresholds, the reward
	 * line from the first reward that has one, and the best medal with the stored record, or
	 * placeholder texts when no medal is held yet.
	 */
	private static final void selectLevel(int level) {
		nextLevel = level;
		int mode = ResourceManager.getCell(293, level, 1);
		int tier1 = ResourceManager.getCell(293, level, 7);
		int tier2 = ResourceManager.getCell(293, level, 8);
		int tier3 = ResourceManager.getCell(293, level, 9);
		int rewardA = ResourceManager.getCell(293, level, 10);
		int rewardB = ResourceManager.getCell(293, level, 11);
		int rankRow = ResourceManager.getCell(54, mode, 2);

		int bestFormat = ResourceManager.getCell(53, rankRow, 0);
		int tierFormat = ResourceManager.getCell(53, rankRow, 2);
		String[] texts;
		(texts = new String[3]) [0] = formatTime(tier1, tierFormat);
		texts[1] = formatTime(tier2, tierFormat);
		texts[2] = formatTime(tier3, tierFormat);
		ResourceManager.formatTextArray(4, texts);

		int rowId;
		if ((rowId = ResourceManager.getCell(52, ResourceManager.getCell(294, rewardA, 1), 1)) == -1) rowId = ResourceManager.getCell(52, ResourceManager.getCell(294, rewardB, 1), 1);
		ResourceManager.setText(163, rowId != -1 ? ResourceManager.getText(rowId) : "");

		if (canUse(9, level)) {
			int bestValue = UserInterface.recordOf(level);
			ResourceManager.formatTextPair(18, ResourceManager.getText(ResourceManager.getCell(51, bestMedal(level), 0)), formatTime(bestValue, bestFormat));
			return;
		}
		ResourceManager.formatTextPair(18, ResourceManager.getText(82), ResourceManager.getText(182));
	}

	/**
	 * Scans the first 24 rows of table 293.
	 */
	private static final void initUnlocks() {
		for (int i = 0; i < 24; i++) {
			if (isPlayable(ResourceManager.getCell(293, i, 1))) unlockMask |= (1 << i);
		}
	}

	private static final boolean isPlayable(int kind) {
		if (kind == 1 || kind == 7) return true; else return false;
	}

	private static final int getBase() {
		return 0;
	}

	/**
	 * Picks a random unlocked level, avoiding levels already picked until each has had a turn; the
	 * history resets when the number of levels changes. With mask 0b1011 and a pick of 1,
	 * nthSetBit gives level 1; if that was used, the next unused set bit in cyclic order is taken.
	 */
	private static final int pickBonus() {
		int mask = UserInterface.stateOf(14) & unlockMask | extraMask;
		if (Engine.keyHeld(1)) {
			int extra = 0;
			for (int i = 0; i < 24; i++) {
				if (isPlayable(ResourceManager.getCell(293, i, 1))) extra |= (1 << i);
			}
			mask |= extra;
		}
		int pickBit;
		int bits;
		if ((bits = Engine.bitCount(mask)) != lastCount) {
			lastCount = bits;
			usedMask = 0;
		}
		// Once every level in the mask has been used, the history starts over.
		if ((usedMask ^ mask) == 0) usedMask = 0;
		int pick = Engine.randomRange(0, bits);
		int nextBit;
		// prefer a level that has not been picked yet in this round
		if ((usedMask & (1 << (pickBit = nthSetBit(mask, pick)))) != 0) {
			for (int i = 0; i < bits; i++) {
				pick++;
				pick %= bits;
				if ((usedMask & (1 << (nextBit = nthSetBit(mask, pick)))) == 0) {
					usedMask |= 1 << nextBit;
					return nextBit;
				}
			}
			return pickBit;
		}
		usedMask |= 1 << pickBit;
		return pickBit;
	}

	/**
	 * Returns the position of the set bit with 0-based rank n counting from the low bit, or -1
	 * when the mask has n or fewer bits; for 0b1011 and n = 2 it returns 3.
	 */
	private static final int nthSetBit(int mask, int n) {
		int seen = 0;
		int none = -1;
		for (int bit = 0; bit < 32; bit++)
			if ((mask & (1 << bit)) != 0) {
				if (seen == n) return bit;
				seen++;
			}
		return none;
	}

	/**
	 * Mode 0 passes value * 60 to ResourceManager.formatTime, or uses text 182 for a negative
	 * value; mode 1 is the plain number; mode 2 maps places 1..3 to texts. Any other mode or place
	 * returns null.
	 */
	private static String formatTime(int value, int mode) {
		String result = null;
		switch (mode) {
		case 0:
			if (value < 0) result = ResourceManager.getText(182);
			else result = ResourceManager.formatTime(value * 60);
			break;
		case 1:
			result = String.valueOf(value);
			break;
		case 2:
			switch (value) {
			case 1:
				result = ResourceManager.getText(81);
				break;
			case 2:
				result = ResourceManager.getText(80);
				break;
			case 3:
				result = ResourceManager.getText(79);
				break;
			}
			break;
		}
		return result;
	}

	/**
	 * Availability checks for menu items. Holding key 1 unlocks every level below 24 and holding
	 * key 2 every kart. Kind 6 asks whether any item of the menu is usable, 8 whether the next
	 * level is, and 9 whether the chosen level has a medal.
	 */
	public static final boolean canUse(int kind, int value) {
		switch (kind) {
		case 6:
			int menu = value;
			int count = UserInterface.countItems(value);
			for (int i = 0; i < count; i++)
				if (canUse(7, UserInterface.itemArgument(menu, i))) return true;
			return false;
		case 7:
			if (value < 24 && (Engine.keyHeld(1) || UserInterface.isItemEnabled(14, value))) return true;
			else return false;
		case 8:
			return canUse(7, levelIndex + 1);
		case 9:
			if (bestMedal(nextLevel) != 0) return true;
			else return false;
		case 11:
			if (Engine.keyHeld(2) || UserInterface.isItemEnabled(17, value)) return true;
			else return false;
		case 12:
			int unlocked = UserInterface.stateOf(17);
			if (Engine.keyHeld(2) || Engine.bitCount(unlocked) > 1) return true;
			else return false;
		case 13:
			return isActive();
		case 14:
			return true;
		default:
			return true;
		}
	}

	/**
	 * Draws extras beside a menu item: the medal icon, right-aligned, for special menus and the
	 * last result in menu 13, plus the kart preview for the first five items of menu 6 and for a
	 * pending reward kart in menu 15. It always returns false.
	 */
	public static final boolean drawIcon(int kind, int slot, int extra) {
		int iconId = -1;

		if (isSpecial(kind)) iconId = ResourceManager.getCell(51, bestMedal(UserInterface.itemArgument(kind, slot)), 1);
		else if (kind == 13) iconId = ResourceManager.getCell(51, lastResult, 1);
		if (iconId >= 0) Engine.drawIconAt(iconId, Engine.screenWidth() - 10, UserInterface.selectedY, Graphics.TOP | Graphics.RIGHT);
		switch (kind) {
		case 6:
			if (slot >= 0 && slot < 5 && UserInterface.itemCommand(kind, slot) != 3) {
				int item = UserInterface.itemArgument(kind, slot);
				Engine.resetClip();
				drawKartPreview(item);
			}
			break;
		case 15:
			if (pendingHint >= 0) {
				Engine.resetClip();
				drawKartPreview(pendingHint);
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Poses and draws the preview kart in the centre of the menu, turned by a clock-driven angle
	 * from table 107. The kart is rebuilt only when the chosen item changes.
	 */
	private static final void drawKartPreview(int item) {
		int halfWidth = Engine.screenWidth() >> 1;
		int centerY = 60 + UserInterface.reservedRows() / 2;
		Kart sel;
		if ((sel = previewKart).kartId != item) {
			sel.setKart(item);
			sel.init();
		}
		Basis basis = sel.frame;
		Basis prev = sel.prevFrame;
		basis.reset();
		prev.reset();
		// The index walks table 107 with the clock, and the entry a quarter of the table later
		// supplies the second rotation value.
		int rolls = ResourceManager.getArea(107);
		int idx = Engine.clockValue() % rolls;
		basis.setRotation(ResourceManager.getCellAt(107, idx),
				ResourceManager.getCellAt(107, (idx + (rolls >> 2)) % rolls));
		basis.rotateX(1536);
		sel.initPoints();
		// Centres the kart horizontally at y = 60 plus half the reserved rows; the y is shifted by
		// 11 rather than 10 because the projection halves y.
		sel.shiftPoints(halfWidth << 10, centerY << 11, 1024);
		sel.updateCenter(0);
		basis.rotateX(1536);
		prev.multiplyBy(basis);
		sel.steerToward(Engine.previewAngle(), 0);
		sel.drawScene(Engine.graphics, 0);
	}

	private static boolean isSpecial(int kind) {
		if (UserInterface.typeOf(kind) == 132) return true; else return false;
	}

	/**
	 * Preloads the three sounds played in this class: 60 at the start, 63 at gate crossings and 64
	 * on a boost tap.
	 */
	public static final void setupSounds(SoundPlayer soundPlayer) {
		soundPlayer.preload(60, false);
		soundPlayer.preload(63, false);
		soundPlayer.preload(64, false);
	}

	public static final boolean allowLevel(int level) {
		return true;
	}

	public static final boolean isDemo() {
		return false;
	}

	/**
	 * Creates the scroller once and lays the view out again on every call, so it picks up the
	 * current screen size.
	 */
	private static void prepare() {
		if (map == null) {
			map = createScroller();
		}
		layoutView();
	}

	private static final TileScroller createScroller() {
		return new TileScroller();
	}

}
