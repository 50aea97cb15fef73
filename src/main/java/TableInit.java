public interface TableInit {
    int[] counts = new int[] { 4, 4, 2, 2, 6, 1 };

    /**
     * Built once, when the interface is initialized. It holds a single row of four values,
     * whatever the locals in buildTables contain.
     */
    int[][] tables = buildTables();

    static int[][] buildTables() {
        int[] steps = new int[] { 1, 1, 2, 3, 3, 2 };
        int[] codes = new int[] { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38,
                0x39, 0xFFFFFFFF, 0xFFFFFFFE, 0xFFFFFFFD, 0xFFFFFFFC, 0xFFFFFFFB,
                0xFFFFFFFA, 0xFFFFFFF9 };
        int[] flags = new int[] { 0x001, 0x002, 0x404, 0x008, 0x1010, 0x4020, 0x2040, 0x080,
                0x900, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000 };

        return new int[][] { new int[] { 0x0002, 0x0200, 0x0080, 0x0200 } };
    }
}
