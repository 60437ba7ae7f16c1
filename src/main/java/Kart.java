/*
 * Simulates and draws one kart on a track built from segments of 1024 distance units, either the
 * player (mode 0) or an opponent (mode 1). Each frame update() counts down crash and stun timers,
 * unwinds knockback and resolves walls and roadside objects in handleWalls(). It then runs
 * updatePlayer() for input, turbo, gears and camera, or the opponent pacing and avoidance logic.
 * Both paths end in move(), which sets speed and steps the kart through advance(), where trackPos,
 * trackOffset and lap cross segment boundaries. Drawing comes after: project() turns the track
 * position into screenX, screenY and scale for a view, and draw() paints from those values. Many
 * statics, such as tilt, the turbo bar, the trail ring and the frame points, are shared by every
 * kart and driven by the player's updates.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

final class Kart implements Tuning {
	/**
	 * Progress value at which a trail puff's vertical curve in drawEffects returns to zero; the
	 * offset peaks near half of it.
	 */
	private static int trailFade = 2800;
	/**
	 * Opponents projected at this scale or larger pick a pose from their view slot; smaller ones
	 * always use pose 3.
	 */
	private static int detailScale = 2560;
	/**
	 * Window on the depth difference between an opponent's view slot and Game.viewDepth; inside
	 * it, the opponent's lateral gap to the player decides the pose.
	 */
	private static int facingAngle = GameBase.toAngle(12);
	/**
	 * Divides the fixed-point segment curve in move() to give the outward push factor, so a larger
	 * value weakens the push.
	 */
	private static int curveDivisor = 386;
	/**
	 * Minimum slope drop between the segment at the start and at the end of a step that launches a
	 * jump; its sine also sets the downward start speed when a kart runs onto a gap segment.
	 */
	private static int jumpSlope;
	boolean projected;
	public int w;
	public int startBoost;
	public int y;
	int rank;
	/**
	 * 0 runs the player logic and 1 the opponent logic; the no-argument constructor leaves -1, for
	 * which update() only runs the shared timers and the wall clamp and draw() draws nothing.
	 */
	int mode;
	boolean active;
	private int stunPoints;
	int tag;
	/**
	 * Indexed 5 + tilt for the left half width and 5 - tilt for the right, so tilt -3..3 reads
	 * entries 2..8; entry 11 is the kart's length along the track.
	 */
	int[] halfWidths;
	int lapCount;
	int maxGrip;
	int steerRate;
	int startX;
	int slideMinSpeed;
	int roadLimit;
	int gear;
	int baseSteerRate;
	int reducedSteerRate = 0;
	int topSpeed;
	int offsetY;
	int maxSpeed;
	/**
	 * Upper speed of each gear: gear g covers speedSteps[g-1] up to speedSteps[g], with gear 1
	 * starting from 0 in acceleration().
	 */
	int[] speedSteps;
	int[] trackWidths;
	/**
	 * Per-gear divisor in acceleration(): a larger entry gives a lower acceleration rate.
	 */
	int[] speedTable;
	int gearIndex;
	boolean gearChanged;
	/**
	 * 1 while braking or crashed, 2 driving, 5 while turbo runs, 4 a boosted state that targets
	 * maxSpeed; 0, which placeOnGrid gives the last kart, makes gearTargetSpeed() return 0.
	 */
	int state;
	static boolean spareFlag;
	int speed;
	int prevSpeed;
	private int targetSpeed;
	private int speedDelta;
	private int stepDistance;
	private boolean inSlowZone;
	private int turnDir;
	int steer;
	private int steerAngle;
	private int steerInput;
	int slide;
	private boolean slideEntering;
	private boolean slideSettled;
	int smokeTimer;
	private int steerHoldTime;
	/**
	 * Segment index; trackOffset is the distance 0..1023 into it, and advance() carries any
	 * overflow into trackPos and lap.
	 */
	int trackPos;
	int prevTrackPos;
	/**
	 * Sideways position with 0 at the road centre and the edges at plus and minus roadHalfWidth;
	 * prevLateral keeps the value from the start of the last move so collisions can tell which
	 * side a kart came from.
	 */
	int lateral;
	private int prevLateral;
	int trackOffset;
	private int prevOffset;
	private int knockback;
	int height;
	private int prevHeight;
	int lap;
	int prevLap;
	int screenX;
	int screenY;
	int scale;
	int viewSlot;
	private int slideAmount;
	private int lastSlope;
	private int verticalVel;
	private boolean jumping;
	private int offTrack;
	private int prevOffTrack;
	private int offSide;
	private int lastSurface;
	private int surfaceTimer;
	private int surfaceDrag;
	boolean spareState;
	boolean stunned;
	boolean crashed;
	private int recoverTimer;
	private int lastHitFlags;
	private boolean cleanPending;
	private int cleanTimer;
	private int wallLockTimer;
	private int bumpLockTimer;
	static int demoTimer;
	/**
	 * Pose step of the player kart, -3..3; it is static, so every kart's halfWidths lookups and
	 * pose points use the player's value.
	 */
	static int tilt;
	private static int prevTilt;
	/**
	 * turboAmount fills the bar up to maxTurbo; turboTime is the remaining boost, counted down by
	 * dt while it runs and -1 when off.
	 */
	static int maxTurbo;
	private static int turboCharge;
	private static int turboStep;
	public static int turboAmount;
	public static int turboTime;
	private static int turboPhase;
	public static int turboRest;
	private static int shakeOffset;
	private static int shakeTimer;
	static int sparkTimer;
	static int flashTimer;
	private static int signalSide;
	int place;
	int lapCounter;
	int skinId;
	String label;
	private int speedFactor;
	private int gripFactor;
	static Sprite bodySheet;
	static Sprite wheelSheet;
	static Sprite driverSheet;
	static Sprite flameSheet;
	static Sprite extraSheet;
	static int pendingFrame;
	static Sprite bgSheet;
	int frame;
	static Font backFont;
	static Font frontFont;
	/**
	 * Ring buffer of three trail puffs: remaining life, starting life and the screen position
	 * where each was spawned; trailIndex is the next slot to overwrite.
	 */
	private static int[] trailLife;
	private static int[] trailMaxLife;
	private static int[] trailX;
	private static int[] trailY;
	private static int trailTimer;
	private static int trailIndex;
	/**
	 * Each row is {flags for the player, flags for the opponent} in a side bump. Rows 0-1 apply
	 * when the opponent ends on the player's right, rows 2-3 on its left, and the second row of
	 * each pair, picked when GameBase.chance() succeeds, also sets the player's bumpLockTimer.
	 */
	private static int[][] hitTable;
	static boolean playFlag;
	public static long lastTurboGain;
	public static int lastSignSegment;
	public static int lastBonusSegment;
	/**
	 * The two most recent hit times, newest first.
	 */
	private long[] hitTimes = new long[2];
	private long lastHazardTime;
	private int collisionKind = -1;
	private int avoidDirection = -1;
	private int avoidTimer = 0;
	public int teamId;
	public int colorIndex;
	public int bodySprite;
	public int wheelSprite;
	public int driverSprite;
	public int flameSprite;
	public String name;
	public int controlMode;
	static int forcedPose;
	/**
	 * Scratch points for the shadow test in draw(): lineA to lineB is an outline edge, lineC to
	 * lineD a ray toward the sun, and intersection receives the crossing.
	 */
	private int[] lineA = new int[2];
	private int[] lineB = new int[2];
	private int[] lineC = new int[2];
	private int[] lineD = new int[2];
	private int[] intersection = new int[2];
	private static int flameAngle;
	public static int flameState;
	private static int flameLength;
	/**
	 * Per-pose x,y pairs read by the draw code: 0-1 the signal side, 2-3 front smoke and skid
	 * points while sliding, 4-5 the wheels, 6-7 the gear effect, 8-9 the exhausts, 10-13 a shadow
	 * outline and 14 its centre.
	 */
	private static int[][] framePoints;
	private static int glintX;
	private static int glintY;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	/**
	 * glintFrame 0..2 picks which third of the glint image is swept; 3 or more is idle, and
	 * glintCountdown is the wait before the next sweep.
	 */
	private static int glintFrame;
	private static int glintCountdown;
	static int[] speedTiers;
	private static boolean hideFrontSmoke;
	private static boolean hideBackSmoke;
	private static int smokeJitterA;
	private static int smokeJitterB;
	int colorCount;
	/**
	 * Time airborne in the current player jump; landing turns it into turbo.
	 */
	private static int airTimeTotal;
	static final int speedCapA;
	static final int speedCapB;
	static final int speedCapC;
	static final int speedCapD;
	static final int speedCapE;
	static final int speedCapF;
	static int minFollowSpeed;
	static int minBlockSpeed;
	static int minChaseSpeed;
	private int lockedTarget = -1;
	int aiBehaviour = -1;
	static int spareValue;
	private static int leadCounter;
	int spareField;
	static int[] spareTable;
	public static long spareTime;
	private int driftSteer;
	private int shiftTimer;
	private int shiftLock;
	int upshiftTimer;
	int downshiftTimer;
	static int slideTime;
	static int spareCounter;
	private static int steerPercent;
	static int[] shiftPoints;
	/**
	 * xHistory keeps the last five lateral values and sideHistory the last ten steering key states
	 * (-1, 0 or 1), one entry per player advance() call; sideHistory picks the fork at a branch.
	 */
	private static int[] xHistory;
	private static int[] sideHistory;
	static int speedBonus;
	static Animation gearEffect;
	private static int turboCombo;
	/**
	 * Race time granted per segment; placeOnGrid() gives 1.5 times this per segment to raceTimer.
	 */
	private static int timePerSegment;
	static int raceTimer;

	static {
		GameBase.toAngle(50);
		jumpSlope = GameBase.toAngle(4);
		// 409600 is the full bar; activating turbo spends 136533, one third of it.
		maxTurbo = 409600;
		turboCharge = 122880;
		turboStep = 12288;
		turboAmount = 0;
		turboTime = -1;
		turboPhase = 0;
		turboRest = 0;
		trailLife = new int[3];
		trailMaxLife = new int[3];
		trailX = new int[3];
		trailY = new int[3];
		trailTimer = 0;
		trailIndex = 0;
		hitTable = new int[][] { { 4, 2 }, { 128, 2 }, { 2, 4 }, { 64, 4 } };
		lastSignSegment = -1;
		lastBonusSegment = -1;
		forcedPose = -1;
		speedTiers = new int[4];
		hideFrontSmoke = false;
		hideBackSmoke = false;
		airTimeTotal = 0;
		speedCapA = EventCount.kmh(160);
		speedCapB = EventCount.kmh(190);
		speedCapC = EventCount.kmh(190);
		speedCapD = EventCount.kmh(220);
		speedCapE = EventCount.kmh(220);
		speedCapF = EventCount.kmh(250);
		spareTime = 0L;
		xHistory = new int[5];
		sideHistory = new int[10];
		timePerSegment = 4096;
	}

	private void addTurbo(int amount) {
		addTurbo(amount, false);
	}

	/**
	 * Only the moving player gains turbo, and only while turbo is enabled. Gains are tripled and
	 * stamp lastTurboGain unless silent; losses apply as given, and the bar is clamped to
	 * 0..maxTurbo. Example: addTurbo(40) adds 120, while addTurbo(0) takes the loss path and
	 * changes nothing.
	 */
	private void addTurbo(int amount, boolean silent) {
		if (!Game.turboEnabled) {
			return;
		}
		if (mode == 0 && speed > 0) {
			if (amount > 0) {
				turboAmount += amount * 3;
				if (!silent) {
					lastTurboGain = System.currentTimeMillis();
				}
			} else {
				turboAmount += amount;
			}
			if (turboAmount > maxTurbo) {
				turboAmount = maxTurbo;
				return;
			}
			if (turboAmount < 0) {
				turboAmount = 0;
			}
		}
	}

	/**
	 * Only the player, in game modes 0 and 7, loses stun points. stunPoints never drops below 0.
	 */
	private void damage(int amount) {
		if ((Game.gameMode == 7 || Game.gameMode == 0) && mode == 0) {
			stunPoints = GameBase.max(0, stunPoints - amount);
		}
	}

	public final void setSpeed(int value) {
		speed = value;
	}

	/**
	 * Side overlap test. halfWidths holds left and right half widths around index 5, shifted in
	 * opposite directions by the shared tilt. Karts overlap when they share a lateral
	 * position, have swapped sides since the previous frame, or their extents cross.
	 */
	private boolean overlapsLane(Kart other) {
		int myLeft = halfWidths[5 + tilt];
		int myRight = halfWidths[5 - tilt];
		int otherLeft = other.halfWidths[5 + tilt];
		int otherRight = other.halfWidths[5 - tilt];
		int myX = lateral;
		int otherX = other.lateral;
		boolean overlap = false;
		if (myX == otherX) {
			overlap = true;
		}
		if (myX > otherX && (prevLateral < other.prevLateral || myX - myLeft < otherX + otherRight)) {
			overlap = true;
		}
		if (myX < otherX && (prevLateral > other.prevLateral || myX + myRight > otherX - otherLeft)) {
			overlap = true;
		}
		return overlap;
	}

	// probe only tests for contact without pushing or hitting
	private boolean collideWith(Kart other, boolean probe) {
		// A crashed kart still collides when it is the player; the other kart counts when it is
		// active and upright, or when it is the player.
		if (active && (!crashed || mode == 0)) {
			if (this != other && (other.active && !other.crashed || other.mode == 0)) {
				int mySide = Game.branchSide(trackPos);
				int otherSide = Game.branchSide(other.trackPos);
				// A kart on a fork never touches a kart elsewhere; a kart on the main road (side
				// 0) is not filtered here.
				if (mySide != 0 && mySide != otherSide) {
					return false;
				}
				// Karts more than 100 height units apart pass over each other.
				if (GameBase.abs(height - other.height) > 100) {
					return false;
				}
				int myLeft = halfWidths[5 + tilt];
				int myRight = halfWidths[5 - tilt];
				int myLength = halfWidths[11];
				int otherLeft = other.halfWidths[5 + tilt];
				int otherRight = other.halfWidths[5 - tilt];
				int otherLength = other.halfWidths[11];
				int otherX = other.lateral;
				// gap is how far this kart is ahead of the other in distance units (segment
				// difference shifted by 10, plus the offset difference), taken the short way round
				// the track; prevGap is the same for the previous positions.
				int gap = segmentDistance(trackPos, trackOffset, other.trackPos, other.trackOffset);
				int prevGap = segmentDistance(prevTrackPos, prevOffset, other.prevTrackPos, other.prevOffset);
				// A change of more than half the track between frames means one kart wrapped or
				// was moved, so no contact is reported.
				if (GameBase.abs(gap - prevGap) >> 10 > Game.segmentCount >> 1) {
					return false;
				}
				// A probe only looks for a kart up to five segments (5120 units) ahead; a kart
				// behind is ignored.
				if (probe && (gap > 0 || gap < -5120)) {
					return false;
				}
				// The probe gap is shifted by 5120, so a kart 1000 units ahead (gap -1000) is
				// tested as 4120.
				if (probe && gap < 0) {
					if (gap < 0) {
						gap += 5120;
					} else {
						gap -= 5120;
					}
				}
				int closing = GameBase.abs(other.speed - speed);
				collisionKind = 0;
				// First case: this kart was ahead by less than the other's length and still is, so
				// they are side by side and this kart is pushed out on the side it came from.
				if (prevGap >= 0 && prevGap - otherLength < 0 && gap - otherLength < 0) {
					if (overlapsLane(other)) {
						if (!probe) {
							// This kart was left of the other last frame, so it is placed touching
							// the other's left side; hits are dealt only when an opponent bumps
							// the player.
							if (prevLateral < other.prevLateral) {
								lateral = otherX - otherLeft - myRight;
								if (other.mode == 0 && mode == 1) {
									int hitIndex = 2;
									if (GameBase.chance(3)) {
										hitIndex++;
										Game.player.bumpLockTimer = BUMP_LOCK_TIME;
									}
									other.hit(hitTable[hitIndex][0]);
									hit(hitTable[hitIndex][1]);
								}
							} else {
								lateral = otherX + otherRight + myLeft;
								if (other.mode == 0 && mode == 1) {
									int hitIndex = 0;
									if (GameBase.chance(4)) {
										hitIndex++;
										Game.player.bumpLockTimer = BUMP_LOCK_TIME;
									}
									other.hit(hitTable[hitIndex][0]);
									hit(hitTable[hitIndex][1]);
								}
							}
						}
						return true;
					}
				} else if (prevGap >= 0 && gap - otherLength < 0 && overlapsLane(other)) {
					if (!probe) {
						advance(otherLength - gap);
						speed = speed + (closing >> 1);
						if (speed > topSpeed) {
							speed = topSpeed;
						}
						other.hit(1);
						hit(8);
					}
					return true;
				}
				// The last two cases mirror the first two with this kart behind, measured with its
				// own length.
				if (prevGap <= 0 && prevGap > -myLength && gap > -myLength) {
					if (overlapsLane(other)) {
						if (!probe) {
							if (prevLateral < other.prevLateral) {
								lateral = otherX - otherLeft - myRight;
								if (other.mode == 0 && mode == 1) {
									int hitIndex = 2;
									if (GameBase.chance(3)) {
										hitIndex++;
										Game.player.bumpLockTimer = BUMP_LOCK_TIME;
									}
									other.hit(hitTable[hitIndex][0]);
									hit(hitTable[hitIndex][1]);
								}
							} else {
								lateral = otherX + otherRight + myLeft;
								if (other.mode == 0 && mode == 1) {
									int hitIndex = 0;
									if (GameBase.chance(4)) {
										hitIndex++;
										Game.player.bumpLockTimer = BUMP_LOCK_TIME;
									}
									other.hit(hitTable[hitIndex][0]);
									hit(hitTable[hitIndex][1]);
								}
							}
						}
						return true;
					}
				} else if (prevGap <= 0 && gap > -myLength && overlapsLane(other)) {
					if (!probe) {
						advance(-gap - myLength);
						other.hit(8);
						hit(1);
					}
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Types 0 and 19 push the kart out of an object part's span; other types let it through and
	 * only trigger effects.
	 */
	private static boolean isSolidType(int type) {
		switch (type) {
		case 0:
		case 19:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Holds the kart between the road walls, then checks roadside object parts on its segment and,
	 * when its front reaches past the segment end, on the next one. Solid parts push the kart out
	 * and may hit it; other part types set slow zones, checkpoints and player-only triggers. Demo
	 * mode skips all of it.
	 */
	private void handleWalls() {
		if (Game.demoMode) {
			return;
		}
		int myLeft = halfWidths[5 + tilt];
		int myRight = halfWidths[5 - tilt];
		// Segment flag bits: 0 left inset, 1 right inset, 2-3 left shoulder count, 4-5 right
		// shoulder count. Example: flags 0x05 give leftInset 1 and leftShoulder 1, so leftLimit is
		// -roadHalfWidth + edgeInset - shoulderWidth.
		int leftInset = Game.segmentFlags[trackPos] & 1;
		int leftShoulder = (Game.segmentFlags[trackPos] & 0xc) >> 2;
		int rightInset = Game.segmentFlags[trackPos] >> 1 & 1;
		int rightShoulder = (Game.segmentFlags[trackPos] & 0x30) >> 4;
		// collisionKind is 2 for walls and 1 for objects, which picks the hit sound.
		collisionKind = 2;
		int leftLimit = -Game.roadHalfWidth + leftInset * Game.edgeInset - leftShoulder * Game.shoulderWidth;
		int rightLimit = Game.roadHalfWidth - rightInset * Game.edgeInset + rightShoulder * Game.shoulderWidth;
		if (lateral < leftLimit + myLeft) {
			lateral = leftLimit + myLeft;
			if (mode == 0) {
				// Only a bare wall without shoulder hurts, and only on the ground; with a shoulder
				// the kart is just held at the limit.
				if (leftShoulder == 0 && height == 0) {
					hit(64);
					if (!Game.demoMode) {
						Game.playSound(2, 20, false);
					}
					if (Game.statsEnabled) {
						Game.wallHits++;
					}
					// While wallLockTimer runs, advance() stops the curve from turning the kart;
					// updatePlayer() clears it as soon as the player steers.
					wallLockTimer = WALL_LOCK_TIME;
				}
				if (slide != 0) {
					endSlide();
				}
			}
		}
		if (lateral > rightLimit - myRight) {
			lateral = rightLimit - myRight;
			if (mode == 0) {
				if (rightShoulder == 0 && height == 0) {
					hit(128);
					Game.playSound(2, 20, false);
					if (Game.statsEnabled) {
						Game.wallHits++;
					}
					wallLockTimer = WALL_LOCK_TIME;
				}
				if (slide != 0) {
					endSlide();
				}
			}
		}
		collisionKind = 1;
		int length = halfWidths[11];
		int segment;
		// Checks this segment, plus the next when trackOffset + length passes 1024; the loop stops
		// at segmentCount and does not wrap, so the last segment sees no objects ahead.
		for (int ahead = 0; ahead <= (trackOffset + length > 1024 ? 1 : 0)
				&& (segment = trackPos + ahead) < Game.segmentCount; ahead++) {
			for (int slot = 0; slot < Game.objectsPerSegment; slot++) {
				int object = Game.segmentObjects[segment * Game.objectsPerSegment + slot];
				boolean breakable = Game.isBreakable(object, segment);
				// Object word: top nibble 3 marks a collidable object, bits 16-19 non-zero mirror
				// it to the left edge, and the low 16 bits index Game.objectShapes. Breakable
				// objects are checked whatever their top nibble.
				if ((object >> 28 & 0xf) == 3 || breakable) {
					short offset = Game.objectOffsets[segment * Game.objectsPerSegment + slot];
					boolean mirrored = (object >> 16 & 0xf) != 0;
					int shape = object & 0xffff;
					if (Game.objectShapes[shape] != null) {
						// Each shape part is four shorts: left extent, right extent, type and a
						// type parameter. Unmirrored parts sit from the right road edge plus the
						// object's offset; mirrored ones are negated and measured from the left
						// edge minus the offset.
						int parts = Game.objectShapes[shape].length / 4;
						for (int part = 0; part < parts; part++) {
							int base = part << 2;
							int left;
							int right;
							if (mirrored) {
								int edge = leftEdge();
								left = -Game.objectShapes[shape][base + 1] + edge - offset;
								right = -Game.objectShapes[shape][base] + edge - offset;
							} else {
								int edge = rightEdge();
								left = Game.objectShapes[shape][base] + edge + offset;
								right = Game.objectShapes[shape][base + 1] + edge + offset;
							}
							short type = Game.objectShapes[shape][base + 2];
							// Overlap of the part's span with the kart's; both at least 0 means
							// contact. The kart leaves through the smaller overlap unless, for a
							// solid part, that would put it past the wall limit. Example: part
							// 100..300, kart at 280 with half widths 50 spans 230..330, so
							// overlapRight 70 beats overlapLeft 230 and the kart moves to 350.
							int overlapRight = right - (lateral - myLeft);
							int overlapLeft = lateral + myRight - left;
							boolean breaking = false;
							boolean pushRight = false;
							boolean pushLeft = false;
							if (overlapRight >= 0 && overlapLeft >= 0) {
								pushRight = overlapRight < overlapLeft;
								if (isSolidType(type)) {
									if (pushRight) {
										if (right + myLeft > rightLimit - myRight) {
											pushRight = false;
										}
									} else if (left - myRight < leftLimit + myLeft) {
										pushRight = true;
									}
								}
								pushLeft = !pushRight;
							}
							if (pushRight) {
								if (isSolidType(type)) {
									lateral = right + myLeft;
									prevLateral = lateral;
									if (mode == 0 && type == 0) {
										// A fast, deep impact (speed above CRASH_SPEED and more
										// than 100 units inside) is a crash; otherwise it is a
										// scrape with flag 64.
										if (speed > CRASH_SPEED && overlapRight > 100) {
											hit(16);
										} else {
											hit(64);
										}
										if (Game.statsEnabled) {
											Game.wallHits++;
										}
									} else {
										long now;
										// Type 19 stuns at most once a second and takes 10% of
										// speed above 10 km/h; it shares lastHazardTime with
										// hit(), so it also delays the next stun-point loss there.
										if (mode == 0 && type == 19
												&& (now = System.currentTimeMillis()) - lastHazardTime >= 1000L) {
											lastHazardTime = now;
											hitTimes[1] = hitTimes[0];
											hitTimes[0] = System.currentTimeMillis();
											if (speed > EventCount.kmh(10)) {
												speed = speed * 9 / 10;
											}
											stunned = true;
											recoverTimer = HIT_TIME;
										}
									}
								} else if (type == 1) {
									// Type 1 is only broken below when the object is also
									// breakable.
									breaking = true;
								}
							} else if (pushLeft) {
								if (isSolidType(type)) {
									lateral = left - myRight;
									prevLateral = lateral;
									if (mode == 0 && type == 0) {
										if (speed > CRASH_SPEED && overlapLeft > 100) {
											hit(16);
										} else {
											hit(128);
										}
										if (Game.statsEnabled) {
											Game.wallHits++;
										}
									} else {
										long now;
										if (mode == 0 && type == 19
												&& (now = System.currentTimeMillis()) - lastHazardTime >= 1000L) {
											lastHazardTime = now;
											hitTimes[1] = hitTimes[0];
											hitTimes[0] = System.currentTimeMillis();
											if (speed > EventCount.kmh(10)) {
												speed = speed * 9 / 10;
											}
											stunned = true;
											recoverTimer = HIT_TIME;
										}
									}
								} else if (type == 1) {
									breaking = true;
								}
							}
							// Zone parts act on any kart, but only on strict overlap; the
							// checkpoint counts for the player and opponents, and only on the
							// frame they enter a new segment.
							if (overlapRight > 0 && overlapLeft > 0) {
								switch (type) {
								case 11:
									inSlowZone = true;
									break;
								case 12:
									inSlowZone = false;
									break;
								case 13:
									if (mode != 0 && mode != 1 || trackPos == prevTrackPos) {
										break;
									}
									Game.passCheckpoint(place);
									break;
								default:
									break;
								}
							}
							// Triggers that only the player sets off.
							if (overlapRight > 0 && overlapLeft > 0 && mode == 0) {
								switch (type) {
								case 2:
									Game.triggerEvent(Game.eventFor(Game.objectShapes[shape][3], trackPos), segment);
									break;
								case 4:
									// Contact lasts several frames, so lastBonusSegment makes a
									// bonus count once per segment.
									if (lastBonusSegment != segment) {
										lastBonusSegment = segment;
										Game.counters[13]++;
										if (!Game.demoMode) {
											Game.playSound(1, 17, false);
										}
									}
									break;
								case 7:
									Game.setTrackEffect(Game.objectShapes[shape][3]);
									break;
								case 8:
									Game.surfaceOverride = Game.objectShapes[shape][3];
									break;
								case 9: {
									short value;
									// A negative parameter is stored as 1.
									if ((value = Game.objectShapes[shape][3]) < 0) {
										value = 1;
									}
									Game.zoneValue = value;
									break;
								}
								case 10:
									Game.zoneFlag = Game.objectShapes[shape][3] == 0;
									break;
								case 14:
									// A sign is knocked down once per segment and costs 40 stun
									// points through damage(): at 0 the kart crashes, otherwise
									// speed drops to two thirds, e.g. 3000 to 2000.
									if (lastSignSegment != segment) {
										Game.knockObject(segment * Game.objectsPerSegment + slot);
										lastSignSegment = segment;
										Game.counters[10]++;
										damage(40);
										if (stunPoints <= 0) {
											hit(16);
										} else {
											speed = (speed << 1) / 3;
											Game.shakeScreen(400, 1, 0, 4);
										}
										if (!Game.demoMode) {
											Game.playSound(1, 11, false);
										}
									}
									break;
								case 15:
									forcedPose = Game.objectShapes[shape][3];
									break;
								case 16:
									if (trackPos != prevTrackPos) {
										Game.shortcutCount++;
									}
									break;
								case 17:
									if (!Game.timingActive) {
										Game.timingActive = true;
										Game.timedDistance = 0;
									}
									break;
								case 18:
									Game.timingActive = false;
									Game.timingDone = true;
									break;
								default:
									break;
								}
							}
							// Breaking adds 100 to y and replaces the object word with
							// Game.breakObject's result.
							if (breaking && breakable) {
								y += 100;
								Game.segmentObjects[segment * Game.objectsPerSegment + slot] = Game.breakObject(object);
							}
						}
					}
				}
			}
		}
	}

	private void hit(int flags) {
		// For the player, hits at least one second apart each take 20 off stunPoints through
		// damage(). Once stunPoints reaches 0, the hit becomes a crash (flags = 16) and the loop
		// runs once more, then leaves at the 0x10 test. With stunPoints at 100, the fifth spaced
		// hit crashes. Opponent hits, explicit crashes and hits within a second of the last skip
		// this drain. Outside game modes 0 and 7, damage() does nothing, so the loop always leaves
		// at the stunPoints test.
		while (true) {
			if (crashed) {
				return;
			}
			long now = System.currentTimeMillis();
			if (mode != 0 || (flags & 0x10) != 0 || now - lastHazardTime < 1000L) {
				break;
			}
			lastHazardTime = now;
			damage(20);
			if (stunPoints > 0) {
				break;
			}
			flags = 16;
		}
		hitTimes[1] = hitTimes[0];
		hitTimes[0] = System.currentTimeMillis();
		lastHitFlags = flags;
		stunned = true;
		// Only the first set bit in the order 0x20, 1, 2, 4, 8, 0x40, 0x80 takes effect; the crash
		// bit 0x10 is handled after this chain, so flags 16 alone only crashes.
		if ((flags & 0x20) != 0) {
			if (mode == 0) {
				Game.shakeScreen(1000, 1, 0, 4);
				Game.hitCount++;
			}
			if (speed > EventCount.kmh(10)) {
				speed = speed - (speed >> 3);
			}
			recoverTimer = HIT_TIME;
		} else if ((flags & 1) != 0) {
			if (mode == 0) {
				Game.hitCount++;
				Game.shakeScreen(400, 1, 0, 2);
			}
			if (speed > EventCount.kmh(10)) {
				speed = speed - (speed >> 3);
			}
			recoverTimer = HIT_TIME;
		} else if ((flags & 2) != 0) {
			if (mode == 0) {
				Game.shakeScreen(400, 1, 0, 2);
				int knock = knockAngle();
				steer = knock;
				steerAngle = knock >> 1;
				Game.hitCount++;
			}
			knockback = 200;
			recoverTimer = HIT_TIME;
		} else if ((flags & 4) != 0) {
			if (mode == 0) {
				Game.shakeScreen(400, 1, 0, 2);
				int knock = -knockAngle();
				steer = knock;
				steerAngle = knock >> 1;
				Game.hitCount++;
			}
			knockback = -200;
			recoverTimer = HIT_TIME;
		} else if ((flags & 8) != 0) {
			recoverTimer = HIT_TIME;
			if (mode == 0) {
				Game.hitCount++;
			}
			speed = speed + EventCount.kmh(10);
			if (speed > topSpeed) {
				speed = topSpeed;
			}
		} else if ((flags & 0x40) != 0) {
			if (mode == 0) {
				Game.shakeScreen(400, 1, 0, 2);
				steer = Game.knockSteerMax;
				steerAngle = Game.knockSteerMax;
				Game.hitCount++;
			}
			if (speed > EventCount.kmh(50)) {
				speed -= speed >> 5;
			}
			recoverTimer = HIT_TIME;
		} else if ((flags & 0x80) != 0) {
			if (mode == 0) {
				Game.shakeScreen(400, 1, 0, 2);
				steer = -Game.knockSteerMax;
				steerAngle = -Game.knockSteerMax;
				Game.hitCount++;
			}
			if (speed > EventCount.kmh(50)) {
				speed -= speed >> 5;
			}
			recoverTimer = HIT_TIME;
		}
		// flag 0x10 means a full crash
		if ((flags & 0x10) != 0) {
			// A crash restores stunPoints to 100, so five more spaced hits are needed before the
			// next forced crash. turboTime -1 cancels any running boost.
			stunPoints = 100;
			GameBase.vibrate();
			crashed = true;
			recoverTimer = CRASH_TIME;
			turboTime = -1;
			gearEffect.reset();
			gearEffect.setSprite(Game.sprites[215]);
			// State 1 makes updatePlayer() give a target of 0, and its state refresh skips crashed
			// karts, so the kart stays braking until it recovers.
			state = 1;
			if (mode == 0) {
				Game.cinematicCamera = true;
				Game.cinematicTime = 3000;
				Game.shakeScreen(1000, 0, 2, 4);
				Game.crashCount++;
				Game.hitCount++;
			}
		}
		if (mode == 0) {
			if (slide != 0) {
				endSlide();
			}
			addTurbo(0, false);
			int sound;
			// collisionKind is set by the caller just before the hit: 0 for kart contact, 1 or 2
			// for objects and walls. Only kart bumps use sound 12.
			if (collisionKind == 0) {
				sound = 12;
			} else {
				sound = 11;
			}
			if (!Game.demoMode) {
				Game.playSound(1, sound, false);
			}
		}
	}

	/**
	 * Projects the kart for the view slot given: depth and x grow linearly with trackOffset
	 * through that view's scales, and the perspective divide by depth is centred on screen x 160.
	 * When depth is 0 or less it returns false and leaves screenX, screenY, scale and projected
	 * untouched.
	 */
	final boolean project(int view) {
		int depth;
		if ((depth = GameBase.fromFixed(Game.viewDepthScale[view] * trackOffset) + Game.viewDepthOffset[view]) <= 0) {
			return false;
		}
		int px = 160 + (GameBase.fromFixed(Game.viewXScale[view] * trackOffset) + lateral + Game.viewXOffset[view])
				* Game.focalLength / depth;
		int py;
		// The player's height comes from the camera height and lift, others' from the view's track
		// height; height above the road is added to either.
		if (mode == 0) {
			py = -Game.cameraHeight - Game.cameraLift;
		} else {
			py = GameBase.fromFixed(Game.viewYScale[view] * trackOffset) + Game.viewYOffset[view];
		}
		int sy;
		if (height == 0) {
			sy = Game.horizonY - py * Game.focalLength / depth;
		} else {
			sy = Game.horizonY - (py + height) * Game.focalLength / depth;
		}
		// scale falls as depth grows; isScaled() treats 3968..4224, 4096 plus or minus 128, as
		// natural size.
		int size = GameBase.toFixed(900 - Game.cameraDistance) / depth;
		screenX = px;
		screenY = sy;
		scale = size;
		projected = true;
		return true;
	}

	/**
	 * Paints the kart at the values of the last project() call. For the player the order is flash,
	 * skid marks, the front smoke half, body, wheels and driver (through Renderer when scaled or
	 * boosting, through the sprite sheets otherwise), exhaust flames, the back smoke half, trails,
	 * turbo and the gear effect. Opponents go to drawOpponent().
	 */
	final void draw() {
		switch (mode) {
		case 0: {
			Game.computeViewSlots();
			int drawX = screenX;
			int baseY = screenY;
			if (flashTimer > 0) {
				Sprite flash = Game.sprites[0];
				int frames = flash.frameCount(0);
				int frameIndex;
				// The flash frame runs 0..frames-1 over FLASH_TIME; with 8 frames and half the
				// time gone it is frame 4.
				if ((frameIndex = (FLASH_TIME - flashTimer) * frames / FLASH_TIME) > frames - 1) {
					frameIndex = frames - 1;
				}
				flash.drawFrame(GameBase.graphics, 0, frameIndex, drawX, baseY, 0);
			}
			int drawY = baseY + shakeOffset;
			int effects = 0;
			if (height == 0 && sparkTimer > 0) {
				drawEffects(2, 0);
			}
			// Driver frame 4 when straight, down to 1 at full tilt; on track type 35 a full-tilt
			// slide uses 5 when steering the same way as the slide and 6 when steering against it.
			int driverPose = 4 - GameBase.abs(tilt);
			if (Game.trackType == 35 && slide != 0 && GameBase.abs(tilt) == 3) {
				if (steerInput < 0 && slide == -1 || steerInput > 0 && slide == 1) {
					driverPose = 5;
				} else if (steerInput < 0 && slide == 1 || steerInput > 0 && slide == -1) {
					driverPose = 6;
				}
			}
			GameBase.setClip(0, 0, 320, 240);
			if (!Game.demoMode && height == 0) {
				int skyShift = 0;
				int sign = tilt < 0 ? -1 : 1;
				switch (GameBase.abs(tilt)) {
				case 1:
					skyShift = sign * Game.tiltThreshold1;
					break;
				case 2:
					skyShift = sign * Game.tiltThreshold2;
					break;
				case 3:
					skyShift = sign * Game.tiltThreshold3;
					break;
				case 4:
					skyShift = sign * Game.tiltThreshold4;
					break;
				default:
					break;
				}
				int sky = Game.skyOffset % 360;
				int center = 160 + skyShift * 160 / Game.tiltThreshold4;
				int delta;
				if (sky >= 0) {
					delta = sky - center;
				} else {
					delta = GameBase.abs(Game.skyWidth - center + sky);
				}
				int unit = EventCount.unit(7);
				GameBase.fromFixed(GameBase.mulFixed(GameBase.sin(GameBase.toAngle(360 - delta * 45 / 120)), unit));
				GameBase.fromFixed(GameBase.mulFixed(GameBase.cos(GameBase.toAngle(360 - delta * 45 / 120)), unit));
				isScaled();
			}
			boolean smoke = false;
			// Smoke lasts while sliding and until smokeTimer has fallen to -SMOKE_TIME after; it
			// is drawn in two halves, front puffs before the body and back puffs after it.
			if (slide != 0 || smokeTimer > -SMOKE_TIME) {
				smoke = true;
			}
			if (smoke) {
				hideFrontSmoke = false;
				hideBackSmoke = true;
				drawEffects(1, 0);
			}
			if (!Game.demoMode) {
				GameBase.setClip(0, 0, 320, 240);
				if (crashed) {
					drawCrash(drawX, drawY + shakeOffset);
				} else {
					int flameFrame = Game.frameCounter & 1;
					if (speed == 0) {
						flameFrame = 0;
					}
					int flip = tilt >= 0 ? 0 : 1;
					boolean scaled = isScaled();
					// Turbo forces the Renderer path even at natural size.
					if (turboTime > 0) {
						scaled = true;
					}
					int bodyOverlay = -1;
					int wheelOverlay = -1;
					if (frame == 3 && Game.trackType == 35 && forcedPose != -1) {
						if (Game.sprites[bodySprite].animationCount() > 2) {
							bodyOverlay = Game.sprites[bodySprite].frameOf(2, forcedPose);
						}
						if (wheelSprite != -1 && Game.sprites[wheelSprite].animationCount() > 2) {
							wheelOverlay = Game.sprites[wheelSprite].frameOf(2, forcedPose);
						}
					}
					if (scaled) {
						int driverFrame = driverSheet.frameOf(driverPose, flameFrame);
						Renderer.setPalette(Game.blendPalette(skinId, Game.paletteIndex));
						Renderer.draw(bodySprite, frame, scale, drawX, drawY, 0);
						if (bodyOverlay != -1) {
							Renderer.draw(bodySprite, bodyOverlay, scale, drawX, drawY, 0);
						}
						Renderer.setPalette(Game.paletteIndex);
						if (wheelSprite != -1) {
							Renderer.setPalette(Game.paletteIndex);
							Renderer.draw(wheelSprite, frame, scale, drawX, drawY, 0);
						}
						if (wheelSprite != -1) {
							Renderer.setPalette(Game.paletteIndex);
							Renderer.draw(wheelSprite, frame, scale, drawX, drawY, 0);
							if (wheelOverlay != -1) {
								Renderer.draw(wheelSprite, wheelOverlay, scale, drawX, drawY, 0);
							}
						}
						Renderer.draw(driverSprite, driverFrame, scale, drawX, drawY, flip);
						Renderer.resetPalette();
						if (state == 1 || flameState != 0) {
							Renderer.setPalette(0);
							Renderer.draw(flameSprite, frame, scale, drawX, drawY, 0);
						}
						Renderer.resetPalette();
					} else {
						bodySheet.setPalette(Game.blendPalette(skinId, Game.paletteIndex));
						bodySheet.drawAnimation(GameBase.graphics, frame, drawX, drawY, 0);
						// controlMode 3 adds the body animation seven further on as an overlay.
						if (controlMode == 3) {
							bodySheet.drawAnimation(GameBase.graphics, frame + 7, drawX, drawY, 0);
						}
						if (bodyOverlay != -1) {
							bodySheet.drawAnimation(GameBase.graphics, bodyOverlay, drawX, drawY, 0);
						}
						bodySheet.setPalette(Game.paletteIndex);
						if (wheelSheet != null) {
							wheelSheet.setPalette(Game.paletteIndex);
							wheelSheet.drawAnimation(GameBase.graphics, frame, drawX, drawY, 0);
							if (wheelOverlay != -1) {
								wheelSheet.drawAnimation(GameBase.graphics, wheelOverlay, drawX, drawY, 0);
							}
						}
						// Draws the glint image through the band updateGlint() set, while
						// glintFrame is at most 3.
						if (glintFrame <= 3) {
							GameBase.setClip(clipX, clipY, clipW, clipH);
							GameBase.graphics.drawRegion(Game.glintImage, 0, 0, Game.glintImage.getWidth(),
									Game.glintImage.getHeight(), 0, glintX, glintY, 0);
							GameBase.setClip(0, 0, 320, 240);
						}
						driverSheet.setPalette(Game.paletteIndex);
						driverSheet.drawFrame(GameBase.graphics, driverPose, flameFrame, drawX, drawY, flip);
						if (state == 1 || flameState != 0) {
							flameSheet.drawAnimation(GameBase.graphics, frame, drawX, drawY, 0);
						}
					}
				}
				int pose = frame;
				// casts the kart's light shadow along the sun direction
				if (Game.lightingEnabled && forcedPose == -1 && !crashed) {
					int centerX = screenX + pointX(pose, 14);
					int centerY = screenY + pointY(pose, 14);
					lineC[0] = centerX;
					lineC[1] = centerY;
					// Walks the outline edges 10-11, 11-12, 12-13 and 13-10 and stops at the first
					// one the 50-unit ray from point 14 crosses, leaving the crossing point in
					// intersection.
					for (int corner = 10; corner < 14; corner++) {
						lineA[0] = screenX + pointX(pose, corner);
						lineA[1] = screenY + pointY(pose, corner);
						int next;
						if ((next = corner + 1) == 14) {
							next = 10;
						}
						lineB[0] = screenX + pointX(pose, next);
						lineB[1] = screenY + pointY(pose, next);
						// Sun direction: track heading (curveSum plus the covered part of the
						// player's current segment curve) minus twice the camera angle, plus
						// sunAngle and 180, brought into 0..359.
						int angle = (GameBase.wrapAngle(Game.curveSum
								+ (Game.segmentCurves[Game.player.trackPos] * Game.player.trackOffset >> 10)
								- (Game.cameraAngle << 1)) + GameBase.fromFixed(Game.sunAngle) + 180) % 360;
						while (angle < 0) {
							angle += 360;
						}
						int rad = GameBase.toAngle(angle);
						int radius = GameBase.toFixed(50);
						int dx = GameBase.fromFixed(GameBase.mulFixed(radius, GameBase.cos(rad)));
						int dy = GameBase.fromFixed(GameBase.mulFixed(radius, GameBase.sin(rad)));
						lineD[0] = centerX + dx;
						lineD[1] = centerY + dy;
						intersection[0] = -1;
						intersection[1] = -1;
						if (Game.intersect(lineA, lineB, lineC, lineD, intersection)) {
							break;
						}
					}
				}
				if (!Game.paused) {
					// Exhaust flame states: 1 grows flameLength toward 192 in steps of 64 and then
					// becomes 2, 3 shrinks it toward 0 in steps of 32 and then returns to 0.
					// Starting a slide enters 1 and ending one enters 3; the angle heads for half
					// the steer angle less 90 in steps of 8. Nothing changes while paused.
					int target = steerAngle / 2 - 90;
					if (flameState == 0 && slide != 0) {
						flameState = 1;
						flameAngle = target;
						flameLength = 0;
					}
					if (flameState != 0 && slide == 0) {
						flameState = 3;
					}
					flameAngle = Game.approach(flameAngle, 8, target);
					if (flameState == 1 && (flameLength = Game.approach(flameLength, 64, 192)) == 192) {
						flameState = 2;
					}
					if (flameState == 3 && (flameLength = Game.approach(flameLength, 32, 0)) == 0) {
						flameState = 0;
					}
				}
				drawFlames(drawX, drawY);
			}
			if (smoke) {
				hideFrontSmoke = true;
				hideBackSmoke = false;
				drawEffects(1, 0);
			}
			if (height == 0) {
				effects = 16;
			}
			drawEffects(effects, shakeOffset);
			if (!crashed && turboTime > 0) {
				drawEffects(32, shakeOffset);
			}
			if (!crashed && turboTime > 0) {
				drawTurboFlames(screenX, screenY);
			}
			if (!crashed && turboTime <= 0) {
				// A gear change starts the gear effect only after the previous run has finished;
				// otherwise a running effect is advanced on track type 35 and drawn.
				if (gearChanged) {
					if (gearEffect.isFinished()) {
						gearEffect.reset();
						gearEffect.setSprite(Game.sprites[215]);
						gearEffect.play(0, 1);
					}
				} else if (!gearEffect.isFinished()) {
					if (Game.trackType == 35) {
						gearEffect.advance(Game.frameTime);
					}
					drawEffects(4, shakeOffset);
				}
			}
			if (signalSide >= 0) {
				int pose = 3 + tilt;
				int side = signalSide == 0 ? 0 : 1;
				pointX(pose, side);
				pointY(pose, side);
			}
			return;
		}
		case 1:
			drawOpponent(screenX, screenY, scale);
			return;
		default:
			return;
		}
	}

	/**
	 * Draws an opponent through Renderer at the given position and scale, tinted by its skin and
	 * colorIndex, then a place icon above it.
	 */
	private void drawOpponent(int px, int py, int size) {
		if (Game.demoMode) {
			return;
		}
		if (crashed) {
			drawCrash(px, py);
			return;
		}
		int pose;
		boolean flip;
		if (size >= detailScale) {
			Game.computeViewSlots();
			int slot;
			// A negative slot means the kart has no view slot, and nothing is drawn.
			if ((slot = viewSlot) < 0) {
				return;
			}
			int depth = Game.slotDepths[slot] - Game.viewDepth;
			int dx = lateral - Game.player.lateral;
			// Inside the depth window a kart at least 50 + 10 times slot units to the side shows
			// pose 1, flipped when it is left of the player, and a nearer one pose 3; outside the
			// window pose 1 is flipped when the depth difference is negative.
			if (GameBase.abs(depth) < facingAngle) {
				if (GameBase.abs(dx) >= 50 + slot * 10) {
					pose = 1;
					flip = dx < 0;
				} else {
					pose = 3;
					flip = false;
				}
			} else {
				pose = 1;
				flip = depth < 0;
			}
		} else {
			pose = 3;
			flip = false;
		}
		Renderer.setPalette(Game.blendPalette(skinId, colorIndex));
		Renderer.draw(bodySprite, pose, size, px, py, flip ? 1 : 0);
		Renderer.setPalette(colorIndex);
		if (wheelSprite != -1) {
			Renderer.draw(wheelSprite, pose, size, px, py, flip ? 1 : 0);
		}
		Renderer.setPalette(0);
		if (!Game.demoMode) {
			// Icons are drawn only for places from two ahead of the player down to the player's
			// own; the icon is 3 + place, or in game mode 6 one of 39..41 changing every two
			// ticks.
			if (place > Game.player.place || place < Game.player.place - 2) {
				return;
			}
			int icon = 3 + place;
			if (6 == Game.gameMode) {
				icon = 39 + Game.animationTick / 2 % 3;
			}
			int iconWidth = Game.iconSprites.frameWidth(icon);
			int iconHeight = Game.iconSprites.frameHeight(3);
			int bodyHeight = Renderer.height(bodySprite, pose, size);
			int percent;
			// Below 95 percent of natural size the icon is drawn scaled by that percent and placed
			// to match; otherwise it is drawn at full size.
			if ((percent = GameBase.min(GameBase.fromFixed(size * 800), 100)) < 95) {
				int iconY = py - bodyHeight - iconHeight * percent / 100;
				int iconX = px - iconWidth * percent / 100 / 2;
				Game.iconSprites.drawScaled(GameBase.graphics, icon, iconX, iconY, percent);
				return;
			}
			int iconY = py - bodyHeight - iconHeight;
			int iconX = px - iconWidth / 2;
			Game.drawIcon(Game.iconSprites, icon, iconX, iconY);
		}
	}

	/**
	 * Spawns effect 219 at the exhaust points 8 and 9 of the current pose, with frame 2 times
	 * frame + 1 on the first and 2 times frame on the second.
	 */
	private void drawTurboFlames(int baseX, int baseY) {
		int pose = 3 + tilt;
		int leftX = baseX + pointX(pose, 8);
		int leftY = baseY + pointY(pose, 8);
		int rightX = baseX + pointX(pose, 9);
		int rightY = baseY + pointY(pose, 9);
		Game.spawnEffect(219, (frame << 1) + 1, Game.animationTick, leftX, leftY, 0);
		Game.spawnEffect(219, frame << 1, Game.animationTick, rightX, rightY, 0);
	}

	/**
	 * Seven poses, matching 3 + tilt for tilt -3..3. Wheel-sheet points replace the
	 * body's when present.
	 */
	static void loadFramePoints() {
		framePoints = null;
		framePoints = new int[7][];
		for (int i = 0; i < 7; i++) {
			framePoints[i] = bodySheet.points(i);
		}
		int[] points;
		// The wheel sheet's points replace all seven body entries only when its pose 0 has points;
		// garbage is collected between loads.
		if (wheelSheet != null && (points = wheelSheet.points(0)) != null) {
			GameBase.collectGarbage();
			framePoints[0] = points;
			for (int i = 1; i < 7; i++) {
				framePoints[i] = wheelSheet.points(i);
				GameBase.collectGarbage();
			}
		}
	}

	/**
	 * Points are stored as x,y pairs, so point n's x is entry 2n. Here an out-of-range pose falls
	 * back to the last one, while pointY has no such guard; away from natural size the offset is
	 * multiplied by scale.
	 */
	private int pointX(int pose, int point) {
		boolean scaled = isScaled();
		if (pose < 0 || pose >= framePoints.length) {
			pose = framePoints.length - 1;
		}
		int value = framePoints[pose][point << 1];
		if (scaled) {
			value = GameBase.fromFixed(value * scale);
		}
		return value;
	}

	private int pointY(int pose, int point) {
		boolean scaled = isScaled();
		int value = framePoints[pose][(point << 1) + 1];
		if (scaled) {
			value = GameBase.fromFixed(value * scale);
		}
		return value;
	}

	/**
	 * Draws two flame ribbons from exhaust points 8 and 9 while the exhaust flames are up and
	 * turbo is off. Each ribbon is cut into pieces of 16 along flameAngle until flameLength is
	 * spent, so the full 192 fills all 12 pieces; alpha falls by 20 per piece from 143 and is 0
	 * from the ninth piece on.
	 */
	private void drawFlames(int baseX, int baseY) {
		if (flameState != 0 && turboTime <= 0) {
			int pose = 3 + tilt;
			int leftX = baseX + pointX(pose, 8);
			int leftY = baseY + pointY(pose, 8);
			int rightX = baseX + pointX(pose, 9);
			int rightY = baseY + pointY(pose, 9);
			int angle = flameAngle;
			int remaining = flameLength;
			// One jitter per frame is shared by both ribbons, and pausing holds it at 0.
			int jitterX = GameBase.randomRange(-2, 2);
			int jitterY = GameBase.randomRange(-2, 2);
			if (Game.paused) {
				jitterX = 0;
				jitterY = 0;
			}
			for (int i = 0; i < 12; i++) {
				int step = 16;
				if (16 > remaining) {
					step = remaining;
				}
				int rad = GameBase.toAngle(angle);
				int nextX = leftX + GameBase.fromFixed(GameBase.cos(rad) * step) + jitterX;
				// y subtracts the sine because screen y grows downward.
				int nextY = leftY - GameBase.fromFixed(GameBase.sin(rad) * step) + jitterY;
				int alpha;
				if ((alpha = 143 - i * 20) < 0) {
					alpha = 0;
				}
				int color = alpha << 24 | 0xdf2f00;
				drawFlameSegment(color, leftX, leftY, nextX, nextY);
				leftX = nextX;
				leftY = nextY;
				int nextRightX = rightX + GameBase.fromFixed(GameBase.cos(rad) * step) + jitterX;
				int nextRightY = rightY - GameBase.fromFixed(GameBase.sin(rad) * step) + jitterY;
				drawFlameSegment(color, rightX, rightY, nextRightX, nextRightY);
				rightX = nextRightX;
				rightY = nextRightY;
				if ((remaining -= step) <= 0) {
					break;
				}
			}
		}
	}

	/**
	 * Fills an 8-pixel-wide band from (x1, y1) to (x2, y2) as two triangles in the ARGB color,
	 * which carries alpha in its top byte.
	 */
	private static void drawFlameSegment(int color, int x1, int y1, int x2, int y2) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(GameBase.graphics);
		int startLeft = x1 - 4;
		x1 += 4;
		int endLeft = x2 - 4;
		x2 += 4;
		directGraphics.setARGBColor(color);
		Game.fillTriangle(startLeft, y1, x1, y1, x2, y2);
		Game.fillTriangle(startLeft, y1, x2, y2, endLeft, y2);
	}

	/**
	 * Steps the body glint sweep. Effect mode 193 hides it, and it is only allowed with lighting
	 * on, no forced pose, the straight frame 3 and natural size. While idle the countdown drains
	 * by frameTime; a sweep starts once it is negative, the kart is faster than a quarter of
	 * topSpeed and has just entered a new segment, and shows the three horizontal thirds of the
	 * image in turn.
	 */
	final void updateGlint() {
		if (Game.effectMode == 193) {
			glintFrame = 4;
			return;
		}
		if (Game.glintImage != null) {
			boolean allowed = true;
			if (forcedPose == -1 && Game.lightingEnabled) {
				if (frame != 3 || isScaled()) {
					allowed = false;
				}
			} else {
				allowed = false;
				glintCountdown = GLINT_INTERVAL;
			}
			if (!allowed) {
				glintFrame = 3;
			}
			if (glintFrame >= 3) {
				if (glintCountdown >= 0) {
					glintCountdown -= Game.frameTime;
				}
				if (allowed && glintCountdown < 0 && speed > topSpeed / 4 && trackPos != prevTrackPos) {
					glintFrame = 0;
					glintCountdown = GLINT_INTERVAL;
				}
			}
			if (glintFrame < 3) {
				int[] anchor = new int[4];
				bodySheet.anchorPoint(anchor, 3, screenX, screenY);
				glintX = anchor[0];
				glintY = anchor[1];
				clipX = anchor[0];
				// Band number glintFrame of three, each a third of the image height; the clip is
				// twice the image width.
				clipY = anchor[1] + Game.glintImage.getHeight() * glintFrame / 3;
				clipW = Game.glintImage.getWidth() << 1;
				clipH = Game.glintImage.getHeight() / 3;
			}
			glintFrame++;
		}
	}

	/**
	 * Picks the crash pose by phase of recoverTimer: above CRASH_RISE, down to CRASH_FALL, and
	 * below. Opponents are raised by 50 scaled units in every phase; in the last phase both kinds
	 * add draw flag 2 and move up by two thirds of the animation height.
	 */
	private void drawCrash(int px, int py) {
		int anim = 6;
		int flags = 0;
		int sprite = bodySprite;
		int palette = colorIndex;
		int flip = tilt < 0 ? 0 : 1;
		if (recoverTimer > CRASH_RISE) {
			if (mode == 0) {
				anim = 6;
			} else if (mode == 1) {
				sprite = bodySprite;
				anim = 1;
				py -= GameBase.fromFixed(50 * scale);
			}
		} else if (recoverTimer > CRASH_FALL) {
			if (mode != 0) {
				py -= GameBase.fromFixed(50 * scale);
			}
		} else if (mode == 0) {
			anim = 6;
			flags = 2;
			py -= (bodySheet.animationHeight(6) << 1) / 3;
		} else if (mode == 1) {
			anim = 1;
			sprite = bodySprite;
			flags = 2;
			py = py - (Renderer.height(sprite, 1, scale) << 1) / 3 - GameBase.fromFixed(50 * scale);
		}
		if (mode == 0) {
			bodySheet.setPalette(Game.blendPalette(skinId, Game.paletteIndex));
			bodySheet.drawAnimation(GameBase.graphics, anim, px, py, flip | flags);
			bodySheet.setPalette(Game.paletteIndex);
			if (wheelSheet != null) {
				wheelSheet.drawAnimation(GameBase.graphics, anim, px, py, flip | flags);
			}
			int flameFrame = Game.frameCounter & 1;
			if (speed == 0) {
				flameFrame = 0;
			}
			driverSheet.drawFrame(GameBase.graphics, 0, flameFrame, px, py, flip | flags);
			return;
		}
		if (mode == 1) {
			if (mode == 1) {
				Renderer.setPalette(Game.blendPalette(skinId, palette));
			} else {
				Renderer.setPalette(palette);
			}
			Renderer.drawTumbling(sprite, anim, scale, px, py, flip | flags);
			Renderer.resetPalette();
		}
	}

	static void clearTrails() {
		for (int i = 0; i < 3; i++) {
			trailLife[i] = 0;
		}
		trailTimer = 0;
		trailIndex = 0;
	}

	/**
	 * Ages all three puffs by dt and, while emit holds, spawns one every TRAIL_INTERVAL into the
	 * next ring slot, overwriting the oldest. The stored x is the kart's screen x plus a small
	 * random jitter; wheel offsets are added when drawn.
	 */
	final void updateTrails(int dt, int life, boolean emit) {
		for (int i = 0; i < 3; i++) {
			if (trailLife[i] > 0) {
				trailLife[i] -= dt;
			}
		}
		if (emit) {
			if (trailTimer > 0) {
				trailTimer -= dt;
			}
			if (trailTimer <= 0) {
				trailLife[trailIndex] = life;
				trailMaxLife[trailIndex] = life;
				trailTimer = TRAIL_INTERVAL;
				trailX[trailIndex] = screenX + GameBase.randomRange(-1, 2);
				trailY[trailIndex] = screenY;
				trailIndex = (trailIndex + 1) % 3;
			}
		}
	}

	// mask bits: 1 smoke, 2 skid lines, 4 gear effect, 16 trails, 32 turbo flames
	private void drawEffects(int mask, int offset) {
		if (Game.demoMode) {
			return;
		}
		if (wheelSheet != null) {
			int frameIndex = wheelSheet.animationFrame(3, 0);
			if (wheelSheet.frameModuleCount(frameIndex) == 1 && wheelSheet.frameModule(frameIndex) == 1) {
			}
		}
		int pass = 0;
		int lastX = 0;
		int lastY = 0;
		// Two passes, one per wheel: pass 1 reads the even point of each pair and pass 2 the odd
		// one.
		while (pass < 2) {
			pass++;
			int baseY = offset;
			if ((mask & 0x20) != 0) {
				drawTurboFlames(screenX, screenY);
			}
			if ((mask & 0x20) != 0) {
				drawTurboFlames(screenX, screenY);
			}
			if ((mask & 4) != 0) {
				int pose = 3 + tilt;
				int px = pointX(pose, pass == 2 ? 7 : 6);
				baseY = offset + pointY(pose, pass == 2 ? 7 : 6);
				// When both wheels share the gear point, continue skips the rest of pass 2,
				// including any smoke, trails or skids asked for in the same mask.
				if (px == lastX && baseY == lastY) {
					continue;
				}
				lastX = px;
				lastY = baseY;
				if (gearEffect != null && !gearEffect.isFinished()) {
					gearEffect.setPosition(screenX + px, screenY + baseY);
					gearEffect.draw();
				}
			}
			if ((mask & 1) != 0) {
				int pose = 3 + tilt;
				pointX(pose, pass == 2 ? 5 : 4);
				pointY(pose, pass == 2 ? 5 : 4);
				int wheelX = pointX(pose, pass == 2 ? 5 : 4);
				int wheelY = baseY + pointY(pose, pass == 2 ? 5 : 4);
				int angle = -steer;
				// drift leans the puffs sideways with the steer: 50 times its sine over its
				// cosine, plus half the wheel's x offset.
				int drift = 50 * Game.sine(angle) / GameBase.cos(angle) + (wheelX >> 1);
				int slideX = wheelX;
				int slideY = wheelY;
				if (slide != 0) {
					slideX = pointX(pose, pass == 2 ? 3 : 2);
					slideY = pointY(pose, pass == 2 ? 3 : 2);
				}
				int backX = screenX + wheelX;
				int backY = screenY + wheelY;
				int frontX = backX;
				int frontY = backY;
				if (slide != 0) {
					frontX = screenX + slideX;
					frontY = screenY + slideY;
				}
				// Smoke covers a percentage window of its length. While sliding it grows with end
				// = smokeTimer*100/SMOKE_TIME; after, start = -smokeTimer*100/SMOKE_TIME with end
				// 100, so the first puffs vanish first. smokeTimer at -SMOKE_TIME/4 gives 25..100.
				int start = 0;
				int end;
				if (smokeTimer > 0) {
					end = smokeTimer * 100 / SMOKE_TIME;
				} else {
					start = -(smokeTimer * 100) / SMOKE_TIME;
					end = 100;
				}
				int jitterA = smokeJitterA;
				int jitterB = smokeJitterB;
				int pattern = 0;
				int[] steps = { 0, 1, 2, 1, 3, 3, 0, 2, 4 };
				// Puff spacing cycles through steps of 5 to 9; the image index rises by one every
				// 7 units, the back wheel using the image two further on, both clamped to the last
				// image.
				for (int i = start; i < end; i += 7 + steps[pattern] - 2) {
					pattern++;
					pattern %= steps.length;
					GameBase.divFixed(GameBase.toFixed(i), 122880);
					int drop = i * 6 / 100;
					boolean hidden = false;
					// With tilt beyond 2 either way, the front puff of one wheel is hidden: pass 2
					// when the slide is -1, pass 1 when it is 1.
					if ((pass == 2 && slide == -1 || pass != 2 && slide == 1) && GameBase.abs(tilt) > 2) {
						hidden = true;
					}
					int frontImage;
					if ((frontImage = i / 7) >= Game.smokeImages.length) {
						frontImage = Game.smokeImages.length - 1;
					}
					int backImage;
					if ((backImage = frontImage + 2) >= Game.smokeImages.length) {
						backImage = Game.smokeImages.length - 1;
					}
					if (!hidden && !hideFrontSmoke) {
						int sx = frontX + drift * i / 100 + jitterA % 3 - 1 - Game.smokeImages[frontImage].getWidth() / 2;
						int sy = frontY + i + drop - Game.smokeImages[frontImage].getHeight() / 2;
						// A puff is drawn only when its top-left corner lies strictly inside the
						// 320 by 240 screen.
						if (sx > 0 && sx < 320 && sy > 0 && sy < 240) {
							GameBase.drawImage(Game.smokeImages[frontImage], sx, sy);
						}
					}
					if (!hideBackSmoke) {
						int sx = backX + drift * i / 100 + jitterB % 3 - 1 - Game.smokeImages[backImage].getWidth() / 2;
						int sy = backY + i + drop - Game.smokeImages[backImage].getHeight() / 2;
						if (sx > 0 && sx < 320 && sy > 0 && sy < 240) {
							GameBase.drawImage(Game.smokeImages[backImage], sx, sy);
						}
					}
					jitterA++;
					jitterB++;
				}
			}
			if ((mask & 0x10) != 0) {
				int pose = 3 + tilt;
				int wheelX = pointX(pose, pass == 2 ? 5 : 4);
				baseY += pointY(pose, pass == 2 ? 5 : 4);
				int surface = surfaceType();
				int trailAnim = Game.surfaceColors[surface][2];
				for (int t = 0; t < 3; t++) {
					if (trailLife[t] > 0) {
						int progress;
						// Size grows from 2048 with progress, the fixed-point fraction of life
						// used, more so when the steer angle differs from the camera heading. The
						// vertical offset follows progress times (progress - trailFade), zero at
						// spawn and at trailFade, and is slanted by the camera angle.
						int size = 2048 + GameBase.fromFixed(
								((progress = GameBase.toFixed(trailMaxLife[t] - trailLife[t]) / trailMaxLife[t]) << 11)
										* GameBase.fromFixed(4096
												+ Math.abs(GameBase.sin(steerAngle - Game.cameraHeading)) * 3));
						int curve = GameBase.mulFixed(progress, progress - trailFade);
						int rise = GameBase.fromFixed(-GameBase.mulFixed(GameBase.divFixed(curve, 4096), 204800));
						int shift = rise * GameBase.sin(Game.cameraAngle) / GameBase.cos(Game.cameraAngle);
						Renderer.setPalette(0);
						Renderer.draw(213, trailAnim, size, trailX[t] + wheelX + shift, trailY[t] + baseY + rise, 0);
					}
				}
			}
			if ((mask & 2) != 0) {
				// Skid colors come from the segment's surface, or from the off-road side's
				// parameter 12 when off the road.
				int surface = Game.segmentSurfaces[(trackPos << 1) + 1];
				if (offTrack != 0) {
					surface = Game.surfaceParam(offSide, trackPos, 12);
				}
				int pose = 3 + tilt;
				int wheelX = pointX(pose, pass == 2 ? 5 : 4);
				int wheelY = baseY + pointY(pose, pass == 2 ? 5 : 4);
				int angle = -steer;
				int drift = 50 * Game.sine(angle) / GameBase.cos(angle) + (wheelX >> 1);
				int slideX = wheelX;
				int slideY = wheelY;
				if (slide != 0) {
					slideX = pointX(pose, pass == 2 ? 3 : 2);
					slideY = pointY(pose, pass == 2 ? 3 : 2);
				}
				GameBase.setColor(Game.surfaceColors[surface][0]);
				int backX = screenX + wheelX;
				int backY = screenY + wheelY;
				int frontX = backX;
				int frontY = backY;
				// Eight lines across the wheel width, 70 pixels long and sheared by drift, then
				// two edge lines in the second color; the front pair is drawn only while sliding.
				for (int i = -4; i < 4; i++) {
					GameBase.drawLine(backX + i, backY, backX + i + drift, backY + 70);
				}
				if (slide != 0) {
					frontX = screenX + slideX;
					frontY = screenY + slideY;
				}
				if (slide != 0) {
					for (int i = -4; i < 4; i++) {
						GameBase.drawLine(frontX + i, frontY, frontX + i + drift, frontY + 70);
					}
				}
				GameBase.setColor(Game.surfaceColors[surface][1]);
				GameBase.drawLine(backX - 4, backY, backX - 4 + drift, backY + 70);
				GameBase.drawLine(backX + 4, backY, backX + 4 + drift, backY + 70);
				if (slide != 0) {
					GameBase.drawLine(frontX - 4, frontY, frontX - 4 + drift, frontY + 70);
					GameBase.drawLine(frontX + 4, frontY, frontX + 4 + drift, frontY + 70);
				}
			}
		}
	}

	private static void jitterSmoke() {
		smokeJitterA = GameBase.randomRange(0, 3) - 1;
		smokeJitterB = GameBase.randomRange(0, 3) - 1;
	}

	private boolean isScaled() {
		if (scale <= 4224 && scale >= 3968) {
			return false;
		}
		return true;
	}

	/**
	 * Surface index for trails: the off-road side's parameter 12 when off the road, then any
	 * override set by a type-8 object, then 5 where segmentEvents is 0, else the segment's own
	 * surface.
	 */
	private int surfaceType() {
		if (offTrack != 0) {
			return Game.surfaceParam(offSide, trackPos, 12);
		}
		if (Game.surfaceOverride >= 0) {
			return Game.surfaceOverride;
		}
		if (Game.segmentEvents[trackPos] == 0) {
			return 5;
		}
		return Game.segmentSurfaces[(trackPos << 1) + 1];
	}

	static void resetSignal() {
		signalSide = -1;
	}

	/**
	 * The byte overload builds the player (mode 0); the no-argument one leaves mode -1 until
	 * initAI() turns it into an opponent.
	 */
	Kart(byte unused) {
		mode = 0;
	}

	Kart() {
		mode = -1;
	}

	/**
	 * Rows of seven ints are picked by slot modulo aiConfigCount - 1, so the last row is never
	 * used: with aiConfigCount 5, slot 6 uses row 2, reading speedFactor from configs[15] and
	 * gripFactor from configs[16].
	 */
	public final void initAI(int slot) {
		int[] configs = Game.aiConfigs;
		mode = 1;
		Game.assignTeam(Game.player.teamId, this);
		active = true;
		int index = slot % (Game.aiConfigCount - 1);
		speedFactor = configs[index * 7 + 1];
		gripFactor = configs[index * 7 + 2];
	}

	/**
	 * Every kart but the last starts on the last segment at offset 512, 512 units behind the one
	 * before, alternating sides 15% of roadHalfWidth around the centre. The last kart takes
	 * playerPlace at the back, twice as far back in game mode 6, where all the others are
	 * deactivated. raceTimer gets 1.5 × timePerSegment per segment, so 100 segments give 614400.
	 */
	static void placeOnGrid() {
		raceTimer = timePerSegment * Game.segmentCount * 3 >> 1;
		Kart[] karts = Game.karts;
		Kart last = Game.karts[karts.length - 1];
		int startSegment = Game.segmentCount - 1;
		int distance = 0;
		int halfLanes = Game.laneCount >> 1;
		int leftInset = Game.segmentFlags[0] & 1;
		int rightInset = Game.segmentFlags[0] >> 1 & 1;
		// center works out to (leftInset - rightInset)/2 road half widths; with only a left inset
		// it is roadHalfWidth/2.
		int center = GameBase.fromFixed(
				(GameBase.toFixed(-(halfLanes - leftInset) + (halfLanes - rightInset)) >> 1) * Game.roadHalfWidth);
		int spread = Game.roadHalfWidth * 15 / 100;
		if (karts.length == 1) {
			spread = 0;
		}
		int leftX = center + spread;
		int rightX = center - spread;
		for (int i = 0; i < karts.length - 1; i++) {
			karts[i].setPosition(0, startSegment, 512, i % 2 == 0 ? leftX : rightX, distance);
			karts[i].place = i;
			distance -= 512;
		}
		if (6 == Game.gameMode) {
			distance <<= 1;
		}
		Game.playerPlace = last.place = karts.length - 1;
		last.place = karts.length - 1;
		last.setPosition(0, startSegment, 512, last.place % 2 == 0 ? leftX : rightX, distance);
		last.rank = karts.length - 1;
		last.state = 0;
		last.speed = 0;
		bankFactor(Game.bankSetting, 1024);
		bankFactor(Game.bankSetting, 1024);
		bankFactor(Game.bankSetting, 819);
		// y is cleared for every kart; handleWalls() adds 100 to it for each object broken.
		for (int i = 0; i < Game.karts.length; i++) {
			if (Game.karts[i] != null) {
				Game.karts[i].y = 0;
			}
		}
		if (6 == Game.gameMode) {
			for (int i = 0; i < Game.karts.length - 1; i++) {
				if (Game.karts[i] != null) {
					Game.karts[i].active = false;
				}
			}
		}
	}

	final void setPosition(int lap, int segment, int offset, int lateralPos, int distance) {
		reset(lap, segment, offset, lateralPos, distance);
	}

	/**
	 * Puts the kart at a track position with motion state cleared. advance() runs before the prev
	 * fields are copied, so the spawn offset is not movement. steer is cleared again because
	 * advance() turns it through curves.
	 */
	final void reset(int lap, int segment, int offset, int lateralPos, int distance) {
		// tilt is static, so resetting any kart straightens the pose for all of them.
		tilt = 0;
		turnDir = 0;
		steer = 0;
		steerAngle = 0;
		glintFrame = 4;
		glintCountdown = GLINT_INTERVAL;
		lateral = lateralPos;
		prevLateral = lateral;
		knockback = 0;
		this.lap = lap;
		trackPos = segment;
		trackOffset = offset;
		advance(distance);
		steer = 0;
		steerAngle = 0;
		prevLap = this.lap;
		prevOffset = trackOffset;
		prevTrackPos = trackPos;
		height = 0;
		prevHeight = 0;
		verticalVel = 0;
		lastSlope = 0;
		speed = 0;
		prevSpeed = 0;
		speedDelta = 0;
		stepDistance = 0;
		state = 2;
		targetSpeed = topSpeed;
		inSlowZone = false;
		gearIndex = 1;
		shiftLock = 0;
		upshiftTimer = 0;
		downshiftTimer = 0;
		stunned = false;
		crashed = false;
		recoverTimer = 0;
		slide = 0;
		slideEntering = false;
		slideSettled = false;
		if (mode == 0) {
			shakeOffset = 0;
			shakeTimer = SHAKE_DELAY;
			sparkTimer = 0;
		}
		offTrack = 0;
		active = true;
		stunPoints = 100;
		GameBase.randomRange(0, 2);
		jumping = false;
	}

	/**
	 * Road edges without shoulders: plus or minus roadHalfWidth, pulled in by edgeInset when the
	 * segment's inset bit for that side is set.
	 */
	private int leftEdge() {
		int inset = Game.segmentFlags[trackPos] & 1;
		return -Game.roadHalfWidth + inset * Game.edgeInset;
	}

	private int rightEdge() {
		int inset = Game.segmentFlags[trackPos] >> 1 & 1;
		return Game.roadHalfWidth - inset * Game.edgeInset;
	}

	/**
	 * offTrack is 0 on the road, 1 with part of the kart past an edge and 2 with all of it past;
	 * offSide is 1 for left and 2 for right, the right test winning when both hold. Poking out
	 * toward the other fork within 8 segments of a fork's start or end does not count.
	 */
	private void updateOffTrack() {
		prevOffTrack = offTrack;
		offTrack = 0;
		int left = lateral - halfWidths[5 + tilt];
		int right = lateral + halfWidths[5 - tilt];
		int leftLimit = leftEdge();
		if (left < leftLimit) {
			offSide = 1;
			if (right < leftLimit) {
				offTrack = 2;
			} else {
				offTrack = 1;
			}
		}
		int rightLimit = rightEdge();
		if (right > rightLimit) {
			offSide = 2;
			if (left > rightLimit) {
				offTrack = 2;
			} else {
				offTrack = 1;
			}
		}
		boolean nearBranch = false;
		int side;
		if ((side = Game.branchSide(trackPos)) < 0 && right > rightEdge()) {
			int start = Game.branchLeftStart(Game.branchIndex);
			int end = Game.branchLeftEnd(Game.branchIndex);
			if (trackPos <= start + 8 || trackPos >= end - 8) {
				nearBranch = true;
			}
		} else if (side > 0 && left < leftEdge()) {
			int start = Game.branchRightStart(Game.branchIndex);
			int end = Game.branchRightEnd(Game.branchIndex);
			if (trackPos <= start + 8 || trackPos >= end - 8) {
				nearBranch = true;
			}
		}
		if (nearBranch) {
			offTrack = 0;
		}
	}

	/**
	 * Rate per dt for the current gear: the gear's speed span times 100 over drag times
	 * speedTable, at least 1, and 0 during a shift lock. Example: span 2000, road drag 100 and
	 * table entry 5 give 400; off-road drag 200 halves it to 200.
	 */
	private int acceleration() {
		if (shiftLock > 0) {
			return 0;
		}
		int drag = 100;
		if (offTrack != 0) {
			drag = Game.surfaceParam(offSide, trackPos, 9);
		}
		int gearFactor = speedTable[gearIndex];
		int low = gearIndex <= 1 ? 0 : speedSteps[gearIndex - 1];
		int high = speedSteps[gearIndex];
		// Behaviour 1 opponents are retuned by place through t = 4096*(n - (6 - n + place))/n:
		// with 6 karts the leader gets t 4096 and last place 682.
		if (mode == 1 && aiBehaviour == 1) {
			int rankFromBack = 6 - Game.karts.length + place;
			int t = 4096 * (Game.karts.length - rankFromBack) / Game.karts.length;
			gearFactor = Game.lerp(gearFactor * 12 / 10, gearFactor * 3 / 4, t);
			high = Game.lerp((high << 3) / 10, high * 11 / 10, t);
		}
		int rate;
		if ((rate = (high - low) * 100 / (drag * gearFactor)) == 0) {
			rate = 1;
		}
		return rate;
	}

	/**
	 * Deceleration grip: maxGrip less the off-road percentage (parameter 10), scaled by 100 + 4
	 * times slope percent. Example: maxGrip 1000, drag 20 and slope 5 give 800*120/100 = 960.
	 */
	private int braking() {
		int drag = 0;
		if (offTrack != 0) {
			drag = Game.surfaceParam(offSide, trackPos, 10);
		}
		int slope = GameBase.wrapAngle(Game.segmentSlopes[trackPos]);
		return maxGrip * (100 - drag) / 100 * (100 + (slope << 2)) / 100;
	}

	/**
	 * Top speed of the current gear, capped at topSpeed and cut by the off-road percentage
	 * (parameter 8); 0 when state is 0 or below.
	 */
	private int gearTargetSpeed() {
		int drag = 0;
		if (offTrack != 0) {
			drag = Game.surfaceParam(offSide, trackPos, 8);
		}
		int target;
		if ((target = speedSteps[gearIndex]) > topSpeed) {
			target = topSpeed;
		}
		return GameBase.min((state > 0 ? target : 0) * (100 - drag) / 100, target);
	}

	/**
	 * Starts from a random color and walks forward, wrapping at colorCount, to the first one
	 * Game.isColorAllowed accepts for the kart's team.
	 */
	final void pickColor() {
		int team = Game.teamOf(teamId);
		colorIndex = GameBase.randomRange(0, colorCount);
		while (!Game.isColorAllowed(team, colorIndex)) {
			colorIndex = (colorIndex + 1) % colorCount;
		}
	}

	/**
	 * Per-frame step for any kart: crash recovery or stun countdown, knockback, walls and objects,
	 * then updatePlayer() for the player, or for an opponent the gear, pacing, avoidance and lane
	 * clamps before move() and a collision test against the player.
	 */
	final void update(int dt) {
		if (crashed) {
			if (recoverTimer > dt) {
				recoverTimer -= dt;
			} else {
				recoverTimer = 0;
			}
			if (mode == 0) {
				// A crashed player eases speed and driftSteer toward 0 by min(1.5 dt, 4096)/4096
				// of the rest per frame, about 1.5% at dt 40, and asks for a respawn once slow,
				// straight, grounded and out of recover time.
				speed += GameBase.min(GameBase.max(dt * 3 >> 1, 0), 4096) * (0 - speed) >> 12;
				driftSteer += GameBase.min(GameBase.max(dt * 3 >> 1, 0), 4096) * (0 - driftSteer) >> 12;
				if (speed < EventCount.kmh(10) && GameBase.abs(driftSteer) < 50 && height == 0 && recoverTimer == 0
						&& !Game.demoMode) {
					Game.respawnRequested = true;
					stunned = false;
					crashed = false;
					recoverTimer = 0;
					lateral = 0;
					signalSide = -1;
				}
			} else if (!Game.demoMode) {
				int cap;
				// A crashed opponent is held below 28/32 of the player's speed less 5 km/h, and is
				// put back at lateral 0 when its timer ends.
				if ((cap = (Game.player.speed * 28 >> 5) - EventCount.kmh(5)) < speed) {
					speed = cap;
				}
				if (speed <= 0) {
					speed = 0;
					driftSteer = 0;
				}
				if (recoverTimer == 0) {
					stunned = false;
					crashed = false;
					if (mode == 1) {
						setPosition(lap, trackPos, trackOffset, 0, 0);
					}
				}
			}
		} else if (recoverTimer > 0) {
			recoverTimer -= dt;
			if (recoverTimer <= 0) {
				stunned = false;
			}
			// A stun from flags 1, 2, 4 or 8 arms a clean-recovery count, which scores once more
			// than 320 has passed after the stun without another.
			if (Game.statsEnabled && mode == 0) {
				if (lastHitFlags == 2 || lastHitFlags == 4 || lastHitFlags == 8 || lastHitFlags == 1) {
					cleanPending = true;
				}
				cleanTimer = 0;
			}
		} else if (Game.statsEnabled && mode == 0 && cleanPending) {
			if (cleanTimer > 320) {
				Game.cleanRecoveries++;
				Game.cleanRecovery = true;
				cleanPending = false;
			} else {
				cleanTimer += dt;
			}
		}
		if (knockback != 0) {
			lateral += knockback > 0 ? 40 : -40;
			knockback += knockback > 0 ? -40 : 40;
		}
		handleWalls();
		if (mode == 0) {
			updatePlayer(dt);
			return;
		}
		if (mode == 1) {
			// In game mode 6 a retired opponent reappears at segment trackInfo[11] on the player's
			// lap, one lap on when that point is behind the player, at a random lateral, and takes
			// a new allowed color unless its team is locked.
			if (6 == Game.gameMode && !active) {
				trackPos = Game.trackInfo[11];
				lap = Game.player.lap;
				if (distanceTo(Game.player) < 0) {
					lap++;
				}
				setPosition(lap, trackPos, 0, GameBase.randomRange(-512, 512), 0);
				if (Game.catchUp > 0) {
					speed = topSpeed / 4;
				}
				Game.respawnOpponents();
				int team;
				if (!Game.isTeamLocked(team = Game.teamOf(teamId))) {
					int oldColor = colorIndex;
					do {
						colorIndex = GameBase.randomRange(0, colorCount);
					} while (colorIndex == oldColor || !Game.isColorAllowed(team, colorIndex));
				}
				return;
			}
			if (active) {
				if (Game.demoMode) {
					speed = targetSpeed = Game.player.speed;
					driftSteer = 0;
					move(dt, false);
				} else if (crashed) {
					move(dt, false);
					int pull;
					if ((pull = Game.lerp(0, Game.player.lateral - lateral, 10)) > 5) {
						pull = 5;
					}
					lateral += Game.lerp(0, pull, 10);
				} else {
					// The gear follows speed: up while speed reaches the gear's top, down while it
					// is under the previous gear's top.
					while (gearIndex < speedSteps.length - 1 && speed >= speedSteps[gearIndex]) {
						gearIndex++;
					}
					while (gearIndex > 1 && speed < speedSteps[gearIndex - 1]) {
						gearIndex--;
					}
					targetSpeed = speedFactor * gearTargetSpeed() / 100;
					if (Game.frameCounter >= 300) {
						if (GameBase.abs(GameBase.randomInt() % 100) <= 100) {
							// steer around the nearest kart ahead
							int direction = -1;
							int nearest = 1024;
							// From frame 300 on, whenever avoidTimer has run out, lateral is put
							// back to prevLateral and each kart found by a probe suggests a dodge.
							// A kart moving right means dodge left (0), one moving left dodge
							// right (1), and a still one is passed on the side this kart is
							// already on; the nearest within 1024 units wins.
							if (avoidTimer <= 0) {
								lateral = prevLateral;
								for (int i = 0; i < Game.karts.length; i++) {
									if (Game.karts[i] != this) {
										Kart other = Game.karts[i];
										int side = -1;
										if (collideWith(other, true)) {
											if (other.prevLateral < other.lateral) {
												side = 0;
											} else if (other.prevLateral > other.lateral) {
												side = 1;
											} else if (lateral > other.lateral) {
												side = 1;
											} else {
												side = 0;
											}
										}
										if (side != -1) {
											int gap;
											if (GameBase.abs(gap = trackDistance(0, trackPos, trackOffset, 0,
													other.trackPos, other.trackOffset)) > Game.loopLength) {
												gap = Game.loopLength - gap;
											}
											int dist;
											if ((dist = GameBase.abs(gap)) < nearest && dist > 0) {
												direction = side;
												nearest = dist;
											}
										}
									}
								}
							} else {
								avoidTimer -= Game.frameTime;
							}
							// Reversing the dodge between frames holds the kart at 3/4 speed and
							// stops probing for 8192; a kart closer than 100 units sets the target
							// to 0 instead.
							if (avoidDirection == 1 && direction == 0 || avoidDirection == 0 && direction == 1) {
								direction = 3;
								avoidTimer = 8192;
							}
							if (nearest < 100) {
								direction = 2;
							}
							avoidDirection = direction;
							int halfWidth = halfWidths[5];
							if (direction == 3) {
								targetSpeed = speed * 3 / 4;
							} else if (direction == 2) {
								targetSpeed = 0;
							} else if (direction == 0) {
								lateral -= 20;
								if (lateral < leftEdge() + halfWidth) {
									lateral = leftEdge() + halfWidth;
								} else if (lateral > rightEdge() - halfWidth) {
									lateral = rightEdge() - halfWidth;
								}
							} else if (direction == 1) {
								lateral += 20;
								if (lateral < leftEdge() + halfWidth) {
									lateral = leftEdge() + halfWidth;
								} else if (lateral > rightEdge() - halfWidth) {
									lateral = rightEdge() - halfWidth;
								}
							}
						}
					}
					updateAI();
					int halfWidth = halfWidths[5 + tilt];
					int minX = leftEdge() + halfWidth;
					int maxX = rightEdge() - halfWidth;
					if (lateral < minX) {
						lateral = minX;
					}
					if (lateral > maxX) {
						lateral = maxX;
					}
					// Segments with flag bit 6 have a central divider edgeInset wide each side,
					// and opponents are kept out of it on the side they are on, lateral 0 counting
					// as left. Example: lateral 10, divider 100 and half width 150 give 250.
					int divider;
					if ((divider = (Game.segmentFlags[trackPos] >> 6 & 1) == 0 ? 0 : Game.edgeInset) > 0) {
						if (lateral > 0) {
							if (lateral < divider + halfWidth) {
								lateral = divider + halfWidth;
							}
						} else if (lateral > -divider - halfWidth) {
							lateral = -divider - halfWidth;
						}
					}
					// In a slow zone an opponent aims for 80% of the player's target, or half its
					// own topSpeed when that is under half the player's topSpeed.
					if (inSlowZone) {
						targetSpeed = Game.player.targetSpeed * 80 / 100;
						if (targetSpeed < Game.player.topSpeed / 2) {
							targetSpeed = topSpeed / 2;
						}
					}
					move(dt, true);
				}
			}
			if (!crashed) {
				collideWith(Game.player, false);
			}
		}
	}

	/**
	 * Slowdown when the surface changes. Surface 2 is the on-road value and only causes drag on
	 * the frame the kart leaves the road onto a side that also reports 2. A change starts a timer
	 * (parameter 7) and a per-frame loss that removes drag percent (parameter 6) of the speed over
	 * that time: drag 30, speed 4000, frameTime 40 and timer 400 give 120 a frame. None below 10
	 * km/h or while stunned.
	 */
	private boolean applySurfaceDrag() {
		if (Game.toKmh(speed) < 10) {
			return false;
		}
		if (recoverTimer > 0) {
			return false;
		}
		int surface = 2;
		if (offTrack != 0) {
			surface = Game.surfaceParam(offSide, trackPos, 12);
		}
		boolean entered = offTrack != prevOffTrack && prevOffTrack == 0 && surface == 2;
		if (surface == lastSurface && !entered) {
			surfaceTimer -= Game.frameTime;
			if (surfaceTimer > 0) {
				return true;
			}
			surfaceTimer = 0;
			return false;
		}
		lastSurface = surface;
		if (surface == 2 && !entered) {
			return false;
		}
		surfaceTimer = Game.surfaceParam(offSide, trackPos, 7);
		int drag = Game.surfaceParam(offSide, trackPos, 6);
		surfaceDrag = drag * speed / 100 * Game.frameTime / surfaceTimer;
		if (drag > 0 && (Game.eventType == 8 || Game.eventType == 18)) {
			Game.hitCount++;
		}
		return true;
	}

	/**
	 * One movement step: saves the prev values, picks grip and rate, moves speed toward
	 * targetSpeed by the first matching rule (stop, slow zone, surface drag, slowing, speeding
	 * up), then splits the step into sideways and forward parts, handles jumps and landings, and
	 * refreshes the off-track state.
	 */
	private void move(int dt, boolean steering) {
		prevLateral = lateral;
		prevOffset = trackOffset;
		prevTrackPos = trackPos;
		prevLap = lap;
		prevSpeed = speed;
		if (dt <= 0) {
			dt = 1;
		}
		if (speed > maxSpeed) {
			setSpeed(maxSpeed);
		}
		int grip = braking();
		int rate = acceleration();
		boolean dragging = applySurfaceDrag();
		// Turbo (state 5) adds 2 times rate per dt while turboPhase equals turboCharge and 3 times
		// otherwise, on top of the rules below, capped at maxSpeed.
		if (state == 5) {
			if (turboPhase == turboCharge) {
				setSpeed(speed + (dt * rate << 1));
			} else {
				setSpeed(speed + dt * rate * 3);
			}
			if (speed > maxSpeed) {
				setSpeed(maxSpeed);
			}
		}
		if (mode == 1) {
			Kart player = Game.player;
			int playerSpeed = player.speed;
			int mySpeed = speed;
			if (crashed && recoverTimer < CRASH_GETUP) {
				targetSpeed = 0;
				setSpeed(0);
				steer = 0;
				steerAngle = 0;
			}
			grip = grip * gripFactor / 100;
			int gap;
			// An opponent up to three segments ahead of the player and within 256 units sideways,
			// with both above draftSpeed, loses speed/400 each frame, 10 at speed 4000.
			if (playerSpeed >= Game.draftSpeed && mySpeed >= Game.draftSpeed && (gap = distanceTo(player)) >= 0
					&& gap <= 3072 && GameBase.abs(lateral - player.lateral) < 256) {
				setSpeed(speed - (speed / 100 >> 2));
			}
		}
		// In a curve, where the player must also be steering, a speed of at least two thirds of
		// topSpeed sets the target to speed less speed/800, not below that floor.
		if (Game.segmentCurves[trackPos] != 0 && (mode == 0 && (Game.segmentCurves[trackPos] > 0 && steerInput != 0
				|| Game.segmentCurves[trackPos] < 0 && steerInput != 0) || mode == 1)) {
			int floor = (topSpeed << 1) / 3;
			if (speed >= floor) {
				targetSpeed = speed - (speed / 100 >> 3);
				if (targetSpeed < floor) {
					targetSpeed = floor;
				}
			}
		}
		// Stopping takes 80% of grip times dt off, clamped to 0..topSpeed.
		if (targetSpeed == 0) {
			speedDelta = -GameBase.fromFixed(grip * dt);
			speedDelta = (speedDelta << 3) / 10;
			setSpeed(speed + speedDelta);
			if (speed > topSpeed) {
				setSpeed(topSpeed);
			}
			if (speed < 0) {
				setSpeed(0);
			}
		} else if (inSlowZone) {
			speedDelta = -GameBase.fromFixed(grip * dt);
			if (speedDelta > 0) {
				speedDelta = -speedDelta;
			}
			setSpeed(speed + speedDelta);
			if (speed > topSpeed) {
				setSpeed(topSpeed);
			}
			if (speed < targetSpeed) {
				setSpeed(targetSpeed);
			}
		} else if (dragging) {
			setSpeed(speed - surfaceDrag);
		} else if (targetSpeed < speed) {
			speedDelta = dt * rate;
			if (Game.segmentCurves[trackPos] != 0 && (slide == 0 || offTrack == 2)) {
				if (mode == 0 && (Game.segmentCurves[trackPos] > 0 && steerInput != 0
						|| Game.segmentCurves[trackPos] < 0 && steerInput != 0)) {
					setSpeed(speed - (speedDelta + (speedDelta >> 1) + (speedDelta >> 2)));
				} else {
					setSpeed(speed - speedDelta);
				}
			} else {
				setSpeed(speed - (speedDelta + (speedDelta >> 1) + (speedDelta >> 2)));
			}
			if (speed < targetSpeed) {
				setSpeed(targetSpeed);
			}
		} else {
			// Opponents add startBoost to their rate over the first third of lap 1.
			if (mode == 1 && lap == 1 && trackPos < Game.segmentCount / 3) {
				rate += startBoost;
			}
			setSpeed(speed + dt * rate);
			if (speed > targetSpeed) {
				setSpeed(targetSpeed);
			}
		}
		// Speed above 250 km/h counts only a third toward movement: 250 km/h plus 300 units moves
		// like 250 km/h plus 100.
		int effective = speed > EventCount.kmh(250) ? EventCount.kmh(250) + (speed - EventCount.kmh(250)) / 3 : speed;
		if (mode == 0 && steering) {
			// curves push the kart outwards
			int curveFactor = GameBase.toFixed(Game.segmentCurves[trackPos]) / curveDivisor;
			int push = GameBase.fromFixed(GameBase.mulFixed(
					GameBase.mulFixed(3300, GameBase.toFixed(effective) / SPEED_UNIT), curveFactor) * dt * 90 / 100);
			// The player's push is capped at 40 per frame, 30 off the road.
			if (this == Game.player) {
				if (push > 40) {
					push = 40;
				}
				if (offTrack != 0 && push > 30) {
					push = 30;
				}
			}
			lateral += push;
		}
		int slope;
		if (mode == 0) {
			int angle = steer;
			// The step is effective speed times dt over 40 in fixed point, split by the steer
			// angle into a sideways (sine) and forward (cosine) part.
			stepDistance = GameBase.mulFixed(effective, dt) / 40;
			int sideways = GameBase.mulFixed(GameBase.sin(angle), stepDistance);
			// In a slide the sideways step instead eases, through Game.lerp at 2048, toward a
			// speed set by turnDir: 52 km/h for 1, 10 for 2, 55 for 3, and 0 once the slide has
			// settled, signed by turnDir; the whole step then goes forward.
			if (slide != 0) {
				int slideStep = 0;
				if (!slideSettled) {
					if (GameBase.abs(turnDir) == 1) {
						slideStep = GameBase.mulFixed(EventCount.kmh(52), dt) / 40;
					} else if (GameBase.abs(turnDir) == 2) {
						slideStep = GameBase.mulFixed(EventCount.kmh(10), dt) / 40;
					} else if (GameBase.abs(turnDir) == 3) {
						slideStep = GameBase.mulFixed(EventCount.kmh(55), dt) / 40;
					}
				}
				slideAmount = Game.lerp(slideAmount, slideStep, 2048);
				sideways = turnDir > 0 ? slideAmount : -slideAmount;
			}
			// bumpLockTimer freezes sideways motion, as does a crash for the player.
			if (bumpLockTimer <= 0 && (this != Game.player || !crashed)) {
				lateral += sideways;
			}
			int forward = GameBase.fromFixed(GameBase.cos(angle < 0 ? angle + 2048 : angle) * stepDistance);
			if (slide != 0) {
				forward = stepDistance;
			}
			stepDistance = forward;
			slope = Game.segmentSlopes[trackPos];
			advance(stepDistance);
			if (stepDistance < 0) {
				GameBase.vibrate();
			}
			lastSlope = Game.segmentSlopes[trackPos];
			// Slide scoring: 5 points per 1024 units slid and 120 score per new point; achievement
			// 9 unlocks after 2,048,000 units slid in total (10000 points).
			if (slide != 0) {
				Game.slideScore = (Game.slideDistance += stepDistance) * 5 / 1024;
				Game.slideDistanceRace += stepDistance;
				Game.slideDistanceLap += stepDistance;
				if ((Game.slideDistanceTotal += stepDistance) * 5 / 1024 >= 10000) {
					Game.unlockAchievement(9);
				}
				if (Game.slideScore > Game.lastSlideScore) {
					Game.addScore(120 * (Game.slideScore - Game.lastSlideScore));
				}
				Game.lastSlideScore = Game.slideScore;
				checkSlideHint();
			}
			if (height > 0 && !crashed) {
				Game.airDistance += stepDistance;
			}
		} else {
			int angle = steer;
			stepDistance = GameBase.mulFixed(effective, dt) / 40;
			int sideways = GameBase.mulFixed(GameBase.sin(angle), stepDistance);
			int forward = GameBase.fromFixed(GameBase.cos(angle < 0 ? angle + 2048 : angle) * stepDistance);
			lateral += sideways;
			slope = Game.segmentSlopes[trackPos];
			advance(forward);
			lastSlope = Game.segmentSlopes[trackPos];
		}
		if (!jumping) {
			// A slope drop beyond jumpSlope at more than 85 units a step launches a jump computed
			// with stepDistance tripled; a player above 200 km/h with a gap in the next five
			// segments also gets the big-jump camera. A gap segment without such a drop starts a
			// fall.
			if (slope - lastSlope > jumpSlope && stepDistance > 85) {
				stepDistance *= 3;
				startJump(20 * Game.sine(slope), dt * 3, false);
				stepDistance /= 3;
				if (mode == 0 && speed > EventCount.kmh(200) && mode == 0) {
					boolean gapAhead = false;
					for (int i = 0; i < 5; i++) {
						if (Game.gapSegments[trackPos + i]) {
							gapAhead = true;
							break;
						}
					}
					if (gapAhead) {
						Game.bigJump = true;
						Game.cinematicCamera = true;
						Game.cinematicTime = 3000;
						Game.jumpCameraState = 1;
					}
				}
			} else if (Game.gapSegments[trackPos]) {
				startJump(Game.sine(jumpSlope), dt, true);
			}
		} else {
			if (mode == 0) {
				airTimeTotal += dt;
			}
			// In the air velocity falls by 9 per dt and height changes by velocity over 3 times
			// frameTime, or over 5 times frameTime under the player's cinematic camera.
			verticalVel -= dt * 9;
			if (Game.cinematicCamera && mode == 0) {
				height += verticalVel / Game.frameTime / 5;
			} else {
				height += verticalVel / (Game.frameTime * 3);
			}
			if (mode == 0) {
				if (screenY > 185 && verticalVel < 0 && Game.cinematicCamera) {
					Game.cinematicCamera = false;
				}
				if (screenY > 185 && verticalVel < 0 && Game.jumpCameraState == 2) {
					Game.jumpCameraState = 3;
				}
			}
			// Leaving a gap segment below ground puts the kart back at offset 200, lateral 0;
			// touching down elsewhere just ends the jump; both award 10 turbo per unit of air
			// time, tripled by addTurbo(). Falling past -512 inside a gap respawns on the first
			// solid segment ahead, or segment 0 when there is none.
			if (!Game.gapSegments[trackPos] && Game.gapSegments[prevTrackPos] && height < 0) {
				setPosition(lap, trackPos, 200, 0, 0);
				Game.cinematicCamera = false;
				addTurbo(airTimeTotal * 10);
			}
			if (height < 0) {
				if (!Game.gapSegments[trackPos]) {
					addTurbo(airTimeTotal * 10);
					jumping = false;
					verticalVel = 0;
					height = 0;
				} else if (height < -512) {
					addTurbo(0);
					int landing = 0;
					for (int i = trackPos; i < Game.segmentCount; i++) {
						if (!Game.gapSegments[i]) {
							landing = i;
							break;
						}
					}
					setPosition(lap, landing, 200, 0, 0);
				}
			}
		}
		updateOffTrack();
	}

	/**
	 * Upward speed is power times stepDistance over divisor, scaled by stepDistance/500 for steps
	 * under 500 (a 250 step gives half); down makes it negative. Only an upward player jump is
	 * counted and sets the cinematic camera.
	 */
	private void startJump(int power, int divisor, boolean down) {
		int sign = 1;
		if (down) {
			sign = -1;
		}
		int base = power * stepDistance / divisor;
		if (stepDistance >= 500) {
			verticalVel = sign * base;
		} else {
			verticalVel = sign * base * stepDistance / 500;
		}
		jumping = true;
		if (mode == 0) {
			airTimeTotal = 0;
			if (verticalVel >= 0) {
				Game.jumpCount++;
				Game.cinematicCamera = true;
				Game.cinematicTime = 99999;
			}
		}
	}

	/**
	 * Returns the kart holding that race place, or null when the place is out of range or no kart
	 * holds it.
	 */
	static Kart findByPlace(int wanted) {
		if (wanted >= 0 && wanted <= Game.karts.length - 1) {
			for (int i = 0; i < Game.karts.length; i++) {
				if (Game.karts[i].place == wanted) {
					return Game.karts[i];
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Neighbouring race places, -1 before the leader here and past the last place in
	 * placeBehind().
	 */
	final int placeAhead() {
		if (place <= 0) {
			return -1;
		}
		return place - 1;
	}

	final int placeBehind() {
		if (place >= Game.karts.length - 1) {
			return -1;
		}
		return place + 1;
	}

	final void setBehaviour(int behaviour) {
		aiBehaviour = behaviour;
	}

	/**
	 * Sets targetSpeed for an active, upright opponent from the player's speed, its own place, AI
	 * skill and behaviour; a locked target holds the current speed. t is 4096 for the leader and
	 * shrinks with place, and base is Game.lerp from two thirds of the player's capped speed to
	 * that speed by t.
	 */
	private void updateAI() {
		if (active && !crashed) {
			if (lockedTarget != -1) {
				targetSpeed = speed;
				return;
			}
			Kart player = Game.player;
			Kart[] karts = Game.karts;
			int playerTop = player.topSpeed;
			int playerSpeed;
			if ((playerSpeed = player.speed) > playerTop) {
				playerSpeed = playerTop;
			}
			int gap = distanceTo(player);
			int t = 4096 * (karts.length - place) / karts.length;
			int base = Game.lerp((playerSpeed << 1) / 3, playerSpeed, t);
			// skill adds -2..8 percentage points across aiSkill 0..100; penalty takes 10 while the
			// player is in state 4.
			int skill = Game.lerp(-2, 8, 4096 * Game.aiSkill / 100);
			int penalty = 0;
			if (Game.player.state == 4) {
				penalty = 10;
			}
			int mySide = Game.branchSide(trackPos);
			int playerSide = Game.branchSide(player.trackPos);
			// An opponent on a different fork from the player switches to behaviour 4 unless it is
			// in behaviour 1, 4, or 5 and above.
			if (aiBehaviour != 1 && aiBehaviour != 4 && aiBehaviour < 5 && mySide != 0 && mySide != playerSide) {
				aiBehaviour = 4;
			}
			switch (aiBehaviour) {
			// Pacing: 90..100% of base by t, never below 30% of topSpeed.
			case 1:
				targetSpeed = base * Game.lerp(90, 100, t) / 100;
				if (targetSpeed <= topSpeed * 30 / 100) {
					targetSpeed = topSpeed * 30 / 100;
				}
				state = 2;
				return;
			// Following: 80..85% of base plus skill minus penalty, floored at minFollowSpeed.
			case 2:
				targetSpeed = base * (Game.lerp(80, 85, t) + skill - penalty) / 100;
				if (targetSpeed < minFollowSpeed) {
					targetSpeed = minFollowSpeed;
				}
				state = 2;
				return;
			// Chasing: 100..105% of base, or 103..109% when gap is at most 1024; topSpeed once the
			// player has crashed. Speed jumps straight to the target.
			case 3:
				if (!player.crashed) {
					if (gap > 1024) {
						targetSpeed = base * (Game.lerp(100, 105, t) + skill - penalty) / 100;
					} else {
						targetSpeed = base * (Game.lerp(103, 109, t) + skill - penalty) / 100;
					}
				} else {
					targetSpeed = topSpeed;
				}
				if (targetSpeed < minChaseSpeed) {
					targetSpeed = minChaseSpeed;
				}
				speed = targetSpeed;
				state = 2;
				return;
			// Blocking: 85..99% of base, kept between minBlockSpeed and topSpeed.
			case 4:
				state = 2;
				targetSpeed = base * (Game.lerp(85, 99, t) + skill - penalty) / 100;
				if (targetSpeed < minBlockSpeed) {
					targetSpeed = minBlockSpeed;
				}
				if (targetSpeed > topSpeed) {
					targetSpeed = topSpeed;
				}
				return;
			// Retires once 512 units behind the player; level or behind it creeps at no more than
			// its current speed; 10 to 20 segments ahead the target runs from base to base/2, gap
			// 15360 giving t 2048; nearer it drifts to the player's lateral, at full topSpeed when
			// catchUp is on. Beyond 20 segments speed snaps to the target.
			case 5:
				state = 2;
				if (gap <= -512) {
					active = false;
					Game.kartRetired();
					return;
				}
				if (gap <= 0) {
					targetSpeed = GameBase.max(base * 3 / 4, topSpeed / 4);
					targetSpeed = GameBase.min(speed, targetSpeed);
					speed = targetSpeed;
					return;
				}
				if (gap >= 10240) {
					targetSpeed = Game.lerp(base / 2, base, 4096 * (20480 - gap) / 10240);
				} else {
					if (Game.catchUp > 0) {
						targetSpeed = topSpeed;
					}
					lateral = Game.lerp(lateral, Game.player.lateral, 128 * speed / topSpeed);
				}
				targetSpeed = Game.clamp(targetSpeed, topSpeed / 4, topSpeed);
				if (gap > 20480) {
					speed = targetSpeed;
				}
				break;
			default:
				break;
			}
		}
	}

	private boolean onGround() {
		return height == 0;
	}

	/**
	 * Clears slide state and straightens steer and steerAngle; steerHoldTime restarts, so
	 * auto-slide needs a fresh two-second hold.
	 */
	public final void endSlide() {
		slide = 0;
		slideEntering = false;
		slideSettled = false;
		steerAngle = 0;
		steer = steerAngle;
		steerHoldTime = 0;
	}

	/**
	 * Starts a slide only from none and at slideMinSpeed or more; steer and slideAmount restart
	 * from 0 and updateSteering() takes over the angle.
	 */
	private void startSlide(int direction) {
		if (slide == 0 && speed >= slideMinSpeed) {
			slide = direction;
			slideEntering = true;
			slideSettled = false;
			turnDir = 0;
			steer = 0;
			slideAmount = 0;
			if (!Game.demoMode) {
				new Worker().start();
			}
		}
	}

	/**
	 * On track type 35, plays sound 15 while sliding unless hint 15 is showing.
	 */
	private void checkSlideHint() {
		if (Game.trackType == 35 && slide != 0) {
			for (int i = 1; i < 3; i++) {
				int hint = Game.currentHint();
				try {
					if (hint == 15 && Game.isHintShown()) {
						return;
					}
				} catch (Exception ignored) {
				}
			}
			if (!Game.demoMode) {
				Game.playSound(2, 15, false);
			}
		}
	}

	/**
	 * Player frame: keys, turbo, slide, gear and target-speed rules, then move(), then tilt,
	 * landing feedback, trails, camera and shake. Demo mode takes a short path at half top speed
	 * on the centre line with a scripted tilt.
	 */
	private void updatePlayer(int dt) {
		updateGroundTrails(dt);
		if (Game.demoMode) {
			driftSteer = 0;
			shiftTimer = 0;
			Game.player.setSpeed(Game.player.topSpeed / 2);
			targetSpeed = speed;
			move(dt, false);
			demoTimer += dt;
			if (speed != 0) {
				GameBase.mulFixed(EventCount.kmh(8), dt);
			}
			lateral = 0;
			if (!crashed) {
				state = 1;
				if (speed > EventCount.kmh(60)) {
					// Demo tilt: after EventCount.millis(300) straight it jumps to 2, then grows
					// by one every EventCount.millis(200) up to 3 and stays there.
					if (tilt == 0) {
						if (demoTimer > EventCount.millis(300)) {
							if (lateral > 0) {
								tilt = -2;
							} else {
								tilt = 2;
							}
							demoTimer = 0;
						}
					} else if (demoTimer > EventCount.millis(200)) {
						demoTimer = 0;
						if (tilt < 0) {
							if (tilt > -3) {
								tilt--;
							}
						} else if (tilt > 0 && tilt < 3) {
							tilt++;
						}
					}
				}
				boolean emit = false;
				if (tilt != 0 || sparkTimer > SPARK_TIME - SPARK_FADE) {
					emit = true;
				}
				updateTrails(dt, TRAIL_LIFE, emit);
			}
			if (speed == 0) {
				gearIndex = 1;
				return;
			}
			if (gearIndex <= 0) {
				gearIndex = 1;
			}
			while (gearIndex < speedSteps.length - 1 && speed >= speedSteps[gearIndex]) {
				gearIndex++;
			}
			while (gearIndex > 1 && speed < speedSteps[gearIndex - 1]) {
				gearIndex--;
			}
			return;
		}
		if (speed >= topSpeed) {
			Game.fullSpeedTime += dt;
		}
		if (Game.statsEnabled) {
			if (speed >= topSpeed) {
				Game.topSpeedTime += dt;
				Game.topSpeedTimeTotal += dt;
			}
			if (offTrack == 2) {
				Game.offRoadTime += dt;
			}
		}
		if (flashTimer > 0) {
			flashTimer -= dt;
		}
		if (shiftLock > 0) {
			shiftLock -= dt;
		}
		if (upshiftTimer > 0) {
			upshiftTimer -= dt;
		}
		if (downshiftTimer > 0) {
			downshiftTimer -= dt;
		}
		boolean grounded = height == 0;
		byte brake = GameBase.keyStates[2];
		byte left = GameBase.keyStates[3];
		byte right = GameBase.keyStates[4];
		GameBase.isKeyPressed(1);
		boolean turboKey = GameBase.isKeyPressed(11) || GameBase.isKeyPressed(5);
		steerPercent = 100;
		// Steering, brake and turbo are ignored in the air or when crashed; controlMode 2 and 4
		// also drop steering and brake.
		if (!onGround() || crashed) {
			brake = 0;
			left = 0;
			right = 0;
			turboKey = false;
		}
		if (controlMode == 4 || controlMode == 2) {
			brake = 0;
			left = 0;
			right = 0;
		}
		// Turbo needs at least 136533 in the bar. A full bar is emptied for three turboStep of
		// boost, doubled when maxTurbo exceeds 409600; otherwise a third is spent for one
		// turboStep. turboTime starts from 0 when it was off.
		if (turboKey && Game.turboLocked == 0 && turboAmount >= 136533) {
			if (turboTime > 0 && ++turboCombo >= 3) {
				turboCombo = 2;
			}
			if (turboAmount == maxTurbo) {
				turboAmount = 0;
				if (turboTime < 0) {
					turboTime = 0;
				}
				turboTime += turboStep * 3;
				if (maxTurbo > 409600) {
					turboTime <<= 1;
				}
				turboPhase = turboCharge;
				turboRest = 0;
				Game.turboChainTime = 0;
			} else {
				turboAmount -= 136533;
				if (turboTime < 0) {
					turboTime = 0;
				}
				turboTime += turboStep;
				turboPhase = turboCharge;
				turboRest = turboAmount - turboCharge;
				Game.turboChainTime = 0;
			}
			if (!Game.demoMode) {
				Game.playSound(1, 19, false);
			}
		}
		// While boosting a bonus is shown for every 3000 of chain time, and 60% of the boost time
		// is added to score each time 200 or more has built up since the last award.
		if (turboTime > 0 && turboAmount > 0) {
			turboTime -= dt;
			int bonus;
			if ((bonus = (Game.turboChainTime += dt) / 3000) > 0) {
				Game.showBonus(2095, bonus);
			}
			Game.turboTimeTotal += dt;
			if (turboTime <= 0) {
				gearEffect.reset();
				gearEffect.setSprite(Game.sprites[215]);
				turboCombo = 0;
			}
			if ((Game.turboTimeTotal - Game.lastTurboScore) / 100 > 1) {
				Game.addScore((Game.turboTimeTotal - Game.lastTurboScore) * 60 / 100);
				Game.lastTurboScore = Game.turboTimeTotal;
			}
			int shortDelay = EventCount.millis(100);
			int longDelay = EventCount.millis(200);
			// Shakes while the remaining boost lies between turboStep less 300 ms and turboStep
			// less 100 ms.
			if (turboTime > turboStep - (longDelay + shortDelay) && turboTime < turboStep - shortDelay) {
				Game.shakeScreen(400, 0, 2, 4);
			}
		}
		// Key 15 switches controlMode 3 to 4 and 1 to 2, which drop steering and brake from the
		// next frame.
		if (GameBase.isKeyPressed(15)) {
			if (controlMode == 3) {
				controlMode = 4;
			} else if (controlMode == 1) {
				controlMode = 2;
			}
		}
		// Steering while a wall lock runs cancels it at once.
		if (wallLockTimer <= WALL_LOCK_TIME && wallLockTimer > 0 && (left > 0 || right > 0)) {
			wallLockTimer = 0;
		}
		wallLockTimer = decay(wallLockTimer, dt);
		bumpLockTimer = decay(bumpLockTimer, dt);
		if (bumpLockTimer > 0 || Game.demoMode) {
			right = 0;
			left = 0;
			if (Game.demoMode) {
				brake = 0;
			}
		}
		if (crashed) {
			if (recoverTimer < CRASH_GETUP) {
				brake = 1;
			}
			left = 0;
			right = 0;
		}
		// steerHoldTime restarts on a fresh press of left or right and grows while either is held.
		if (GameBase.isKeyPressed(3) || GameBase.isKeyPressed(4)) {
			steerHoldTime = 0;
		}
		if (left > 0 || right > 0) {
			steerHoldTime += dt;
		}
		// Sliding earns 3 turbo per dt, and every frame out of a stun a silent dt/10, also
		// tripled.
		if (slide != 0) {
			addTurbo(dt);
			slideTime += dt;
		}
		if (slide == 0 && slideTime != 0) {
			Game.slideTimeTotal += slideTime;
			slideTime = 0;
		}
		if (recoverTimer <= 0) {
			addTurbo(dt / 10, true);
		}
		if (slide == 0) {
			// Auto-slide: at autoSlideSpeed, grounded and after more than 2000 of steering in a
			// curve, holding left on a positive curve starts slide -1 and right on a negative one
			// slide 1.
			if (Game.autoSlide && speed >= Game.autoSlideSpeed && height == 0 && steerHoldTime > 2000
					&& Game.segmentCurves[trackPos] != 0) {
				if (left > 0 && Game.segmentCurves[trackPos] > 0) {
					startSlide(-1);
				} else if (right > 0 && Game.segmentCurves[trackPos] < 0) {
					startSlide(1);
				}
			}
		} else {
			// A slide ends below slideStopSpeed, on a crash, when the segment two ahead is
			// straight, or when the current curve turns against it.
			int curveAhead = Game.segmentCurves[(trackPos + 2) % Game.segmentCurves.length];
			if (speed < Game.slideStopSpeed || crashed || slide != 0 && curveAhead == 0
					|| slide == -1 && Game.segmentCurves[trackPos] < 0
					|| slide == 1 && Game.segmentCurves[trackPos] > 0) {
				endSlide();
			}
		}
		if (left > 0) {
			steerInput = -1;
		} else if (right > 0) {
			steerInput = 1;
		} else {
			steerInput = 0;
		}
		updateSteering(dt);
		// Steering mode 2 cuts steerRate to 85% of baseSteerRate once; mode 0 restores it.
		if (Game.steeringMode == 2 && reducedSteerRate == 0) {
			reducedSteerRate = baseSteerRate * 85 / 100;
			steerRate = reducedSteerRate;
		}
		if (Game.steeringMode == 0 && reducedSteerRate != 0) {
			steerRate = baseSteerRate;
			reducedSteerRate = 0;
		}
		if (shiftTimer > 0) {
			shiftTimer -= dt;
		}
		int oldState = state;
		// State is refreshed each upright frame: 5 while turboTime is 0 or more, else 2; braking
		// overrides it to 1, cancels turbo and starts the spark timer.
		if (!crashed) {
			if (turboTime >= 0) {
				state = 5;
			} else {
				state = 2;
			}
		}
		if (brake > 0) {
			if (state > 2) {
				shiftTimer = 0;
			}
			if (state != 1) {
				sparkTimer = SPARK_TIME;
				state = 1;
				turboTime = -1;
				if (brake == 1 && !Game.demoMode) {
					Game.playSound(2, 15, false);
				}
			}
		}
		// smokeTimer counts up from 0 to SMOKE_TIME while sliding and down from 0 to -SMOKE_TIME
		// after; the drawing code reads its sign and size.
		if (slide != 0) {
			if (smokeTimer < 0) {
				smokeTimer = 0;
			}
			if (smokeTimer < SMOKE_TIME) {
				smokeTimer += dt;
			}
		} else {
			if (smokeTimer > 0) {
				smokeTimer = 0;
			}
			if (smokeTimer > -SMOKE_TIME) {
				smokeTimer -= dt;
			}
		}
		int oldGear = gearIndex;
		if (speed == 0) {
			gearIndex = 1;
			for (int i = 1; i < 3; i++) {
				if (Game.isHintShown() && 24 == Game.currentHint()) {
					Game.closeHint();
					break;
				}
			}
		} else {
			if (gearIndex <= 0) {
				gearIndex = 1;
			}
			while (gearIndex < speedSteps.length - 1 && speed >= speedSteps[gearIndex]) {
				gearIndex++;
				gearChanged = true;
			}
			while (gearIndex > 1 && speed < speedSteps[gearIndex - 1]) {
				gearIndex--;
				gearChanged = true;
			}
			// A gear change sets shiftLock to 2000, during which acceleration() returns 0, and
			// sets upshiftTimer or downshiftTimer to 2000.
			if (gearIndex != oldGear) {
				shiftLock = 2000;
				if (gearIndex > oldGear) {
					upshiftTimer = 2000;
				}
				if (gearIndex < oldGear) {
					downshiftTimer = 2000;
				}
			}
		}
		if (gearIndex == 3) {
			Game.gear3Time += dt;
		} else if (gearIndex == 4) {
			Game.gear4Time += dt;
		} else if (gearIndex == 5) {
			Game.gear5Time += dt;
		}
		// Airborne or stunned, the target holds the current speed, at least 45 km/h; driving, it
		// is the gear's target, or maxSpeed in states 4 and 5; braking, 0.
		if (!grounded && !crashed || stunned && state >= 2) {
			targetSpeed = speed;
			targetSpeed = GameBase.max(targetSpeed, EventCount.kmh(45));
		} else if (state >= 2) {
			targetSpeed = gearTargetSpeed();
			if (state == 4) {
				targetSpeed = maxSpeed;
			} else if (state == 5) {
				targetSpeed = maxSpeed;
			}
		} else {
			targetSpeed = 0;
		}
		// Off the road the target drops to 90% with part of the kart off and 80% with all of it; a
		// slow zone applies 90% for offTrack 1 and 80% otherwise, floored at half topSpeed. Both
		// add rumble.
		if (offTrack != 0 && state != 1 && grounded) {
			if (offTrack == 1) {
				targetSpeed = targetSpeed * 90 / 100;
			} else {
				targetSpeed = targetSpeed * 80 / 100;
			}
			updateShake(dt);
		} else if (inSlowZone) {
			if (offTrack == 1) {
				targetSpeed = targetSpeed * 90 / 100;
			} else {
				targetSpeed = targetSpeed * 80 / 100;
			}
			if (targetSpeed < topSpeed / 2) {
				targetSpeed = topSpeed / 2;
			}
			updateShake(dt);
		}
		if (state != 1) {
			// slow down before sharp bends ahead
			int curveSum = 0;
			for (int i = 0; i < 12; i++) {
				if (trackPos + i < Game.segmentCurves.length && Game.segmentCurves[trackPos + i] != 0) {
					curveSum += Game.segmentCurves[trackPos + i];
				}
			}
			// The next 12 segments' curves are summed without wrapping; above 360 the target is
			// scaled by (780 - the sum's size)/420, so 400 gives about 90% and 500 about 67%,
			// floored at 150 km/h.
			if (offTrack == 0 && GameBase.abs(curveSum) > 360) {
				int factor = 360 + (420 - GameBase.abs(curveSum));
				targetSpeed = targetSpeed * factor / 420;
				if (targetSpeed < EventCount.kmh(150)) {
					targetSpeed = EventCount.kmh(150);
				}
			}
		}
		// The spark timer runs down only when not sliding and is cut to 0 when braking below 50
		// km/h.
		if (sparkTimer > 0) {
			if (slide == 0) {
				sparkTimer -= dt;
			}
			if (state < 2 && speed < EventCount.kmh(50)) {
				sparkTimer = 0;
			}
		}
		// Entering state 4 adds an eighth to speed at once, capped at maxSpeed.
		if (oldState != state && state == 4) {
			setSpeed(speed + (speed >> 3));
			if (speed >= maxSpeed) {
				setSpeed(maxSpeed);
			}
		}
		move(dt, true);
		boolean groundedNow = height == 0;
		// The player may run onto the shoulder but never past roadHalfWidth + shoulderWidth either
		// side.
		if (lateral >= Game.roadHalfWidth + Game.shoulderWidth) {
			lateral = Game.roadHalfWidth + Game.shoulderWidth;
		} else if (lateral <= -(Game.roadHalfWidth + Game.shoulderWidth)) {
			lateral = -(Game.roadHalfWidth + Game.shoulderWidth);
		}
		// Camera sway eases toward minus twice the current segment's curve and is added to the
		// heading for the view angle.
		int sway = -Game.segmentCurves[Game.player.trackPos] << 1;
		Game.cameraSway = Game.lerp(Game.cameraSway, sway, 256);
		Game.cameraAngle = Game.cameraHeading + Game.cameraSway;
		int heading = steerAngle - Game.cameraHeading;
		// The tilt pose follows the heading against the tilt thresholds but moves one step per
		// frame. It is limited to ±2, or ±3 while sliding, and headings inside tiltThreshold2 give
		// 0. tilt is static and shared by all karts.
		prevTilt = tilt;
		tilt = 0;
		if (heading <= -Game.tiltThreshold4) {
			tilt = -3;
		} else if (heading <= -Game.tiltThreshold3) {
			tilt = -2;
		} else if (heading <= -Game.tiltThreshold2) {
			tilt = -1;
		} else if (heading <= -Game.tiltThreshold1) {
			tilt = 0;
		} else if (heading >= Game.tiltThreshold4) {
			tilt = 3;
		} else if (heading >= Game.tiltThreshold3) {
			tilt = 2;
		} else if (heading >= Game.tiltThreshold2) {
			tilt = 1;
		} else if (heading >= Game.tiltThreshold1) {
			tilt = 0;
		}
		if (tilt < prevTilt) {
			tilt = prevTilt - 1;
		} else if (tilt > prevTilt) {
			tilt = prevTilt + 1;
		}
		int maxTilt = 2;
		if (slide == -1 || slide == 1) {
			maxTilt = 3;
		}
		if (tilt > maxTilt) {
			tilt = maxTilt;
		}
		if (tilt < -maxTilt) {
			tilt = -maxTilt;
		}
		// Touching down (height just became 0) gives vibration, shake and sound 11.
		if (prevHeight != height && height == 0) {
			GameBase.vibrate();
			Game.shakeScreen(400, 0, 2, 4);
			if (!Game.demoMode) {
				Game.playSound(1, 11, false);
			}
		}
		if (groundedNow && !crashed) {
			int surface = surfaceType();
			if (offTrack != 0 && prevOffTrack == 0 && !Game.demoMode) {
				Game.playSound(2, 20, false);
			}
			if (surface == 2) {
				updateTrails(dt, TRAIL_LIFE, speed > 0
						&& (sparkTimer > SPARK_TIME - SPARK_FADE || tilt == 0 && targetSpeed < speed >> 1));
			} else {
				updateTrails(dt, TRAIL_LIFE, speed > 0);
			}
		} else {
			clearTrails();
		}
		if (!crashed) {
			updateCamera();
		}
		if (speed > 0 && height != 0) {
			updateShake(dt);
		}
		// leadCounter counts segments entered while the player leads and restarts when it does
		// not.
		if (Game.player.place == 0) {
			if (trackPos != prevTrackPos) {
				leadCounter++;
			}
		} else {
			leadCounter = 0;
		}
		prevHeight = height;
		// Frame 3 is the straight pose, and tilt picks its neighbours.
		frame = 3 + tilt;
		jitterSmoke();
	}

	/**
	 * Counts a timer down by dt and stops at 0; a timer already at 0 or below comes back
	 * unchanged.
	 */
	private static int decay(int timer, int dt) {
		if (timer > 0 && (timer -= dt) <= 0) {
			timer = 0;
		}
		return timer;
	}

	/**
	 * Picks turnDir from the keys: in slide 1 the plain case is 1 with steer 2, holding right
	 * tightens to 3, holding left counters to -2 with steer -1; slide -1 mirrors it. A change
	 * resets slideAmount, so move() ramps the new sideways speed from 0.
	 */
	private void updateSlideTurn(int direction) {
		if (direction == 1) {
			int oldTurn = turnDir;
			turnDir = 1;
			steer = 2;
			if (GameBase.keyStates[4] > 0) {
				turnDir = 3;
			} else if (GameBase.keyStates[3] > 0) {
				turnDir = -2;
				steer = -1;
			}
			if (oldTurn != turnDir) {
				slideAmount = 0;
			}
			return;
		}
		if (direction == -1) {
			int oldTurn = turnDir;
			turnDir = -1;
			steer = -2;
			if (GameBase.keyStates[3] > 0) {
				turnDir = -3;
			} else if (GameBase.keyStates[4] > 0) {
				turnDir = 2;
				steer = 1;
			}
			if (oldTurn != turnDir) {
				slideAmount = 0;
			}
		}
	}

	/**
	 * Turns steer and steerAngle from steerInput. With no turn or no speed, steerAngle closes half
	 * its gap to steer and the camera follows by the same amount. In a slide the angle follows the
	 * curve's slide angle; otherwise input is scaled by a speed-dependent gain and both angles are
	 * clamped to a speed-dependent limit.
	 */
	private void updateSteering(int dt) {
		// rate is about steerRate times dt in fixed point, doubled when sliding.
		int rate = GameBase.mulFixed(steerRate * 100 / 100 << 1, dt) >> 1;
		if (slide != 0) {
			rate <<= 1;
		}
		int turn = steerInput * rate * steerPercent / 100;
		if (slide == 0 && (turn == 0 || speed == 0)) {
			int delta = steer - steerAngle;
			steerAngle += delta >> 1;
			Game.cameraHeading += delta >> 1;
			steerHoldTime = 0;
			return;
		}
		if (rate == 0) {
			rate = 1;
		}
		int radius;
		if ((radius = GameBase.fromFixed(
				GameBase.toFixed(Game.curveScale * GameBase.mulFixed(speed, Game.frameTime)) / rate)) != 0) {
			GameBase.divFixed(GameBase.mulFixed(speed, speed), radius);
		}
		if (slide != 0 && turn != 0) {
			sparkTimer = SPARK_TIME;
		}
		if (slide != 0) {
			int curve;
			// On a negative slide angle, while entering, steerAngle grows by slideTurnRate/8 a
			// frame up to the lesser of -curve and slideAngleMax, where entering ends; after that
			// it eases back by slideTurnRate/2 a frame toward the next segment's angle, marking
			// the slide settled, and once there the keys choose turnDir.
			if ((curve = Game.slideAngleAt(trackPos)) < 0) {
				if (slideEntering) {
					int limit = -curve < Game.slideAngleMax ? -curve : Game.slideAngleMax;
					if (steerAngle > limit) {
						steerAngle = limit;
						slideEntering = false;
						return;
					}
					steerAngle += Game.slideTurnRate >> 3;
					return;
				}
				int next = -Game.slideAngleAt((trackPos + 1) % Game.segmentCount);
				if (steerAngle <= next) {
					updateSlideTurn(slide);
					return;
				}
				slideSettled = true;
				steerAngle -= Game.slideTurnRate >> 1;
				if (steerAngle < next) {
					steerAngle = next;
				}
			} else if (curve > 0) {
				if (slideEntering) {
					int limit = curve < Game.slideAngleMax ? curve : Game.slideAngleMax;
					if (steerAngle < -limit) {
						steerAngle = -limit;
						slideEntering = false;
						return;
					}
					steerAngle -= Game.slideTurnRate >> 3;
					return;
				}
				int next = -Game.slideAngleAt((trackPos + 1) % Game.segmentCount);
				if (steerAngle < next) {
					slideSettled = true;
					steerAngle += Game.slideTurnRate >> 1;
					if (steerAngle > next) {
						steerAngle = next;
					}
				} else {
					updateSlideTurn(slide);
				}
			}
			return;
		}
		int low = Game.steerSpeedLow;
		int high = Game.steerSpeedHigh;
		int gain;
		// Gain is 3.0 (12288) below steerSpeedLow, 1.0 (4096) above steerSpeedHigh and linear in
		// km/h between; halfway gives 8192, 2.0.
		if (speed < low) {
			gain = 12288;
		} else if (speed > high) {
			gain = 4096;
		} else {
			gain = 12288 - 8192 * Game.toKmh(speed - low) / Game.toKmh(high - low);
		}
		int delta = GameBase.fromFixed(turn * gain);
		steerAngle += delta;
		steer += delta;
		int limitLow = Game.steerLimitLow;
		int limitHigh = Game.steerLimitHigh;
		int maxSteer;
		// The limit falls from maxSteerLow by maxSteerRange across steerLimitLow..steerLimitHigh
		// and is maxSteerHigh above; halfway gives maxSteerLow - maxSteerRange/2.
		if (speed < limitLow) {
			maxSteer = Game.maxSteerLow;
		} else if (speed > limitHigh) {
			maxSteer = Game.maxSteerHigh;
		} else {
			maxSteer = Game.maxSteerLow - Game.maxSteerRange * (speed - limitLow) / (limitHigh - limitLow);
		}
		if (steer < -maxSteer) {
			steer = -maxSteer;
		}
		if (steerAngle < -maxSteer) {
			steerAngle = -maxSteer;
		}
		if (steer > maxSteer) {
			steer = maxSteer;
		}
		if (steerAngle > maxSteer) {
			steerAngle = maxSteer;
		}
	}

	/**
	 * Moves Game.cameraHeading after steerAngle. Entering a slide keeps it within slideCameraLag
	 * of the angle; a running slide eases it to the angle offset by the lag, never above 0 for
	 * slide -1 or below 0 for slide 1. Without input steerAngle walks 5 a frame back to the
	 * camera; with input the gap stays under cameraLagMax and closes by a 16th a frame above
	 * cameraLagMin.
	 */
	private void updateCamera() {
		int diff = steerAngle - Game.cameraHeading;
		if (slide != 0) {
			if (slideEntering) {
				if (diff > Game.slideCameraLag) {
					Game.cameraHeading = Game.lerp(Game.cameraHeading, steerAngle - Game.slideCameraLag, 1024);
				} else if (diff < -Game.slideCameraLag) {
					Game.cameraHeading = Game.lerp(Game.cameraHeading, steerAngle + Game.slideCameraLag, 1024);
				}
			} else if (slide == -1) {
				if ((Game.cameraHeading = Game.lerp(Game.cameraHeading, steerAngle + Game.slideCameraLag, 1024)) > 0) {
					Game.cameraHeading = 0;
				}
			} else if ((Game.cameraHeading = Game.lerp(Game.cameraHeading, steerAngle - Game.slideCameraLag,
					1024)) < 0) {
				Game.cameraHeading = 0;
			}
		} else if (steerInput == 0) {
			if (diff > 0) {
				steerAngle -= 5;
				if (steerAngle < Game.cameraHeading) {
					steerAngle = Game.cameraHeading;
				}
			} else if (diff < 0) {
				steerAngle += 5;
				if (steerAngle > Game.cameraHeading) {
					steerAngle = Game.cameraHeading;
				}
			}
		} else {
			if (diff > Game.cameraLagMax) {
				Game.cameraHeading = steerAngle - Game.cameraLagMax;
			} else if (diff < -Game.cameraLagMax) {
				Game.cameraHeading = steerAngle + Game.cameraLagMax;
			} else if (GameBase.abs(diff) > Game.cameraLagMin) {
				Game.cameraHeading += diff / 16;
			}
		}
	}

	/**
	 * Each time shakeTimer runs out: off the road an offset from randomRange(0, 2) every 80;
	 * otherwise above 10% of topSpeed it waits Game.shakeIntervals[level], level 0 up to 40%, 1 up
	 * to 70% and 2 beyond, with an offset from randomRange(-1, 2). At 10% or less the offset is 0
	 * and the timer stays run out, so the test repeats next call; 55% gives level 1.
	 */
	private void updateShake(int dt) {
		if ((shakeTimer -= dt) <= 0) {
			int percent = speed * 100 / topSpeed;
			if (offTrack != 0 && state != 1 && height == 0 && speed > 0) {
				shakeTimer += EventCount.millis(80);
				shakeOffset = GameBase.randomRange(0, 2);
				GameBase.randomRange(0, 2);
				return;
			}
			if (percent > 10) {
				int level;
				if (percent <= 40) {
					level = 0;
				} else if (percent <= 70) {
					level = 1;
				} else {
					level = 2;
				}
				shakeTimer += Game.shakeIntervals[level];
				shakeOffset = GameBase.randomRange(-1, 2);
				return;
			}
			shakeOffset = 0;
		}
	}

	/**
	 * On the ground, upright and not sliding: on surface 2 trails emit only while braking sparks
	 * are fresh, while straight with the target under half the speed, or while off the road; other
	 * surfaces emit while moving. Otherwise all trails are cleared.
	 */
	private void updateGroundTrails(int dt) {
		if (onGround() && !crashed && slide == 0) {
			if (surfaceType() == 2) {
				updateTrails(dt, TRAIL_LIFE, speed > 0
						&& (sparkTimer > SPARK_TIME - SPARK_FADE || tilt == 0 && targetSpeed < speed >> 1)
						|| offTrack != 0 || slide != 0);
				return;
			}
			updateTrails(dt, TRAIL_LIFE, speed > 0 || slide != 0);
			return;
		}
		clearTrails();
	}

	/**
	 * Shift speed inside gear gearNumber's band from speedSteps[gearNumber-1] to
	 * speedSteps[gearNumber], at the up or down percentage stored as a pair per gear in
	 * shiftPoints. Example: band 1000..2000 with 80% gives 1800.
	 */
	final int shiftPoint(int gearNumber, boolean up) {
		int span = speedSteps[gearNumber] - speedSteps[gearNumber - 1];
		if (up) {
			return speedSteps[gearNumber - 1] + span * shiftPoints[gearNumber << 1] / 100;
		}
		return speedSteps[gearNumber - 1] + span * shiftPoints[(gearNumber << 1) + 1] / 100;
	}

	public static int scaledDistance(int value, int factor) {
		return GameBase.fromFixed(GameBase.mulFixed(value, factor) / 10 << 10);
	}

	/**
	 * Clamps angle to 15..40 and maps it onto 0..angleRange for the cosine; the blended factor is
	 * kept within 4096 - weight..4096, so 3072..4096 for weight 1024.
	 */
	private static int bankFactor(int angle, int weight) {
		if (angle < 15) {
			angle = 15;
		} else if (angle > 40) {
			angle = 40;
		}
		int bank = -GameBase.cos((angle - 15) * GameBase.angleRange / 25);
		int one = GameBase.cos(0);
		int factor;
		if ((factor = ((bank + one >> 1) * weight + one * (4096 - weight)) / one) > 4096) {
			factor = 4096;
		} else if (factor < 4096 - weight) {
			factor = 4096 - weight;
		}
		return factor;
	}

	/**
	 * The knock steer grows linearly from knockSteerMin at knockSpeedLow to knockSteerMax at
	 * knockSpeedHigh and is held at those ends outside; halfway gives the midpoint.
	 */
	private int knockAngle() {
		int value = Game.knockSteerMax;
		int min = Game.knockSteerMin;
		int highSpeed = Game.knockSpeedHigh;
		int lowSpeed = Game.knockSpeedLow;
		if (speed < lowSpeed) {
			value = min;
		} else if (speed <= highSpeed) {
			value = min + (speed - lowSpeed) * (value - min) / (highSpeed - lowSpeed);
		}
		return value;
	}

	/**
	 * Moves the kart distance units along the track: adds the speed bonus, corrects for the lane
	 * in curves, lets the curve turn the player's heading, records the histories, then carries
	 * trackOffset over segment boundaries, choosing forks and merges and counting laps both ways.
	 */
	private void advance(int distance) {
		// The player's distance grows by speedBonus percent while Game.bonusActive and driving.
		if (Game.bonusActive && speedBonus > 0 && mode == 0 && state > 1) {
			distance += distance * speedBonus / 100;
		}
		if (Game.segmentCurves[trackPos] != 0) {
			// distance covered depends on the lane in a curve
			int curve = GameBase.abs(Game.segmentCurves[trackPos]);
			int reduced;
			// curve is first scaled to the share of a segment moved (40 over 256 units becomes
			// 10), then arc = curveScale times distance over curve. Positive lateral on a positive
			// curve, or negative on a negative one, lengthens the radius, and distance is scaled
			// by arc/radius: arc 1000 with lateral 100 outward moves 1000/1100 as far.
			if ((reduced = GameBase.fromFixed(GameBase.toFixed((1024 - distance) * curve) / 1024)) != curve) {
				curve -= reduced;
			}
			int arc;
			int radius = (arc = GameBase.fromFixed(GameBase.toFixed(Game.curveScale * distance) / curve))
					+ (Game.segmentCurves[trackPos] > 0 ? lateral : -lateral);
			GameBase.abs(Game.segmentCurves[trackPos]);
			int adjusted = distance;
			if (radius != 0) {
				adjusted = GameBase.fromFixed(arc * (GameBase.toFixed(Game.curveScale * distance) / radius)
						/ Game.curveScale);
			}
			distance = adjusted;
		}
		if (mode == 0 && offTrack != 2 && wallLockTimer <= 0) {
			// The player's heading turns by curve times distance over 1024, times 3686 in fixed
			// point, split at segment ends so each segment's curve covers its own part; frozen in
			// demo mode, while sliding, fully off the road or under a wall lock.
			int turn = GameBase.fromFixed(Game.segmentCurves[trackPos] * distance / 1024 * 3686);
			if (Game.demoMode || slide != 0) {
				turn = 0;
			}
			if (trackOffset + distance < 1024) {
				if (slide == 0) {
					steer += turn;
					steerAngle += turn;
					Game.cameraHeading += turn;
				}
			} else {
				int first = 1024 - trackOffset;
				int part = GameBase.fromFixed(Game.segmentCurves[trackPos] * first / 1024 * 3686);
				if (slide == 0) {
					steer += part;
					steerAngle += part;
					Game.cameraHeading += part;
				}
				int rest = distance - first;
				int segment = trackPos;
				for (; rest > 1024; rest -= 1024) {
					segment++;
					if (segment == Game.segmentCount) {
						segment = 0;
					}
					int full = GameBase.fromFixed(Game.segmentCurves[segment] * 3686);
					if (slide == 0) {
						steer += full;
						steerAngle += full;
						Game.cameraHeading += full;
					}
				}
				if (rest > 0) {
					segment++;
					if (segment == Game.segmentCount) {
						segment = 0;
					}
					int last = GameBase.fromFixed(Game.segmentCurves[segment] * rest / 1024 * 3686);
					if (slide == 0) {
						steer += last;
						steerAngle += last;
						Game.cameraHeading += last;
					}
				}
			}
		}
		trackOffset += distance;
		if (mode == 0 && Game.timingActive) {
			Game.timedDistance += distance;
		}
		if (mode == 0) {
			for (int i = xHistory.length - 1; i > 0; i--) {
				xHistory[i] = xHistory[i - 1];
			}
			xHistory[0] = lateral;
		}
		if (mode == 0) {
			for (int i = sideHistory.length - 1; i > 0; i--) {
				sideHistory[i] = sideHistory[i - 1];
			}
			sideHistory[0] = 0;
			if (GameBase.keyStates[3] > 0) {
				sideHistory[0] = -1;
			}
			if (GameBase.keyStates[4] > 0) {
				sideHistory[0] = 1;
			}
		}
		// Each forward overflow adds the left segment's curve and slope to the player's running
		// sums; forks and merges set trackPos to one before their target so the increment lands on
		// it, and passing the last segment starts a new lap, capped at 99.
		while (trackOffset >= 1024) {
			if (mode == 0) {
				Game.curveSum += Game.segmentCurves[trackPos];
				Game.slopeSum += Game.segmentSlopes[trackPos];
			}
			int branch;
			if ((branch = Game.branchAt(trackPos)) != -1) {
				int leftLength = Game.branchLeftEnd(branch) - Game.branchLeftStart(branch);
				int rightLength = Game.branchRightEnd(branch) - Game.branchRightStart(branch);
				if (mode == 0) {
					// pick the fork the player has been steering towards
					int lean = 0;
					for (int i = 0; i < sideHistory.length; i++) {
						lean += sideHistory[i];
					}
					boolean goLeft = false;
					boolean goRight = false;
					// More than three of the last ten key entries on one side decide; otherwise
					// the left fork is taken when lateral is 0 or less. branchTaken records
					// picking the shorter fork, and opponents choose at random.
					if (lean > 3) {
						goRight = true;
					} else if (lean < -3) {
						goLeft = true;
					}
					if (!goLeft && !goRight && lateral <= 0) {
						goLeft = true;
					}
					if (goLeft) {
						if (leftLength < rightLength) {
							Game.branchTaken[branch] = true;
						}
						trackPos = Game.branchLeftStart(branch) - 1;
					} else {
						if (rightLength < leftLength) {
							Game.branchTaken[branch] = true;
						}
						trackPos = Game.branchRightStart(branch) - 1;
					}
				} else if (GameBase.randomRange(0, 2) == 0) {
					trackPos = Game.branchLeftStart(branch) - 1;
				} else {
					trackPos = Game.branchRightStart(branch) - 1;
				}
			} else {
				int merge;
				if ((merge = Game.mergeAt(trackPos)) != -1) {
					trackPos = Game.branchExit(merge);
					trackPos--;
				}
			}
			trackOffset -= 1024;
			trackPos++;
			if (trackPos >= Game.segmentCount) {
				lap = GameBase.min(lap + 1, 99);
				trackPos = 0;
			}
		}
		// A backward overflow unwinds the sums and steps back a segment, losing a lap when passing
		// segment 0; forks are not retraced.
		while (trackOffset < 0) {
			if (mode == 0) {
				Game.curveSum -= Game.segmentCurves[trackPos];
				Game.slopeSum -= Game.segmentSlopes[trackPos];
			}
			trackOffset += 1024;
			trackPos--;
			if (trackPos < 0) {
				trackPos = Game.segmentCount - 1;
				lap--;
			}
		}
		// lapChanged() runs for the player whichever way the lap moved; sound 17 plays only for
		// laps 2 up to totalLaps.
		if (mode == 0 && prevLap != lap) {
			Game.lapChanged();
			if (lap == Game.totalLaps && mode == 1) {
				active = false;
			}
			if (lap > 1 && lap <= Game.totalLaps && !Game.demoMode) {
				Game.playSound(1, 17, false);
			}
		}
	}

	/**
	 * Positive when this kart is ahead of other.
	 */
	final int distanceTo(Kart other) {
		return trackDistance(lap, trackPos, trackOffset, other.lap, other.trackPos, other.trackOffset);
	}

	/**
	 * Race distance: lap difference times lapLength plus the difference in segments left to the
	 * finish, shifted by 10, plus the offset difference. With 100 segments and no forks or
	 * shortcut entries, segment 10 offset 100 against segment 8 offset 900 on the same lap gives
	 * ((92 - 90) shifted by 10) + 100 - 900 = 1248.
	 */
	static int trackDistance(int lap1, int segment1, int offset1, int lap2, int segment2, int offset2) {
		return ((lap1 - lap2) * Game.lapLength + (segmentsToFinish(segment2) - segmentsToFinish(segment1)) << 10)
				+ offset1 - offset2;
	}

	/**
	 * Counts the segments left to the finish line. A position on the fork of the branch index adds
	 * the segments to its end plus one, and its main-road count starts from that fork's exit.
	 * Each shortcut entry (4 ints) starting at or after the position removes the lesser of its
	 * length and its skip.
	 */
	static int segmentsToFinish(int segment) {
		int side = Game.branchSide(segment);
		int branch = Game.branchIndex;
		int extra = 0;
		if (branch >= 0) {
			if (side < 0) {
				extra = Game.branchLeftEnd(branch) - segment + 1;
			} else if (side > 0) {
				extra = Game.branchRightEnd(branch) - segment + 1;
			}
			segment = side != 0 ? Game.branchExit(branch) : segment;
		}
		int count = extra + (Game.segmentCount - segment);
		for (int i = 0; i < Game.shortcutTable.length; i += 4) {
			if (segment <= Game.shortcutStart(i)) {
				count -= GameBase.min(Game.shortcutLength(i), Game.shortcutSkip(i));
			}
		}
		return count;
	}

	/**
	 * Signed distance the short way round the loop, with a segment gap over half the track
	 * wrapped. With 100 segments, 98 against 2 becomes -4 segments, so -4096 plus the offset
	 * difference.
	 */
	private static int segmentDistance(int segment1, int offset1, int segment2, int offset2) {
		int diff;
		if (GameBase.abs(diff = segment1 - segment2) > Game.segmentCount >> 1) {
			if (diff > 0) {
				diff -= Game.segmentCount;
			} else {
				diff += Game.segmentCount;
			}
		}
		return (diff << 10) + offset1 - offset2;
	}

	final int currentBranchSide() {
		return Game.branchSide(trackPos);
	}

	/**
	 * True once raceTimer, which placeOnGrid() sets, is 0 or below.
	 */
	static boolean isTimeUp() {
		return raceTimer <= 0;
	}
}
