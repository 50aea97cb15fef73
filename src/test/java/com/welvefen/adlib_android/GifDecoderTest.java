/*
 * Writes a known two-frame 40x30 GIF with ImageIO, decodes it with GifDecoder and compares every
 * pixel, then checks frame cycling with next, a truncated stream, and that restarting a GifView
 * leaves one render thread.
 */
package com.welvefen.adlib_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {
	@Test
	public void decodesEveryPixelOfInterlacedFramesAndKeepsWholeFramesOfACutStream() throws Exception {
		BufferedImage[] frames = new BufferedImage[2];
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int f = 0; f < frames.length; f++) {
				frames[f] = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
				for (int p = 0; p < 40 * 30; p++) { // 48 colours in 5x5 tiles, shifted per frame
					// Worked example: pixel (7,12) has p 487, column tile 7/5 = 1 and row tile
					// 487/200 = 2, so frame 0 gets 0x200000 + 0x5000 + 0x40 = 0x205040 and frame 1
					// adds another 0x200000.
					frames[f].setRGB(p % 40, p / 40, (p % 40 / 5 + f) * 0x200000 + p / 200 * 0x2800 + 0x40);
				}
				writer.writeToSequence(new IIOImage(frames[f], null, null), null);
			}
			writer.endWriteSequence();
		}
		GifDecoder decoder = new GifDecoder();
		decoder.read(new ByteArrayInputStream(gif.toByteArray()));
		assertEquals(2, decoder.getFrameCount());
		for (int f = 0; f < frames.length; f++) {
			int[] decoded = new int[40 * 30];
			// Offset 0 and stride 40 give the same row-major layout as getRGB with scan size 40,
			// so the arrays line up element by element; comparing their string forms shows the
			// whole mismatch on failure.
			decoder.getFrame(f).getPixels(decoded, 0, 40, 0, 0, 40, 30);
			assertEquals("frame " + f, Arrays.toString(frames[f].getRGB(0, 0, 40, 30, null, 0, 40)),
					Arrays.toString(decoded));
		}
		// next steps from frame 0 to frame 1, then wraps from the last frame back to frame 0.
		assertEquals(decoder.getFrame(1), decoder.next());
		assertEquals(decoder.getFrame(0), decoder.next());

		byte[] whole = gif.toByteArray();
		// Dropping the last 20 bytes cuts into the second frame, and only the complete first frame
		// is kept; the count of 1 also shows read replaces the earlier frames rather than adding
		// to them.
		decoder.read(new ByteArrayInputStream(whole, 0, whole.length - 20));
		assertEquals(1, decoder.getFrameCount());

		// GifView shows it; starting it again leaves one render thread.
		GifView view = new GifView(RuntimeEnvironment.getApplication(), new ByteArrayInputStream(whole));
		view.start();
		Thread first = view.thread;
		view.start();
		// The second start must end the first render thread; join waits up to two seconds before
		// the check.
		first.join(2000);
		assertFalse(first.isAlive());
		view.stop();
	}
}
