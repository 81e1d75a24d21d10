/*
 * The MIDlet starts one background thread that, every delayTime milliseconds, either polls the
 * title keys or lets ScriptRunner tick the running level, then repaints the GameScreen when
 * Config.dirty is set or no box is open. Game state lives in static parallel arrays: per unit (up
 * to maxUnits), per group (GROUPS) and per team (two entries). loadLevel clears them before
 * ScriptRunner loads the level, and updateLogic then moves units toward formation slots and trades
 * blows between sides. Key events set bit masks that takePress consumes once each. Text and level
 * data come from "[n]" sections of resource files, cached whole in AppState.resourceCache and
 * copied into the shared fileData buffer. The game clock is chained under the root clock, so a
 * pause of the root clock also stops game time.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the hub of the game: loop, clocks, resources, units and groups, keys, text boxes
 * and drawing. Field positions are fixed point with 6 fraction bits (64 = one pixel) on a field of
 * 14080 x 14080 units (220 px). Teams 0 and 1 own groups; owners 2 and up are hostile neutrals.
 */
public class Main extends MIDlet implements Runnable {

    /**
     * paintField divides it by 64 to size the drawn field in pixels, and updateCursor clamps the
     * cursor to 0..FIELD.
     */
    public static final int FIELD = 14080;
    /**
     * Group numbers are stored as bytes in unitGroup, so every group index must stay below this
     * count.
     */
    public static final int GROUPS = 20;
    /** Milliseconds between the end of a level and what follows it. */
    public static final int END_DELAY = 2000;
    /** Walking speed in field units a second, and the reach of a blow at 100%. */
    public static final int SPEED = 1536;
    /**
     * updateLogic turns this into pixels: with a rangeTable entry of 64 the reach is (1536 * 64 >>
     * 6) >> 6 = 24 pixels, so enemies within 24 pixels can be struck.
     */
    public static final int REACH = 1536;
    /**
     * The cursor moves 3 pixels each time updateCursor sees a direction held.
     */
    public static final int CURSOR_STEP = 192;
    /**
     * Used both for the full box background and for the single row that paintFrame repaints while
     * a box types, so the two areas match.
     */
    public static final int BOX_COLOR = 0x202050;

    /**
     * Every readResourceSection call overwrites this buffer from index 0, so a caller must use its
     * contents before the next read.
     */
    public static byte[] fileData = new byte[2048];

    // Units. A free unit has unitState -2000, a live one 0.
    public static int maxUnits = 120;
    /**
     * These arrays are indexed by unit number from 0 to maxUnits - 1, and the shown code reads the
     * slots only where unitState is 0.
     */
    public static int[] posX = new int[maxUnits];
    public static int[] posY = new int[maxUnits];
    /**
     * The unit's group index into the per-group arrays below.
     */
    public static byte[] unitGroup = new byte[maxUnits];
    public static int[] unitState = new int[maxUnits];
    public static byte[] directionTable = new byte[maxUnits];
    /**
     * The unit most recently struck by this unit in updateLogic.
     */
    public static int[] attackTarget = new int[maxUnits];
    /**
     * Refilled from kindHitPoints by healTeams and lowered by one on each blow taken.
     */
    public static short[] hitPoints = new short[maxUnits];
    /**
     * Game-clock time of the unit's last blow; a unit strikes at most once every 1000 ms.
     */
    public static int[] lastBlowTime = new int[maxUnits];
    public static byte[] fadeTable = new byte[maxUnits];
    public static byte[] dataBytes = new byte[maxUnits];
    /**
     * The unit's slot in its group's formation, numbered by layoutGroup.
     */
    public static byte[] formationIndex = new byte[maxUnits];
    /**
     * Indexes kindHitPoints; for owners 2 and up, removeUnit counts kind 5 in barracksCount and
     * kind 6 in bannerCount.
     */
    public static byte[] unitKind = new byte[maxUnits];
    public static byte[] cellFlags = new byte[maxUnits];
    public static int[] moveTarget = new int[maxUnits];
    public static byte[] unitItem = new byte[maxUnits];
    public static byte[] sortBuffer = new byte[maxUnits];
    /** Hit points of each unit kind. */
    public static int[] kindHitPoints = new int[]{3, 4, 6, 3, 3, 10, 5, 3};
    public static int[] itemChances = new int[8];

    // Groups.
    public static byte[] groupSizes = new byte[GROUPS];
    /**
     * 0 and 1 are the teams. Any value of 2 or more is hostile to both teams, and side() merges
     * all such owners into one side.
     */
    public static byte[] groupOwner = new byte[GROUPS];
    /**
     * The point the group walks to; its units take formation slots around it.
     */
    public static int[] targetX = new int[GROUPS];
    public static int[] targetY = new int[GROUPS];
    public static int[] rallyX = new int[GROUPS];
    public static int[] rallyY = new int[GROUPS];
    public static byte[] groupPhase = new byte[GROUPS];
    /**
     * A fixed-point factor on REACH for the group's units (64 keeps REACH unchanged).
     */
    public static int[] rangeTable = new int[GROUPS];
    /**
     * updateCursor sets 0 for a player order; updateLogic treats 2 as "follow leaderGroup",
     * copying that group's target each tick.
     */
    public static byte[] groupOrder = new byte[GROUPS];
    public static byte[] leaderGroup = new byte[GROUPS];
    /**
     * Written by applyTeamMode for each live group of a team.
     */
    public static byte[] groupState = new byte[GROUPS];
    public static byte[] spawnCount = new byte[GROUPS];
    /**
     * The floor of the square root of the group's unit count, used as the number of rows in
     * updateLogic's slot layout.
     */
    public static byte[] formationRoot = new byte[GROUPS];
    /**
     * Unit heading vector in 64ths, set by moveTowards; (64, 0) points along +x.
     */
    public static int[] headingX = new int[GROUPS];
    public static int[] headingY = new int[GROUPS];

    // Teams.
    public static int[] teamUnits = new int[2];
    /**
     * Blows that killed a unit, credited to the striker's team; scores adds these to survivors.
     */
    public static int[] kills = new int[2];
    public static int[] survivors = new int[2];
    public static int[] scores = new int[2];
    public static int[] teamMode = new int[2];
    /**
     * A selected group index per team, or -1 when none is selected.
     */
    public static int[] teamSelection = new int[]{-1, -1};
    /**
     * The team's cursor position in field units; loadLevel centres it at FIELD / 2.
     */
    public static int[] teamX = new int[2];
    public static int[] teamY = new int[2];
    /**
     * Game time recorded by updateScores and shown as the battle length.
     */
    public static int battleTime;

    // Counters that the script waits read.
    public static int neutralCount, killCount, bannerCount, coinCount, barracksCount, barracksKills;
    /**
     * Set by updateCursor and cleared by loadLevel; script waits can poll them to see that the
     * player acted.
     */
    public static boolean orderGiven, cursorMoved;
    /**
     * Bits of every action pressed since the level loaded; takePress does not clear them.
     */
    public static int keyMask;

    // Level state.
    public static int level = -1;
    /**
     * Toggled between 0 and 1 on the title; 1 starts level 0 with two teams, and 0 starts level 1
     * with one team.
     */
    public static int gameMode;
    public static int teamCount = 1;
    public static boolean loaded, levelEnded, viewHeld, hintShown, changed, bumpFlag;
    public static boolean hudShown = true;
    public static int eventUnit = -1, eventTime = -1;
    public static String eventMessage;
    /**
     * Milliseconds run() sleeps between passes.
     */
    public static int delayTime = 50;
    public static int currentSlot, buttonState, boostLevel, gridSize, allowMask, options;
    /**
     * nextIncome is the game time of the next coin, or -1 when no income is running.
     */
    public static int incomeStep, incomeBase, nextIncome = -1;
    public static int arrowX, arrowY, deadline;
    /**
     * Game times at which a pending level end fires, or -1 when none is pending.
     */
    public static int campaignEnd = -1, versusEnd = -1;
    /**
     * Game time of the previous updateLogic call, used to size each walking step.
     */
    public static int lastLogic;

    // Scenery.
    public static int sceneryCount;
    /**
     * At most 32 entries; addScenery ignores any beyond that.
     */
    public static int[][] scenery = new int[32][];

    // Clocks: the root clock stops while the game is paused, the game clock also while a box is open.
    public static ElapsedTimer rootClock = new ElapsedTimer(null);
    /**
     * Pausing either clock stops this one; showMessage pauses it while a message box is open.
     */
    public static ElapsedTimer gameClock = new ElapsedTimer(rootClock);

    // Keys: bits by action.
    public static int heldKeys, pressedKeys, pressTime;

    // The open text box: a message, or the results screen.
    public static TextScroller message;
    /**
     * The Graphics of the frame being painted, kept for pushTransform and popTransform.
     */
    public static Graphics gfx;
    /**
     * One saved origin and clip only, so pushTransform calls cannot nest: a second push overwrites
     * what the first saved.
     */
    private static int savedX, savedY, clipX, clipY, clipW, clipH;

    public static WrappedPlayer music;

    /** The interface words, ids 0 to 15 of /names. */
    public static String[] words = new String[16];

    static {
        // Runs when the class loads, so /names must have sections 0 to 15 before anything else is
        // used.
        for (int i = 0; i < words.length; i++) {
            words[i] = getName(i);
        }
    }

    /* -----------------------------------------------------------------------
     * Start and loop
     * ----------------------------------------------------------------------- */
    protected void startApp() {
        // The platform calls startApp again after a pause; only the first call builds the screen
        // and thread, and later calls just resume.
        if (AppState.midlet != null) {
            syncPause();
            return;
        }
        AppState.midlet = this;
        rootClock.resume();
        Config.game = new GameScreen();
        Config.leftCommand = new Command(words[3], Command.SCREEN, 1);
        Config.rightCommand = new Command(words[4], Command.SCREEN, 2);
        Config.game.addCommand(Config.leftCommand);
        Config.game.addCommand(Config.rightCommand);
        Config.game.setCommandListener(new CommandScreen());
        Display.getDisplay(this).setCurrent(Config.game);
        // The flag is set before the thread starts, so the loop does not stop on its first check.
        AppState.running = true;
        new Thread(this).start();
    }

    /**
     * A system pause stops the root clock and the music, through pauseGame.
     */
    protected void pauseApp() {
        pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        // The loop in run() ends at its next check of this flag.
        AppState.running = false;
    }

    /**
     * Drives the whole game. Each pass runs title logic or one script tick, repaints when needed,
     * then sleeps for delayTime.
     */
    public void run() {
        while (AppState.running) {
            // Level -1 is the title. While paused the script is not ticked, but the screen is
            // still repainted, so the paused label can appear.
            if (level < 0) {
                updateTitle();
            } else if (!AppState.paused && !Config.paused) {
                ScriptRunner.tick();
            }
            // With a box open nothing else moves, so the screen is painted only when it changed.
            if (Config.dirty || message == null) {
                // The flag is cleared before refresh, so a change made during painting marks the
                // next pass.
                Config.dirty = false;
                ((GameScreen) Config.game).refresh();
            }
            try {
                // The sleep is fixed, so the logic measures time with the clocks instead of
                // counting passes.
                Thread.sleep(delayTime);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void updateTitle() {
        // No script runs on the title, so the clocks are advanced here.
        tickClock();
        // Actions 2 and 5 are the left and right keys in getFirstDirection's mapping; either one
        // flips the mode between 0 and 1.
        if (takePress(2) || takePress(5)) {
            gameMode ^= 1;
            refreshScreen();
        }
        // Action 8 is fire: mode 1 gives teamCount 2 and level 0, mode 0 gives teamCount 1 and
        // level 1.
        if (takePress(8)) {
            teamCount = gameMode + 1;
            loadLevel(gameMode == 1 ? 0 : 1);
        }
    }

    /* -----------------------------------------------------------------------
     * Clock and pause
     * ----------------------------------------------------------------------- */
    public static void tickClock() {
        // Both clocks advance together, once per tick.
        rootClock.updateElapsed();
        gameClock.updateElapsed();
    }

    public static int getFrameTime() {
        return rootClock.getElapsed();
    }

    public static int getElapsed() {
        return gameClock.getElapsed();
    }

    public static void pauseGame() {
        // When either pause flag is already set, the root clock is already stopped, so it is
        // paused only when neither flag is set.
        if (!AppState.paused && !Config.paused) {
            rootClock.pause();
        }
        // Only the inner player stops, so the wrapper stays started and the tick task restarts it.
        AppState.paused = true;
        // Only the inner player stops, so the wrapper stays started and the tick task restarts it.
        if (music != null) {
            try {
                music.player.stop();
            } catch (MediaException e) {
            }
        }
    }

    public static void syncPause() {
        AppState.paused = false;
        // The in-game pause (Config.paused) keeps the root clock stopped after the system pause
        // ends.
        if (!Config.paused) {
            rootClock.resume();
        }
        try {
            // A MediaException is ignored, so resuming goes on without sound.
            SoundManager.startTimer();
        } catch (MediaException e) {
        }
    }

    /* -----------------------------------------------------------------------
     * Resources
     * ----------------------------------------------------------------------- */

    /**
     * Copies section index of resource /name into fileData and returns its length, or -1 when the
     * resource has no such section. A section starts at a line [index] and runs to the next one.
     */
    public static int readResourceSection(String name, int index, boolean text) {
        // The cached text starts with "\n", so a section at the very top of the file still matches
        // the "\n[index]\n" search.
        String file = (String) AppState.resourceCache.get(name);
        if (file == null) {
            file = "\n" + readAll("/" + name);
            AppState.resourceCache.put(name, file);
        }
        String head = "\n[" + index + "]\n";
        int start = file.indexOf(head);
        if (start < 0) {
            return -1;
        }
        start += head.length();
        // The search starts at start - 1 so that an empty section ends at once: in "\n[3]\n[4]"
        // the newline closing "[3]" is found at start - 1, and max(start, end) gives an empty
        // body.
        int end = file.indexOf("\n[", start - 1);
        // When no later header follows, the section runs to the end of the file.
        String body = file.substring(start, end < 0 ? file.length() : max(start, end));
        int length = 0;
        // Text sections are trimmed and copied as UTF-8 bytes; getName decodes them from fileData.
        if (text) {
            byte[] bytes = utf8(body.trim());
            length = bytes.length;
            System.arraycopy(bytes, 0, fileData, 0, length);
        } else {
            // In number mode, "#" skips to the end of its line and each run of "-" or digits
            // becomes one byte: "12 -3 # 5\n7" gives 12, -3 and 7.
            for (int i = 0; i < body.length(); i++) {
                char c = body.charAt(i);
                if (c == '#') {
                    i = body.indexOf('\n', i);
                    if (i < 0) {
                        break;
                    }
                } else if (c == '-' || c >= '0' && c <= '9') {
                    int j = i + 1;
                    while (j < body.length() && body.charAt(j) >= '0' && body.charAt(j) <= '9') {
                        j++;
                    }
                    // The byte cast keeps the low 8 bits, so 200 is stored as -56.
                    fileData[length++] = (byte) Integer.parseInt(body.substring(i, j));
                    // Moving i back by one lets the loop's i++ land on the first character after
                    // the number.
                    i = j - 1;
                }
            }
        }
        return length;
    }

    /**
     * A missing section gives length -1, so this works only for ids that /names defines.
     */
    public static String getName(int id) {
        try {
            return new String(fileData, 0, readResourceSection("names", id, true), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static String readAll(String path) {
        try {
            InputStream in = Main.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            // Reading stops when read returns 0 or -1.
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            in.close();
            String s = new String(out.toByteArray(), "UTF-8");
            StringBuffer plain = new StringBuffer();
            // Every carriage return is dropped, so files with CRLF line endings still match the
            // "\n[" section headers.
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) != '\r') {
                    plain.append(s.charAt(i));
                }
            }
            return plain.toString();
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /* -----------------------------------------------------------------------
     * Level flow
     * ----------------------------------------------------------------------- */

    /** Starts level n, or goes back to the title when /levels has no section n. */
    public static void loadLevel(int n) {
        // Any open box is dropped first. When the section is missing, level becomes -1 and the run
        // loop shows the title.
        message = null;
        refreshScreen();
        if (readResourceSection("levels", n, false) < 0) {
            level = -1;
            return;
        }
        level = n;
        // Every unit slot is freed and every group emptied, so ScriptRunner builds the level on
        // empty tables.
        for (int u = 0; u < maxUnits; u++) {
            unitState[u] = -2000;
        }
        for (int g = 0; g < GROUPS; g++) {
            groupSizes[g] = 0;
        }
        for (int t = 0; t < 2; t++) {
            teamUnits[t] = kills[t] = teamMode[t] = 0;
            teamSelection[t] = -1;
            teamX[t] = teamY[t] = FIELD / 2;
        }
        neutralCount = killCount = bannerCount = coinCount = barracksCount = barracksKills = 0;
        levelEnded = viewHeld = hintShown = orderGiven = cursorMoved = false;
        hudShown = true;
        keyMask = sceneryCount = deadline = lastLogic = 0;
        eventUnit = eventTime = campaignEnd = versusEnd = nextIncome = -1;
        eventMessage = null;
        Config.statusText = "";
        // Game time restarts at 0 and the clock is resumed, even if a message box had paused it.
        gameClock.reset();
        gameClock.resume();
        ScriptRunner.reset();
        ScriptRunner.loadLevel(n);
    }

    public static void startCampaignEnd(int now) {
        campaignEnd = now + END_DELAY;
    }

    /** Campaign end: the next level when team 0 has units left, else the same level again. */
    public static boolean checkCampaignEnd(int now) {
        // Fires once, END_DELAY ms after startCampaignEnd, and then clears campaignEnd.
        if (campaignEnd < 0 || now < campaignEnd) {
            return false;
        }
        campaignEnd = -1;
        // The result is kept in AppState.lastResult. A win loads level + 1, which goes back to the
        // title when /levels has no such section.
        AppState.lastResult = getUnitCount(0) > 0 ? Boolean.TRUE : Boolean.FALSE;
        loadLevel(AppState.lastResult.booleanValue() ? level + 1 : level);
        return true;
    }

    public static void startVersusEnd(int now) {
        versusEnd = now + END_DELAY;
    }

    /** Versus end: the results screen, which goes back to the title when closed. */
    public static boolean checkVersusEnd(int now) {
        // Fires once END_DELAY ms after startVersusEnd; the results box is a ScrollController,
        // which updateMessage closes to level -1.
        if (versusEnd < 0 || now < versusEnd) {
            return false;
        }
        versusEnd = -1;
        // openBox does not pause the game clock, unlike showMessage.
        openBox(new ScrollController(), Config.statusText);
        return true;
    }

    /**
     * A score is kills plus surviving units: 5 kills and 3 survivors make 8.
     */
    public static void updateScores(int now) {
        for (int t = 0; t < 2; t++) {
            survivors[t] = getUnitCount(t);
            scores[t] = kills[t] + survivors[t];
        }
        battleTime = now;
    }

    /**
     * Equal scores give words[11]; otherwise words[9], the winning team number (1 or 2) and
     * words[10]. One block per team and the battle time follow.
     */
    public static String buildWinnerText() {
        String text = scores[0] == scores[1] ? words[11]
                : words[9] + " " + (scores[0] > scores[1] ? 1 : 2) + " " + words[10];
        for (int t = 0; t < 2; t++) {
            text += "\n" + words[9] + " " + (t + 1) + "\n" + words[12] + " " + kills[t] + "\n" + words[13] + " "
                    + survivors[t] + "\n" + words[14] + " " + scores[t];
        }
        return text + "\n" + words[15] + " " + clockText(battleTime);
    }

    public static String clockText(int ms) {
        // Whole seconds become minutes and padded seconds: 125000 ms gives "2:05".
        int s = ms / 1000;
        return s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60;
    }

    /* -----------------------------------------------------------------------
     * Numbers
     * ----------------------------------------------------------------------- */
    public static int randomMod(int n) {
        // The unsigned shift clears the sign bit, so for a positive n the result is in 0..n - 1.
        return (ElapsedTimer.nextRandom() >>> 1) % n;
    }

    /**
     * Scales a value by 1 in the campaign and by 2 with two teams.
     */
    public static int scaleValue(int v) {
        return v * teamCount;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * Builds the floor of the square root one bit pair at a time, from 1 << 30 downward;
     * isqrt(4096) is 64 and isqrt(10) is 3.
     */
    public static int isqrt(int n) {
        int root = 0;
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    /**
     * Multiplies two 64ths values: 128 * 192 >> 6 = 384, that is 2 times 3 is 6.
     */
    public static int mulShift6(int a, int b) {
        return (a * b) >> 6;
    }

    /**
     * Divides two 64ths values: (384 << 6) / 128 = 192, that is 6 divided by 2 is 3.
     */
    public static int fixedDiv(int a, int b) {
        return (a << 6) / b;
    }

    /** The square root in the same fixed point; large values lose the lowest 3 bits. */
    public static int fixedSqrt(int v) {
        // sqrt(v / 64) * 64 equals sqrt(64 * v): v = 256 (4.0) gives isqrt(16384) = 128 (2.0).
        // From 1 << 24 upward, v << 6 would pass 2^30, so 8 * isqrt(v) is used.
        return v < 1 << 24 ? isqrt(v << 6) : isqrt(v) << 3;
    }

    /**
     * Sets bits low through high: (2, 4) gives (-1 << 2) & (-1 >>> 27) = 0b11100 = 28.
     */
    public static int buildMask(int low, int high) {
        return (-1 << low) & (-1 >>> (31 - high));
    }

    public static void setOption(int bit, boolean on) {
        options = on ? options | 1 << bit : options & ~(1 << bit);
    }

    /* -----------------------------------------------------------------------
     * Units, groups and teams
     * ----------------------------------------------------------------------- */
    public static void moveUnit(int unit, int x, int y) {
        posX[unit] = x;
        posY[unit] = y;
    }

    /** Gives group g a new target, turns its heading toward it, and records the order. */
    public static void moveTowards(int g, int x, int y, int order) {
        // The heading points from the old target to the new one. Moving the target from (0, 0) to
        // (640, 0) gives dist 640 and heading (64, 0).
        int dx = x - targetX[g];
        int dy = y - targetY[g];
        int dist = fixedSqrt(mulShift6(dx, dx) + mulShift6(dy, dy));
        // Moves of one pixel or less keep the old heading, which also avoids dividing by a zero
        // distance.
        if (dist > 64) {
            headingX[g] = fixedDiv(dx, dist);
            headingY[g] = fixedDiv(dy, dist);
        }
        targetX[g] = x;
        targetY[g] = y;
        groupOrder[g] = (byte) order;
    }

    public static void mergeGroups(int from, int into) {
        for (int u = 0; u < maxUnits; u++) {
            // Only live units are relabelled; the sizes are then summed, and the merged group gets
            // new slots.
            if (unitState[u] == 0 && unitGroup[u] == from) {
                unitGroup[u] = (byte) into;
            }
        }
        groupSizes[into] += groupSizes[from];
        groupSizes[from] = 0;
        layoutGroup(into);
    }

    /** Numbers the group's units 0, 1, ... in its formation, on a square of the count's root. */
    public static void layoutGroup(int g) {
        int n = 0;
        for (int u = 0; u < maxUnits; u++) {
            if (unitState[u] == 0 && unitGroup[u] == g) {
                formationIndex[u] = (byte) n++;
            }
        }
        // 10 units give a root of 3, so slots 0..9 fill columns 0..3 in updateLogic, with the last
        // column holding one unit.
        formationRoot[g] = (byte) isqrt(n);
    }

    /** Units of group g beyond the first n leave the field; nobody is credited with a kill. */
    public static void cullOverflow(int g, int n) {
        for (int u = 0; u < maxUnits; u++) {
            // The post-decrement runs only for units of group g, so the n lowest-numbered ones are
            // kept: with n = 2 the third unit found is the first one removed.
            if (unitState[u] == 0 && unitGroup[u] == g && n-- <= 0) {
                removeUnit(u);
            }
        }
    }

    /** Frees a unit and undoes the count that ScriptRunner.setupUnit made for it. */
    public static void removeUnit(int u) {
        int g = unitGroup[u];
        int owner = groupOwner[g];
        unitState[u] = -2000;
        groupSizes[g]--;
        // Team units lower the team count; hostile units lower the counter that matches their
        // kind.
        if (owner < 2) {
            setUnitCount(owner, getUnitCount(owner) - 1);
        } else if (unitKind[u] == 6) {
            --bannerCount;
        } else if (unitKind[u] == 5) {
            --barracksCount;
        } else {
            --neutralCount;
        }
    }

    public static void killUnit(int u, int killerOwner) {
        // Only teams 0 and 1 are credited; the kill is counted before removeUnit frees the unit.
        if (killerOwner < 2) {
            ++killCount;
            ++kills[killerOwner];
        }
        if (groupOwner[unitGroup[u]] >= 2 && unitKind[u] == 5) {
            ++barracksKills;
        }
        removeUnit(u);
    }

    public static int findUnitInGroup(int g) {
        // A negative g, such as an empty selection of -1, returns -1 without scanning.
        for (int u = 0; g >= 0 && u < maxUnits; u++) {
            if (unitState[u] == 0 && unitGroup[u] == g) {
                return u;
            }
        }
        return -1;
    }

    /**
     * Returns the lowest-numbered non-empty group of the owner.
     */
    public static int findGroupByOwner(int owner) {
        for (int g = 0; g < GROUPS; g++) {
            if (groupSizes[g] > 0 && groupOwner[g] == owner) {
                return g;
            }
        }
        return -1;
    }

    public static int getUnitCount(int team) {
        return teamUnits[team];
    }

    public static void setUnitCount(int team, int count) {
        teamUnits[team] = count;
    }

    /**
     * Only records the mode; applyTeamMode is what writes the group states.
     */
    public static void setTeamMode(int team, int mode) {
        teamMode[team] = mode;
    }

    public static void applyTeamMode(int team, int state) {
        for (int g = 0; g < GROUPS; g++) {
            if (groupSizes[g] > 0 && groupOwner[g] == team) {
                groupState[g] = (byte) state;
            }
        }
    }

    /**
     * Gives fresh formation slots to every live group of the team.
     */
    public static void setupTeam(int team) {
        for (int g = 0; g < GROUPS; g++) {
            if (groupSizes[g] > 0 && groupOwner[g] == team) {
                layoutGroup(g);
            }
        }
    }

    public static void setTeamSelection(int team, int g) {
        teamSelection[team] = g;
    }

    public static void setTeamX(int team, int x) {
        teamX[team] = x;
    }

    public static void setTeamY(int team, int y) {
        teamY[team] = y;
    }

    /**
     * Refills only team units to their kind's maximum; hostile units keep their damage.
     */
    public static void healTeams() {
        for (int u = 0; u < maxUnits; u++) {
            if (unitState[u] == 0 && groupOwner[unitGroup[u]] < 2) {
                hitPoints[u] = (short) kindHitPoints[unitKind[u]];
            }
        }
    }

    public static void updateIncome() {
        // The first coin comes incomeBase ms from now, and updateLogic then adds one every
        // incomeStep ms.
        nextIncome = getElapsed() + incomeBase;
    }

    /** Scenery: type 1 tree, 2 building (id), 3 rock, at x% and y% of the field, size in pixels. */
    public static void addScenery(int type, int id, int x, int y, int size) {
        // Each entry is {type, id, x, y, size}, with x and y in percent, read by paintField.
        if (sceneryCount < scenery.length) {
            scenery[sceneryCount++] = new int[]{type, id, x, y, size};
        }
    }

    /** Hostile sides: team 0, team 1 and the neutral owners 2 and up together. */
    private static int side(int u) {
        // Every owner of 2 or more maps to side 2, so hostile neutrals never strike one another.
        return min(groupOwner[unitGroup[u]], 2);
    }

    /** One tick of the battle: income, followers, walking to formation slots, and blows. */
    public static void updateLogic() {
        int now = getElapsed();
        // Walking uses game time since the last call, capped at 200 ms: 50 ms gives 1536 * 50 /
        // 1000 = 76 units (about 1.2 px), and the cap limits one step to 307 units.
        int step = SPEED * max(0, min(now - lastLogic, 200)) / 1000;
        lastLogic = now;
        // One coin per call that reaches nextIncome; adding incomeStep keeps the schedule from
        // drifting.
        if (nextIncome >= 0 && now >= nextIncome) {
            ++coinCount;
            nextIncome += incomeStep;
        }
        for (int g = 0; g < GROUPS; g++) {
            int leader = leaderGroup[g];
            // Followers copy their leader's target each tick only while the leader still has
            // units.
            if (groupSizes[g] > 0 && groupOrder[g] == 2 && groupSizes[leader] > 0) {
                targetX[g] = targetX[leader];
                targetY[g] = targetY[leader];
            }
        }
        for (int u = 0; u < maxUnits; u++) {
            if (unitState[u] != 0) {
                continue;
            }
            int g = unitGroup[u];
            int x = targetX[g];
            int y = targetY[g];
            int slot = formationIndex[u];
            int root = formationRoot[g];
            // The column is slot / root and the row is slot % root, both centred on the target in
            // 896-unit (14 px) spacing. With root 3, columns 0, 1 and 2 get offsets -896, 0 and
            // 896.
            if (slot >= 0 && root > 0) {
                int offsetX = 896 * ((slot / root) * 2 - root + 1) / 2;
                int offsetY = 896 * ((slot % root) * 2 - root + 1) / 2;
                // The offsets rotate by the group heading; with heading (64, 0), x moves by
                // -offsetY and y by -offsetX.
                x += mulShift6(headingY[g], offsetX) - mulShift6(headingX[g], offsetY);
                y -= mulShift6(headingX[g], offsetX) + mulShift6(headingY[g], offsetY);
            }
            int dx = x - posX[u];
            int dy = y - posY[u];
            int dist = fixedSqrt(mulShift6(dx, dx) + mulShift6(dy, dy));
            // A unit within one step snaps onto its slot. This also covers a distance of 0 before
            // the division below.
            if (dist <= step) {
                moveUnit(u, x, y);
            } else {
                // Otherwise it moves step units along the unit vector dx / dist, dy / dist toward
                // the slot.
                moveUnit(u, posX[u] + dx * step / dist, posY[u] + dy * step / dist);
            }
        }
        for (int u = 0; u < maxUnits; u++) {
            // Units freed by earlier blows in this pass are skipped, and so are units still
            // cooling down.
            if (unitState[u] != 0 || now - lastBlowTime[u] < 1000) {
                continue;
            }
            // Reach and distances are in pixels (>> 6), so the squared distances stay far from int
            // overflow.
            int reach = (REACH * rangeTable[unitGroup[u]] >> 6) >> 6;
            int best = -1;
            int bestDist = reach * reach;
            for (int v = 0; v < maxUnits; v++) {
                // The nearest unit of another side within reach wins; because of <=, a later unit
                // at an equal distance replaces an earlier one.
                if (unitState[v] == 0 && side(v) != side(u)) {
                    int dx = (posX[v] - posX[u]) >> 6;
                    int dy = (posY[v] - posY[u]) >> 6;
                    if (dx * dx + dy * dy <= bestDist) {
                        best = v;
                        bestDist = dx * dx + dy * dy;
                    }
                }
            }
            if (best >= 0) {
                lastBlowTime[u] = now;
                attackTarget[u] = best;
                // Each blow removes one hit point, and a unit at 0 is freed and credited to the
                // striker's owner.
                if (--hitPoints[best] <= 0) {
                    killUnit(best, groupOwner[unitGroup[u]]);
                }
            }
        }
    }

    /* -----------------------------------------------------------------------
     * Keys: bits by the actions of AppState.keyCodeTable
     * ----------------------------------------------------------------------- */
    public static int actionOf(int keyCode) {
        // Rows of AppState.keyCodeTable are {keyCode, action}; the first match wins, and an
        // unmapped key gives -1.
        for (int i = 0; i < AppState.keyCodeTable.length; i++) {
            if (AppState.keyCodeTable[i][0] == keyCode) {
                return AppState.keyCodeTable[i][1];
            }
        }
        return -1;
    }

    /**
     * A press sets the held bit, the one-shot bit and keyMask, and records pressTime on the root
     * clock for getRepeatedKey.
     */
    public static void pressKey(int keyCode) {
        int action = actionOf(keyCode);
        if (action < 0) {
            return;
        }
        heldKeys |= 1 << action;
        pressedKeys |= 1 << action;
        pressTime = getFrameTime();
        keyMask |= 1 << action;
        // Action 0 toggles the in-game pause only while a level runs, stopping or restarting the
        // root clock.
        if (action == 0 && level >= 0) {
            Config.paused = !Config.paused;
            if (Config.paused) {
                rootClock.pause();
            } else {
                rootClock.resume();
            }
            refreshScreen();
        }
    }

    /**
     * Release clears only the held bit; a press not yet taken stays pending.
     */
    public static void releaseKey(int keyCode) {
        int action = actionOf(keyCode);
        if (action >= 0) {
            heldKeys &= ~(1 << action);
        }
    }

    /** Returns true once for each press of the action's key. */
    public static boolean takePress(int action) {
        // The bit is cleared as it is read, so a press is reported even if the key was released
        // since.
        boolean pressed = (pressedKeys & 1 << action) != 0;
        pressedKeys &= ~(1 << action);
        return pressed;
    }

    /** 1 up, 2 left, 3 right, 4 down, 0 when no direction is held. */
    public static int getFirstDirection() {
        // Actions 1, 2, 5 and 6 are checked in that order, so up wins over left, left over right,
        // and right over down.
        int[] actions = {1, 2, 5, 6};
        for (int i = 0; i < 4; i++) {
            if ((heldKeys & 1 << actions[i]) != 0) {
                return i + 1;
            }
        }
        return 0;
    }

    public static int getRepeatedKey(int last, int interval) {
        int now = getFrameTime();
        // Returns the current frame time to store as the next last. Example: last 1000, interval
        // 300, pressTime 900 gives -1 at 1200 and 1300 at 1300, while a press after last passes at
        // once.
        if (getFirstDirection() == 0 || pressTime < last && now - last < interval) {
            return -1;
        }
        return now;
    }

    public static void clearHeldKeys() {
        heldKeys = 0;
    }

    /** Team 0's cursor, selection and orders. */
    public static void updateCursor() {
        // No control while the view is held or team 0 is not in mode 0.
        if (viewHeld || teamMode[0] != 0) {
            return;
        }
        int direction = getFirstDirection();
        if (direction != 0) {
            int dx = direction == 2 ? -CURSOR_STEP : direction == 3 ? CURSOR_STEP : 0;
            int dy = direction == 1 ? -CURSOR_STEP : direction == 4 ? CURSOR_STEP : 0;
            // The cursor is clamped to the field on both axes.
            teamX[0] = max(0, min(FIELD, teamX[0] + dx));
            teamY[0] = max(0, min(FIELD, teamY[0] + dy));
            cursorMoved = true;
        }
        if (takePress(8)) {
            int g = teamSelection[0];
            // With a live selection, fire sends that group to the cursor as order 0 and clears the
            // selection.
            if (g >= 0 && groupSizes[g] > 0) {
                moveTowards(g, teamX[0], teamY[0], 0);
                teamSelection[0] = -1;
                orderGiven = true;
            } else {
                // Otherwise fire selects team 0's group whose target is strictly nearest the
                // cursor, in squared pixels.
                int bestDist = Integer.MAX_VALUE;
                for (g = 0; g < GROUPS; g++) {
                    int dx = (targetX[g] - teamX[0]) >> 6;
                    int dy = (targetY[g] - teamY[0]) >> 6;
                    if (groupSizes[g] > 0 && groupOwner[g] == 0 && dx * dx + dy * dy < bestDist) {
                        bestDist = dx * dx + dy * dy;
                        teamSelection[0] = g;
                    }
                }
            }
        }
    }

    /* -----------------------------------------------------------------------
     * Text boxes. A rect is a RectLayout long: x, y, w, h in 16 bits each. A text style is a
     * Font style; the scrollers keep it as style, beside their colour.
     * ----------------------------------------------------------------------- */
    public static void showMessage(String text, boolean typed) {
        // A typed box is a StageAdvancer. The game clock pauses here, and updateMessage resumes it
        // when the box closes.
        openBox(typed ? new StageAdvancer() : new TextScroller(), text);
        gameClock.pause();
    }

    /**
     * Each box is set up in white plain text in RectLayout.badgeRect, with the plain font's line
     * height.
     */
    public static void openBox(TextScroller box, String text) {
        message = box;
        box.init(RectLayout.badgeRect, 0xFFFFFF, Font.STYLE_PLAIN, getLineHeight(Font.STYLE_PLAIN));
        box.setText(text);
        refreshScreen();
    }

    /** Updates the open box; fire shows the next page or closes it. False when no box is open. */
    public static boolean updateMessage() {
        TextScroller box = message;
        if (box == null) {
            return false;
        }
        // The subclasses are checked before the plain scroller, so each box gets its own update.
        if (box instanceof StageAdvancer) {
            ((StageAdvancer) box).update();
        } else if (box instanceof ScrollController) {
            ((ScrollController) box).update();
        } else {
            box.updateScroll();
        }
        if (takePress(8)) {
            // Fire advances while the box is not paging or, outside the results box, while more
            // text remains; otherwise it closes.
            if (!box.isPaging() || box.hasMoreText() && !(box instanceof ScrollController)) {
                box.advance();
            } else {
                message = null;
                // Closing the results box returns to the title; closing any other box restarts
                // game time.
                if (box instanceof ScrollController) {
                    level = -1;
                } else {
                    gameClock.resume();
                }
                refreshScreen();
            }
        }
        return true;
    }

    public static void setStatusText(String text) {
        Config.statusText = text;
        refreshScreen();
    }

    public static int getLineWidth(long rect) {
        // Width is bits 16 to 31 of the rect, and the height limit is bits 0 to 15.
        return (int) (rect >> 16) & 0xFFFF;
    }

    public static int getLineLimit(long rect) {
        return (int) rect & 0xFFFF;
    }

    /** The style of the line at pos: a box writes all its lines in its own style. */
    public static int lineStyleAt(int previous, String text, int pos, int style, int color) {
        // Only style is used; previous, text, pos and color do not change the result.
        return style;
    }

    public static Font font(int style) {
        return Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
    }

    public static int getLineHeight(int style) {
        return font(style).getHeight();
    }

    /**
     * The number of characters from pos that make one line of at most width pixels. A line breaks
     * after a space, after '\n' and just after "{p}", which is not drawn.
     */
    public static int measureText(int style, int width, String text, int pos) {
        // Width is tested only at non-space characters, so a trailing space never forces a break.
        // For "ab{p}\ncd" from 0, the marker and its newline are consumed and 6 is returned.
        Font f = font(style);
        int lastBreak = -1;
        for (int i = pos; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                return i + 1 - pos;
            }
            if (text.startsWith("{p}", i)) {
                i += 3;
                return (i < text.length() && text.charAt(i) == '\n' ? i + 1 : i) - pos;
            }
            if (c != ' ' && f.substringWidth(text, pos, i + 1 - pos) > width) {
                // The line breaks after the last space inside it. With no such space it cuts
                // before the overflowing character, at least 1 character, so the caller always
                // moves on.
                return lastBreak > pos ? lastBreak - pos : max(1, i - pos);
            }
            if (c == ' ') {
                lastBreak = i + 1;
            }
        }
        return text.length() - pos;
    }

    /** Draws count lines from line first, which starts at character offset, one under another. */
    public static void drawTextLines(Graphics g, int x, int y, String text, int offset, short[] lengths,
                                     int first, int count, int style, int color, int anchor) {
        // lengths are line lengths from measureText; each line is cut at "{p}" and trimmed before
        // drawing, and offset moves by the full length, marker and newline included.
        g.setFont(font(style));
        g.setColor(color);
        for (int k = first; k < first + count; k++) {
            String line = text.substring(offset, offset + lengths[k]);
            int marker = line.indexOf("{p}");
            g.drawString((marker < 0 ? line : line.substring(0, marker)).trim(), x, y, anchor);
            y += getLineHeight(style);
            offset += lengths[k];
        }
    }

    /** Moves the origin of the current Graphics to the rect, offset by dx, dy, and clips to it. */
    public static void pushTransform(long rect, int dx, int dy) {
        clipX = gfx.getClipX();
        clipY = gfx.getClipY();
        clipW = gfx.getClipWidth();
        clipH = gfx.getClipHeight();
        // x is taken from bits 48 to 63 and y from bits 32 to 47.
        savedX = (int) (rect >> 48) + dx;
        savedY = (int) (rect >> 32 & 0xFFFF) + dy;
        gfx.translate(savedX, savedY);
        // The clip is placed at -dx, -dy in the moved coordinates, so content drawn at an offset
        // still clips to the rect's own edges.
        gfx.clipRect(-dx, -dy, getLineWidth(rect), getLineLimit(rect));
    }

    public static void popTransform() {
        gfx.translate(-savedX, -savedY);
        gfx.setClip(clipX, clipY, clipW, clipH);
    }

    /** A change to paint; all is true when the whole screen must be painted again. */
    public static void markDirty(boolean all) {
        // Config.dirty makes run() repaint; AppState.dirty also makes paintFrame clear and redraw
        // the whole screen instead of only the box row.
        Config.dirty = true;
        if (all) {
            AppState.dirty = true;
        }
    }

    public static boolean isRedrawRequested() {
        return AppState.dirty;
    }

    public static void refreshScreen() {
        markDirty(true);
    }

    /* -----------------------------------------------------------------------
     * Sound
     * ----------------------------------------------------------------------- */
    public static void startMusic() {
        // The previous player is closed before a new one is made. A loop count of -1 repeats the
        // tune without end.
        if (!Config.soundEnabled) {
            return;
        }
        try {
            if (music != null) {
                music.close();
            }
            music = (WrappedPlayer) SoundManager.createPlayer(Main.class.getResourceAsStream("/music.mid"), "audio/midi");
            music.setLoopCount(-1);
            music.start();
        } catch (Exception e) {
            // Any failure is only printed, so the game goes on without music.
            e.printStackTrace();
        }
    }

    /* -----------------------------------------------------------------------
     * Drawing
     * ----------------------------------------------------------------------- */
    public static void paintFrame(Graphics g, int w, int h) {
        gfx = g;
        // While a box is typed, only its newest letters are drawn over the last frame.
        if (AppState.dirty || message == null || level < 0) {
            // Full repaint: the screen is cleared and then the title, or the field, HUD and box
            // frame, is drawn.
            AppState.dirty = true;
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            if (level < 0) {
                paintTitle(g);
            } else {
                paintField(g);
                if (hudShown) {
                    paintHud(g);
                }
                if (message != null) {
                    fill(g, BOX_COLOR, RectLayout.overlayX, RectLayout.overlayY, RectLayout.overlayW, RectLayout.overlayH);
                    g.setColor(0xFFFFFF);
                    g.drawRect(RectLayout.overlayX, RectLayout.overlayY, RectLayout.overlayW - 1, RectLayout.overlayH - 1);
                }
            }
        } else {
            // Only the box row at TextScroller.rowY is blanked, so the box paints its newest
            // letters over the last frame.
            fill(g, BOX_COLOR, RectLayout.badgeX, RectLayout.badgeY + TextScroller.rowY, RectLayout.badgeW,
                    getLineHeight(Font.STYLE_PLAIN));
        }
        if (message != null) {
            message.paint(g);
        }
        // The paused label is drawn last, over everything else.
        if (Config.paused || AppState.paused) {
            g.setColor(0xFFFF00);
            g.setFont(font(Font.STYLE_BOLD));
            g.drawString(words[8], w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
        // Cleared so that, while a box is open, later frames repaint only its row until the next
        // full refresh.
        AppState.dirty = false;
    }

    private static void fill(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    private static void paintTitle(Graphics g) {
        fill(g, 0x102040, RectLayout.panelX, RectLayout.panelY, RectLayout.panelW, RectLayout.panelH);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString(words[0], RectLayout.panelW / 2, RectLayout.panelY + 16, Graphics.HCENTER | Graphics.TOP);
        g.drawRect(RectLayout.buttonX, RectLayout.buttonY, RectLayout.buttonW, RectLayout.buttonH);
        g.setFont(font(Font.STYLE_BOLD));
        g.drawString(words[1 + gameMode], RectLayout.buttonX + RectLayout.buttonW / 2,
                RectLayout.buttonY + (RectLayout.buttonH - getLineHeight(Font.STYLE_BOLD)) / 2, Graphics.HCENTER | Graphics.TOP);
        // Two filled triangles: the first points left and the second points right.
        int y = RectLayout.thumbY + RectLayout.thumbH / 2;
        g.fillTriangle(RectLayout.thumbX, y, RectLayout.thumbX + RectLayout.thumbW, RectLayout.thumbY,
                RectLayout.thumbX + RectLayout.thumbW, RectLayout.thumbY + RectLayout.thumbH);
        g.fillTriangle(RectLayout.scrollX + RectLayout.scrollW, y, RectLayout.scrollX, RectLayout.scrollY,
                RectLayout.scrollX, RectLayout.scrollY + RectLayout.scrollH);
    }

    /** The field in the title rect, centred on team 0's cursor where the field allows it. */
    private static void paintField(Graphics g) {
        // The view is in pixels: with the cursor at 110 px and a titleW of 100, the view starts at
        // 60, clamped to 0..120.
        int viewX = max(0, min(FIELD / 64 - RectLayout.titleW, teamX[0] / 64 - RectLayout.titleW / 2));
        int viewY = max(0, min(FIELD / 64 - RectLayout.titleH, teamY[0] / 64 - RectLayout.titleH / 2));
        int dx = RectLayout.titleX - viewX;
        int dy = RectLayout.titleY - viewY;
        g.setClip(RectLayout.titleX, RectLayout.titleY, RectLayout.titleW, RectLayout.titleH);
        g.translate(dx, dy);
        fill(g, 0x204020, 0, 0, FIELD / 64, FIELD / 64);
        for (int i = 0; i < sceneryCount; i++) {
            int[] s = scenery[i];
            // Percentages become pixels: 50 gives 50 * 14080 / 6400 = 110.
            int x = s[2] * FIELD / 6400;
            int y = s[3] * FIELD / 6400;
            g.setColor(s[0] == 1 ? 0x106010 : s[0] == 2 ? 0x807060 : 0x606060);
            if (s[0] == 2) {
                g.fillRect(x - s[4] / 2, y - s[4] / 2, s[4], s[4]);
            } else {
                g.fillArc(x - s[4] / 2, y - s[4] / 2, s[4], s[4], 0, 360);
            }
        }
        for (int u = 0; u < maxUnits; u++) {
            if (unitState[u] == 0) {
                int group = unitGroup[u];
                // The selected group of team 0 is drawn in the secondary palette; each unit is a 3
                // x 3 square centred on its pixel.
                int[] colors = group == teamSelection[0] ? Palette.secondaryColors : Palette.primaryColors;
                fill(g, colors[groupOwner[group] & 7], (posX[u] >> 6) - 1, (posY[u] >> 6) - 1, 3, 3);
            }
        }
        int cx = teamX[0] >> 6;
        int cy = teamY[0] >> 6;
        g.setColor(0xFFFFFF);
        g.drawLine(cx - 4, cy, cx + 4, cy);
        g.drawLine(cx, cy - 4, cx, cy + 4);
        // The hint arrow sits just above arrowX, arrowY, pointing down at it.
        if (hintShown) {
            int ax = arrowX >> 6;
            int ay = arrowY >> 6;
            g.setColor(0xFFFF00);
            g.fillTriangle(ax, ay - 3, ax - 4, ay - 10, ax + 4, ay - 10);
        }
        g.translate(-dx, -dy);
        // The translation is undone and the clip is widened to the header rect at the origin, so
        // the HUD can draw outside the field.
        g.setClip(0, 0, RectLayout.headerW, RectLayout.headerH);
    }

    private static void paintHud(Graphics g) {
        // Team 1 and the three hostile counters are shown together as one hostile total.
        int hostile = getUnitCount(1) + neutralCount + bannerCount + barracksCount;
        fill(g, Palette.primaryColors[0], RectLayout.markerX, RectLayout.markerY, RectLayout.markerW, RectLayout.markerH);
        // The second swatch uses team 1's colour with two teams, and owner 2's colour otherwise.
        fill(g, Palette.primaryColors[teamCount == 2 ? 1 : 2], RectLayout.dotX, RectLayout.dotY, RectLayout.dotW, RectLayout.dotH);
        g.setColor(0xFFFFFF);
        g.setFont(font(Font.STYLE_PLAIN));
        g.drawString(words[5] + " " + getUnitCount(0), RectLayout.markX, RectLayout.markY, Graphics.LEFT | Graphics.TOP);
        g.drawString(words[6] + " " + hostile, RectLayout.cellX + RectLayout.cellW, RectLayout.cellY, Graphics.RIGHT | Graphics.TOP);
        // The countdown shows only while deadline lies ahead; loadLevel sets deadline to 0, which
        // hides it.
        int left = deadline - getElapsed();
        if (left > 0) {
            g.drawString(words[7] + " " + clockText(left), RectLayout.tileX + RectLayout.tileW / 2, RectLayout.tileY,
                    Graphics.HCENTER | Graphics.TOP);
        }
        fill(g, 0x303030, RectLayout.borderX, RectLayout.borderY, RectLayout.borderW, RectLayout.borderH);
        g.setColor(0xFFFFFF);
        g.drawString(Config.statusText, RectLayout.frameX, RectLayout.frameY, Graphics.LEFT | Graphics.TOP);
    }
}
