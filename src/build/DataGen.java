/** Build-time generator of the game's data files (texts, placeholder art, fonts, tables, sounds). */
public class DataGen {
    public static void main(String[] args) throws Exception {
    }
}
