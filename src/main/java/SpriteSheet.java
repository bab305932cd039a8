/*
 * Draws animation frames from one image whose frames are stacked vertically, each frameWidth by
 * frameHeight. Each framed draw clips the Graphics to a single frame rectangle at the
 * anchor-adjusted position, then shifts the image up by the frame index times frameHeight so that
 * only that frame shows. The frame index comes from the shared GameState2.frameCounter, from an
 * explicit argument, or from a frameOrder lookup. A mirrored copy is built once at load time when
 * it is requested, and its anchor x is measured from the right edge so that flipped sprites line
 * up around the same point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet {

    /**
     * Stays null unless hasFlipped was true at construction, so any call with flip set relies on
     * that option.
     */
    private Image image;
    private Image flippedImage;

    /**
     * These anchor offsets inside a frame are subtracted from the draw position. They are stored
     * as bytes, so values above 127 wrap.
     */
    private byte offsetX;
    private byte offsetY;
    /**
     * Mirrors offsetX across the frame width; for example, a frame 32 wide with offsetX 10 gives
     * 22.
     */
    private byte flippedOffsetX;

    public byte frameCount;
    public short frameWidth;
    public short frameHeight;

    /**
     * Only the second constructor sets this, and only drawFrameByIndex reads it.
     */
    public byte[] frameOrder = null;

    public SpriteSheet(String path, int frameCount, int offsetX, int offsetY, boolean hasFlipped) {
        loadImages(path, frameCount, offsetX, offsetY, hasFlipped);

        // This must come after loadImages because it reads the loaded image. The height uses
        // integer division, so frameCount must not be zero; for example, a 96-pixel-tall image
        // with 3 frames gives frames 32 high.
        this.frameWidth = (short) image.getWidth();
        this.frameHeight = (short) (image.getHeight() / frameCount);
        this.flippedOffsetX = (byte) (frameWidth - this.offsetX);

    }

    public SpriteSheet(String path, int frameCount, int offsetX, int offsetY, boolean hasFlipped, byte[] frameOrder) {
        loadImages(path, frameCount, offsetX, offsetY, hasFlipped);

        this.frameWidth = (short) image.getWidth();
        this.frameHeight = (short) (image.getHeight() / frameCount);
        this.flippedOffsetX = (byte) (frameWidth - this.offsetX);
        this.frameOrder = frameOrder;
    }

    public void drawAt(Graphics g, int x, int y, boolean flip) {
        if (flip) {
            // setClip replaces the current clip, and the clip stays set to this frame after the
            // method returns.
            g.setClip(x - flippedOffsetX, y - offsetY, frameWidth, frameHeight);
            switch (frameCount) {
                // With a single frame there is no vertical shift, so the modulo is skipped.
                case 1:
                    g.drawImage(flippedImage, x - flippedOffsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    // The counter modulo frameCount moves one frame per tick; for example, counter
                    // 7 with 3 frames selects frame 1, so the image is drawn one frameHeight
                    // higher.
                    g.drawImage(flippedImage, x - flippedOffsetX, y - offsetY - (GameState2.frameCounter % frameCount) * frameHeight, Graphics.TOP | Graphics.LEFT);
            }

        } else {
            g.setClip(x - offsetX, y - offsetY, frameWidth, frameHeight);

            switch (frameCount) {
                case 1:
                    g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    g.drawImage(image, x - offsetX, y - offsetY - (GameState2.frameCounter % frameCount) * frameHeight, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * offset is the raw frame index and is not wrapped by frameCount.
     */
    public void drawFrame(int offset, Graphics g, int x, int y, boolean flip) {
        if (flip) {
            g.setClip(x - flippedOffsetX, y - offsetY, frameWidth, frameHeight);
            g.drawImage(flippedImage, x - flippedOffsetX, y - offsetY - offset * frameHeight, Graphics.TOP | Graphics.LEFT);

        } else {
            g.setClip(x - offsetX, y - offsetY, frameWidth, frameHeight);
            g.drawImage(image, x - offsetX, y - offsetY - offset * frameHeight, Graphics.TOP | Graphics.LEFT);

        }
    }

    /**
     * Here offset indexes frameOrder, and the stored entry is the frame that gets drawn.
     */
    public void drawFrameByIndex(int offset, Graphics g, int x, int y, boolean flip) {
        if (flip) {
            g.setClip(x - flippedOffsetX, y - offsetY, frameWidth, frameHeight);
            g.drawImage(flippedImage, x - flippedOffsetX, y - offsetY - frameOrder[offset] * frameHeight, Graphics.TOP | Graphics.LEFT);

        } else {
            g.setClip(x - offsetX, y - offsetY, frameWidth, frameHeight);
            g.drawImage(image, x - offsetX, y - offsetY - frameOrder[offset] * frameHeight, Graphics.TOP | Graphics.LEFT);

        }
    }

    /**
     * Does not set a clip, so the whole strip is drawn from the anchor and is limited only by
     * whatever clip is already in place.
     */
    public void drawCorner(Graphics g, int x, int y, boolean flip) {
        if (flip) {
            g.drawImage(flippedImage, x - flippedOffsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Slows the animation by dividing the counter by delay first; for example, counter 10, delay 3
     * and 4 frames give 10/3=3, then 3%4=3, so frame 3 is shown. delay must not be zero.
     */
    public void drawFrameTimed(Graphics g, int x, int y, boolean flip, int delay) {
        if (flip) {
            g.setClip(x - flippedOffsetX, y - offsetY, frameWidth, frameHeight);
            switch (frameCount) {
                case 1:
                    g.drawImage(flippedImage, x - flippedOffsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    g.drawImage(flippedImage, x - flippedOffsetX, y - offsetY - (GameState2.frameCounter / delay % frameCount) * frameHeight, Graphics.TOP | Graphics.LEFT);
            }

        } else {
            g.setClip(x - offsetX, y - offsetY, frameWidth, frameHeight);

            switch (frameCount) {
                case 1:
                    g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    g.drawImage(image, x - offsetX, y - offsetY - (GameState2.frameCounter / delay % frameCount) * frameHeight, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Ignores the anchor offsets and the clip and passes the caller's anchor straight to Graphics.
     */
    public void drawImage(Graphics g, int x, int y, int anchor, boolean flip) {
        if (flip) {
            g.drawImage(flippedImage, x, y, anchor);
        } else {
            g.drawImage(image, x, y, anchor);
        }
    }

    private void loadImages(String path, int frameCount, int offsetX, int offsetY, boolean hasFlipped) {
        this.image = GameState2.loadImage(path);

        if (hasFlipped) {
            // TRANS_MIRROR flips only horizontally, so the frames keep their vertical order and
            // the same frame shifts apply to the flipped copy.
            this.flippedImage = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
        }

        this.offsetX = (byte) offsetX;
        this.offsetY = (byte) offsetY;
        this.frameCount = (byte) frameCount;
    }

}
