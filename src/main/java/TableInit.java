public interface TableInit {
    int[] keyOrder = new int[] { 4, 4, 2, 2, 6, 1 };

    /** A single combo of four key bits. */
    int[][] comboTables = new int[][] { new int[] { 0x0002, 0x0200, 0x0080, 0x0200 } };
}
