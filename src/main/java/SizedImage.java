import javax.microedition.lcdui.Image;

/**
 * SizedImage
 *
 * Wrapper for Image
 */

public final class SizedImage {

    /**
     * Sizes are read straight from this image, so it must not be null when getHeight or getWidth
     * is called.
     */
    public Image image;

    /**
     * Create sized image for use by application
     * @param img  source
     */
    public  SizedImage(Image img) {
        image = img;
    }


    /** Get image height */
    public final int getHeight() {
        return image.getHeight();
    }


    /** Get image width */
    public final int getWidth() {
        return image.getWidth();
    }
}
