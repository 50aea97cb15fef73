/*
 * Loads a bitmap font from a resource and draws text by clipping a shared atlas image to one glyph
 * rectangle at a time. The constructor reads metrics, a string of supported characters, a hash
 * mask and per-glyph atlas rectangles, then builds the atlas from the trailing image bytes.
 * drawString, drawInt and drawSubstring turn their text into a char array; drawAligned measures it
 * and shifts the origin for the anchor flags; drawChars then walks it through drawGlyph, restoring
 * the caller's clip after every glyph. setEmphasis and styleMode together make chosen characters
 * fill a fixed cell of maxWidth, and charWidth and measureChars apply the same per-character
 * widths.
 */
import com.me4android.me4android.Me4Android;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private Image atlas;

	/**
	 * Top-left corner of each glyph inside the atlas (glyphY likewise), indexed by the slot
	 * indexOf returns.
	 */
	private short[] glyphX;

	private short[] glyphY;

	private byte[] glyphWidth;

	private byte[] glyphHeight;

	/**
	 * Added to the caller's y, so a glyph shorter than the line can sit lower in it.
	 */
	private byte[] glyphOffsetY;

	/**
	 * Hash table of supported characters; a character's slot here is also its index into every
	 * glyph array.
	 */
	private char[] charKeys;

	private int charCount;

	/**
	 * ANDed with a character code to pick the first slot indexOf probes.
	 */
	private short hashMask;

	public int letterSpacing;

	public int spaceWidth;

	public int lineHeight;

	public int defaultWidth;

	public int charHeight;

	public int maxWidth;

	/**
	 * 0 turns emphasis off; 2 centres an emphasized glyph in its maxWidth cell, 3 right-aligns it,
	 * and any other non-zero value leaves it at the left of the cell.
	 */
	public int styleMode = 0;

	/**
	 * When null and styleMode is non-zero, every glyph found in the font counts as emphasized;
	 * otherwise only the listed characters do.
	 */
	public char[] emphasisChars = null;

	public BitmapFont(String file) {
		try {
			DataInputStream ds = new DataInputStream(Me4Android.getResourceAsStream(getClass(), file));
			// The first byte is read and discarded; the reads below must keep this order to match
			// the resource layout.
			ds.readByte();
			letterSpacing = ds.readByte();
			spaceWidth = ds.readByte();
			lineHeight = ds.readByte();
			defaultWidth = ds.readByte();
			charHeight = ds.readByte();
			// Until setEmphasis is called, missing and emphasized glyphs use defaultWidth.
			maxWidth = defaultWidth;
			charKeys = ds.readUTF().toCharArray();
			hashMask = ds.readShort();
			charCount = charKeys.length;
			glyphX = new short[charCount];
			glyphY = new short[charCount];
			glyphWidth = new byte[charCount];
			glyphHeight = new byte[charCount];
			glyphOffsetY = new byte[charCount];
			for (int i = 0; i < charCount; i++) {
				glyphX[i] = ds.readShort();
				glyphY[i] = ds.readShort();
				glyphWidth[i] = ds.readByte();
				glyphHeight[i] = ds.readByte();
				glyphOffsetY[i] = ds.readByte();
			}
			// The atlas bytes are prefixed by a short length and decoded with Image.createImage.
			byte[] data = new byte[ds.readShort()];
			ds.readFully(data);
			atlas = Image.createImage(data, 0, data.length);
			ds.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// open-addressing lookup: starts at the hashed slot and wraps around the key table
	private int indexOf(int c) {
		// For example, with hashMask 15 and 'A' (65), probing starts at slot 1; up to charCount +
		// 1 slots are compared before -1 is returned.
		int k = hashMask & c;
		int remaining = charCount;
		while (true) {
			if (k >= charCount) k = 0;
			if (charKeys[k] == c) return k;
			if (remaining == 0) break;
			k++;
			remaining--;
		}
		return -1;
	}

	private int drawGlyph(Graphics g, char ch, int x, int y) {
		int w;
		if (ch == ' ') {
			w = spaceWidth;
			return x + w + letterSpacing;
		}
		int idx = indexOf(ch);
		// A character missing from the font draws nothing but still advances by maxWidth, matching
		// charWidth.
		if (idx < 0) {
			w = maxWidth;
			return x + w + letterSpacing;
		}
		w = glyphWidth[idx];
		// emphasized glyphs are placed in a cell of maxWidth
		boolean emphasized = styleMode != 0;
		// With a null list, every glyph found counts as emphasized.
		if (emphasized && emphasisChars != null) {
			boolean match = false;
			for (int k = emphasisChars.length; --k >= 0;) {
				if (emphasisChars[k] == ch) {
					match = true;
					break;
				}
			}
			emphasized = match;
		}
		int h = glyphHeight[idx];
		int srcX = glyphX[idx], srcY = glyphY[idx], dy = y + glyphOffsetY[idx];
		int dx = x;
		if (emphasized) switch (styleMode) {
		case 2:
			// Centres the glyph: maxWidth 9 and w 4 give an offset of (9 - 4 + 1) >> 1 = 3.
			dx += (maxWidth - w + 1) >> 1;
			break;
		case 3:
			dx += maxWidth - w;
			break;
		}
		// clipRect narrows the current clip to the glyph cell, so the whole atlas can be drawn
		// shifted until (srcX, srcY) lands on (dx, dy); drawChars restores the clip afterwards.
		g.clipRect(dx, dy, w, h);
		g.drawImage(atlas, dx - srcX, dy - srcY, Graphics.TOP | Graphics.LEFT);
		// The advance uses the full cell width even when the glyph drawn is narrower.
		if (emphasized) w = maxWidth;
		return x + w + letterSpacing;
	}

	private int measureChars(char[] chars, int offset, int count) {
		int width = 0;
		// letterSpacing goes only between characters, so widths 5 and 6 with spacing 1 measure 12,
		// not 13; a null array counts each of the count characters as maxWidth.
		while (--count >= 0) {
			int w;
			if (chars == null) {
				w = maxWidth;
			} else {
				w = charWidth(chars[offset]);
			}
			width += w;
			if (count != 0) width += letterSpacing;
			offset++;
		}
		return width;
	}

	private void drawAligned(Graphics g, char[] chars, int x, int y, int flags) {
		// 43 is HCENTER | VCENTER | RIGHT | BOTTOM, so LEFT, TOP and BASELINE leave the origin
		// unchanged; for a 25-pixel string, RIGHT moves x left by 25 and HCENTER by 12.
		if ((flags & 43) > 0) {
			int width = measureChars(chars, 0, chars.length);
			if ((flags & 8) > 0) x -= width;
			else if ((flags & 1) > 0) x -= width / 2;
			if ((flags & 32) > 0) y -= charHeight;
			else if ((flags & 2) > 0) y -= charHeight / 2;
		}
		drawChars(g, chars, x, y);
	}

	public final int charWidth(char c) {
		int w = spaceWidth;
		if (c != ' ') {
			int idx = indexOf(c);
			if (idx < 0) w = maxWidth;
			else w = glyphWidth[idx];
			boolean emphasized = styleMode != 0;
			if (emphasized && emphasisChars != null) {
				boolean found = false;
				for (int k = emphasisChars.length; --k >= 0;) {
					if (emphasisChars[k] == c) {
						found = true;
						break;
					}
				}
				emphasized = found;
			}
			if (emphasized) w = maxWidth;
		}
		return w;
	}

	public final int stringWidth(String s) {
		return measureChars(s.toCharArray(), 0, s.length());
	}

	public final void drawInt(Graphics g, int val, int x, int y, int flags) {
		char[] chars = Integer.toString(val).toCharArray();
		drawAligned(g, chars, x, y, flags);
	}

	public final void drawString(Graphics g, String s, int x, int y, int flags) {
		char[] chars = s.toCharArray();
		drawAligned(g, chars, x, y, flags);
	}

	public final void drawSubstring(Graphics g, String s, int start, int len, int x, int y, int flags) {
		char[] chars = s.substring(start, start + len).toCharArray();
		drawAligned(g, chars, x, y, flags);
	}

	public final void drawChars(Graphics g, char[] chars, int x, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// An empty clip means nothing could show, so drawing is skipped.
		if (clipW == 0 || clipH == 0) return;
		g.setClip(clipX, clipY, clipW, clipH);
		for (char ch : chars) {
			x = drawGlyph(g, ch, x, y);
			// Each drawGlyph call narrows the clip, so it is reset before the next glyph and left
			// as found at the end.
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}

	public final void setEmphasis(char[] chars) {
		emphasisChars = chars;
		if (chars == null) {
			maxWidth = defaultWidth;
		} else {
			// maxWidth becomes the width of the widest listed glyph present in the font; listed
			// characters missing from the font are skipped, and if none are present it stays 0.
			maxWidth = 0;
			for (int k = 0; k < emphasisChars.length; k++) {
				int idx = indexOf(chars[k]);
				if (idx < 0) continue;
				int w = glyphWidth[idx];
				if (w > maxWidth) maxWidth = w;
			}
		}
	}
}
