/*
 * Draws one tile from an image laid out in columns of 2^shift tiles, moving the tile by offsetX
 * and offsetY and clipping the drawing to it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {
	private Image image;

	private int shiftBits;

	private int mask;

	public int tileWidth;

	public int tileHeight;

	public int baseIndex;

	public int offsetX;

	public int offsetY;

	public TileLayer(Image image, int tileWidth, int tileHeight, int shift) {
		this.image = image;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.shiftBits = shift;
		// mask selects the row of a tile inside its column of 2^shift tiles
		for (int k = shift; --k >= 0;) mask |= 1 << k;
	}

	private void drawTile(Graphics g, int dx, int dy, int clipBottom, int tileIndex, boolean relative) {
		dx += offsetX;
		dy += offsetY;

		tileIndex += baseIndex;

		// The column is index >> shift and the row is index & mask: with shift 2, index 9 comes
		// from column 2, row 1.
		int srcX = (tileIndex >> shiftBits) * tileWidth;
		int srcY = (tileIndex & mask) * tileHeight;
		// A relative draw intersects the current clip, and any other draw replaces it; clipBottom
		// trims rows off the bottom of the tile.
		if (relative) g.clipRect(dx, dy, tileWidth, tileHeight - clipBottom);
		else g.setClip(dx, dy, tileWidth, tileHeight - clipBottom);
		g.drawImage(image, dx - srcX, dy - srcY, Graphics.TOP | Graphics.LEFT);
	}

	private void drawTileAt(Graphics g, int dx, int dy, int tileIndex) {
		// paint always replaces the clip and trims nothing, so the caller's clip does not limit
		// the tile.
		drawTile(g, dx, dy, 0, tileIndex, false);

	}

	public final void paint(Graphics g, int dx, int dy, int tileIndex) {
		drawTileAt(g, dx, dy, tileIndex);
	}
}
