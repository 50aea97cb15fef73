// Static configuration tables
public interface ValueTables {
    /**
     * The four tile tables (frame width, frame height and offset of each tile sheet) have the same
     * shape: seven groups of 1, 4, 5, 3, 1, 1 and 3 entries. Change all of them together so that a
     * group and index picked in one table also exists in the others.
     */
    int[][] tileX = new int[][] {
            new int[] { 16 }, new int[] { 60, 48, 40, 29 }, new int[] { 24, 24, 20, 24, 24 },
            new int[] { 36, 30, 65 }, new int[] { 24 }, new int[] { 10 }, 
            new int[] { 24, 15, 13 }
    };

    /**
     * Group 3 holds the tallest frames (55, 55 and 70), while group 1 is much wider than tall, for
     * example 60 by 20 at index 0 when paired with tileX.
     */
    int[][] tileY = new int[][] {
            new int[] { 16 }, new int[] { 20, 20, 20, 20 }, new int[] { 12, 24, 30, 12, 24 },
            new int[] { 55, 55, 70 }, new int[] { 24 }, new int[] { 20 },
            new int[] { 24, 20, 13 }
    };

    /**
     * Each entry is half the matching tileX width, rounded down or up: 60 gives 30 and 29 gives
     * 14, but 65 gives 33. A changed tileX width needs its offset here updated by hand, since
     * nothing derives one from the other.
     */
    int[][] tileOffsetX = new int[][] {
            new int[] { 8 }, new int[] { 30, 24, 20, 14 }, new int[] { 12, 12, 10, 12, 12 },
            new int[] { 18, 15, 33 }, new int[] { 12 }, new int[] { 5 },
            new int[] { 12, 7, 6 }
    };

    /**
     * Unlike tileOffsetX, these are not always half the frame height: groups 0, 4 and 5 are
     * halves, but group 1 uses 7 for a height of 20 and group 3 uses 44 for 55.
     */
    int[][] tileOffsetY = new int[][] {
            new int[] { 8 }, new int[] { 7, 7, 7, 7 }, new int[] { 6, 12, 20, 6, 12 },
            new int[] { 44, 44, 52 }, new int[] { 12 }, new int[] { 10 },
            new int[] { 12, 10, 6 }
    };

    /**
     * Has only two entries, 0 and 3, so any index into it must be 0 or 1.
     */
    int[] flashOffsetY = new int[] { 0, 3 };

    /**
     * Three entries, 7, 9 and 12, so valid indexes run from 0 to 2.
     */
    int[] kindOffsetY = new int[] { 7, 9, 12 };

    /**
     * LAYER_TILE_WIDTHS, LAYER_TILE_HEIGHTS, LAYER_ORIGIN_X and LAYER_ORIGIN_Y each hold 15
     * entries, so one index reaches the same slot in every table. LAYER_ORIGIN_Y is the only one of
     * the four with negative values.
     */
    int[] LAYER_TILE_WIDTHS = new int[] { 45, 34, 38, 60, 52, 29, 23, 48, 44, 40, 34, 48, 41, 83,
            51 };
    /**
     * Heights run from 12 to 66; index 13 has both the largest height and the largest width, 83 by
     * 66.
     */
    int[] LAYER_TILE_HEIGHTS = new int[] { 29, 22, 64, 51, 29, 22, 12, 40, 27, 30, 16, 32, 30, 66,
            29 };
    /**
     * Most entries are about half the width at the same index, but rounding is not consistent:
     * width 34 gives 16 at index 1 and 17 at index 10, and 83 gives 42.
     */
    int[] LAYER_ORIGIN_X = new int[] { 22, 16, 20, 30, 26, 14, 11, 24, 22, 20, 17, 24, 20, 42,
            26 };
    /**
     * Values run from -30 to 23, with no fixed tie to the height at the same index.
     */
    int[] LAYER_ORIGIN_Y = new int[] { 6, -20, 23, 5, -30, 6, -14, 13, -22, -2, -24, 7, -23, 8,
            -28 };

    /**
     * imageOriginX and imageOriginY each hold 7 entries and share an index. Every value in
     * imageOriginY is negative.
     */
    int[] imageOriginX = new int[] { 21, 27, 13, 23, 22, 22, 36 };
    /**
     * Values run from -50 to -20.
     */
    int[] imageOriginY = new int[] { -37, -47, -20, -39, -33, -41, -50 };

    /**
     * Seven outer groups hold 2, 1, 4, 3, 2, 5 and 7 short arrays of differing lengths, so a
     * reader must bound each walk by that array's own length. Values reach 160, above a byte's
     * limit of 127, and include -10, so short is needed. The first array of groups 2 to 6 is the
     * same nine values, and group 1's only array differs from it only in its last value, 0 instead
     * of 3.
     */
    short[][][] scriptTables = new short[][][] {
            new short[][] {
                    new short[] { 2, 0, 0, 0, 1, 1, 12, 0, 0, 7, 6, 0, 12, 0, 0, 7, 2, 0,
                            12, 1, 0, 7, 2, 0, 11, 4, 8, 7, 30, 0 },
                    new short[] { 4, 4, 3, 4, 5, 3, 2, 82, 72, 0, 1, 0, 12, 2, 0, 7, 12,
                            0, 12, 2, 0, 7, 1, 0, 12, 3, 0, 7, 1, 0, 11, 6, 4, 2, 119, 89,
                            12, 5, 0, 7, 1, 0, 2, 82, 72, 12, 3, 0, 7, 1, 0, 11, 11, 4, 2,
                            119, 89, 12, 5, 0, 7, 1, 0, 12, 4, 0, 7, 1, 0, 11, 18, 4 },
            },

            new short[][] {
                    new short[] { 2, 0, 0, 12, 0, 0, 0, 1, 0 },
            },

            new short[][] {
                    new short[] { 2, 0, 0, 12, 0, 0, 0, 1, 3 },
                    new short[] { 2, 103, 0, 12, 1, 0, 1, 0, 2, 8, 1, 0, 5, 3, 3 },
                    new short[] { 2, 117, 54, 12, 2, 0, 8, 2, 0, 5, 2, 2, 8, 3, 0, 7, 6,
                            0, 0, 0, 0 },
                    new short[] { 2, 141, 63, 12, 3, 0, 0, 1, 0, 8, 3, 0, 0, 0, 0, 7, 10,
                            0 },
            },

            new short[][] {
                    new short[] { 2, 0, 0, 12, 0, 0, 0, 1, 3 },
                    new short[] { 2, 13, 82, 13, 0, 0, 7, 10, 0, 12, 1, 0, 0, 1, 2, 7,
                            10, 0 },
                    new short[] { 2, 71, 85, 7, 10, 0, 0, 1, 1, 12, 2, 0, 7, 3, 0, 12, 3,
                            0, 7, 3, 0, 11, 3, 0 },
            },

            new short[][] {
                    new short[] { 2, 0, 0, 12, 0, 0, 0, 1, 3 },
                    new short[] { 2, 23, 92, 12, 1, 0, 0, 1, 1, 7, 5, 0, 0, 0, 1, 7, 5,
                            0, 11, 2, 0 },
            },

            new short[][] {
                    new short[] { 2, 0, 0, 12, 0, 0, 0, 1, 3 },
                    new short[] { 2, 49, 10, 12, 1, 0, 0, 1, 2, 9, 0, 0, 7, 24, 0, 0, 0,
                            0, 7, 20, 0 },
                    new short[] { 2, 33, 70, 12, 2, 0, 0, 1, 1, 9, 0, 0, 7, 6, 0, 0, 0,
                            0 },
                    new short[] { 2, 86, 79, 12, 3, 0, 0, 1, 1, 9, 0, 0, 7, 18, 0, 0, 0,
                            0 },
                    new short[] { 2, 142, 78, 12, 4, 0, 0, 1, 1, 9, 0, 0, 7, 12, 0, 0,
                            0, 0 },
            },

            new short[][] {
                    new short[] { 2, 0, 0, 12, 0, 0, 0, 1, 3 },
                    new short[] { 2, 0, 137, 12, 1, 0, 0, 1, 2, 6, 0, 0, 3, -10, 4, 11,
                            4, 15 },
                    new short[] { 2, 0, 100, 12, 2, 0, 0, 1, 1, 8, 1, 0, 2, 0, 99, 7, 1,
                            0, 2, 0, 100, 7, 1, 0, 11, 4, 10, 14, 0, 0, 2, 0, 99, 7, 1, 0,
                            2, 0, 100, 7, 1, 0, 11, 10, 0, 10, 1, 0, 3, -10, 4, 11, 16, 15,
                            10, 3, 0 },
                    new short[] { 6, 0, 0, 7, 10, 0, 2, 103, 0, 12, 3, 0, 1, 0, 2, 5,
                            3, 3, 7, 10, 0, 10, 4, 0, 7, 6, 0, 10, 5, 0, 7, 6, 0, 10, 6, 0,
                            7, 48, 0 },
                    new short[] { 6, 0, 0, 2, 95, 54, 12, 4, 0, 0, 1, 1 },
                    new short[] { 6, 0, 0, 2, 160, 62, 12, 5, 0, 0, 1, 1 },
                    new short[] { 6, 0, 0, 2, 112, 59, 12, 6, 0, 0, 1, 0 },
            },
    };
}
