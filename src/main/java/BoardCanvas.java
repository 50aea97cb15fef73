/*
 * Runs a game played on a 10-by-12 cell grid, from asset loading through menus, story scenes,
 * stages and saved progress. Two threads share run: a loader thread calls loadStep until loading
 * is done, and the game thread paces frames, reads keys, ticks the current screen and calls
 * updateGame on the board screen. Stage flow goes enterStage, startStageScript, then startFresh or
 * startBonusLevel; onLifeLost and onLevelCleared set resultDelay so updateGame later calls
 * finishStage, retryStage or advanceStage. Progress lives in fields shared with GameScreen and is
 * written and read in one fixed order by saveToStore and loadSaveFromStore. Sound requests are
 * merged by priority into one queued event per frame.
 */
import com.me4android.me4android.Me4Android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardCanvas extends GameScreen implements Runnable {
    /**
     * Current screen id, assigned only in onScreenChanged and branched on by input, painting and
     * the run loop.
     */
    public static int screenId;
    /**
     * Loader progress; loadStep runs the case for this value and then increments it, so step 5
     * passes with no work.
     */
    public static int initStep;
    /**
     * Screen below 90 that was showing when a pause switched to screen 90; run returns to it on
     * resume.
     */
    public static int lastScreenId;
    /**
     * Index into languageNames, saved with progress and set from menu 13.
     */
    public static int languageChoice;
    /**
     * Set by resetBoard when a round starts and cleared by finishStage or by leaving through menu
     * 11; while true, backing out of a menu lands on menu 1 and the volume toggle only flips the
     * suspended flag.
     */
    public static boolean freshStart;
    /**
     * True when a saved chapter has a world past 0; the main menu's play entry then opens menu 6
     * (continue or restart) instead of the chapter list.
     */
    public static boolean hasProgress;
    /**
     * Centers of the eight circles drawn as comboLevel rises; y is relative to the board top at
     * 61.
     */
    public static final int[] ringX = {53, 202, 110, 25, 182, 100, 40, 198};
    public static final int[] ringY = {15, 40, 63, 108, 121, 170, 190, 206};
    /**
     * One color pair per background index 0 to 3; updateGame blends from lerpFrom to lerpTo by
     * pulseLevel out of 50.
     */
    public static final int[] lerpFrom = {-15530747, -6619023, -9471554, -6879232};
    public static final int[] lerpTo = {-1409237, -5042, -1379599, -14272};
    /**
     * Priority per sound track 0 to 17; playSound keeps the highest within a frame.
     */
    public static final int[] eventPriority = {0, 0, 0, 0, 6, 4, 0, 0, 0, 5, 1, 2, 3, 6, 6, 0, 4, 7};
    /**
     * Passed with "/s.bin" to loadResources in the first loader step.
     */
    public static final int[] resourceFlags = {0, 0, 0, 0, 1};
    /**
     * For each menu id, the menuData indices of its entries; buildMenu drops or swaps some of them
     * by state. Menus 8 to 11 list entries 0 and 1, which onMenuEvent reads as a two-way choice.
     */
    public static final int[][] menuItems = {{2, 3, 5, 4, 42, 7}, {8, 5, 17, 9, 10, 30}, {13, 14, 15},
            {16, 17, 18, 6, 19}, {21, 23, 41}, {24, 25, 26, 3}, {11, 12}, {27, 28, 29}, {0, 1}, {0, 1}, {0, 1}, {0, 1},
            {20, 21}};
    /**
     * Per menu id, the menuData index used as title on screens 80 and 82; in menuSubtitleIds, -1
     * means no bubble text.
     */
    public static final int[] menuTitleIds = {30, 31, 3, 4, 17, 5, 2, 32, 33, 34, 35, 30, 36, 41};
    public static final int[] menuSubtitleIds = {-1, -1, -1, -1, -1, -1, -1, -1, 37, 38, 40, 39, -1, -1};
    /**
     * Per menu id, whether screen 80 shows soft key 2.
     */
    public static final boolean[] specialMenus = {false, false, true, true, true, true, true, true, false, false, false,
            false, false, false};
    /**
     * Maps a dialog id to its textTable index in showDialogFor.
     */
    public static final int[] menuIndices = GameScreen.dialogTexts;
    /**
     * Title per textId on screens 81 and 83.
     */
    public static final int[] nodeTextIds = {24, 25, 26, 3, 6, 19};
    /**
     * Points per unit of count for block kinds 0 to 2 in onBlockHit; kind 2 scores nothing.
     */
    public static final int[] hitScores = {50, 80, 0};
    /**
     * Points per unit of count for kinds 0 to 2 in onEnemyHit.
     */
    public static final int[] bonusScores = {200, 200, 500};
    /**
     * Mode per stage entry 0 to 5, handed to Melody and Sprite; nextBonusDrop returns it minus 1.
     */
    public static final int[] stagePaddleModes = {4, 1, 5, 2, 3, 6};
    /**
     * levelWeights is parallel to stagePaddleModes and indexed by stage entry.
     */
    public static final int[] levelWeights = {6, 5, 4, 3, 5, 4};
    /**
     * Together with chapterStage, lists the six stage entries as (level, world) pairs in ascending
     * order; enterStage scans them and stops at the first entry past the current position.
     */
    public static final int[] chapterOf = {0, 0, 0, 1, 1, 1};
    public static final int[] chapterStage = {2, 5, 8, 2, 5, 8};
    /**
     * Score that earns the star for each special level in finishStage.
     */
    public static final int[] awardThresholds = {8000, 8000, 10000, 10000, 12000, 12000};
    /**
     * comboLevel each ring must pass before it appears; a ring's diameter grows by 20 for each
     * level above its stop.
     */
    public static final int[] ringStops = {3, 3, 0, 4, 1, 3, 2, 4};
    /**
     * Filled from language.bin in loader step 0; languageCodes has the same length.
     */
    public static String[] languageNames = null;
    public static String[] languageCodes = null;
    public static boolean languageLoaded = false;
    /**
     * Set from the default-lang application property; any value other than -1 skips the startup
     * language menu.
     */
    public static int defaultLang = -1;
    private final Main app;
    /**
     * Trimmed catalog URL from the application properties; hasCatalog gates menu entries 9, 10 and
     * 42 and openPlatformUrl opens it.
     */
    private String catalogUrl = null;
    private boolean hasCatalog = false;
    /**
     * Resource index for loader step 2; it is incremented before use, so the first index loaded is
     * 0.
     */
    private int stepIndex = -1;
    /**
     * lastCount, lastValue and lastTotal carry count, score and total from one stage into the next
     * startRound and are saved; startChapter resets them to 5, 0 and 0.
     */
    private int lastCount;
    private int lastValue;
    private int lastTotal;
    /**
     * Set while a chapter-end scene plays, so its end leads to screen 23 rather than another
     * stage.
     */
    private boolean hasPendingScript;
    /**
     * Set in advanceStage after the last world; finishStage then skips its popup because the
     * chapter-end scene follows.
     */
    private boolean chapterDone;
    /**
     * pendingChapterIndex and pendingStageIndex are set by enterStage and consumed one per
     * startStageScript call, so a stage script plays before a stage intro, which plays before the
     * stage.
     */
    public int pendingChapterIndex;
    public int pendingStageIndex;
    /**
     * Stage entries in the current level up to and including the current world; loadChapterData
     * subtracts it to find the layout record.
     */
    public int completedStages;
    /**
     * Stage entries reached overall; used for unlockedCount and as the weight count in
     * nextBonusDrop.
     */
    private int stageCount;
    /**
     * Set when the store could be neither read nor written at startup; while set, saveToStore
     * writes nothing and returns false.
     */
    private boolean needsFreshStart = false;
    /**
     * flashTimer2 and shakeTimer count down once per paint.
     */
    private int flashTimer2;
    private int shakeTimer;
    /**
     * Measured in milliseconds of tickCounter; while positive, run skips input and screen updates
     * but still redraws.
     */
    public int delayFrames;
    /**
     * Also counts down by tickCounter; keyPressed ignores keys while it is positive.
     */
    public int keyLockFrames;
    /**
     * Both flags are handled by the game thread in run, which switches to screen 90 or back to
     * lastScreenId.
     */
    private boolean pauseRequested;
    private boolean resumeRequested;
    /**
     * Set by scheduleScreen; the delay counts frames and the switch happens when it reaches 0.
     */
    private int pendingScreen;
    private int pendingScreenDelay;
    private boolean hasSpecialItem;
    /**
     * 120 cells, 10 per row and 12 rows, row-major; -1 is empty, any other value is the block to
     * place there.
     */
    private final byte[] cellValues = new byte[120];
    /**
     * Scratch scores used only by restoreBlocks.
     */
    private final int[] cellScores = new int[120];
    /**
     * While positive the board is filled white and sprites are not painted.
     */
    private int effectFrames;
    /**
     * Sound track waiting for the end of the frame, or -1 for none.
     */
    private int queuedEvent;
    private int currentColor;
    /**
     * -1 when idle; onLevelCleared sets 12 and updateGame counts it down, alternating the board
     * color each frame, then starts comboLevel.
     */
    private int comboTimer;
    /**
     * -1 when off; once started it rises one per frame to 10, growing the rings until the board
     * turns black.
     */
    private int comboLevel;
    private int idleFrames;
    /**
     * -1 when off; onLifeLost sets 0 and it rises to 16, widening black bands until the board is
     * black.
     */
    private int clearAnimStep;
    /**
     * pulseLevel bounces between 0 and 49 with pulseStep as direction, driving the background
     * color blend.
     */
    private int pulseStep;
    private int pulseLevel;
    /**
     * Index of the one background image held; -1 before the first load.
     */
    private int backgroundIndex = -1;
    private Image[] backgroundImages = new Image[4];
    /**
     * While positive, Melody is not updated and the meter and board input wait.
     */
    private int transitionFrames;
    /**
     * hintDelay, resultDelay and actionDelay each count frames in updateGame and fire an action
     * when they reach 0.
     */
    private int hintDelay;
    private int resultDelay;
    private int actionDelay;
    /**
     * Set by onLifeLost; tells updateGame that the pending result is a loss rather than a clear.
     */
    private boolean busy;
    /**
     * Once set by a special hit on kind 2, playSound drops every request until resetBoard clears
     * it.
     */
    private boolean eventsLocked;
    private boolean hideRequested = false;
    /**
     * gameThread runs the frame loop and loopThread the loader; run tells them apart with
     * Thread.currentThread.
     */
    private Thread gameThread;
    private Thread loopThread;
    private boolean running;

    public BoardCanvas(Main app, Display display) {
        super(app);
        this.app = app;
        // Defaults go in first so a missing or short save record still leaves every field defined.
        resetProgress(false);
        // A failed load writes the defaults back; if that also fails, later saves are blocked.
        if (!loadSaveFromStore() && !saveToStore()) {
            needsFreshStart = true;
        }
        Sprite.init(this);
        // Screen 92 is the loading screen, where run keeps calling loadStep until loading is done.
        onScreenChanged(92);
    }

    private void showDialogFor(int id) {
        int msg = id;
        // Dialog ids 4 and 5 index textTable directly; others go through menuIndices.
        if (msg != 4 && msg != 5) {
            msg = menuIndices[id];
        }
        showMessage(id, textTable[msg]);
    }

    private void openMenu(int menuId) {
        buildMenu(menuId, false);
    }

    /**
     * Targets about 70 ms per frame: the time since the last stamp plus 5 is subtracted from 70.
     * Example: 40 ms gives 45 and a 25 ms sleep; 61 ms or more hits the 5 ms minimum. tickCounter
     * then holds the whole frame length for run's timers. While the loader thread exists it
     * returns at once and leaves tickCounter unchanged.
     */
    private void limitFrameRate() {
        int FRAME_MS = 70;
        int MIN_MS = 5;
        if (loopThread != null) {
            return;
        }
        long now = System.currentTimeMillis();
        // On the first frame there is no stamp yet, so a full 70 ms is assumed.
        if (timeStamp == 0) {
            tickCounter = FRAME_MS;
        } else {
            tickCounter = (int) (now - timeStamp);
        }
        int elapsed = tickCounter + 5;
        try {
            int remaining = FRAME_MS - elapsed;
            Thread.yield();
            if (remaining < MIN_MS) {
                Thread.sleep(MIN_MS);
            } else {
                Thread.sleep(remaining);
            }
        } catch (Exception e) {
        }
        now = System.currentTimeMillis();
        if (timeStamp > 0) {
            tickCounter = (int)(now - timeStamp);
        }
        timeStamp = now;
    }

    private void updateGame() {
		// When the countdown from onLevelCleared ends, comboLevel goes from -1 to 0, and the next
		// step raises it to 1 in the same frame.
		if (comboTimer > 0) {
			if (--comboTimer <= 0) {
				comboLevel++;
			}
		}
		if (comboLevel >= 0 && ++comboLevel >= 10) {
			comboLevel = 10;
		}
		// Stops at 16, the value at which drawBoard paints the board black.
		if (clearAnimStep >= 0 && clearAnimStep < 16) {
			clearAnimStep++;
		}
		if (effectFrames > 0) {
			effectFrames--;
		}
		if (transitionFrames > 0) {
			transitionFrames--;
		}
		if (transitionFrames <= 0) {
			Melody.update();
		}
		Sprite.tickWorld();
		// Applies the melody's mode as the selection once the delay set by startSpecialLevel ends.
		if (hintDelay > 0 && --hintDelay <= 0) {
			setSelection(Melody.paddleMode, false);
		}
		// The delay from resetBoard or onLifeLost ends with the first sprites spawned and sound 4
		// queued.
		if (actionDelay > 0 && --actionDelay <= 0) {
			Sprite.spawnInitial();
			playSound(4);
		}
		// busy is set by onLifeLost. With no hits left the stage ends, otherwise a locked stage
		// replays. A delay without busy comes from onLevelCleared and advances the stage.
		if (resultDelay > 0 && --resultDelay <= 0) {
			if (busy) {
				if (hitCount <= 0) {
					finishStage();
				} else {
					retryStage();
				}
			} else {
				advanceStage();
			}
		}
		// The meter only drains outside result delays and transitions. At 0, locked mode ends the
		// round and requests a pause; otherwise the selection falls back to 0.
		if (meterValue > 0 && resultDelay <= 0 && transitionFrames <= 0) {
			if (--meterValue <= 0) {
				if (lockedMode) {
					finished = true;
					Sprite.requestPause();
				} else {
					setSelection(0, false);
				}
			} else if (lockedMode) {
				// In locked mode, 120 frames of pending input turn on the highlight. While it is
				// on, the meter drops by 4 per frame, the 1 above plus 3 here, but never below 1,
				// so the next frame's drop still times the round out.
				if (Sprite.hasPendingInput() && meterValue != 1) {
					if (++idleFrames >= 120) {
						meterHighlight = true;
					}
				} else {
					if (Sprite.hasPendingInput() && meterValue == 1) {
						Sprite.requestStop();
					}
					idleFrames = 0;
					meterHighlight = false;
				}
				if (meterHighlight) {
					if (Sprite.hasPendingInput() && meterValue <= 4) {
						Sprite.requestStop();
					}
					if (meterValue != 1) {
						meterValue = Math.max(meterValue - 3, 1);
					}
				}
			} else if (meterValue < 30) {
				Sprite.requestRefresh();
			}
		}
		pulseLevel += pulseStep;
		if (pulseLevel < 0) {
			pulseLevel = 0;
			pulseStep = 1;
		} else if (pulseLevel >= 50) {
			pulseLevel = 49;
			pulseStep = -1;
		}
		// backgroundIndex must be 0 to 3 here; resetBoard's loadBackground sets it before any game
		// frame.
		currentColor = GameScreen.lerpColor(lerpFrom[backgroundIndex], lerpTo[backgroundIndex], pulseLevel, 50);
		// Flushing once per frame means at most one sound event reaches queueTrack per frame.
		if (queuedEvent >= 0) {
			queueTrack(queuedEvent, 1);
			queuedEvent = -1;
		}
    }

    /**
     * Does one step of loading per call. initStep is incremented only after a case finishes
     * without throwing, so a failing step is tried again on the next call. Case 4 sets spinning,
     * after which the loader thread is started and keeps calling this; case 10 sets
     * bottomBarVisible, which ends the loader thread and lets screen 92 open the main menu.
     */
    private void loadStep() {
        try {
            switch (initStep) {
                case 0: {
                    String url = app.getAppProperty("UNITYGAMECATALOGURL");
                    if (url != null) {
                        catalogUrl = url.trim();
                    }
                    if (catalogUrl != null) {
                        hasCatalog = true;
                    }
                    loadResources("/s.bin", resourceFlags);
                    loadPreloadAssets();
                    try {
                        // language.bin holds a count line, then that many names, then that many
                        // codes, one per line; each read skips leading line breaks first.
                        InputStream in = Me4Android.getResourceAsStream(getClass(), "language.bin");
                        StringBuffer line = new StringBuffer(10);
                        int ch;
                        // Read count
                        for (ch = in.read(); ch == '\n' || ch == '\r'; ch = in.read());
                        // Collects characters up to the next line break or the end of the stream.
                        for (; ch != -1 && ch != '\n' && ch != '\r'; ch = in.read()) {
                            line.append((char) ch);
                        }
                        int count = Integer.parseInt(line.toString());
                        languageNames = new String[count];
                        languageCodes = new String[count];
                        for (int i = 0; i < count; i++) {
                            line = new StringBuffer(10);
                            for (ch = in.read(); ch == '\n' || ch == '\r'; ch = in.read());
                            for (; ch != -1 && ch != '\n' && ch != '\r'; ch = in.read()) {
                                line.append((char) ch);
                            }
                            languageNames[i] = line.toString();
                        }
                        for (int i = 0; i < count; i++) {
                            line = new StringBuffer(10);
                            for (ch = in.read(); ch == '\n' || ch == '\r'; ch = in.read());
                            for (; ch != -1 && ch != '\n' && ch != '\r'; ch = in.read()) {
                                line.append((char) ch);
                            }
                            languageCodes[i] = line.toString();
                        }
                        in.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A missing or non-numeric property leaves defaultLang at -1.
                    try {
                        String prop = app.getAppProperty("default-lang");
                        if (prop != null) {
                            defaultLang = Integer.parseInt(prop);
                        }
                    } catch (Throwable t) {
                    }
                    loadMenuText();
                    // The language menu opens at startup only with more than one language, no
                    // language from a saved record and no default.
                    if (languageNames.length > 1 && !languageLoaded && defaultLang == -1) {
                        openMenu(13);
                    }
                    break;
                }
                case 1:
                    loadMenuText();
                    break;
                // Loads one resource per call and stays on this step until loadScreenImage returns
                // false.
                case 2:
                    stepIndex++;
                    if (!loadScreenImage(stepIndex)) {
                        initStep++;
                    }
                    return;
                // Menu 12 offers sound on or off; its handler sets the volume and returns to
                // screen 92.
                case 3:
                    openMenu(12);
                    break;
                case 4:
                    spinning = true;
                    break;
                // Steps 6 to 8 each open one resource file, let the named loaders read from the
                // shared stream in order, then close it.
                case 6: {
                    openResource("/res.bin");
                    Banner.scriptData = readByteArray();
                    Melody.load(this);
                    Sprite.loadAssets();
                    closeStream();
                    break;
                }
                case 7: {
                    openResource("/avatar.bin");
                    CharacterSprite.loadResources(this);
                    closeStream();
                    break;
                }
                case 8: {
                    openResource("/portraits.bin");
                    Banner.loadScrollImages(this);
                    closeStream();
                    break;
                }
                case 9:
                    loadUiAssets();
                    break;
                case 10:
                    bottomBarVisible = true;
                    break;
                default:
                    break;
            }
            initStep++;
        } catch (Exception ex) {
        }
        // Runs after every step, including one that failed.
        GameCanvas.collectGarbage();
        // Started once, after step 4 set spinning; until then the game thread calls loadStep
        // itself from screen 92.
        if (loopThread == null && spinning) {
            loopThread = new Thread(this);
            loopThread.start();
        }
        Thread.yield();
    }

	/**
	 * Finds where the current level and world sit among the six stage entries and sets what
	 * startStageScript plays next. Example: level 0, world 5 counts entries 0 and 1, matches entry
	 * 1, giving completedStages 2, stageCount 2, pendingStageIndex and selectedItem 1, then stops
	 * at entry 2. Level 1, world 0 counts entries 0 to 2 from lower levels and stops at entry 3,
	 * leaving selectedItem -1.
	 */
	private void enterStage() {
		pendingChapterIndex = -1;
		pendingStageIndex = -1;
		selectedItem = -1;
		completedStages = 0;

		pendingChapterIndex = GameScreen.stageScripts[level][world];
		// A script id of 0 or less means the stage has no script.
		if (pendingChapterIndex <= 0) {
			pendingChapterIndex = -1;
		}
		stageCount = 0;
		for (int i = 0; i < 6; i++) {
			int lvl = chapterOf[i];
			int wld = chapterStage[i];
			if (lvl < level) {
				stageCount++;
			} else if (lvl == level && wld <= world) {
				stageCount++;
				completedStages++;
				if (wld == world) {
					pendingStageIndex = i;
					selectedItem = i;
				}
			} else {
				break;
			}
		}
		startStageScript();
	}
	/**
	 * Called again by run after each scene or intro ends, so one call per pending item runs a
	 * stage script, then a stage intro, then the stage.
	 */
	private void startStageScript() {
		hasPendingScript = false;
		choiceIndex = -1;
		if (pendingChapterIndex >= 0) {
			startScene(pendingChapterIndex);
			pendingChapterIndex = -1;
		} else if (pendingStageIndex >= 0) {
			// The stage intro uses banner script 0 from "/cs0.bin": four shared images first, then
			// two images per stage entry, reached by skipping two records per earlier entry.
			Banner.start(0, 0);
			try {
				openResource("/cs0.bin");
				Banner.loadImages(4);
				skipRecords(pendingStageIndex * 2);
				Banner.loadImages(2);
				closeStream();
			} catch (Exception ex) {
			}
			Banner.advanceText();
			setScreen(30);
			pendingStageIndex = -1;
			return;
		} else {
			// A world that matches a stage entry is played in locked mode with that entry's
			// settings.
			lockedMode = selectedItem >= 0;
			if (lockedMode) {
				startBonusLevel(selectedItem);
			} else {
				startFresh();
			}
		}
	}

	/**
	 * Starts a normal world: background by world modulo 4, a round with the carried count, score
	 * and total, and the layout from loadChapterData, then screen 10.
	 */
	private void startFresh() {
		refreshMusic();
		resetBoard(world % 4);
		Melody.start(-1, -1, false);
		Sprite.startLevel(level, 0, false);
		startRound(lastValue, lastCount, lastTotal, 0);
		try {
			loadChapterData();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		hasProgress = false;
		setScreen(10);
	}

	/**
	 * Keeps the current score and remaining hits and replays the same world's sequence.
	 */
	private void retryStage() {
		lastValue = score;
		lastCount = hitCount;
		startStageScript();
	}

	/**
	 * Past the last world, the next chapter is unlocked (newChapter is set only if it was still
	 * locked), world is reset before finishStage so hasProgress becomes false, and the chapter-end
	 * script runs with hasPendingScript set.
	 */
	private void advanceStage() {
		world++;
		if (world >= GameScreen.worldCounts[level]) {
			chapterDone = true;
			int nextLevel = level + 1;
			if (nextLevel < 3) {
				newChapter = !chapterUnlocked[nextLevel];
				chapterUnlocked[nextLevel] = true;
			}
			world = 0;
			finishStage();
			choiceIndex = -1;
			hasPendingScript = true;
			startScene(GameScreen.levelEndScripts[level]);
		} else {
			// Score and hits carry over; the total only comes from normal worlds, so a locked
			// stage does not change it.
			lastValue = score;
			lastCount = hitCount;
			if (selectedItem < 0) {
				lastTotal = iconCount;
			}
			// unlockedCount only grows; screen 40 lets special levels below it be started.
			if (stageCount > unlockedCount) {
				unlockedCount = stageCount;
			}
			enterStage();
		}
	}
	/**
	 * Records the result and shows a popup. lockedMode with selectedItem -1 marks a special level
	 * from startSpecialLevel, scored against awardScores and awardThresholds and shown on screen
	 * 22; everything else updates the per-level best and clears the carried score for screen 20.
	 */
	private void finishStage() {
		freshStart = false;
		hasProgress = world > 0;
		int popupEvent;
		if (lockedMode && selectedItem < 0) {
			newBestScore = score > awardScores[awardIndex];
			if (newBestScore) {
				awardScores[awardIndex] = score;
			}
			newStar = !starsEarned[awardIndex] && score >= awardThresholds[awardIndex];
			if (newStar) {
				starsEarned[awardIndex] = true;
			}
			popupEvent = 22;
		} else {
			newBestScore = score > timeScores[level];
			if (newBestScore) {
				timeScores[level] = score;
			}
			popupEvent = 20;
			lastValue = 0;
		}
		// Finishing the last chapter also grants star 6. newStar is true only the first time.
		if (chapterDone) {
			if (level == 2) {
				newStar = !starsEarned[6];
				starsEarned[6] = true;
			}
		} else {
			// The popup screen's soft key 1 leads on, to screen 40 from 22 or to menu 8 or 0 from
			// 20.
			queueTrack(3, 1);
			setScreen(popupEvent);
		}
	}
    /**
     * Reads the layout of the current normal world from "/chapter" + level + ".bin". The record
     * offset counts only normal worlds, two records each: level 0, world 6 with completedStages 2
     * skips 8 records. After one int come 120 cell bytes, negative for empty, then an int byte
     * count followed by three-byte groups of kind, x and y.
     */
    private void loadChapterData() throws IOException {
        int record = (world - completedStages) * 2;
        openResource("/chapter" + level + ".bin");
        skipRecords(record);
        dataStream.readInt();
        readFully(cellValues);
        int x = 0;
        int y = 0;
        for (int i = 0; i < 120; i++) {
            byte cell = cellValues[i];
            if (cell >= 0) {
                Sprite sp = Sprite.acquire(2);
                sp.setKind(2, cell);
                sp.setOffset(x, y);
            }
            x++;
            if (x >= 10) {
                x = 0;
                y++;
            }
        }
        int count = dataStream.readInt();
        // The count is in bytes, so the loop steps by 3 per sprite.
        for (int i = 0; i < count; i += 3) {
            int kind = dataStream.read();
            int sx = dataStream.read();
            int sy = dataStream.read();
            Sprite sp = Sprite.acquire(3);
            sp.setKind(3, kind);
            sp.setOffset(sx, sy);
        }
        closeStream();
        // bonusMode depends on the loaded layout containing a goal sprite.
        bonusMode = Sprite.hasGoal();
    }

    private void openPlatformUrl() {
        try {
            app.platformRequest(catalogUrl);
            // Stopping the loop makes run save progress and notify the app of its end.
            stopThread();
        } catch (Exception ex) {
        }
    }

    private void processInput() {
        int key;
        // takeNewKey gives each new press once; held keys are read from pressedKeys after the
        // loop.
        while ((key = takeNewKey()) != 0) {
            switch (screenId) {
                case 40:
                case 42:
                case 43:
                    if (key == 0x1000) {
                        moveSelection(screenId, -1);
                    } else if (key == 0x2000) {
                        moveSelection(screenId, 1);
                    }
                    break;
                // Screen 90 is the pause screen; key 1 resumes and restarts the player on the
                // first queued track.
                case 90:
                    if (key == 1) {
                        resumeRequested = true;
                        startPlayer(trackQueue[0][1]);
                    }
                    break;
                case 91:
                    if (key == 0x4000) {
                        markSkippable();
                    }
                    break;
                // On the board, key 0x4000 asks the sprites to stop once the transition is over.
                case 0:
                    if (transitionFrames <= 0) {
                        if (key == 0x4000) {
                            Sprite.requestStop();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Held direction keys steer every frame, not only on the press.
        if (screenId == 0 && transitionFrames <= 0) {
            if ((pressedKeys & 0x1000) > 0) {
                Sprite.setInputDir(0);
            } else if ((pressedKeys & 0x2000) > 0) {
                Sprite.setInputDir(1);
            }
        }
    }

    /**
     * Reads the save record in the same field order saveToStore writes; the loops count down, so
     * index 2, 6 and 5 come first. A short or unreadable record keeps the fields read so far and
     * returns false, after which the constructor writes the current values back.
     */
    private boolean loadSaveFromStore() {
        boolean success = false;
        byte[] data = GameCanvas.loadRecord(0);
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                level = dis.readInt();
                world = dis.readInt();
                lastCount = dis.readInt();
                lastValue = dis.readInt();
                lastTotal = dis.readInt();
                hasProgress = world > 0;
                for (int i = 3; --i >= 0;) {
                    chapterUnlocked[i] = dis.readBoolean();
                    timeScores[i] = dis.readInt();
                }
                for (int i = 7; --i >= 0;) {
                    starsEarned[i] = dis.readBoolean();
                }
                for (int i = 6; --i >= 0;) {
                    awardScores[i] = dis.readInt();
                }
                unlockedCount = dis.readInt();
                requiredCount = dis.readInt();
                initialVolume = dis.readInt();
                vibrationEnabled = dis.readBoolean();
                languageChoice = dis.readInt();
                // Marks the language as chosen, which stops loadStep from opening the language
                // menu.
                languageLoaded = true;
                success = true;
            } catch (Exception ex) {
            }
        }
        return success;
    }

    /**
     * Writes every saved field in the order loadSaveFromStore reads them; adding or moving a field
     * means changing both methods together. Returns what GameCanvas.saveRecord reports.
     */
    private boolean saveToStore() {
        if (needsFreshStart) {
            return false;
        }
        byte[] data = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(level);
            dos.writeInt(world);
            dos.writeInt(lastCount);
            dos.writeInt(lastValue);
            dos.writeInt(lastTotal);
            for (int i = 3; --i >= 0;) {
                dos.writeBoolean(chapterUnlocked[i]);
                dos.writeInt(timeScores[i]);
            }
            for (int i = 7; --i >= 0;) {
                dos.writeBoolean(starsEarned[i]);
            }
            for (int i = 6; --i >= 0;) {
                dos.writeInt(awardScores[i]);
            }
            dos.writeInt(unlockedCount);
            dos.writeInt(requiredCount);
            dos.writeInt(initialVolume);
            dos.writeBoolean(vibrationEnabled);
            dos.writeInt(languageChoice);
            data = baos.toByteArray();
            dos.close();
        } catch (Exception ex) {
        }
        return GameCanvas.saveRecord(0, data);
    }

    /**
     * Starts a chapter at its first world, or at the saved world when resuming, with the carried
     * count reset to 5. Only level 0, world 0 plays scene 1 first; run calls enterStage when that
     * scene ends.
     */
    private void startChapter(boolean resume) {
        refreshMusic();
        if (!resume) {
            world = 0;
        }
        lastCount = 5;
        lastValue = 0;
        lastTotal = 0;
        if (level == 0 && world == 0) {
            choiceIndex = -1;
            hasPendingScript = false;
            startScene(1);
        } else {
            enterStage();
        }
    }

    /**
     * Turns a menu id into the strings to show. Entries 9 and 10 need allUnlocked and a catalog
     * URL, 42 needs the catalog, 21 becomes 20 when sound is on except in menu 12, and 23 becomes
     * 22 when vibration is on. The entries are the menuData strings themselves, which onMenuEvent
     * relies on when it matches a choice by identity. refresh rebuilds in place without a
     * transition.
     */
    private void buildMenu(int menuIdx, boolean refresh) {
        String[] items;
        if (menuIdx == 13) {
            items = languageNames;
        } else {
            int[] indices = menuItems[menuIdx];
            // Room for eight entries; the longest row in menuItems has six.
            String[] list = new String[8];
            int count = 0;
            for (int i = 0; i < indices.length; i++) {
                int idx = indices[i];
                switch (idx) {
                    case 9:
                    case 10:
                        if (!allUnlocked) {
                            continue;
                        }
                        if (!hasCatalog) {
                            continue;
                        }
                        break;
                    case 21:
                        if (menuIdx != 12 && initialVolume > 0) {
                            idx = 20;
                        }
                        break;
                    case 23:
                        if (vibrationEnabled) {
                            idx = 22;
                        }
                        break;
                    case 42:
                        if (!hasCatalog) {
                            continue;
                        }
                        break;
                }
                list[count++] = menuData[idx];
            }
            items = new String[count];
            System.arraycopy(list, 0, items, 0, count);
        }
        hasSpecialItem = specialMenus[menuIdx];
        setMenu(menuIdx, items);
        if (!refresh) {
            beginTransition();
        }
    }

    /**
     * With fullyCompleted every chapter, star, stage entry and scene (6 and 20) is open; without
     * it only chapter 0 is unlocked and every score and count is 0.
     */
    private void resetProgress(boolean fullyCompleted) {
        for (int i = 3; --i >= 0;) {
            chapterUnlocked[i] = i == 0 || fullyCompleted;
            timeScores[i] = 0;
        }
        for (int i = 7; --i >= 0;) {
            starsEarned[i] = fullyCompleted;
        }
        for (int i = 6; --i >= 0;) {
            awardScores[i] = 0;
        }
        unlockedCount = fullyCompleted ? 6 : 0;
        requiredCount = fullyCompleted ? 20 : 0;
        hasProgress = false;
    }

    /**
     * Paints the 240-by-240 board at y 61. Color order: black at full combo or full clear, white
     * during effectFrames, the pulsing blend when idle, else a flash picked by bit comboTimer of
     * 0xAAAA, so odd counts show lerpTo and even ones lerpFrom.
     */
    private void drawBoard(Graphics g) {
        g.setColor(0xFF101010); // Dark grey
        g.fillRect(0, 0, 800, 800); // Large area

        g.setClip(0, 61, 240, 240);
        int color;
        if (comboLevel == 10 || clearAnimStep == 16) {
            color = 0xFF000000;
        } else if (effectFrames > 0) {
            color = 0xFFFFFFFF;
        } else if (comboTimer < 0) {
            color = currentColor;
        } else {
            int mask = 1 << comboTimer;
            color = (mask & 0xAAAA) != 0 ? lerpTo[backgroundIndex] : lerpFrom[backgroundIndex];
        }
        g.setColor(color);
        g.fillRect(0, 61, 240, 240);

        if (effectFrames > 0 || comboLevel == 10 || clearAnimStep == 16) {
            return;
        }

        // Anchor 20 is TOP | LEFT.
        g.drawImage(backgroundImages[backgroundIndex], 0, 61, 20);
        g.setColor(0xFF000000);
        if (comboLevel > 0) {
            for (int i = 8; --i >= 0;) {
                // Each ring appears once comboLevel passes its stop; comboLevel 5 and stop 3 give
                // a diameter of 40.
                int radius = comboLevel - ringStops[i];
                if (radius <= 0) {
                    continue;
                }
                int cx = ringX[i] + 0;
                int cy = ringY[i] + 61;
                radius *= 20;
                g.fillArc(cx - (radius >> 1), cy - (radius >> 1), radius, radius, 0, 360);
            }
        }
        // Draws up to clearAnimStep bands mirrored about y 181, the board's middle, 24 apart; band
        // height is twice the steps left, capped at 24. Example: step 3 gives heights 6, 4 and 2
        // at offsets 0, 24 and 48.
        if (clearAnimStep > 0) {
            int step = clearAnimStep;
            for (int y = 0; step > 0 && y <= 120; y += 24, step--) {
                int size = step * 2;
                if (size > 24) {
                    size = 24;
                }
                g.fillRect(0, 181 - ((size >> 1) + y), 240, size);
                if (y != 0) {
                    g.fillRect(0, y + 181 - (size >> 1), 240, size);
                }
            }
        }
    }

    /**
     * Raises requiredCount so this script becomes replayable from screen 43. Script ids whose
     * script table is 0 or less play without animated banners.
     */
    private void startScene(int idx) {
        if (idx >= requiredCount) {
            requiredCount = idx + 1;
        }
        int tableIndex = GameScreen.sceneScriptTables[idx];
        if (tableIndex <= 0) {
            tableIndex = -1;
        }
        // Only ids with a cue file above 0 load banner images from "/cs" + cueId + ".bin".
        int cueId = GameScreen.cueFiles[idx];
        Banner.start(idx, tableIndex);
        if (cueId > 0) {
            try {
                openResource("/cs" + cueId + ".bin");
                Banner.loadImages(GameScreen.cueImageCounts[cueId]);
                closeStream();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Banner.advanceText();
        // Screen 30 runs the banner; run routes onward when it finishes.
        setScreen(30);
    }

    /**
     * Clears the grid and all per-round timers and flags before a round. The first spawn follows
     * after 16 frames, and the -1 values turn the flash, ring and clear effects off.
     */
    private void resetBoard(int bgIdx) {
        for (int i = 120; --i >= 0;) {
            cellValues[i] = -1;
        }
        actionDelay = 16;
        idleFrames = 0;
        hintDelay = 0;
        resultDelay = 0;
        transitionFrames = 0;
        effectFrames = 0;
        try {
            loadBackground(bgIdx);
        } catch (Exception ex) {
        }
        pulseStep = 1;
        pulseLevel = 0;
        currentColor = lerpFrom[backgroundIndex];
        comboTimer = -1;
        clearAnimStep = -1;
        comboLevel = -1;
        setMeterScale(0);
        meterHighlight = false;
        newBestScore = false;
        newChapter = false;
        newStar = false;
        freshStart = true;
        finished = false;
        chapterDone = false;
        busy = false;
        bonusMode = false;
        eventsLocked = false;
    }

    /**
     * Starts a locked stage entry: the entry's mode goes to Melody, Sprite and startRound, with
     * score and hits carried but a total of 0.
     */
    private void startBonusLevel(int idx) {
        refreshMusic();
        resetBoard(world % 4);
        int paddleMode = stagePaddleModes[idx];
        Melody.start(idx, paddleMode, true);
        Sprite.startLevel(level, paddleMode, true);
        startRound(lastValue, lastCount, 0, paddleMode);
        hasProgress = false;
        setScreen(10);
    }

    /**
     * The 18-frame transition holds back the meter and input, and hintDelay applies
     * Melody.paddleMode after 6 frames. A selectedItem of -1 with lockedMode routes the result to
     * awardScores.
     */
    private void startSpecialLevel(int idx) {
        refreshMusic();
        resetBoard(idx % 4);
        Melody.start(idx, stagePaddleModes[idx], false);
        Sprite.startLevel(-1, 0, true);
        startRound(0, 0, 0, 0);
        selectedItem = -1;
        lockedMode = true;
        transitionFrames = 18;
        hintDelay = 6;
        setScreen(11);
    }

    /**
     * Keeps one background image: the previous one is dropped before "/bg" + idx + ".png" loads. A
     * failed load throws and leaves backgroundIndex unchanged.
     */
    private void loadBackground(int idx) throws IOException {
        if (idx != backgroundIndex) {
            if (backgroundIndex >= 0) {
                backgroundImages[backgroundIndex] = null;
            }
            GameCanvas.collectGarbage();
            if (backgroundImages[idx] == null) {
                backgroundImages[idx] = Image.createImage("/bg" + idx + ".png");
            }
            backgroundIndex = idx;
        }
    }

    public final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Ending the loop makes run save and notify the app of its end.
     */
    public final void stopThread() {
        stopAndClose();
        running = false;
        gameThread = null;
    }

    public final void onPaddleHit() {
        playSound(5);
    }

    public final void onBallLost() {
        playSound(6);
    }

    /**
     * Out of hits, or any loss in locked mode, starts the clear animation and a 30-frame result
     * delay; otherwise the next spawn follows after 20 frames. The negative type is ignored by
     * playSound.
     */
    public final boolean onLifeLost() {
        hitCount--;
        if (hitCount <= 0 || lockedMode) {
            resultDelay = 30;
            clearAnimStep = 0;
            busy = true;
        } else {
            actionDelay = 20;
        }
        playSound(-1);
        vibrate(100);
        return busy;
    }

    /**
     * A result delay without busy makes updateGame advance the stage after 50 frames; comboTimer
     * starts the flash and rings.
     */
    public final void onLevelCleared() {
        queueTrack(2, 1);
        resultDelay = 50;
        actionDelay = 0;
        comboTimer = 12;
        resetItems();
    }

    /**
     * Returns -1 with no stage entries reached. Otherwise it picks among the first stageCount
     * weights, for example 6, 5 and 4 totaling 15, and maps the pick through stagePaddleModes to 0
     * to 5.
     */
    public final int nextBonusDrop() {
        if (stageCount == 0) {
            return -1;
        }
        int[] weights = new int[stageCount];
        int total = 0;
        for (int i = stageCount; --i >= 0;) {
            total += weights[i] = levelWeights[i];
        }
        int choice = GameCanvas.pickWeighted(weights, total);
        return stagePaddleModes[choice] - 1;
    }

    /**
     * Extra drops are allowed while hitCount is below 9.
     */
    public final boolean extraDropAllowed() {
        return hitCount < 9;
    }

    /**
     * A count of 0 only plays sound 7, and a non-special hit of type 4 only plays its sound.
     * Locked mode scores nothing, with special hits adding a beat, and bonus mode scores nothing.
     * Example: kind 1, count 3 scores 240.
     */
    public final void onBlockHit(int kind, int type, int count, boolean special) {
        if (special) {
            if (type == 4) {
                playSound(12);
            } else {
                playSound(11);
            }
        } else {
            if (count <= 0) {
                playSound(7);
                return;
            }
            playSound(10);
            if (type == 4) {
                return;
            }
        }
        if (lockedMode) {
            if (special) {
                Melody.playBeat(true);
            }
        } else if (!bonusMode) {
            addScore(hitScores[kind] * count);
        }
    }

    /**
     * Unlike onBlockHit, this also scores in bonus mode. Example: kind 2, count 2 gives 1000.
     */
    public final void onEnemyHit(int kind, int count, boolean special) {
        // The sound is queued before events lock, so it still plays; later requests are dropped
        // until resetBoard.
        if (special && kind == 2) {
            playSound(17);
            vibrate(800);
            eventsLocked = true;
        } else {
            playSound(16);
        }
        if (lockedMode) {
            if (special) {
                Melody.playBeat(true);
            }
        } else {
            addScore(bonusScores[kind] * count);
        }
    }

    /**
     * Sets the target level on Sprite; highlight fills the meter to 240 frames for updateGame to
     * drain, while selection 0 without highlight empties it.
     */
    public final void setSelection(int selection, boolean highlight) {
        if (selection == 0) {
            playSound(14);
        } else {
            playSound(13);
        }
        selectionTarget = selection;
        Sprite.setLevel(selectionTarget);
        if (highlight) {
            setMeterValue(240);
        } else if (selection == 0) {
            setMeterValue(0);
        }
    }

    @Override
    public final void paintScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        switch (screenId) {
            case 0:
                drawBoard(g);
                if (effectFrames <= 0) {
                    Sprite.paintAll(g);
                }
                // The prompt shows while input is pending; in bonus mode only while the goal still
                // has life.
                if (Sprite.hasPendingInput()) {
                    if (bonusMode) {
                        if (Sprite.getGoalLife() > 0) {
                            g.setClip(0, 0, 240, 320);
                            // Anchor 17 is TOP | HCENTER, centering text on x 120.
                            font.drawString(g, textTable[32], 120, 165, 17);
                        }
                    } else {
                        g.setClip(0, 0, 240, 320);
                        font.drawString(g, textTable[32], 120, 165, 17);
                    }
                }
                // 4080 sets bits 4 to 11, so the warning blinks on for eight of the blinkIndex
                // values.
                if (meterHighlight && ((1 << blinkIndex) & 4080) != 0) {
                    g.setClip(0, 0, 240, 320);
                    font.drawString(g, textTable[79], 120, 145, 17);
                }
                break;
            case 30:
                Banner.paint(g);
                break;
        }
        drawScreen(g, screenId);
        if (flashTimer2 > 0) {
            flashTimer2--;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
        }
    }

    /**
     * Clears the grid, then copies a w-by-h block row-major into it with its top-left at column x,
     * row y. Example: x 2, y 1 starts at cell 12. The caller must keep x + w at most 10 and y + h
     * at most 12.
     */
    public final void fillCells(byte[] src, int x, int y, int w, int h) {
        for (int i = 120; --i >= 0;) {
            cellValues[i] = -1;
        }
        int idx = 0;
        for (int row = 0; row < h; row++) {
            int dest = (row + y) * 10 + x;
            for (int col = 0; col < w; col++) {
                cellValues[dest + col] = src[idx++];
            }
        }
    }

    @Override
    public final void pause() {
        pauseRequested = true;
    }

    @Override
    public final void resetTimer() {
        // Restamping keeps time spent away from being counted as one long frame.
        timeStamp = System.currentTimeMillis();
    }

    @Override
    public final void onSoftKey(int id) {
        switch (id) {
            case 0:
                if (screenId == 40) {
                    // Special levels start only below unlockedCount, and scenes replay only below
                    // requiredCount.
                    if (awardIndex < unlockedCount) {
                        startSpecialLevel(awardIndex);
                    }
                } else if (screenId == 43) {
                    if (focusIndex < requiredCount) {
                        startScene(focusIndex);
                    }
                }
                break;
            case 1:
                if (screenId == 30) {
                    Banner.finishText();
                } else if (screenId == 10) {
                    setScreen(0);
                } else if (screenId == 20) {
                    // From the stage result, a saved world past 0 offers menu 8 instead of the
                    // main menu.
                    if (world > 0) {
                        openMenu(8);
                    } else {
                        openMenu(0);
                    }
                } else if (screenId == 22) {
                    setScreen(40);
                } else if (screenId == 23) {
                    // After the last chapter, screen 23 leads to scene 19, whose end opens screen
                    // 31.
                    if (level == 2) {
                        startScene(19);
                    } else {
                        openMenu(0);
                    }
                } else {
                    openMenu(0);
                }
                break;
            case 2:
                // Menu and dialog screens ignore this back key.
                if (screenId == 80 || screenId == 81) {
                    break;
                }
                int from = screenId;
                if (screenId == 41) {
                    openMenu(3);
                    selectMenuItem(16);
                } else {
                    openMenu(2);
                }
                // Focus returns to the list entry that opened the screen being left.
                if (from == 42) {
                    selectMenuItem(14);
                } else if (from == 40) {
                    selectMenuItem(13);
                } else if (from == 43) {
                    selectMenuItem(15);
                }
                break;
            case 3:
                stopAndClose();
                openMenu(1);
                break;
            case 4:
                Banner.skip();
                break;
            // Uses the held item: clears items, flashes white for two frames and starts a banner;
            // the key is cleared unless everything is unlocked.
            case 5:
                resetItems();
                effectFrames = 2;
                Sprite.startBanner();
                if (!allUnlocked) {
                    clearKey(5);
                }
                break;
        }
    }

    @Override
    public final void scheduleScreen(int screenId, int delay) {
        pendingScreen = screenId;
        pendingScreenDelay = delay;
    }

    @Override
    public final void onMenuEvent(int type, int index) {
        switch (type) {
            case 0:
            case 1:
                // Menus 7 and 2 switch to screen 80 when focus moves.
                if (menuId == 7 || menuId == 2) {
                    setScreen(80);
                }
                shakeTimer = 2;
                break;
            case 4: {
                // Choosing a locked chapter in menu 7 does nothing.
                if (menuId == 7 && !chapterUnlocked[selectedIndex]) {
                    break;
                }
				resetMenu();
				int selection = 0;
				if (menuId != 13) {
					String item = items[index];
					// Matches the chosen string by identity against menuData; selection is its
					// index or -1 when absent. Menu 13 lists language names and uses the index.
					for (selection = menuData.length; --selection >= 0 && item != menuData[selection];) {
					}
				}
				switch (menuId) {
					case 0:
						switch (selection) {
							case 2:
								if (hasProgress) {
									openMenu(6);
								} else {
									openMenu(7);
								}
								break;
							case 3:
								openMenu(2);
								break;
							case 4:
								openMenu(3);
								break;
							case 5:
								openMenu(5);
								break;
							case 7:
								openMenu(9);
								break;
							case 42:
								openPlatformUrl();
								break;
						}
						break;
					case 1:
						switch (selection) {
							case 10:
								// Falls through on purpose: the world becomes the second to last,
								// so advanceStage moves to the last one.
								world = GameScreen.worldCounts[level] - 2;
							case 9:
								advanceStage();
								break;
							case 17:
								openMenu(4);
								break;
							case 5:
								openMenu(5);
								break;
							case 30:
								openMenu(11);
								break;
							case 8:
								setScreen(0);
								break;
						}
						break;
					case 2:
						switch (selection) {
							case 13:
								awardIndex = 0;
								setScreen(40);
								break;
							case 14:
								focusIndex = 0;
								setScreen(42);
								break;
							case 15:
								choiceIndex = 1;
								setScreen(43);
								break;
						}
						break;
					case 3:
						switch (selection) {
							case 6:
								showDialogFor(4);
							default:
								break;
							case 16:
								setScreen(41);
								break;
							case 17:
								openMenu(4);
								break;
							case 18:
								openMenu(10);
								break;
							case 19:
								showDialogFor(5);
								break;
						}
						break;
					case 4:
						switch (selection) {
							case 20:
							case 21:
								// The volume flips between 0 and 100. During a fresh start only
								// the flag changes and a sound is queued; otherwise the player is
								// suspended or resumed.
								initialVolume = 100 - initialVolume;
								if (freshStart) {
									if (initialVolume == 0) {
										suspended = false;
									} else {
										suspended = true;
										queueTrack(15, 1);
									}
								} else if (initialVolume == 0) {
									suspend();
									suspended = false;
								} else {
									resume();
									suspended = true;
								}
								// The in-place rebuild keeps focus on the toggled entry.
								buildMenu(4, true);
								selectedIndex = index;
								resetFill();
								break;
							case 22:
							case 23:
								vibrationEnabled = !vibrationEnabled;
								if (vibrationEnabled) {
									vibrate(100);
								}
								buildMenu(4, true);
								selectedIndex = index;
								resetFill();
								break;
							case 41:
								openMenu(13);
								break;
						}
						break;
					case 5:
						// The entry index in menu 5 is used as the dialog id.
						showDialogFor(index);
						break;
					case 6:
						switch (selection) {
							case 11:
								refreshMusic();
								enterStage();
								break;
							case 12:
								openMenu(7);
								break;
						}
						break;
					case 7:
						// The entry index in menu 7 is the level.
						level = index;
						startChapter(false);
						break;
					case 8:
						switch (index) {
							case 0:
								startChapter(true);
								break;
							case 1:
								// Save and quit writes progress before returning to the main menu.
								saveToStore();
								openMenu(0);
								break;
						}
						break;
					case 9:
						switch (selection) {
							case 1:
								openMenu(0);
								break;
							case 0:
								stopThread();
								break;
						}
						break;
					case 10:
						switch (selection) {
							case 1:
								openMenu(3);
								selectMenuItem(18);
								break;
							case 0:
								// Confirming the reset clears all progress but keeps settings.
								resetProgress(false);
								openMenu(0);
								break;
						}
						break;
					case 11:
						switch (selection) {
							case 1:
								openMenu(1);
								break;
							case 0:
								// Leaving a game clears freshStart and recomputes hasProgress from
								// the saved world.
								freshStart = false;
								hasProgress = world > 0;
								openMenu(0);
								break;
						}
						break;
					case 12:
						switch (selection) {
							case 20:
								initialVolume = 100;
								suspended = true;
								break;
							case 21:
								initialVolume = 0;
								suspended = false;
								break;
						}
						// After the sound choice, loading continues on screen 92.
						setScreen(92);
						break;
					case 13:
						languageChoice = index;
						// After loading, the text reloads in the new language and the options menu
						// reopens; during loading, screen 92 continues.
						if (bottomBarVisible) {
							languageLoaded = true;
							try {
								loadMenuText();
							} catch (Exception ex) {
							}
							openMenu(4);
						} else {
							setScreen(92);
						}
						break;
				}
				break;
			}
            case 5:
                // Backing out: index names the menu being left, and its entry gets focus in the
                // parent menu.
                if (freshStart) {
                    openMenu(1);
                } else if (menuId == 4) {
                    openMenu(3);
                } else {
                    openMenu(0);
                }
                switch (index) {
                    case 2:
                        selectMenuItem(3);
                        break;
                    case 3:
                        selectMenuItem(4);
                        break;
                    case 4:
                        if (freshStart) {
                            openMenu(1);
                        } else {
                            openMenu(3);
                        }
                        selectMenuItem(17);
                        break;
                    case 5:
                        selectMenuItem(5);
                        break;
                }
                break;
            case 6:
            case 7:
                shakeTimer = 2;
                break;
            case 8:
                // A closed dialog returns to the menu that opened it, focused on the same entry.
                switch (textId) {
                    case 4:
                        openMenu(3);
                        selectMenuItem(6);
                        break;
                    case 5:
                        openMenu(3);
                        selectMenuItem(19);
                        break;
                    default:
                        openMenu(5);
                        selectedIndex = textId;
                        break;
                }
                break;
            // Unlocks everything and fills all progress.
            case 9:
                queueTrack(15, 1);
                allUnlocked = true;
                resetProgress(true);
                break;
        }
    }

    /**
     * Applies a collected item, then queues sound 9. Kind 2 adds a hit; kinds 0 and 1 set shots
     * from Sprite.groupCounts[0]; kind 3 adds an icon; any other id becomes a highlighted
     * selection using key.
     */
    public final void collectItem(int id, int key) {
		switch (id) {
			case 2:
				incrementHits();
				break;
			// Sprite.groupCounts[0] from 0 to 2 gives 3, 3 gives 3, 4 gives 2, and above 4 leaves it
			// unchanged.
			case 0:
				if (Sprite.groupCounts[0] <= 2) {
					Sprite.setShotsLeft(3);
				} else if (Sprite.groupCounts[0] <= 4) {
					Sprite.setShotsLeft(6 - Sprite.groupCounts[0]);
				}
				break;
			case 1:
				// groupCounts[0] of 1 gives 5, 0 gives 6, 2 to 4 give 6 minus the count, and above
				// 4 leaves it unchanged.
				if (Sprite.groupCounts[0] == 1) {
					Sprite.setShotsLeft(5);
				} else if (Sprite.groupCounts[0] <= 4) {
					Sprite.setShotsLeft(6 - Sprite.groupCounts[0]);
				}
				break;
			case 3:
				addItem();
				// Five icons make soft key 5 available to use the item.
				if (iconCount >= 5) {
					setHeld(5);
				}
				break;
			default:
				setSelection(key, true);
				break;
		}
		playSound(9);
	}

    @Override
    public final void keyPressed(int key) {
        if (keyLockFrames <= 0) {
            super.keyPressed(key);
        }
    }

    /**
     * Sets the soft keys, title and bubble text for the new screen, queues its background track if
     * it has one, and clears input. leftItems holds up to two soft key ids for updateKeys.
     */
    @Override
    public final void onScreenChanged(int id) {
        screenId = id;
        int bgIdx = -1;
        int subtitleIdx = -1;
        int textIdx = -1;
        int[] leftItems = {-1, -1};
        flashTimer2 += 2;
        switch (screenId) {
            case 0:
                queuedEvent = -1;
                int slot = 0;
                // On the board the item key comes first when available, then key 3.
                if (allUnlocked || iconCount >= 5) {
                    leftItems[slot++] = 5;
                }
                leftItems[slot] = 3;
                break;
            case 20:
            case 22:
                overlayText = textTable[21];
                break;
            case 21:
                overlayText = textTable[22];
                break;
            case 23:
                overlayText = textTable[20];
                break;
            case 30:
                bgIdx = 1;
                break;
            case 31:
                leftItems[0] = 1;
                break;
            case 40:
                bgIdx = 0;
                overlayText = textTable[27];
                leftItems[0] = 0;
                leftItems[1] = 2;
                break;
            case 41:
                leftItems[0] = 2;
                textIdx = 16;
                break;
            case 42:
                leftItems[0] = 2;
                textIdx = 14;
                bgIdx = 0;
                break;
            case 43:
                leftItems[0] = 0;
                leftItems[1] = 2;
                textIdx = 15;
                bgIdx = 0;
                break;
            case 80:
                if (!freshStart && bottomBarVisible) {
                    bgIdx = 0;
                }
                leftItems[0] = 0;
                if (hasSpecialItem) {
                    leftItems[1] = 2;
                }
                // In menu 7 a locked chapter under focus gets the locked notice as bubble text.
                if (menuId == 7 && !chapterUnlocked[selectedIndex]) {
                    bubbleText = textTable[28];
                }
                textIdx = menuTitleIds[menuId];
                subtitleIdx = menuSubtitleIds[menuId];
                break;
            case 81:
                if (!freshStart) {
                    bgIdx = 0;
                }
                leftItems[0] = 2;
                textIdx = nodeTextIds[textId];
                break;
            case 82:
                textIdx = menuTitleIds[menuId];
                subtitleIdx = menuSubtitleIds[menuId];
                break;
            case 83:
                textIdx = nodeTextIds[textId];
                break;
        }
        if (textIdx >= 0 && textIdx >= 0 && textIdx < 41) {
            overlayText = menuData[textIdx];
        }
        if (subtitleIdx >= 0) {
            bubbleText = menuData[subtitleIdx];
        }
        if (bgIdx >= 0) {
            queueTrack(bgIdx, 0);
        }
        updateKeys(leftItems);
        resetInput();
    }

    /**
     * Both threads run here. The loader thread only calls loadStep until loading is done. The game
     * thread paces frames, handles pause and resume, waits out delayFrames, reads input, ticks the
     * screen, applies a scheduled screen and updates the board, banner or loading screen. Leaving
     * the loop, by stopThread or an exception, saves progress and ends the app.
     */
    @Override
    public final void run() {
        running = true;
        try {
            while (running) {
                if (hideRequested) {
                    hideRequested = false;
                    hideNotify();
                    pauseRequested = true;
                }
                updateMusic();
                if (Thread.currentThread() == loopThread) {
                    loadStep();
                    if (bottomBarVisible) {
                        // The loader thread ends here without saving or closing the app
                        loopThread = null;
                        return;
                    }
                    continue;
                }
                redraw();
                limitFrameRate();
                if (pauseRequested) {
                    pauseRequested = false;
                    // Screens 90 and above are not stored as the screen to return to.
                    if (screenId < 90) {
                        lastScreenId = screenId;
                        resetMenu();
                        setScreen(90);
                    }
                }
                if (resumeRequested) {
                    resumeRequested = false;
                    // Returning to a menu screen restores its menu state before the switch.
                    if (lastScreenId == 80) {
                        menuState = 1;
                    } else if (lastScreenId == 81) {
                        menuState = 2;
                    }
                    setScreen(lastScreenId);
                }
                if (delayFrames > 0) {
                    delayFrames -= tickCounter;
                    continue;
                }
                if (delayFrames < 0) {
                    delayFrames = 0;
                }
                if (keyLockFrames > 0) {
                    keyLockFrames -= tickCounter;
                }
                updateInput();
                processInput();
                tick(screenId, tickCounter);
                if (pendingScreenDelay > 0) {
                    if (--pendingScreenDelay <= 0) {
                        setScreen(pendingScreen);
                    }
                }
                switch (screenId) {
                    case 0:
                        updateGame();
                        break;
                    case 30:
                        Banner.update();
                        // Soft keys 1 and 4 follow the banner: held while text is active or the
                        // banner is visible.
                        if (Banner.isTextActive()) {
                            setHeld(1);
                        } else {
                            clearKey(1);
                        }
                        if (Banner.isVisible()) {
                            setHeld(4);
                        } else {
                            clearKey(4);
                        }
                        // A finished banner goes to the scene list when replaying, to the first
                        // stage after scene 1, to screen 31 after scene 19, to screen 23 after a
                        // chapter end, or else to the next pending item.
                        if (Banner.isFinished()) {
                            Banner.release();
                            int script = Banner.sceneId;
                            if (choiceIndex >= 0) {
                                setScreen(43);
                            } else if (script == 1) {
                                enterStage();
                            } else if (script == 19) {
                                setScreen(31);
                            } else if (hasPendingScript) {
                                setScreen(23);
                            } else {
                                startStageScript();
                            }
                        }
                        break;
                    case 92:
                        if (bottomBarVisible) {
                            // Once loading is done, the main menu opens when rotationWrapped is
                            // set.
                            if (rotationWrapped) {
                                openMenu(0);
                            }
                        } else {
                            if (loopThread == null) {
                                loadStep();
                            }
                        }
                        break;
                }
            }
        } catch (Exception ex) {
        }
        saveToStore();
        app.notifyDestroyed();
    }

    /**
     * Keeps at most one event per frame, the one with the highest eventPriority; on a tie the
     * earlier one wins. updateGame passes it to queueTrack. track must be below 18.
     */
    public final void playSound(int track) {
        if (eventsLocked) {
            return;
        }
        if (track < 0) {
            return;
        }
        int priority = eventPriority[track];
        if (queuedEvent < 0 || priority > eventPriority[queuedEvent]) {
            queuedEvent = track;
        }
    }

	/**
	 * Respawns grid blocks that Sprite.spawnAt cannot place, closest first by mode: 0 by distance
	 * from the center column, 1 by distance from below the bottom row, 2 all equal. All candidates
	 * at the smallest score respawn and wait. Example, mode 0: column 0 scores 9 and columns 4 and
	 * 5 score 1. Returns whether any block was respawned.
	 */
	public final boolean restoreBlocks(int mode) {
		int x = 0;
		int y = 0;
		int minDist = 0;
		for (int i = 0; i < 120; i++) {
			int dist = 0;
			if (cellValues[i] >= 0 && Sprite.spawnAt(2, cellValues[i], x, y) == null) {
				if (mode == 0) {
					// 2x + 1 - 10 is always odd, so a candidate never scores 0; mode 1 gives at
					// least 1 because y stays below 12.
					dist = (x << 1) + 1 - 10;
				} else if (mode == 1) {
					dist = 12 - y;
				} else if (mode == 2) {
					dist = 1;
				}
				if (dist < 0) {
					dist = -dist;
				}
				// A score of 0 marks a cell that is not a candidate, and any other mode leaves every
				// score at 0.
				if (minDist == 0 || dist < minDist) {
					minDist = dist;
				}
			}
			cellScores[i] = dist;
			if (++x >= 10) {
				x = 0;
				y++;
			}
		}
		if (minDist != 0) {
			x = 0;
			y = 0;
			for (int i = 0; i < 120; i++) {
				if (cellScores[i] == minDist) {
					Sprite sp = Sprite.acquire(2);
					sp.setKind(2, cellValues[i]);
					sp.setOffset(x, y);
					sp.prepareWait();
				}
				if (++x >= 10) {
					x = 0;
					y++;
				}
			}
		}
		return minDist != 0;
	}
}
