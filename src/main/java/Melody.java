import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Sequencer that runs one of six phases and spawns {@link Sprite}
 * instances step by step, using per-phase tables for timing, positions
 * and movement.
 *
 * <p>The sequencer uses the host {@link BoardCanvas} for data loading and
 * for the effects triggered by {@link #playBeat} and {@link #triggerMeasure}.
 */
public final class Melody {

    // ---------------------------------------------------------------------
    // Sequencer state.
    // ---------------------------------------------------------------------

    public static int startDelay;

    /** Set once no further steps will be started. */
    public static boolean silent;

    /** Remaining ticks before this sequencer is allowed to fire again. */
    public static int waitTicks;

    /** Current variant index (0..4). */
    public static int variant;

    /** Remaining steps before {@link #variant} increments. */
    public static int variantTicks;

    /** Steps left before the sequencer goes silent; 0 means unlimited. */
    public static int repeatsLeft;

    /** Index of the current step inside the active phase. */
    public static int stepIndex;

    /** Set while waiting to start the next step. */
    public static boolean idle;

    /** Number of notes scheduled for the current step. */
    public static int noteCount;

    /** Counter increased by {@link #playBeat}. */
    public static int beatCount;

    /** Counter increased by {@link #triggerMeasure}. */
    public static int measureCount;

    /** Active phase index, or -1 when stopped. */
    public static int phase;

    /** Paddle mode passed to {@link #start} as {@code mode}. */
    public static int paddleMode;

    /** Shuffled lane values used by the current step. */
    public static int[] noteOrder;

    /** Maps the phase argument of {@link #start} to the internal phase. */
    public static final int[] phaseOrder;

    /** Direction multipliers shared with {@link Sprite}. */
    public static final int[] laneScales;

    /** Per-phase ticks the sequencer rests between note groups. */
    public static final int[] restTicks;

    /**
     * Per-phase fixed ticks between two notes of one step.
     */
    public static final int[] baseDelays;

    /** Host canvas providing data loading and effects. */
    public static BoardCanvas host;

    /** Per-phase random extra delay between notes. */
    public static final int[] randomDelays;

    /** Per-phase number of steps per variant. */
    public static final int[] variantLengths;

    /** Per-phase variant used once the variant exceeds 4. */
    public static final int[] resetVariant;
    /**
     * Per-phase: when true, the next step waits until no Sprite is active.
     */
    public static final boolean[] loopFlags;
    /**
     * Per-phase number of steps played when start is called with repeat.
     */
    public static final int[] repeatCounts;
    /**
     * Per-phase notes for triggerMeasure, one per variant; an empty row plays nothing.
     */
    public static final int[][] accentNotes;
    /**
     * Per-phase accent value for playBeat; 0 plays none.
     */
    public static final int[] accentValues;
    /**
     * Per-phase tone value for playBeat; 0 plays none.
     */
    public static final int[] toneValues;
    /**
     * Per-phase pitch choices for chooseNext.
     */
    public static final int[][] pitchSets;
    /**
     * Per-phase duration choices for chooseNext.
     */
    public static final int[][] durationSets;
    /**
     * Notes per step in phase 0, indexed by variant.
     */
    public static final int[] noteCounts;
    /**
     * Phase-1 sprite patterns as [variant][step][note]; each row length is that step's note count.
     */
    public static final int[][][] patterns;

    /** Per-variant movement kind used by phase 1. */
    public static final int[] stepKinds;

    /**
     * Lane values for phase 2, repeated as lanePairs says.
     */
    public static final int[] laneIds;

    /** Per-variant counts for the phase-2 shuffled lanes. */
    public static final int[][] lanePairs;

    /**
     * Lane values for phase 3, repeated as sideSteps says.
     */
    public static final int[] sideLanes;

    /**
     * Per-variant counts for sideLanes.
     */
    public static final int[][] sideSteps;

    /**
     * Phase-3 side index, looked up by duration.
     */
    public static final int[] directions;

    /**
     * Five 48-byte tables filled by load; phase 4 uses the one for the current variant.
     */
    public static final byte[][] tones = (byte[][]) Array.newInstance(byte.class, new int[]{5, 48});
    /**
     * Phase 5 lanes and their per-variant counts.
     */
    public static final int[] toneLanes = {5, 6};
    public static final int[][] laneSteps = {{4, 1}, {4, 2}, {3, 3}, {2, 4}, {1, 5}};
    /**
     * Pitch and duration per note of the current step. The largest step has 8 notes, so 20 slots
     * suffice.
     */
    public static int[] pitches = new int[20];
    public static int[] durations = new int[20];

    /** Advance the sequencer by one tick. */
    public static void update() {
        int minY;
        int activeCount;
        boolean waiting;

        if (phase < 0) {
            return;
        }
        // Holds the first step for 10 ticks after start.
        if (startDelay > 0) {
            --startDelay;
            return;
        }
        minY = Sprite.getMinY();
        activeCount = Sprite.countActive();
        if (idle) {
            if (!silent) {
                // Phases with loopFlags set wait until every sprite is gone before the next step.
                waiting = loopFlags[phase];
                if (activeCount == 0 || !waiting) {
                    // The very first step plays no measure marker.
                    if (stepIndex >= 0) {
                        triggerMeasure(true);
                    }
                    chooseNext();
                }
            }
        } else if (waitTicks <= 0 || --waitTicks <= 0) {
            // Phase 4 places no notes; it waits for getMinY() to reach 1300 and stays busy while
            // restoreBlocks(1) returns true.
            if (phase == 4) {
                if (minY >= 1300) {
                    idle = !host.restoreBlocks(1);
                }
            } else if (--noteCount < 0) {
                idle = true;
            } else {
                buildTone();
                // E.g. phase 0 waits 30 + randomInt(25) ticks.
                waitTicks = baseDelays[phase] + GameCanvas.randomInt(randomDelays[phase]);
            }
        }
        return;
    }

    /**
     * Begin a new sequencer pass.
     *
     * @param phaseIdx phase to start, or a negative value to stop.
     * @param mode value stored in {@link #paddleMode}.
     * @param repeat true if the sequencer should stop after the phase's
     *               repeat count.
     */
    public static void start(int phaseIdx, int mode, boolean repeat) {
        // phaseIdx is the caller's number; phaseOrder turns it into the table index (1 to 2, 2 to
        // 3, 3 to 1).
        phase = phaseIdx;
        startDelay = 0;
        repeatsLeft = 0;
        idle = true;
        // For a negative phaseIdx the sequencer is silent and idle, so isSilent is true and update
        // returns at once.
        silent = phaseIdx < 0;
        if (phaseIdx >= 0) {
            phase = phaseOrder[phase];
            paddleMode = mode;
            beatCount = 0;
            measureCount = 0;
            startDelay = 10;
            waitTicks = 0;
            variant = 0;
            variantTicks = variantLengths[phase];
            stepIndex = -1;
            // Without repeat, repeatsLeft stays 0 and steps continue without limit.
            if (repeat) {
                repeatsLeft = repeatCounts[phase];
            }
            host.setMeterScale(60);
            return;
        }
        return;
    }

    /**
     * Store the host canvas and read the five tone tables, each preceded by
     * an int that is skipped.
     *
     * @param canvas host board canvas.
     */
    public static void load(BoardCanvas canvas) throws IOException {
        int idx;

        host = canvas;
        idx = 0;
        for (;;) {
            if (idx >= 5) {
                break;
            }
            // Each table is preceded by an int that is read and dropped; readFully then fills all
            // 48 bytes.
            canvas.dataStream.readInt();
            canvas.readFully(tones[idx]);
            ++idx;
        }
        return;
    }

    /**
     * Trigger the current beat.  Increments the beat counter, plays the
     * phase's accent when requested and then the phase's tone.
     *
     * @param brightFlag if true, also plays the accent.
     */
    public static void playBeat(boolean brightFlag) {
        int duration;

        if (phase < 0) {
            return;
        }
        ++beatCount;
        if (brightFlag) {
            duration = accentValues[phase];
            if (duration > 0) {
                host.addMeterValue(duration);
            }
        }
        duration = toneValues[phase];
        if (duration > 0) {
            host.addScore(duration);
        }
        return;
    }

    /**
     * Fill {@link #noteOrder} with each value of {@code pitchSet} repeated
     * by the matching entry of {@code counts}, then shuffle it.
     */
    private static void fillSequence(int[] pitchSet, int[] counts) {
        int i;
        int j;

        // counts is indexed like pitchSet. E.g. laneIds {5, 6} with counts {5, 1} gives five 5s
        // and one 6, so noteCount is 6. All-zero counts give an empty step.
        i = pitchSet.length;
        noteCount = 0;
        for (;;) {
            --i;
            if (i < 0) {
                break;
            }
            noteCount += counts[i];
        }
        noteOrder = new int[noteCount];
        j = 0;
        i = pitchSet.length;
        for (;;) {
            --i;
            if (i < 0) {
                break;
            }
            int count = counts[i];
            while (--count >= 0) {
                noteOrder[j++] = pitchSet[i];
            }
        }
        GameCanvas.shuffle(noteOrder, noteCount << 3);
    }

    /**
     * Trigger a measure marker.  Increments the measure counter and fires
     * an accent tone based on the active phase/variant.
     */
    private static void triggerMeasure(boolean force) {
        if (phase < 0) {
            return;
        }
        ++measureCount;
        if (force) {
            int[] idx = accentNotes[phase];
            // A non-empty row has five entries, one for each variant 0..4.
            if (idx.length > 0) {
                host.addProgressSteps(idx[variant]);
            }
        }
        return;
    }

    /** Returns true once the sequencer has fully retired (idle + silent). */
    public static boolean isSilent() {
        return silent && idle;
    }

    /** Public accessor for the current beat counter. */
    public static int getBeatCount() {
        int beats = beatCount;
        // Phase 4 places no notes, so its measure count is reported instead.
        if (phase == 4) {
            beats = measureCount;
        }
        return beats;
    }

    /**
     * Advance to the next step within the active phase: update the variant
     * and fill {@link #pitches} and {@link #durations} for its notes.
     */
    private static void chooseNext() {
        int[][] noteSet;
        boolean useBar;
        boolean unique;
        int i;
        int noteIndex;
        int durationIndex;

        // Exactly repeatsLeft steps are played. The call that reaches 0 still plays its step, and
        // the silent flag stops the next one.
        if (repeatsLeft > 0 && --repeatsLeft <= 0) {
            silent = true;
        }
        idle = false;
        // restTicks applies only between steps, never before the first.
        if (stepIndex >= 0) {
            waitTicks = restTicks[phase];
        }
        noteSet = null;
        useBar = true;
        // Phase 1 steps through the rows of patterns[variant] and treats a bar as ended only after
        // the last row.
        if (phase == 1) {
            noteSet = patterns[variant];
            useBar = ++stepIndex >= noteSet.length;
        }
        if (useBar) {
            // The variant advances every variantLengths[phase] bars, never on the first call.
            if (stepIndex >= 0 && --variantTicks <= 0) {
                ++variant;
                variantTicks = variantLengths[phase];
            }
            // Phase 4 wraps to variant 0; every other phase stays on variant 4.
            if (variant > 4) {
                variant = resetVariant[phase];
            }
            stepIndex = 0;
        }
        noteCount = 0;
        switch (phase) {
        case 0:
            noteCount = noteCounts[variant];
            unique = true;
            useBar = false;
            break;
        case 1:
            noteCount = patterns[variant][stepIndex].length;
            unique = true;
            useBar = true;
            break;
        case 2:
            fillSequence(laneIds, lanePairs[variant]);
            unique = true;
            useBar = false;
            break;
        case 3:
            fillSequence(sideLanes, sideSteps[variant]);
            unique = false;
            useBar = false;
            break;
        // Phase 4 chooses no notes; noteCount stays 0.
        case 4:
            host.fillCells(tones[variant], 2, 1, 6, 8);
            return;
        case 5:
            fillSequence(toneLanes, laneSteps[variant]);
            unique = true;
            useBar = false;
            break;
        default:
            unique = false;
            useBar = false;
            break;
        }
        int[] set = pitchSets[phase];
        int[] durationSet = durationSets[phase];
        int[] setPitches = new int[set.length];
        int[] usedDurations = new int[durationSet.length];
        // With unique set, noteCount must not exceed set.length or the retry loop never ends.
        // Phase 2 reaches the limit: 4 + 4 notes for 8 pitches.
        i = noteCount;
        for (;;) {
            --i;
            if (i < 0) {
                break;
            }
            noteIndex = GameCanvas.randomInt(set.length);
            while (unique && setPitches[noteIndex] > 0) {
                noteIndex = GameCanvas.randomInt(set.length);
            }
            // Durations are kept distinct only when useBar is set, i.e. in phase 1.
            do {
                durationIndex = GameCanvas.randomInt(durationSet.length);
            } while (useBar && usedDurations[durationIndex] > 0);
            setPitches[noteIndex] = 1;
            usedDurations[durationIndex] = 1;
            pitches[i] = set[noteIndex];
            durations[i] = durationSet[durationIndex];
        }
        return;
    }

    /**
     * Build the {@link Sprite} for the next note in the active phase.
     *
     * @return the spawned sprite, or null when the phase produces no
     *         per-note sprite.
     */
    private static Sprite buildTone() {
        Sprite sp;
        int pitch;
        int duration;
        int pattern;
        int step;

        pitch = pitches[noteCount];
        duration = durations[noteCount];
        sp = null;
        switch (phase) {
        case 0:
            sp = Sprite.acquire(3);
            sp.configure(3, 0, 0, 1);
            sp.setOffset(pitch, duration);
            sp.setPosition(-1, true);
            sp.life = 2;
            break;
        case 1:
            // Sprite kind comes from the pattern; movement from stepKinds.
            pattern = patterns[variant][stepIndex][noteCount];
            sp = Sprite.acquire(2);
            sp.configure(2, pattern, 0, -1);
            sp.setOffset(pitch, duration);
            step = stepKinds[variant];
            // stepKinds -1 leaves the sprite waiting, 1 drops it from the top, and 2 sends it in
            // sideways from a random side.
            if (step == -1) {
                sp.prepareWait();
            } else if (step == 1) {
                sp.setPosition(-1, true);
                sp.setMoveVector(0, 20);
            } else if (step == 2) {
                pattern = GameCanvas.randomBool() ? 0 : 1;
                sp.setPosition(pattern, true);
                sp.setMoveVector(laneScales[pattern] * 20, 0);
            }
            break;
        case 2:
        case 5:
            pattern = noteOrder[noteCount];
            sp = Sprite.acquire(2);
            sp.configure(2, pattern, 2, -1);
            sp.setOffset(pitch, duration);
            sp.setPosition(-1, false);
            // Lane 5 moves slower: 12 versus 38 in phase 2, 8 versus 16 in phase 5.
            sp.setMoveVector(0, (phase == 2) ? ((pattern == 5) ? 12 : 38) : ((pattern == 5) ? 8 : 16));
            sp.stateId = 1;
            break;
        case 3:
            pattern = noteOrder[noteCount];
            sp = Sprite.acquire(2);
            sp.configure(2, pattern, 0, -1);
            sp.setOffset(pitch, duration);
            // Phase-3 durations are 3..7, which map to 1, 0, 1, 0, 1, so step is always a valid
            // laneScales index.
            step = directions[duration];
            sp.setPosition(step, false);
            sp.setMoveVector(laneScales[step] * 38, 0);
            break;
        default:
            sp = null;
            break;
        }
        return sp;
    }

    static {
        // The caller's phase number at index i gives the internal table index.
        phaseOrder = new int []{
            0,
            2,
            3,
            1,
            4,
            5
        };
        laneScales = Sprite.signs;
        restTicks = new int []{
            0,
            10,
            0,
            0,
            0,
            45
        };
        baseDelays = new int []{
            30,
            5,
            25,
            10,
            0,
            30
        };
        randomDelays = new int []{
            25,
            0,
            15,
            10,
            0,
            15
        };
        variantLengths = new int [] {
            3,
            1,
            2,
            3,
            1,
            2
        };
        // 4 keeps a phase on its last variant; 0 restarts it.
        resetVariant = new int [] {
            4,
            4,
            4,
            4,
            0,
            4
        };
        loopFlags = new boolean []{
            true,
            true,
            true,
            false,
            true,
            false
        };
        repeatCounts = new int []{
            6,
            4,
            5,
            3,
            2,
            4
        };
        accentNotes = new int [] [] {
            {
                6,
                12,
                15,
                20,
                15
            },
            {
                5,
                6,
                7,
                8,
                8
            },
            new int [] {
            },
            new int [] {
            },
            {
                6,
                8,
                11,
                12,
                12
            },
            new int [] {
            }
        };
        accentValues = new int []{
            0,
            0,
            50,
            10,
            0,
            45
        };
        toneValues = new int []{
            500,
            600,
            400,
            250,
            150,
            400
        };
        // Phase 4 has empty sets because chooseNext returns before using them.
        pitchSets = new int [] [] {
            {
                1,
                3,
                6,
                8
            },
            {
                2,
                3,
                4,
                5,
                6,
                7
            },
            {
                1,
                2,
                3,
                4,
                5,
                6,
                7,
                8
            },
            {
                0
            },
            new int [] {
            },
            {
                2,
                3,
                4,
                5,
                6,
                7
            }
        };
        durationSets = new int [] [] {
            {
                5,
                6,
                7,
                8
            },
            {
                3,
                4,
                5,
                6,
                7,
                8
            },
            {
                0
            },
            {
                3,
                4,
                5,
                6,
                7
            },
            new int [] {
            },
            {
                0
            }
        };
        noteCounts = new int[] {
            1,
            2,
            3,
            4,
            4
        };
        patterns = new int [] [] [] {
            {
                {
                    4,
                    4
                },
                {
                    0
                }
            },
            {
                {
                    4,
                    4,
                    4
                },
                {
                    1
                }
            },
            {
                {
                    4,
                    0,
                    4,
                    4
                },
                {
                    1,
                    4
                },
                {
                    0,
                    0
                }
            },
            {
                {
                    4,
                    0,
                    4,
                    4,
                    4
                },
                {
                    1,
                    4,
                    0
                },
                {
                    0,
                    0,
                    4
                }
            },
            {
                {
                    4,
                    0,
                    4,
                    4,
                    0
                },
                {
                    1,
                    4,
                    0
                },
                {
                    0,
                    0,
                    4,
                    4
                }
            }
        };
        stepKinds = new int[] {
            -1,
            1,
            2,
            1,
            2
        };
        laneIds = new int []{
            5,
            6
        };
        // Counts of lane 5 and lane 6 per variant, e.g. {6, 2} gives 8 notes.
        lanePairs = new int [] [] {
            {
                5,
                0
            },
            {
                5,
                1
            },
            {
                6,
                2
            },
            {
                5,
                3
            },
            {
                4,
                4
            }
        };
        sideLanes = new int []{
            4,
            0,
            1,
            2
        };
        // Counts of each sideLanes value per variant, e.g. {2, 4, 0, 0} gives two 4s and four 0s.
        sideSteps = new int [] [] {
            {
                2,
                4,
                0,
                0
            },
            {
                2,
                3,
                2,
                0
            },
            {
                2,
                4,
                3,
                1
            },
            {
                1,
                1,
                2,
                1
            },
            {
                1,
                1,
                3,
                3
            }
        };
        // Indexed by duration; only entries 3..7 are reached.
        directions = new int []{
            -1,
            -1,
            -1,
            1,
            0,
            1,
            0,
            1
        };
    }
}
