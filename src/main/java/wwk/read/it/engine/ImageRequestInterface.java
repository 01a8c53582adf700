/*
 * Callback receiving an image URL and its cached file path, which is null when nothing was saved.
 */
package wwk.read.it.engine;

public interface ImageRequestInterface {
    void onImageRequestFinished(String imageUrl, String fileName);
}
