package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Zooms and rotates a captured screen image over a blurred, darkening copy of the previous frame,
 * leaving a trail. All state is static, so only one effect runs at a time.
 */
public final class ImageEffect
{
    /**
     * swingAngle is an angle in thousandths of a radian: 3141 is half a turn and 6283 a full one.
     * The zoom swings between top and bottom; top 2 and bottom 6 give amplitude 2 around centre 4.
     */
    public static void configure(boolean looping, int rotation, int top, int bottom, int rotSpeed, int intensity) {
        ImageEffect.looping = looping;
        swingAngle = looping ? 3141 : 0;
        angleAmplitude = rotation * 3;
        ImageEffect.top = top;
        ImageEffect.bottom = bottom;
        ImageEffect.rotSpeed = rotSpeed;
        fadeAmount = intensity;
        zoomAmplitude = (ImageEffect.bottom - ImageEffect.top) / 2;
        zoomCenter = ImageEffect.top + zoomAmplitude;
      }

      public static void releaseBuffers() {
        outPixels = null;
        srcPixels = null;
      }

      /**
       * Renders the scene offscreen with the viewport offset, copies its pixels and drops the
       * image.
       */
      public static void captureBackground() {
        snapshot = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics graphics = snapshot.getGraphics();
        Scene.render(graphics, -ResourceLoader.viewRect[6], -ResourceLoader.viewRect[7]);
        Scene.drawEntities(graphics);

        width = snapshot.getWidth();
        height = snapshot.getHeight();
        srcPixels = new int[width * height];
        readPixels(snapshot, srcPixels);
        snapshot = null;

        // one spare row and pixel so the blur can read below the last row
        outPixels = new int[width * height + width + 1];
        // Image centre in 16.16 fixed point: width << 15 equals (width / 2) << 16.
        originX = width << 15;
        originY = height << 15;
        centerX = width >> 1;
        centerY = height >> 1;
      }

      public static void start() {
        running = true;
        angle = 0;
        swingAngle = 0;
      }

      public static boolean isFinished() {
        return stepZoomRotate();
      }


      public static void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (outPixels != null) {
          g.setClip(0, 0, width, height);
          g.drawRGB(outPixels, 0, width, 0, 0, width, height, true);
        }
      }

      /**
       * Blurs outPixels in place. above keeps the pre-blur row above and left the pre-blur pixel
       * to the left, so each average uses values from before this pass even though src is
       * overwritten as it goes. Row 0 sees black above it and column 0 sees black to its left.
       */
      private static void blurBuffer() {

        int[] above = new int[width];
        int w = width;
        int lh = height;
        int lw = w - 1;
        int y, x, b, left, d, offset, out;
        int rrr, ggg, bbb;
        int[] src = outPixels;
        int fade = fadeAmount;

        for ( y = 0; y < lh; y ++ ) {
            b = 0;

            offset = y * w;
            out = offset + lw;

            // average the four neighbours of each pixel and darken the result
            for ( x = offset; x < out; x++ ) {
                left = b;
                b = src[x];

                // Masking with 0xfcfcfc before >> 2 quarters each channel without bits leaking
                // into the next one; four quarters add to at most 4 * 63 = 252, so no channel
                // carries over.
                d = ((left & 0xfcfcfc) >> 2) + ((src[x + 1] & 0xfcfcfc) >> 2)
                   + ((above[x - offset] & 0xfcfcfc) >> 2)
                   + ((src[w + x] & 0xfcfcfc) >> 2);

                rrr = (d & 0xff0000) >> 16;
                ggg = (d & 0xff00) >> 8;
                bbb = (d &  0xff);

                // fade is taken off each channel on every pass and floors at 0, so areas not
                // redrawn darken to black.
                rrr = rrr > fade ? rrr - fade : 0;
                ggg = ggg > fade ? ggg - fade : 0;
                bbb = bbb > fade ? bbb - fade : 0;

                // Ausgabe (Alpha Chanel muss auf 0xff gesetzt werden)
                src[x] = 0xff000000 | (rrr << 16) | (ggg << 8)  | bbb;

                above[x - offset] = b;
            }

            // last column of the row is cleared to opaque black
            src[x] = 0xff000000;
        }

        // the spare row below the image is cleared to opaque black
        for ( x = y*w; x < y*w+w; x++ )
            src[x] = 0xff000000;
      }


      /**
       * Once swingAngle passes the end (6283 when looping, 3141 otherwise) this returns true
       * without advancing. Otherwise it advances one step and returns false; nothing is drawn
       * unless running is set.
       */
      private static boolean stepZoomRotate() {
        if (looping && swingAngle > 6283) {
          return true;
        }
        if (!looping && swingAngle > 3141) {
          angle = 0;
          return true;
        }
        swingAngle += rotSpeed;
        // swingAngle * 180 / 3141 gives degrees, and * 512 / 360 maps them onto a 512-step circle
        // for SineTable; 1570 maps to 127, about a quarter turn. Adding zoomCenter << 12 implies
        // sine values scaled by 4096.
        zoom = ((long) (SineTable.sin(swingAngle * 180 * 512 / 3141 / 360) * zoomAmplitude) + (zoomCenter << 12)) * 65536;
        angle = SineTable.sin(swingAngle * 180 * 512 / 3141 / 360) * angleAmplitude + (angleAmplitude << 12);

        int w = width;
        int h = height;

        int[] out = outPixels;
        int[] src = srcPixels;
        long scale = zoom >> 12;
        // angle uses 12865 per half turn, about pi scaled by 4096. sin and cos become per-pixel
        // source steps in 16.16 fixed point, scaled by the zoom. The table index is worked out in
        // long, since angle * 92160 passes the int range once angle is above about 23300.
        int sin = (int) (SineTable.sin((int) ((long) angle * 180 * 512 / 12865 / 360)) * scale >> 12);
        int cos = (int) (SineTable.cos((int) ((long) angle * 180 * 512 / 12865 / 360)) * scale >> 12);
        int rowStepX = -cos;
        int rowStepY = sin;
        // The start point is chosen so the output centre samples originX, originY, the source
        // centre.
        int x1 = (originX - centerX * sin - centerY * rowStepX);
        int y1 = (originY - centerX * cos - centerY * rowStepY);
        int px, py;
        int outpos = 0;
        if (running) {
          blurBuffer();

          // rotate and zoom the captured background over the blurred buffer
          for ( int row = 0; row < h; row++ ) {
            int x = x1;
            int y = y1;
            for ( int i = 0; i < w; i++, outpos++ ) {
              px = x >> 16;
              py = y >> 16;
              // Column and row 0 of the source are never sampled, and opaque black source pixels
              // are skipped so the blurred buffer shows through.
              if ((px < w) && (py < h) && (px > 0) && (py > 0)) {
                int pixel = src[px + py * w];
                if (pixel != 0xff000000) {
                  out[outpos] = pixel;
                }
              }
              x += sin;
              y += cos;
            }

            x1 += rowStepX;
            y1 += rowStepY;
          }

        }
        return false;
      }

      /**
       * Reads all pixels of an image into the given array.
       * 
       * @param image
       *            image to be read
       * @param inputPixels
       *            RGB color-packed pixel array
       */
      public final static void readPixels(Image image, int[] inputPixels) {
        final int imageWidth = image.getWidth();
        readPixelsRegion(image, inputPixels, 0, imageWidth, 0, 0, imageWidth,
            image.getHeight());
      }

      /**
       * Reads a rectangular region of an image into the given array.
       * 
       * @param image
       *            image to be read
       * @param inputPixels
       *            RGB color-packed pixel array
       * @param offset
       *            index of the first pixel in the array
       * @param scanlength
       *            scanlength of the input-pixel array
       * @param xLocation
       *            the image x-location to take pixels
       * @param yLocation
       *            the image y-location to take pixels
       * @param regionWidth
       *            the width of the rectangular region to take pixels
       * @param regionHeight
       *            the height of the rectangular region to take pixels
       */
      public final static void readPixelsRegion(Image image, int[] inputPixels,
          int offset, int scanlength, int xLocation, int yLocation,
          int regionWidth, int regionHeight) {
        image
            .getRGB(inputPixels, offset, scanlength, xLocation, yLocation,
                regionWidth, regionHeight);
      }

      private static Image snapshot;

      private static int width;

      private static int height;

      private static int[] outPixels;

      private static int fadeAmount;

      private static boolean running;

      private static boolean looping;

      private static int[] srcPixels;

      private static int angleAmplitude;

      private static int angle;

      private static int centerX;

      private static int centerY;

      private static long zoom;

      private static int top;

      private static int bottom;

      private static int zoomCenter;

      private static int zoomAmplitude;

      private static int originX;

      private static int originY;

      private static int swingAngle;

      private static int rotSpeed;

      private static int[] SineTableCache = new int[100];

      private static final int shadowOffset = GameScreen.lineHeight
          * 30 / 100;

      /**
       * Draws text in a vertical gradient from c1 to c2. In MIDP, anchor 17 is HCENTER | TOP and
       * 36 is LEFT | BOTTOM; fx and fy move the clip onto the text box for those anchors. Unknown
       * schemes leave both colours black.
       */
      public static void drawShadowedText(String text, int x, int y, Graphics g,
          int baseColour, int colorScheme, int anchor, boolean outline, int brightness) {

        int c1 = 0, c2 = 0;

        switch (colorScheme) {
        case 1:
          c1 = 0xF7EFE7;
          c2 = 0xF85010;
          break;
        case 2:
          c1 = 0xFFF731;
          c2 = 0xFFB229;
          break;
        case 3:
          c1 = 0xFFF731;
          c2 = 0xFFB229;
          break;
        default:
          break;
        }

        // The net shift of y is 2 pixels up.
        y += 2;

        y -= 4;
        int fw = GameScreen.font.stringWidth(text);
        int fh = GameScreen.font.getHeight();
        int fx = 0, fy = 0;
        if (anchor == 17)
          fx = -(fw / 2);
        else if (anchor == 36)
          fy = -fh;

        // Outline: four copies offset by one pixel in baseColour, drawn beneath the gradient.
        if (outline) {
          g.setColor(baseColour);
          g.drawString(text, x + 1, y + 1, anchor);
          g.drawString(text, x - 1, y - 1, anchor);
          g.drawString(text, x, y + 1, anchor);
          g.drawString(text, x + 1, y, anchor);
        }
        int r1 = (c1 & 0xff0000) >> 16;
        int g1 = (c1 & 0xff00) >> 8;
        int b1 = (c1 & 0xff);
        int r2 = (c2 & 0xff0000) >> 16;
        int g2 = (c2 & 0xff00) >> 8;
        int b2 = (c2 & 0xff);

        int[] colors = new int[6];
        int[] color = new int[3];

        colors[0] = r1;
        colors[1] = g1;
        colors[2] = b1;
        colors[3] = r2;
        colors[4] = g2;
        colors[5] = b2;
        // brightness 0 to 10 scales both colours in tenths and values above 10 act as 10; a
        // negative value leaves them unscaled.
        if (brightness >= 0) {
          if (brightness > 10)
            brightness = 10;
          for (int i = 0; i < 6; i++)
            colors[i] = colors[i] * ((brightness % 11)) / 10;
        }
        g.setColor(colors[0], colors[1], colors[2]);
        g.drawString(text, x, y, anchor);

        // draw gradient bands from the first colour to the second
        for (int i = 0; i <= 6; i++) {
          for (int j = 0; j < 3; j++)
            color[j] = colors[j] + (colors[j + 3] - colors[j]) * i / 6;
          g.setClip(x + fx, y + fy + shadowOffset + i, fw, (fh - shadowOffset) + i);
          g.setColor(color[0], color[1], color[2]);
          g.drawString(text, x, y, anchor);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }
}
