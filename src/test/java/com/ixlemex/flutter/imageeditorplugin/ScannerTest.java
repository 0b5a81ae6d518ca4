/*
 * Checks each Scanner filter on a 4×1 page against values worked out by hand, and that the source
 * keeps its pixels. The luminances are 220, 20, 87 and 128, so the mean used by the threshold
 * filters is 455 / 4 = 113.75.
 */
package com.ixlemex.flutter.imageeditorplugin;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.scanlibrary.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    // Paper, ink, a red mark and a mid grey; their mean luminance is 113.
    private static final int PAPER = Color.rgb(220, 220, 220);
    private static final int INK = Color.rgb(20, 20, 20);
    private static final int RED = Color.rgb(200, 40, 40);
    private static final int MID = Color.rgb(128, 128, 128);
    private static final int WHITE = Color.WHITE;

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[4];
        bitmap.getPixels(pixels, 0, 4, 0, 0, 4, 1);
        return pixels;
    }

    @Test
    public void eachFilterFollowsItsRuleAndLeavesTheSourceAsItWas() {
        Bitmap page = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        page.setPixels(new int[]{PAPER, INK, RED, MID}, 0, 4, 0, 0, 4, 1);

        // Red 200, 40, 40 gives (59800 + 23480 + 4560) / 1000 = 87.
        assertArrayEquals(new int[]{PAPER, INK, Color.rgb(87, 87, 87), MID}, pixels(Scanner.getGrayBitmap(page)));
        // 220 and 128 are at or above 113.75 and turn white; 20 and 87 turn black.
        assertArrayEquals(new int[]{WHITE, Color.BLACK, Color.BLACK, WHITE}, pixels(Scanner.getBWBitmap(page)));
        // Paper: 1.6 × 220 − 60 = 292, clamped to 255; ink: 32 − 60 is clamped to 0; red's 40
        // gives 4; mid grey gives 144.8, cut to 144.
        assertArrayEquals(new int[]{WHITE, Color.BLACK, Color.rgb(255, 4, 4), Color.rgb(144, 144, 144)},
                pixels(Scanner.getMagicColorBitmap(page)));
        assertArrayEquals(new int[]{WHITE, INK, RED, WHITE}, pixels(Scanner.getWhiteOneBitmap(page)));
        assertArrayEquals(new int[]{PAPER, INK, RED, MID}, pixels(page));
    }
}
