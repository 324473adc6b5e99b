/*
 * Draws an image whose per-vertex colors form a vertical fade: adjustGradient scales the view's
 * premultiplied RGBA by gradientTop for even-indexed vertices and by gradientBottom for odd ones,
 * then hands the bytes to GL as a color array. Each color, opacity or fade setter here calls its
 * base version first and then adjustGradient, so the array follows the current tint.
 */
package com.welronix.wordsplosion.scene;

import com.welronix.ui.Image;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.view.ImageView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FadableSprite extends ImageView {
    private static final int VERTEX_COUNT = 4;

    /**
     * Four RGBA bytes per vertex, packed vertex after vertex.
     */
    private byte[] colors = new byte[VERTEX_COUNT * 4];
    private ByteBuffer colorBuffer;
    private float gradientTop = 1, gradientBottom = 0; // vertical gradient
    // multipliers to max
    // opacity

    public FadableSprite() {
        super();
        // Direct, native-order 16-byte buffer for GL; it must exist before adjustGradient, which
        // writes into it.
        colorBuffer = ByteBuffer.allocateDirect(colors.length);
        colorBuffer.order(ByteOrder.nativeOrder());
        adjustGradient();
    }

    public FadableSprite(Image img) {
        super(img);
        colorBuffer = ByteBuffer.allocateDirect(colors.length);
        colorBuffer.order(ByteOrder.nativeOrder());
        adjustGradient();
    }

    public FadableSprite(String imgName) {
        super(imgName);
        colorBuffer = ByteBuffer.allocateDirect(colors.length);
        colorBuffer.order(ByteOrder.nativeOrder());
        adjustGradient();
    }

    /**
     * Takes the top multiplier first; both values are used as given, with no clamping.
     */
    public void setFadeValues(float mtop, float mbottom) {
        gradientBottom = mbottom;
        gradientTop = mtop;
        adjustGradient();
    }

    protected void propagateAncestorColor(float newR, float newG, float newB, float newA) {
        super.propagateAncestorColor(newR, newG, newB, newA);
        adjustGradient();
    }

    public void setRed(float r) {
        super.setRed(r);
        adjustGradient();
    }

    public void setGreen(float g) {
        super.setGreen(g);
        adjustGradient();
    }

    public void setBlue(float b) {
        super.setBlue(b);
        adjustGradient();
    }

    public void setColor(float newR, float newG, float newB, float newA) {
        super.setColor(newR, newG, newB, newA);
        adjustGradient();
    }

    public void setOpacity(float opacity) {
        super.setOpacity(opacity);
        adjustGradient();
    }

    public boolean needsBlending() {
        return true;
    }

    public void adjustGradient() {
        for (int i = 0; i < VERTEX_COUNT; i++) {
            // Example: top 1 with full alpha gives 255, stored as byte -1 but read by GL as
            // unsigned 255; bottom 0 gives 0.
            colors[i * 4 + 0] = (byte) (((i & 0x1) == 0 ? gradientTop : gradientBottom) * premultipliedR * 255.0f);
            colors[i * 4 + 1] = (byte) (((i & 0x1) == 0 ? gradientTop : gradientBottom) * premultipliedG * 255.0f);
            colors[i * 4 + 2] = (byte) (((i & 0x1) == 0 ? gradientTop : gradientBottom) * premultipliedB * 255.0f);
            colors[i * 4 + 3] = (byte) (((i & 0x1) == 0 ? gradientTop : gradientBottom) * premultipliedA * 255.0f);
        }

        // Put fills positions 0 to 15 and rewind returns to 0, so GL reads from the start and the
        // next rebuild does not overflow the buffer.
        colorBuffer.put(colors);
        ((Buffer) colorBuffer).rewind();
        // 5121 is GL_UNSIGNED_BYTE
        setColorArray(new GLArray(VERTEX_COUNT, 5121, 0, 0, colorBuffer));
    }
}
