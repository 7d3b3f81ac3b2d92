/*
 * Checks the bytes that a Cmd from EscFactory builds: text settings and fixed commands compared
 * byte for byte, and raster images from bitmaps under three BmpPrintMode settings. The bitmap
 * tests draw small ARGB bitmaps with native graphics, so the pixels are real, and read the GS v 0
 * output: an 8-byte header with little-endian byte width and height, then rows of dots, eight per
 * byte, first dot in the high bit, 1 for black. The bytes and bitmapCmd helpers keep the expected
 * arrays short and build a new command for each call.
 */
package com.rt.printerlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.rt.printerlibrary.cmd.Cmd;
import com.rt.printerlibrary.cmd.EscFactory;
import com.rt.printerlibrary.enumerate.BmpPrintMode;
import com.rt.printerlibrary.enumerate.SettingEnum;
import com.rt.printerlibrary.setting.BitmapSetting;
import com.rt.printerlibrary.setting.CommonSetting;
import com.rt.printerlibrary.setting.TextSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The ESC/POS bytes Cmd builds, as the app's print paths use it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EscCmdTest {

    /**
     * Takes ints so values above 0x7F such as 0xC2 need no cast; each one keeps only its low 8
     * bits.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /**
     * A new setting and a new Cmd for each call; limit is the width in dots, and wider bitmaps are
     * scaled down to it.
     */
    private static byte[] bitmapCmd(BmpPrintMode mode, int limit, Bitmap bitmap) {
        BitmapSetting setting = new BitmapSetting();
        setting.setBmpPrintMode(mode);
        setting.setBimtapLimitWidth(limit);
        return new EscFactory().create().getBitmapCmd(setting, bitmap);
    }

    /** escPrint's buffer: header, the text with every style off in UTF-8, line feeds; then the fixed commands. */
    @Test
    public void textAndFixedCommands() throws Exception {
        // The appended parts are read back as one buffer by getAppendCmds; the charset is set
        // before getTextCmd so the Chinese text is encoded as UTF-8.
        Cmd cmd = new EscFactory().create();
        cmd.append(cmd.getHeaderCmd());
        cmd.setChartsetName("UTF-8");
        TextSetting text = new TextSetting();
        text.setAlign(0);
        text.setBold(SettingEnum.Disable);
        text.setUnderline(SettingEnum.Disable);
        text.setIsAntiWhite(SettingEnum.Disable);
        text.setDoubleHeight(SettingEnum.Disable);
        text.setDoubleWidth(SettingEnum.Disable);
        cmd.append(cmd.getTextCmd(text, "Test 打印\n"));
        cmd.append(cmd.getLFCRCmd());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // ESC @ (1B 40), then ESC a, ESC E, ESC -, GS B and GS ! for alignment, bold, underline,
        // reverse and size, each with its off value 0.
        expected.write(bytes(0x1B, 0x40, 0x1B, 0x61, 0, 0x1B, 0x45, 0, 0x1B, 0x2D, 0, 0x1D, 0x42, 0, 0x1D, 0x21, 0));
        expected.write("Test 打印\n".getBytes(StandardCharsets.UTF_8));
        expected.write(bytes(0x0A, 0x0D));
        assertArrayEquals(expected.toByteArray(), cmd.getAppendCmds());

        text.setAlign(2);
        text.setBold(SettingEnum.Enable);
        text.setUnderline(SettingEnum.Enable);
        text.setIsAntiWhite(SettingEnum.Enable);
        text.setDoubleHeight(SettingEnum.Enable);
        text.setDoubleWidth(SettingEnum.Enable);
        // With everything on, align is 2, each flag is 1, and GS ! takes 0x11 (double width in the
        // high nibble, double height in the low one); getTextCmd on its own carries no ESC @.
        assertArrayEquals(bytes(0x1B, 0x61, 2, 0x1B, 0x45, 1, 0x1B, 0x2D, 1, 0x1D, 0x42, 1, 0x1D, 0x21, 0x11, 'A'),
                cmd.getTextCmd(text, "A"));

        // Full cut is GS V 0 and the self-test is GS ( A with parameter bytes 00 02; a
        // CommonSetting with align 1 produces only ESC a 1.
        assertArrayEquals(bytes(0x1D, 0x56, 0x00), cmd.getAllCutCmd());
        assertArrayEquals(bytes(0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02), cmd.getSelfTestCmd());
        CommonSetting centre = new CommonSetting();
        centre.setAlign(1);
        assertArrayEquals(bytes(0x1B, 0x61, 0x01), cmd.getCommonSettingCmd(centre));
    }

    /**
     * One row of black, grey 100, a light stroke (grey 180), grey 220, white, transparent, black,
     * white: single colour cuts at 128, text-picture at 200, so only the latter keeps the stroke.
     */
    @Test
    public void thresholdModes() {
        // At a cut of 128, the dots are 1 1 0 0 0 0 1 0, giving 0xC2, with the ninth black dot in
        // the high bit of 0x80. At 200, grey 180 also turns black: 1 1 1 0 0 0 1 0, giving 0xE2.
        // Transparent prints as white in both.
        int[] row = {Color.BLACK, Color.rgb(100, 100, 100), Color.rgb(180, 180, 180), Color.rgb(220, 220, 220),
                Color.WHITE, Color.TRANSPARENT, Color.BLACK, Color.WHITE, Color.BLACK};
        Bitmap bitmap = Bitmap.createBitmap(row.length, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(row, 0, row.length, 0, 0, row.length, 1);
        // GS v 0, 2 bytes a row (9 dots, padded), 1 row, then the dots.
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0x00, 2, 0, 1, 0, 0xC2, 0x80),
                bitmapCmd(BmpPrintMode.MODE_SINGLE_COLOR, 384, bitmap));
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0x00, 2, 0, 1, 0, 0xE2, 0x80),
                bitmapCmd(BmpPrintMode.MODE_TEXT_PICTURE, 384, bitmap));
    }

    /** A mid grey that single colour prints solid black comes out about half black when dithered. */
    @Test
    public void multiColourDithersMidGrey() {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // 120 is under the 128 cut, so single colour makes all 1024 dots black; dithering gives 4
        // bytes times 32 rows plus the header, and the black share only has to fall between 40%
        // and 65%.
        bitmap.eraseColor(Color.rgb(120, 120, 120));
        byte[] single = bitmapCmd(BmpPrintMode.MODE_SINGLE_COLOR, 384, bitmap);
        assertEquals(32 * 32, blackDots(single));
        byte[] dithered = bitmapCmd(BmpPrintMode.MODE_MULTI_COLOR, 384, bitmap);
        assertEquals(8 + 4 * 32, dithered.length);
        int black = blackDots(dithered);
        assertTrue("black dots: " + black, black > 32 * 32 * 0.4 && black < 32 * 32 * 0.65);
    }

    private static int blackDots(byte[] cmd) {
        int n = 0;
        // Counts set bits after the 8-byte header, i.e. the black dots.
        for (int i = 8; i < cmd.length; i++) n += Integer.bitCount(cmd[i] & 0xFF);
        return n;
    }

    /** 800 x 600 with its left half black, limit 384: scaled to 384 x 288, height over 255 little-endian. */
    @Test
    public void widerThanLimitIsScaledDown() {
        // 384/800 = 0.48, so 600 rows become 288; 384/8 = 48 bytes a row, and 288 = 0x0120, giving
        // a height of 0x20 then 1.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        new Canvas(bitmap).drawRect(0, 0, 400, 600, black);
        byte[] cmd = bitmapCmd(BmpPrintMode.MODE_SINGLE_COLOR, 384, bitmap);
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0x00, 48, 0, 288 & 0xFF, 1), Arrays.copyOf(cmd, 8));
        assertEquals(8 + 48 * 288, cmd.length);
        // Start of the last row: its first byte is all black from the left half, and its last byte
        // is all white.
        int lastRow = 8 + 48 * 287;
        assertEquals(0xFF, cmd[lastRow] & 0xFF);
        assertEquals(0x00, cmd[lastRow + 47]);
    }
}
