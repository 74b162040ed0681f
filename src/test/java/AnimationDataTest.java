import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class AnimationDataTest {

	/** A font in the packed format loadPng parses: one filled-rect module, glyph frames 0 (metrics), 1 (letters), 2 (space). */
	static AnimationData font() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int[] bytes = { 0, 0, 0, 0, 0, 0, // skipped pair, flags 0
				1, 0, 254, 255, 255, 255, 255, 4, 6, // one module: filled rect 4x6
				5, 0, 0, 0, -6, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 5, 0, 0, 0, 3, 0, 0, // five parts
				3, 0, 3, 0, 0, 0, 1, 0, 3, 0, 1, 0, 4, 0, // frames: part counts and first parts
				0, 0, 4, 8, 0, 0, 5, 6, 0, 0, 3, 6, // frame metrics x, y, w, h
				0, 0, 0, 0 }; // no animation frames, no animations
		for (int i = 0; i < bytes.length; i++) {
			b.write(bytes[i]);
		}
		AnimationData f = new AnimationData();
		f.loadPng(b.toByteArray(), 0);
		// Modulus 2 with two buckets: 'A' and ' ' direct, 'B' as an overflow of bucket 0.
		f.loadCharMap(new short[] { 2, 2, 32, 2, 65, 1, 0, 1, 66, 1 });
		return f;
	}

	@Test
	public void measuresAndWrapsTextWithItsGlyphAdvances() {
		AnimationData f = font();
		assertEquals(8, f.getGlyphOffsetY(0));
		f.measureText("AB A");
		assertEquals(18, AnimationData.getMaxLineWidth());
		f.measureText("A\nB");
		assertEquals(2 * 8 + 1, AnimationData.getTextHeight());
		short[] lines = f.wrapText("AB AB", 12);
		assertEquals(2, lines[0]);
		assertEquals(10, lines[2]);
		assertEquals("AB \nAB", f.wrapString("AB AB", 12));
	}
}
