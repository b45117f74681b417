/*
 * Checks the fade-in with a null image: successive rounds read opacity 0 through 250 in steps of
 * 50, then 255, and report done only at 255, which then holds.
 */
package com.km.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimatedImageTest {
	@Test
	public void fadesInFromZeroInStepsOf50AndIsDoneOnlyAtFullOpacity() {
		AnimatedImage image = new AnimatedImage(null, 0, 0);
		for (int step : new int[] {0, 50, 100, 150, 200, 250}) {
			assertEquals(step, image.getOpacity());
			assertFalse(image.isAnimationDone());
		}
		assertEquals(255, image.getOpacity());
		assertTrue(image.isAnimationDone());
		assertEquals(255, image.getOpacity());
	}
}
