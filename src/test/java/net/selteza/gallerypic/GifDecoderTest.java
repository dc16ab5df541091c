/*
 * Robolectric tests that read GIF resources from the test classpath through GifDecoder.read and
 * check frame count, delays and composed pixels, plus the empty result for input that is not a GIF
 * and for null.
 */
package net.selteza.gallerypic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

	/**
	 * The leading slash makes getResourceAsStream look from the classpath root rather than from
	 * this class's package.
	 */
	private static GifDecoder read(String resource) {
		GifDecoder decoder = new GifDecoder();
		decoder.read(GifDecoderTest.class.getResourceAsStream("/" + resource));
		return decoder;
	}

	/**
	 * anim.gif: red; then blue on the right half over a transparent left half, disposed to the
	 * background; then one green pixel over a transparent rest.
	 */
	@Test
	public void framesKeepTheirDelaysAndComposeAsDisposed() {
		GifDecoder decoder = read("anim.gif");
		assertEquals(3, decoder.getFrameCount());
		// Delays are stored in hundredths of a second and returned in milliseconds, so 100 here
		// means a stored 10.
		assertEquals(100, decoder.getDelay(0));
		assertEquals(200, decoder.getDelay(1));
		assertEquals(300, decoder.getDelay(2));
		assertEquals(8, decoder.getFrame(0).getWidth());
		assertEquals(Color.RED, decoder.getFrame(0).getPixel(5, 3));
		// Frame 1 leaves its left half transparent, so frame 0's red still shows there.
		assertEquals(Color.RED, decoder.getFrame(1).getPixel(1, 3));
		assertEquals(Color.BLUE, decoder.getFrame(1).getPixel(5, 3));
		assertEquals(Color.GREEN, decoder.getFrame(2).getPixel(0, 0));
		// Frame 1 is disposed to the background, which clears its whole area to 0 once it is
		// stored, so frame 2 draws over transparency.
		assertEquals(Color.TRANSPARENT, decoder.getFrame(2).getPixel(1, 3));
		assertEquals(Color.TRANSPARENT, decoder.getFrame(2).getPixel(5, 3));
	}

	/** interlaced.gif: four green rows over four black ones, stored in interlaced order. */
	@Test
	public void interlacedRowsLandInPlace() {
		Bitmap frame = read("interlaced.gif").getFrame(0);
		for (int y = 0; y < 8; y++) {
			assertEquals("row " + y, y < 4 ? Color.GREEN : Color.BLACK, frame.getPixel(3, y));
		}
	}

	@Test
	public void noGifGivesNoFrames() {
		// A JPEG's header is neither GIF87a nor GIF89a, so read stops before any frame.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG,
				90, jpeg);
		GifDecoder decoder = new GifDecoder();
		decoder.read(new ByteArrayInputStream(jpeg.toByteArray()));
		assertEquals(0, decoder.getFrameCount());
		// read clears earlier results first, and a null stream adds none.
		decoder.read(null);
		assertEquals(0, decoder.getFrameCount());
		assertNull(decoder.getFrame(0));
	}
}
