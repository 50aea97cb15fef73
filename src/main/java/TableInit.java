public interface TableInit {
    int[] keyOrder = new int[] { 4, 4, 2, 2, 6, 1 };

    /**
     * Built once, when the interface is initialized. It holds a single row of four values.
     */
    int[][] comboTables = buildTables();

    static int[][] buildTables() {
        return new int[][] { new int[] { 0x0002, 0x0200, 0x0080, 0x0200 } };
    }
}
