/*
 * Animates a character from shared static resources: a backdrop tile layer for one-shot effects,
 * fifteen layers whose tile sizes and origins come from per-index tables, and seven whole images.
 * loadResources fills all of these and must run before any instance paints. setState picks an
 * image and a pair of layers for a state, and setAnimation loads frame tables into a front and a
 * back ByteCursor, restarting a track only when its table changes. update advances the tracks once
 * per tick and sends finished turns or blinks back to mode 5. paint draws the state image, then
 * the back, front and effect layers at each track's current frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterSprite implements ValueTables
{
	public static TileLayer backdrop;
	public static TileLayer[] effects = new TileLayer[15];
	public static Image[] images;

	public static void loadResources(BoardCanvas canvas) throws IOException
	{
		// Negated origins put a tile's origin at the paint point, since TileLayer adds offsetX and
		// offsetY; the backdrop is drawn 48 pixels left and 32 pixels up from that point.
		backdrop = canvas.loadTileLayer(96, 96);
		backdrop.offsetX = -48;
		backdrop.offsetY = -32;

		for(int j = 0; j < 15; j++)
		{
			effects[j] = canvas.loadTileLayer(LAYER_TILE_WIDTHS[j], LAYER_TILE_HEIGHTS[j]);
			effects[j].offsetX = -LAYER_ORIGIN_X[j];
			effects[j].offsetY = -LAYER_ORIGIN_Y[j];
		}

		images = new Image[7];
		// Images are indexed by state, so seven entries cover states 0 to 6.
		for(int j = 0; j < 7; j++) images[j] = canvas.readImage();
	}

	public final void startEffect()
	{
		// Plays the backdrop frames from sequenceAll with one loop and ends any holding blink;
		// update clears effectOn when the track finishes.
		effectTrack.setSource(sequenceAll);
		effectTrack.setMaxLoops(1);
		effectOn = true;
		holding = false;
	}

	/**
	 * State s uses effects[baseIndices[s]] as the front layer, the next layer as the back layer,
	 * and the one after that for modes 7 to 9; state 1, for example, uses layers 3, 4 and 5.
	 */
	public static final int[] baseIndices = {0, 3, 5, 7, 9, 11, 13};
	/**
	 * Selects the row used from each two-dimensional frame table: state 0 uses row 0, state 1 uses
	 * row 1, and all others use row 2.
	 */
	public static final int[] variantOffsets = {0, 1, 2, 2, 2, 2, 2};

	public static final byte[] oneFrame = {2};

	public static final byte[][] idleFrames = {{0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}};

	public static final byte[][] walkFrames = {{0, 1, 0, 2}, {0, 1, 2, 3}, {0, 1, 2, 1}};

	public static final byte[][] turnLeft = {{5}, {5}, {4}};

	public static final byte[][] turnRight = {{4}, {4}, {5}};
	public static final byte[][] blinkFrames = {{}, {}, {6, 6}};

	public static final byte[][] descendFrames = {{3, 5, 6, 0}, {5, 6, 7, 8, 7, 6}, {3, 0, 5, 6, 5, 0}};

	public static final byte[][] ascendFrames = {{4, 5, 6, 0}, {4, 6, 7, 8, 7, 6}, {4, 0, 5, 6, 5, 0}};

	public static final byte[] attackFrames = {0, 1, 2};

	public static final byte[] hitFrames = {3, 4, 5};
	public static final byte[] deathFrames = {3, 6, 7};

	public static final byte[] sequenceAll = {0, 1, 2, 3, 4, 5, 6};

	/**
	 * Indexed by blinkIndex, which update cycles through 0, 1, 0 and so on; true entries hide the
	 * layers while holding.
	 */
	public static final boolean[] blinkPattern = {true, false};

	private int state;
	private int layerBase;
	private int variant;
	private TileLayer frontLayer;
	private TileLayer backLayer;

	private int pose;
	private boolean locked;
	/**
	 * Frame positions for the front and back layers; paint passes each track's current value as
	 * the tile index.
	 */
	private ByteCursor frontTrack = new ByteCursor();
	private ByteCursor backTrack = new ByteCursor();
	private ByteCursor effectTrack = new ByteCursor();
	public boolean effectOn;
	private int blinkIndex;
	private boolean holding;

	public final void setState(int state, int animMode)
	{
		this.state = state;
		// A negative state hides everything, and the setAnimation call below then returns at once.
		if(state < 0)
		{
			frontLayer = null;
			backLayer = null;
			frontTrack.setSource((byte[])null);
			backTrack.setSource((byte[])null);
			locked = false;
		}
		else
		{
			layerBase = baseIndices[state];
			variant = variantOffsets[state];
			frontLayer = effects[layerBase + 0];
			backLayer = effects[layerBase + 1];
		}
		setAnimation(animMode, 0);
		holding = false;
	}

	public final void setAnimation(int animMode, int direction)
	{
		if(state < 0) return;

		byte[] frontTable = null;
		byte[] backTable = null;
		// when the other track already plays this table, the new track is synchronised to it
		byte[] idleTable = null;
		// One-shot modes pass 1 to setMaxLoops; the rest pass 0.
		int loopCount = 0;
		int resetFrames = 2;
		switch(animMode)
		{
			case 0:
				backTable = walkFrames[variant];
				idleTable = idleFrames[variant];
				break;
			case 1:
				frontTable = idleFrames[variant];
				backTable = walkFrames[variant];
				// Mode 1 also clears the effect track's table and locks the sprite until mode 6,
				// 8, 9 or a negative state unlocks it.
				effectTrack.setSource((byte[])null);
				locked = true;
				pose = -1;
				break;
			case 8:
			case 9:
				// Hit and death replace the front layer with the state's third layer and hide the
				// back layer.
				frontLayer = effects[layerBase + 2];
				backLayer = null;
				loopCount = 1;
				resetFrames = 1;
				pose = -1;
				frontTable = (animMode == 8) ? hitFrames : deathFrames;
				locked = false;
				break;
			case 7:
				frontLayer = effects[layerBase + 2];
				backLayer = null;
				resetFrames = 1;
				frontTable = attackFrames;
				pose = 7;
				break;
			case 5:
				frontTable = idleFrames[variant];
				idleTable = walkFrames[variant];
				pose = -1;
				break;
			case 2:
				if(direction < 0) backTable = descendFrames[variant];
				else backTable = ascendFrames[variant];
				break;
			case 3:
				// A turn is ignored while the attack pose is active.
				if(pose == 7) return;
				// The turn plays once; update switches to mode 5 when the front track finishes.
				frontTable = (direction < 0) ? turnLeft[variant] : turnRight[variant];
				pose = 3;
				loopCount = 1;
				break;
			case 4:
				// Variants 0 and 1 have no blink frames, so their request is dropped.
				if(blinkFrames[variant].length == 0) return;
				frontTable = blinkFrames[variant];
				pose = 4;
				loopCount = 1;
				break;
			case 6:
				frontTable = oneFrame;
				backTable = oneFrame;
				locked = false;
				break;
		}

		// Tables are compared by reference, so repeating a mode whose table is already loaded
		// leaves that track's position alone; an unknown mode loads nothing.
		if(frontTable != null && frontTable != frontTrack.data)
		{
			frontTrack.setSourceWithStep(frontTable, resetFrames);
			frontTrack.setMaxLoops(loopCount);
			if(backTrack.data == idleTable) frontTrack.copyFrom(backTrack);
		}
		if(backTable != null && backTable != backTrack.data)
		{
			backTrack.setSourceWithStep(backTable, resetFrames);
			backTrack.setMaxLoops(loopCount);
			if(frontTrack.data == idleTable) backTrack.copyFrom(frontTrack);
		}
		// This runs on every mode 7 call, even when the attack table was already loaded and the
		// track was not restarted.
		if(animMode == 7) frontTrack.loopStart = 1;
	}

	public final void paint(Graphics g, int dx, int dy)
	{
		if(state >= 0)
		{
			// imageOriginX and imageOriginY put the state image's origin at (dx, dy); setClip
			// replaces any earlier clip with the image bounds.
			int x = dx - imageOriginX[state];
			int y = dy - imageOriginY[state];
			Image img = images[state];
			g.setClip(x, y, img.getWidth(), img.getHeight());
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		}
		// while held, the layers are hidden on every other frame
		if(holding && blinkPattern[blinkIndex]) return;
		// The back layer is drawn first and the effect backdrop last, on top; the state image
		// still shows on the frames where holding hides these layers.
		if(backLayer != null) backLayer.paint(g, dx, dy, backTrack.current);
		if(frontLayer != null) frontLayer.paint(g, dx, dy, frontTrack.current);
		if(effectOn) backdrop.paint(g, dx, dy, effectTrack.current);
	}

	public final void update()
	{
		frontTrack.advance();
		backTrack.advance();
		if(effectOn)
		{
			effectTrack.advance();
			// The effect switches itself off once its playback finishes.
			if(effectTrack.finished) effectOn = false;
		}
		switch(pose)
		{
			case 3:
			case 4:
				if(frontTrack.finished)
				{
					// Mode 5 sets pose to -1, so this fires once per turn or blink.
					setAnimation(5, 0);
				}
				break;
		}

		blinkIndex++;
		if(blinkIndex >= blinkPattern.length) blinkIndex = 0;
	}

	public final void hold()
	{
		// The hide/show pattern restarts only on the first call; holding stays on until setState
		// or startEffect clears it.
		if(!holding) blinkIndex = 0;
		holding = true;
	}

	public final boolean isLocked() {
		return locked;
	}
}
