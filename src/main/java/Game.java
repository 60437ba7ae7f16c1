import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The game: the settings, the track and sprites read from the resources, the race and its frame,
 * the camera and view, the road and the HUD. All that the karts read lives here as static state.
 */
final class Game extends GameBase {
	static final int VIEW_SLOTS = 14;
	/** How far behind the player the camera stands, in track units. */
	static final int CAMERA_BACK = 600;
	private static final int NEAR = 60;

	static MIDlet midlet;

	// settings
	static int gameMode;
	static int trackType;
	static int totalLaps;
	static int opponents;
	static int aiSkill;
	static int catchUp;
	static boolean turboEnabled;
	static int turboLocked;
	static boolean bonusActive;
	static boolean autoSlide;
	static int steeringMode;
	static boolean statsEnabled;
	static boolean lightingEnabled;
	static int effectMode;

	// track
	static int segmentCount;
	static int[] segmentCurves;
	static int[] segmentSlopes;
	static int[] segmentFlags;
	static int[] segmentSurfaces;
	static int[] segmentEvents;
	static boolean[] gapSegments;
	/** The ground beyond the left and right edge of each segment: rows of groundParams. */
	static int[] segmentGrounds;
	static int[][] groundParams;
	static int[][] surfaceColors;
	static int roadHalfWidth;
	static int edgeInset;
	static int shoulderWidth;
	static int laneCount;
	static int curveScale;
	static int bankSetting;
	static int lapLength;
	static int loopLength;
	static int[] trackInfo;
	static int objectsPerSegment;
	private static int[] trackObjects;
	static int[] segmentObjects;
	static short[] objectOffsets;
	static short[][] objectShapes;
	/** Per fork: the fork's segment, left start and end, right start and end, and exit. */
	static int[][] forks;
	static int branchIndex;
	static boolean[] branchTaken;
	static int[] shortcutTable;

	// karts
	static int[] halfWidths;
	static int[] speedSteps;
	static int[] speedTable;
	static int topSpeed;
	static int maxSpeed;
	static int maxGrip;
	static int steerRate;
	static int slideMinSpeed;
	static int startBoost;
	static int bodySprite;
	static int wheelSprite;
	static int driverSprite;
	static int flameSprite;
	static int colorCount;
	static int controlMode;
	static int playerTeam;
	static int[] behaviours;
	static int[] aiConfigs;
	static int aiConfigCount;
	static int[] teamColors;
	static int lockedTeams;
	static int[] palettes;
	private static int teamsAssigned;

	// handling
	static int steerSpeedLow;
	static int steerSpeedHigh;
	static int steerLimitLow;
	static int steerLimitHigh;
	static int maxSteerLow;
	static int maxSteerHigh;
	static int maxSteerRange;
	static int autoSlideSpeed;
	static int slideStopSpeed;
	static int slideAngleMax;
	static int slideTurnRate;
	static int slideCameraLag;
	static int cameraLagMax;
	static int cameraLagMin;
	static int knockSteerMin;
	static int knockSteerMax;
	static int knockSpeedLow;
	static int knockSpeedHigh;
	static int tiltThreshold1;
	static int tiltThreshold2;
	static int tiltThreshold3;
	static int tiltThreshold4;
	static int[] shakeIntervals;
	static int draftSpeed;

	// the race
	static Kart player;
	static Kart[] karts;
	static int playerPlace;
	static boolean demoMode;
	static boolean paused;
	static boolean over;
	static int frameCounter;
	static int frameTime = 40;
	static int animationTick;
	static boolean respawnRequested;
	static int surfaceOverride = -1;
	static int zoneValue;
	static boolean zoneFlag;
	static int eventType;
	static int trackEffect;
	static int checkpoints;
	static int shortcutCount;
	static boolean timingActive;
	static int timedDistance;
	static boolean timingDone;
	static int retiredCount;
	static int respawnCount;
	static int score;
	static int achievements;
	static int hint = -1;
	static int bonusText;
	static int bonusValue;
	static int bonusTime;

	// statistics
	static int hitCount;
	static int crashCount;
	static int wallHits;
	static int jumpCount;
	static int cleanRecoveries;
	static boolean cleanRecovery;
	static int[] counters = new int[16];
	static int fullSpeedTime;
	static int topSpeedTime;
	static int topSpeedTimeTotal;
	static int offRoadTime;
	static int gear3Time;
	static int gear4Time;
	static int gear5Time;
	static int slideTimeTotal;
	static int turboTimeTotal;
	static int turboChainTime;
	static int lastTurboScore;
	static int airDistance;
	static int slideDistance;
	static int slideDistanceRace;
	static int slideDistanceLap;
	static int slideDistanceTotal;
	static int slideScore;
	static int lastSlideScore;

	// camera and view
	static int cameraHeading;
	static int cameraSway;
	static int cameraAngle;
	static int cameraHeight = 300;
	static int cameraLift;
	static int cameraDistance = 900 - CAMERA_BACK;
	static int focalLength = 160;
	static int horizonY = 100;
	static int[] viewSegments = new int[VIEW_SLOTS];
	static int[] viewDepthScale = new int[VIEW_SLOTS];
	static int[] viewDepthOffset = new int[VIEW_SLOTS];
	static int[] viewXScale = new int[VIEW_SLOTS];
	static int[] viewXOffset = new int[VIEW_SLOTS];
	static int[] viewYScale = new int[VIEW_SLOTS];
	static int[] viewYOffset = new int[VIEW_SLOTS];
	static int[] slotDepths = new int[VIEW_SLOTS];
	static int viewDepth;
	private static int lastSegment;
	private static int previousSegment;
	static int curveSum;
	static int slopeSum;
	static boolean cinematicCamera;
	static int cinematicTime;
	static boolean bigJump;
	static int jumpCameraState;
	static int shakeTime;
	private static int shakeX;
	private static int shakeY;
	private static int shakeSize;
	static int skyOffset;
	static int skyWidth = 360;
	static int sunAngle = 45 << 12;

	// drawing
	static Sprite[] sprites = new Sprite[220];
	static Sprite iconSprites;
	static Image[] smokeImages;
	static Image glintImage;
	static int paletteIndex;
	private static Player[] sounds = new Player[32];

	/** Reads the settings, track and sprites and opens on the demo race. */
	Game() {
		load();
		startRace(true);
	}

	static int setting(String name, int value) {
		String text = midlet == null ? null : midlet.getAppProperty(name);
		return text == null ? value : Integer.parseInt(text.trim());
	}

	static void readSettings() {
		gameMode = setting("Game-Mode", 0);
		trackType = setting("Track-Type", 0);
		totalLaps = setting("Laps", 3);
		opponents = setting("Opponents", 5);
		aiSkill = setting("AI-Skill", 50);
		catchUp = setting("Catch-Up", 0);
		turboEnabled = setting("Turbo", 1) != 0;
		turboLocked = setting("Turbo-Locked", 0);
		Kart.speedBonus = setting("Speed-Bonus", 0);
		bonusActive = Kart.speedBonus > 0;
		autoSlide = setting("Auto-Slide", 1) != 0;
		steeringMode = setting("Steering-Mode", 0);
		statsEnabled = setting("Stats", 1) != 0;
		lightingEnabled = setting("Lighting", 1) != 0;
		effectMode = setting("Effect-Mode", 0);
	}

	static void load() {
		try {
			readSettings();
			readTrack(read("/track.txt"));
			readSprites(tokens("/sprites.txt"));
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		Kart.bodySheet = sprites[bodySprite];
		Kart.wheelSheet = wheelSprite < 0 ? null : sprites[wheelSprite];
		Kart.driverSheet = sprites[driverSprite];
		Kart.flameSheet = sprites[flameSprite];
		Kart.loadFramePoints();
		Kart.gearEffect = new Animation();
	}

	private static void readTrack(Hashtable t) {
		int[][] segments = rows(t, "segment");
		int n = segmentCount = segments.length;
		segmentCurves = new int[n];
		segmentSlopes = new int[n];
		segmentFlags = new int[n];
		segmentSurfaces = new int[n << 1];
		segmentEvents = new int[n];
		// Kart looks up to five segments past the one it is on for gaps.
		gapSegments = new boolean[n + 5];
		segmentGrounds = new int[n << 1];
		for (int i = 0; i < n; i++) {
			int[] s = segments[i];
			segmentCurves[i] = s[0];
			segmentSlopes[i] = s[1];
			segmentFlags[i] = s[2];
			segmentSurfaces[(i << 1) + 1] = s[3];
			segmentEvents[i] = s[4];
			gapSegments[i] = s[5] != 0;
			segmentGrounds[i << 1] = s[6];
			segmentGrounds[(i << 1) + 1] = s[7];
		}
		groundParams = rows(t, "ground");
		surfaceColors = rows(t, "surface");
		roadHalfWidth = number(t, "roadHalfWidth");
		edgeInset = number(t, "edgeInset");
		shoulderWidth = number(t, "shoulderWidth");
		laneCount = number(t, "laneCount");
		curveScale = number(t, "curveScale");
		bankSetting = number(t, "bankSetting");
		trackInfo = ints(t, "trackInfo");
		int[][] shapes = rows(t, "shape");
		objectShapes = new short[shapes.length][];
		for (int i = 0; i < shapes.length; i++) {
			objectShapes[i] = new short[shapes[i].length];
			for (int j = 0; j < shapes[i].length; j++) {
				objectShapes[i][j] = (short) shapes[i][j];
			}
		}
		// An object word holds the kind in the top 4 bits, mirroring in bits 16-19 and the shape
		// in the low 16 bits.
		objectsPerSegment = number(t, "objectsPerSegment");
		trackObjects = new int[n * objectsPerSegment];
		objectOffsets = new short[n * objectsPerSegment];
		int[][] objects = rows(t, "object");
		for (int i = 0; i < objects.length; i++) {
			int[] o = objects[i];
			int index = o[0] * objectsPerSegment + o[1];
			trackObjects[index] = o[2] << 28 | o[3] << 16 | o[4];
			objectOffsets[index] = (short) o[5];
		}
		forks = rows(t, "fork");
		branchIndex = forks.length > 0 ? 0 : -1;
		branchTaken = new boolean[forks.length];
		shortcutTable = ints(t, "shortcut");

		halfWidths = ints(t, "halfWidths");
		speedSteps = ints(t, "speedSteps");
		for (int i = 0; i < speedSteps.length; i++) {
			speedSteps[i] = EventCount.kmh(speedSteps[i]);
		}
		speedTable = ints(t, "speedTable");
		Kart.shiftPoints = ints(t, "shiftPoints");
		topSpeed = speed(t, "topSpeed");
		maxSpeed = speed(t, "maxSpeed");
		maxGrip = number(t, "maxGrip");
		steerRate = number(t, "steerRate");
		slideMinSpeed = speed(t, "slideMinSpeed");
		startBoost = number(t, "startBoost");
		bodySprite = number(t, "bodySprite");
		wheelSprite = number(t, "wheelSprite");
		driverSprite = number(t, "driverSprite");
		flameSprite = number(t, "flameSprite");
		colorCount = number(t, "colorCount");
		controlMode = number(t, "controlMode");
		playerTeam = number(t, "playerTeam");
		teamColors = ints(t, "teamColors");
		lockedTeams = number(t, "lockedTeams");
		palettes = ints(t, "palettes");
		behaviours = ints(t, gameMode == 6 ? "behaviours6" : "behaviours");
		int[][] configs = rows(t, "aiConfig");
		aiConfigCount = configs.length;
		aiConfigs = new int[aiConfigCount * 7];
		for (int i = 0; i < aiConfigCount; i++) {
			System.arraycopy(configs[i], 0, aiConfigs, i * 7, 7);
		}
		Kart.minFollowSpeed = speed(t, "minFollowSpeed");
		Kart.minBlockSpeed = speed(t, "minBlockSpeed");
		Kart.minChaseSpeed = speed(t, "minChaseSpeed");

		steerSpeedLow = speed(t, "steerSpeedLow");
		steerSpeedHigh = speed(t, "steerSpeedHigh");
		steerLimitLow = speed(t, "steerLimitLow");
		steerLimitHigh = speed(t, "steerLimitHigh");
		maxSteerLow = number(t, "maxSteerLow");
		maxSteerHigh = number(t, "maxSteerHigh");
		maxSteerRange = number(t, "maxSteerRange");
		autoSlideSpeed = speed(t, "autoSlideSpeed");
		slideStopSpeed = speed(t, "slideStopSpeed");
		slideAngleMax = number(t, "slideAngleMax");
		slideTurnRate = number(t, "slideTurnRate");
		slideCameraLag = number(t, "slideCameraLag");
		cameraLagMax = number(t, "cameraLagMax");
		cameraLagMin = number(t, "cameraLagMin");
		knockSteerMin = number(t, "knockSteerMin");
		knockSteerMax = number(t, "knockSteerMax");
		knockSpeedLow = speed(t, "knockSpeedLow");
		knockSpeedHigh = speed(t, "knockSpeedHigh");
		int[] tilt = ints(t, "tiltThresholds");
		tiltThreshold1 = tilt[0];
		tiltThreshold2 = tilt[1];
		tiltThreshold3 = tilt[2];
		tiltThreshold4 = tilt[3];
		shakeIntervals = ints(t, "shakeIntervals");
		draftSpeed = speed(t, "draftSpeed");
		lapLength = Kart.segmentsToFinish(0);
		loopLength = lapLength << 10;
	}

	/**
	 * The sprite file: "sprite ID /image" starts a sprite, followed by its "frame x y w h ax ay",
	 * "anim frame..." and "points x y..." lines (one per pose); "icons ID", "smoke /image..." and
	 * "glint /image" name the rest.
	 */
	private static void readSprites(String[] tokens) throws IOException {
		Sprite sprite = null;
		Vector smoke = new Vector();
		for (int i = 0; i < tokens.length;) {
			String key = tokens[i++];
			int start = i;
			while (i < tokens.length && (isNumber(tokens[i]) || tokens[i].charAt(0) == '/')) {
				i++;
			}
			if (key.equals("sprite")) {
				sprite = sprites[Integer.parseInt(tokens[start])] = new Sprite(image(tokens[start + 1]));
			} else if (key.equals("frame")) {
				sprite.frames.addElement(ints(tokens, start, i));
			} else if (key.equals("anim")) {
				sprite.animations.addElement(ints(tokens, start, i));
			} else if (key.equals("points")) {
				sprite.poses.addElement(ints(tokens, start, i));
			} else if (key.equals("icons")) {
				iconSprites = sprites[Integer.parseInt(tokens[start])];
			} else if (key.equals("smoke")) {
				for (int j = start; j < i; j++) {
					smoke.addElement(image(tokens[j]));
				}
			} else if (key.equals("glint")) {
				glintImage = image(tokens[start]);
			}
		}
		smokeImages = new Image[smoke.size()];
		smoke.copyInto(smokeImages);
	}

	private static InputStream resource(String name) throws IOException {
		InputStream in = Game.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no resource " + name);
		}
		return in;
	}

	private static Image image(String name) throws IOException {
		return Image.createImage(resource(name));
	}

	/** The whitespace-separated words of a resource, without # comments. */
	static String[] tokens(String name) throws IOException {
		InputStream in = resource(name);
		StringBuffer buffer = new StringBuffer();
		for (int c; (c = in.read()) != -1;) {
			buffer.append((char) c);
		}
		in.close();
		String text = buffer.toString();
		Vector tokens = new Vector();
		int n = text.length();
		for (int i = 0; i < n;) {
			char c = text.charAt(i);
			if (c == '#') {
				while (i < n && text.charAt(i) != '\n') {
					i++;
				}
			} else if (c <= ' ') {
				i++;
			} else {
				int start = i;
				while (i < n && text.charAt(i) > ' ') {
					i++;
				}
				tokens.addElement(text.substring(start, i));
			}
		}
		String[] result = new String[tokens.size()];
		tokens.copyInto(result);
		return result;
	}

	/** A table of rows: each word that is not a number names a row of the numbers after it. */
	static Hashtable read(String name) throws IOException {
		String[] tokens = tokens(name);
		Hashtable table = new Hashtable();
		for (int i = 0; i < tokens.length;) {
			String key = tokens[i++];
			int start = i;
			while (i < tokens.length && isNumber(tokens[i])) {
				i++;
			}
			Vector rows = (Vector) table.get(key);
			if (rows == null) {
				rows = new Vector();
				table.put(key, rows);
			}
			rows.addElement(ints(tokens, start, i));
		}
		return table;
	}

	private static boolean isNumber(String token) {
		char c = token.charAt(0);
		return c == '-' || c >= '0' && c <= '9';
	}

	private static int[] ints(String[] tokens, int start, int end) {
		int[] values = new int[end - start];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.parseInt(tokens[start + i]);
		}
		return values;
	}

	static int[][] rows(Hashtable table, String key) {
		Vector rows = (Vector) table.get(key);
		if (rows == null) {
			throw new RuntimeException("track data lacks " + key);
		}
		int[][] result = new int[rows.size()][];
		rows.copyInto(result);
		return result;
	}

	/** All the rows of a key, one after another. */
	static int[] ints(Hashtable table, String key) {
		int[][] rows = rows(table, key);
		int length = 0;
		for (int i = 0; i < rows.length; i++) {
			length += rows[i].length;
		}
		int[] result = new int[length];
		for (int i = 0, at = 0; i < rows.length; at += rows[i++].length) {
			System.arraycopy(rows[i], 0, result, at, rows[i].length);
		}
		return result;
	}

	static int number(Hashtable table, String key) {
		return ints(table, key)[0];
	}

	private static int speed(Hashtable table, String key) {
		return EventCount.kmh(number(table, key));
	}

	/**
	 * Sets up a race, or the demo race that drives itself: the karts from the data with the player
	 * last, on the grid, and the per-race state cleared. Lifetime totals stay.
	 */
	static void startRace(boolean demo) {
		demoMode = demo;
		over = false;
		segmentObjects = new int[trackObjects.length];
		System.arraycopy(trackObjects, 0, segmentObjects, 0, trackObjects.length);
		for (int i = 0; i < branchTaken.length; i++) {
			branchTaken[i] = false;
		}
		frameCounter = 0;
		respawnRequested = false;
		surfaceOverride = -1;
		zoneValue = 0;
		zoneFlag = false;
		eventType = 0;
		trackEffect = 0;
		checkpoints = 0;
		shortcutCount = 0;
		timingActive = false;
		timedDistance = 0;
		timingDone = false;
		retiredCount = 0;
		respawnCount = 0;
		score = 0;
		bonusTime = 0;
		hitCount = 0;
		crashCount = 0;
		wallHits = 0;
		jumpCount = 0;
		cleanRecoveries = 0;
		cleanRecovery = false;
		counters = new int[16];
		fullSpeedTime = 0;
		topSpeedTime = 0;
		offRoadTime = 0;
		gear3Time = 0;
		gear4Time = 0;
		gear5Time = 0;
		turboChainTime = 0;
		airDistance = 0;
		slideDistance = 0;
		slideDistanceRace = 0;
		slideDistanceLap = 0;
		slideScore = 0;
		lastSlideScore = 0;
		cinematicCamera = false;
		cinematicTime = 0;
		bigJump = false;
		jumpCameraState = 0;
		shakeTime = 0;
		Kart.lastSignSegment = -1;
		Kart.lastBonusSegment = -1;
		Kart.forcedPose = -1;
		Kart.turboAmount = 0;
		Kart.turboTime = -1;
		Kart.turboRest = 0;
		Kart.flameState = 0;
		Kart.slideTime = 0;
		Kart.flashTimer = demo ? 0 : Tuning.FLASH_TIME;
		teamsAssigned = 0;
		int count = opponents + 1;
		karts = new Kart[count];
		player = karts[count - 1] = newKart(new Kart((byte) 0), 0);
		player.teamId = playerTeam;
		for (int i = 0; i < count - 1; i++) {
			karts[i] = newKart(new Kart(), i + 1);
			karts[i].initAI(i);
			karts[i].setBehaviour(behaviours[i % behaviours.length]);
		}
		for (int i = 0; i < count; i++) {
			karts[i].pickColor();
		}
		paletteIndex = player.colorIndex;
		Kart.placeOnGrid();
		Kart.resetSignal();
		Kart.clearTrails();
		cameraHeading = 0;
		cameraSway = 0;
		cameraAngle = 0;
		curveSum = 0;
		slopeSum = 0;
		lastSegment = player.trackPos;
		previousSegment = player.trackPos == 0 ? segmentCount - 1 : player.trackPos - 1;
	}

	private static Kart newKart(Kart kart, int skin) {
		kart.halfWidths = halfWidths;
		kart.speedSteps = speedSteps;
		kart.speedTable = speedTable;
		kart.topSpeed = topSpeed;
		kart.maxSpeed = maxSpeed;
		kart.maxGrip = maxGrip;
		kart.baseSteerRate = steerRate;
		kart.steerRate = steerRate;
		kart.slideMinSpeed = slideMinSpeed;
		kart.startBoost = startBoost;
		kart.bodySprite = bodySprite;
		kart.wheelSprite = wheelSprite;
		kart.driverSprite = driverSprite;
		kart.flameSprite = flameSprite;
		kart.colorCount = colorCount;
		kart.controlMode = controlMode;
		kart.skinId = skin;
		return kart;
	}

	void tick() {
		step();
	}

	void render() {
		draw(graphics);
	}

	/**
	 * One frame: the keys; FIRE on the demo or a finished race starts a race; unless paused or
	 * over, every kart's step, the places, a requested respawn, the timers and the end of the
	 * race.
	 */
	static void step() {
		updateKeys();
		frameCounter++;
		animationTick++;
		if ((demoMode || over) && isKeyPressed(5)) {
			startRace(false);
			return;
		}
		if (paused || over) {
			return;
		}
		for (int i = 0; i < karts.length; i++) {
			karts[i].update(frameTime);
		}
		updatePlaces();
		if (player.trackPos != lastSegment) {
			previousSegment = lastSegment;
			lastSegment = player.trackPos;
		}
		if (respawnRequested) {
			respawnRequested = false;
			player.setPosition(player.lap, player.trackPos, player.trackOffset, 0, 0);
		}
		Kart.raceTimer -= frameTime;
		if (cinematicTime > 0 && (cinematicTime -= frameTime) <= 0) {
			cinematicCamera = false;
			bigJump = false;
		}
		if (jumpCameraState == 1) {
			jumpCameraState = 2;
		} else if (jumpCameraState == 3 && player.height == 0) {
			jumpCameraState = 0;
		}
		shakeTime -= frameTime;
		bonusTime -= frameTime;
		if (Kart.isTimeUp()) {
			if (demoMode) {
				startRace(true);
			} else {
				over = true;
			}
		}
	}

	/** Place 0 leads; karts level on the track keep their order in karts. */
	static void updatePlaces() {
		for (int i = 0; i < karts.length; i++) {
			int place = 0;
			for (int j = 0; j < karts.length; j++) {
				int ahead = karts[j].distanceTo(karts[i]);
				if (ahead > 0 || ahead == 0 && j < i) {
					place++;
				}
			}
			karts[i].place = place;
		}
		playerPlace = player.place;
	}

	/** The player's lap changed: past the last lap the race is over. */
	static void lapChanged() {
		slideDistanceLap = 0;
		if (!demoMode && player.lap > totalLaps) {
			over = true;
		}
	}

	static void kartRetired() {
		retiredCount++;
	}

	static void respawnOpponents() {
		respawnCount++;
	}

	// track queries

	static int slideAngleAt(int segment) {
		return segmentCurves[segment] << 1;
	}

	static int surfaceParam(int side, int segment, int param) {
		return groundParams[segmentGrounds[(segment << 1) + (side == 2 ? 1 : 0)]][param];
	}

	/** -1 on a fork's left road, 1 on its right road, 0 on the main road. */
	static int branchSide(int segment) {
		for (int i = 0; i < forks.length; i++) {
			if (segment >= forks[i][1] && segment <= forks[i][2]) {
				return -1;
			}
			if (segment >= forks[i][3] && segment <= forks[i][4]) {
				return 1;
			}
		}
		return 0;
	}

	/** The fork that leaving this segment enters, or -1. */
	static int branchAt(int segment) {
		for (int i = 0; i < forks.length; i++) {
			if (forks[i][0] == segment) {
				return i;
			}
		}
		return -1;
	}

	/** The fork whose road ends with this segment, or -1. */
	static int mergeAt(int segment) {
		for (int i = 0; i < forks.length; i++) {
			if (forks[i][2] == segment || forks[i][4] == segment) {
				return i;
			}
		}
		return -1;
	}

	static int branchLeftStart(int branch) {
		return forks[branch][1];
	}

	static int branchLeftEnd(int branch) {
		return forks[branch][2];
	}

	static int branchRightStart(int branch) {
		return forks[branch][3];
	}

	static int branchRightEnd(int branch) {
		return forks[branch][4];
	}

	static int branchExit(int branch) {
		return forks[branch][5];
	}

	/** Shortcut entries are 4 ints: start segment, length, skip, and the shortcut's first segment. */
	static int shortcutStart(int i) {
		return shortcutTable[i];
	}

	static int shortcutLength(int i) {
		return shortcutTable[i + 1];
	}

	static int shortcutSkip(int i) {
		return shortcutTable[i + 2];
	}

	/** Kind 4 objects break. */
	static boolean isBreakable(int object, int segment) {
		return (object >>> 28) == 4;
	}

	/** A broken object keeps its shape as kind 0, which nothing hits. */
	static int breakObject(int object) {
		return object & 0x0fffffff;
	}

	/** A knocked sign falls and is no longer hit. */
	static void knockObject(int index) {
		segmentObjects[index] = breakObject(segmentObjects[index]);
	}

	static int eventFor(int param, int segment) {
		return param;
	}

	static void triggerEvent(int event, int segment) {
		eventType = event;
	}

	static void setTrackEffect(int effect) {
		trackEffect = effect;
	}

	static void passCheckpoint(int place) {
		checkpoints++;
	}

	// teams and colours

	/** Opponents take the teams after the player's in turn. */
	static void assignTeam(int teamId, Kart kart) {
		kart.teamId = (teamId + 1 + teamsAssigned++ % (teamColors.length - 1)) % teamColors.length;
	}

	static int teamOf(int teamId) {
		return teamId % teamColors.length;
	}

	static boolean isTeamLocked(int team) {
		return (lockedTeams >> team & 1) != 0;
	}

	static boolean isColorAllowed(int team, int color) {
		return (teamColors[team] >> color & 1) != 0;
	}

	/** The palette of a skin in a colour; palette 0 leaves the art as it is. */
	static int blendPalette(int skinId, int palette) {
		return 1 + skinId * colorCount + palette;
	}

	// sound, score and hints

	/** Plays a sound resource through the host's MMAPI; a host without audio plays nothing. */
	static void playSound(int channel, int sound, boolean loop) {
		try {
			Player p = sounds[sound];
			if (p == null) {
				p = sounds[sound] = Manager.createPlayer(Game.class.getResourceAsStream("/s" + sound + ".wav"),
						"audio/x-wav");
				p.realize();
			}
			p.stop();
			p.setMediaTime(0);
			p.setLoopCount(loop ? -1 : 1);
			p.start();
		} catch (Exception e) {
		}
	}

	/** Shakes the drawing for time ms by up to size pixels, times x sideways and y upright. */
	static void shakeScreen(int time, int x, int y, int size) {
		shakeTime = time;
		shakeX = x;
		shakeY = y;
		shakeSize = size;
	}

	static void addScore(int points) {
		score += points;
	}

	/** Shows text number text with a value in the HUD for two seconds. */
	static void showBonus(int text, int value) {
		bonusText = text;
		bonusValue = value;
		bonusTime = 2000;
	}

	static void unlockAchievement(int id) {
		achievements |= 1 << id;
	}

	static int currentHint() {
		return hint;
	}

	static boolean isHintShown() {
		return hint >= 0;
	}

	static void closeHint() {
		hint = -1;
	}

	// math

	/** a at t 0, b at t 4096. */
	static int lerp(int a, int b, int t) {
		return a + (int) ((long) (b - a) * t >> 12);
	}

	/** Moves value toward target by at most step. */
	static int approach(int value, int step, int target) {
		return value < target ? min(value + step, target) : max(value - step, target);
	}

	static int clamp(int value, int low, int high) {
		return value < low ? low : value > high ? high : value;
	}

	static int toKmh(int speed) {
		return speed / EventCount.kmh(1);
	}

	static int sine(int angle) {
		return sin(angle);
	}

	/** Whether segments a-b and c-d cross; out gets the crossing point. */
	static boolean intersect(int[] a, int[] b, int[] c, int[] d, int[] out) {
		long rx = b[0] - a[0];
		long ry = b[1] - a[1];
		long sx = d[0] - c[0];
		long sy = d[1] - c[1];
		long denominator = rx * sy - ry * sx;
		if (denominator == 0) {
			return false;
		}
		long qx = c[0] - a[0];
		long qy = c[1] - a[1];
		long t = qx * sy - qy * sx;
		long u = qx * ry - qy * rx;
		if (denominator < 0) {
			denominator = -denominator;
			t = -t;
			u = -u;
		}
		if (t < 0 || t > denominator || u < 0 || u > denominator) {
			return false;
		}
		out[0] = (int) (a[0] + rx * t / denominator);
		out[1] = (int) (a[1] + ry * t / denominator);
		return true;
	}

	// camera, view and drawing

	/** The segment after this one along the player's way: forks follow the player's side. */
	static int nextSegment(int segment) {
		int branch = branchAt(segment);
		if (branch >= 0) {
			int side = branchSide(player.trackPos);
			return side > 0 || side == 0 && player.lateral > 0 ? branchRightStart(branch) : branchLeftStart(branch);
		}
		if ((branch = mergeAt(segment)) >= 0) {
			return branchExit(branch);
		}
		return segment + 1 == segmentCount ? 0 : segment + 1;
	}

	/**
	 * Fills the view slots: slot 0 is the segment the camera stands in, CAMERA_BACK behind the
	 * player at the player's lateral, and each slot after it the next segment. The road turns by
	 * each segment's curve and rises by its slope; the camera looks along cameraAngle. Each slot's
	 * tables map a track offset to depth, x and y linearly.
	 */
	static void computeView() {
		Kart p = player;
		int segment = p.trackPos;
		int z = CAMERA_BACK - p.trackOffset;
		if (z > 0) {
			// the segment the player came from, or the one before when it was put here
			segment = nextSegment(previousSegment) == p.trackPos ? previousSegment
					: p.trackPos == 0 ? segmentCount - 1 : p.trackPos - 1;
			z -= 1024;
		}
		cameraLift = p.height >> 1;
		skyOffset = cameraAngle * 360 / 2048;
		int cos = cos(cameraAngle);
		int sin = sin(cameraAngle);
		int x = 0;
		int heading = 0;
		int elevation = 0;
		int ground = 0;
		for (int v = 0; v < VIEW_SLOTS; v++) {
			viewSegments[v] = segment;
			int x1 = x + (sin(heading) >> 2);
			int z1 = z + (cos(heading) >> 2);
			int elevation1 = elevation + (sin(segmentSlopes[segment]) >> 2);
			int dx = x - p.lateral;
			int dx1 = x1 - p.lateral;
			int depth = dx * sin + z * cos >> 12;
			int depth1 = dx1 * sin + z1 * cos >> 12;
			int across = dx * cos - z * sin >> 12;
			int across1 = dx1 * cos - z1 * sin >> 12;
			viewDepthOffset[v] = depth;
			viewDepthScale[v] = depth1 - depth << 2;
			viewXOffset[v] = across;
			viewXScale[v] = across1 - across << 2;
			viewYOffset[v] = elevation;
			viewYScale[v] = elevation1 - elevation << 2;
			if (segment == p.trackPos) {
				ground = elevation + ((elevation1 - elevation) * p.trackOffset >> 10);
			}
			x = x1;
			z = z1;
			elevation = elevation1;
			heading -= segmentCurves[segment] * 3686 >> 12;
			segment = nextSegment(segment);
		}
		for (int v = 0; v < VIEW_SLOTS; v++) {
			viewYOffset[v] -= ground + cameraHeight + cameraLift;
		}
	}

	/** Each kart's viewSlot (-1 when out of view), the slots' depths and the player's. */
	static void computeViewSlots() {
		for (int i = 0; i < karts.length; i++) {
			Kart kart = karts[i];
			kart.viewSlot = -1;
			for (int v = 0; v < VIEW_SLOTS; v++) {
				if (viewSegments[v] == kart.trackPos) {
					kart.viewSlot = v;
					break;
				}
			}
		}
		for (int v = 0; v < VIEW_SLOTS; v++) {
			slotDepths[v] = viewDepthOffset[v];
		}
		viewDepth = player.viewSlot >= 0 ? slotDepths[player.viewSlot] : 0;
	}

	/** The frame: road, opponents far to near, the player, then the HUD. */
	static void draw(Graphics g) {
		computeView();
		int dx = 0;
		int dy = 0;
		if (shakeTime > 0) {
			dx = randomRange(-shakeSize, shakeSize + 1) * shakeX;
			dy = randomRange(-shakeSize, shakeSize + 1) * shakeY;
		}
		g.translate(dx, dy);
		drawRoad(g);
		computeViewSlots();
		Kart[] order = new Kart[karts.length];
		int count = 0;
		for (int i = 0; i < karts.length; i++) {
			Kart kart = karts[i];
			if (kart != player && kart.mode == 1 && kart.viewSlot >= 0 && kart.project(kart.viewSlot)) {
				int at = count++;
				for (; at > 0 && order[at - 1].scale > kart.scale; at--) {
					order[at] = order[at - 1];
				}
				order[at] = kart;
			}
		}
		for (int i = 0; i < count; i++) {
			order[i].draw();
		}
		if (player.viewSlot >= 0 && player.project(player.viewSlot)) {
			player.updateGlint();
			player.draw();
		}
		g.translate(-dx, -dy);
		for (int i = 0; i < karts.length; i++) {
			karts[i].gearChanged = false;
		}
		drawHud(g);
	}

	/**
	 * The ground and sky, then each segment from far to near: shoulders, road, kerbs where the
	 * road is inset, a centre divider and the objects. A gap is left as a hole.
	 */
	static void drawRoad(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0x3c8c3c);
		g.fillRect(0, 0, 320, 240);
		g.setColor(0x80b0e8);
		g.fillRect(0, 0, 320, horizonY);
		for (int v = VIEW_SLOTS - 1; v >= 0; v--) {
			int s = viewSegments[v];
			int z0 = viewDepthOffset[v];
			int z1 = z0 + (viewDepthScale[v] >> 2);
			if (z1 <= NEAR) {
				continue;
			}
			int x0 = viewXOffset[v];
			int x1 = x0 + (viewXScale[v] >> 2);
			int y0 = viewYOffset[v];
			int y1 = y0 + (viewYScale[v] >> 2);
			if (z0 < NEAR) {
				int t = (NEAR - z0 << 12) / (z1 - z0);
				x0 += (x1 - x0) * t >> 12;
				y0 += (y1 - y0) * t >> 12;
				z0 = NEAR;
			}
			if (gapSegments[s]) {
				g.setColor(0x202020);
				band(g, x0, y0, z0, x1, y1, z1, -2 * roadHalfWidth, 2 * roadHalfWidth);
				continue;
			}
			int flags = segmentFlags[s];
			int left = -roadHalfWidth;
			int right = roadHalfWidth;
			g.setColor(0xb8a070);
			band(g, x0, y0, z0, x1, y1, z1, left - (flags >> 2 & 3) * shoulderWidth, right + (flags >> 4 & 3) * shoulderWidth);
			g.setColor(0xc03030);
			band(g, x0, y0, z0, x1, y1, z1, left, right);
			g.setColor((s & 1) == 0 ? 0x707070 : 0x7a7a7a);
			band(g, x0, y0, z0, x1, y1, z1, left + (flags & 1) * edgeInset, right - (flags >> 1 & 1) * edgeInset);
			if ((flags >> 6 & 1) != 0) {
				g.setColor(0xe0c020);
				band(g, x0, y0, z0, x1, y1, z1, -edgeInset, edgeInset);
			}
			drawObjects(g, s, x0, y0, z0);
		}
	}

	/** Fills the part of a segment between two lateral positions. */
	private static void band(Graphics g, int x0, int y0, int z0, int x1, int y1, int z1, int left, int right) {
		int ax = 160 + (x0 + left) * focalLength / z0;
		int bx = 160 + (x0 + right) * focalLength / z0;
		int ay = horizonY - y0 * focalLength / z0;
		int cx = 160 + (x1 + left) * focalLength / z1;
		int dx = 160 + (x1 + right) * focalLength / z1;
		int cy = horizonY - y1 * focalLength / z1;
		g.fillTriangle(ax, ay, bx, ay, dx, cy);
		g.fillTriangle(ax, ay, dx, cy, cx, cy);
	}

	/**
	 * The segment's objects at its start, placed as the karts meet them: posts for what a kart
	 * runs into, stripes across the road for triggers.
	 */
	private static void drawObjects(Graphics g, int s, int x, int y, int z) {
		for (int slot = 0; slot < objectsPerSegment; slot++) {
			int object = segmentObjects[s * objectsPerSegment + slot];
			int kind = object >>> 28;
			if (kind != 3 && kind != 4 || objectShapes[object & 0xffff] == null) {
				continue;
			}
			short[] shape = objectShapes[object & 0xffff];
			int offset = objectOffsets[s * objectsPerSegment + slot];
			boolean mirrored = (object >> 16 & 0xf) != 0;
			int edge = mirrored ? -roadHalfWidth + (segmentFlags[s] & 1) * edgeInset
					: roadHalfWidth - (segmentFlags[s] >> 1 & 1) * edgeInset;
			for (int base = 0; base < shape.length; base += 4) {
				int left = mirrored ? edge - offset - shape[base + 1] : edge + offset + shape[base];
				int right = mirrored ? edge - offset - shape[base] : edge + offset + shape[base + 1];
				int type = shape[base + 2];
				int sx = 160 + (x + left) * focalLength / z;
				int width = (right - left) * focalLength / z;
				int sy = horizonY - y * focalLength / z;
				boolean post = type == 0 || type == 19 || type == 1 || type == 4 || type == 14;
				g.setColor(post ? 0xe08020 + type * 0x0c0000 : 0xffffff - type * 0x080808);
				g.fillRect(sx, post ? sy - 150 * focalLength / z : sy - 1, width + 1, post ? 150 * focalLength / z : 2);
			}
		}
	}

	/** One line: lap of laps, place, km/h, turbo gauge, score, time left and a shown bonus. */
	static void drawHud(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0xffffff);
		String line = "DEMO";
		if (!demoMode) {
			line = "L" + clamp(player.lap, 1, totalLaps) + "/" + totalLaps + " P" + (player.place + 1) + "/"
					+ karts.length + " " + toKmh(player.speed) + "km/h T" + Kart.turboAmount * 100 / Kart.maxTurbo
					+ "% S" + score + " " + max(Kart.raceTimer, 0) / 1000 + "s";
		}
		if (bonusTime > 0) {
			line += " #" + bonusText + " x" + bonusValue;
		}
		g.drawString(line, 2, 2, Graphics.TOP | Graphics.LEFT);
		if (over) {
			g.drawString((Kart.isTimeUp() ? "TIME UP P" : "FINISH P") + (player.place + 1), 160, 110,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Draws an effect sprite's animation at the given time. */
	static void spawnEffect(int sprite, int anim, int time, int x, int y, int flags) {
		sprites[sprite].drawFrame(graphics, anim, time, x, y, flags);
	}

	/** A full-size icon with its top left corner at x,y. */
	static void drawIcon(Sprite sprite, int frame, int x, int y) {
		sprite.paint(graphics, frame, x, y, 4096, 0, false);
	}

	/** Fills a triangle in the colour last set, through DirectGraphics or otherwise. */
	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
}
