/*
 * Downloads images by URL and writes each non-empty response into the image cache, then tells
 * imageRequestInterface the URL and the saved path. urls and requests are parallel lists: an entry
 * is added at the same index in both when a download starts and removed from both when its
 * response arrives, so a URL already in flight is not requested twice.
 */
package wwk.read.it.engine;

import java.util.ArrayList;
import java.util.List;

import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.util.FileUtil;
import wwk.read.it.image.ImageLoaderHelper;

public class ImageRequestController implements HttpResponseInterface {

    public ImageRequestInterface imageRequestInterface;
    private List<String> urls;
    private List<HttpEngine> requests;


    public ImageRequestController() {
        this.urls = new ArrayList<String>();
        this.requests = new ArrayList<HttpEngine>();
    }

    public void clearAndCancel() {
        // The listener is dropped first so responses arriving after cancel notify no one.
        this.imageRequestInterface = null;

        for (HttpEngine engine : this.requests) {
            engine.clearAndCancel();
        }
    }

    public synchronized void addRequestUrl(String imageUrl) {
        if (!this.urls.contains(imageUrl)) {
            HttpEngine request = new HttpEngine(this);
            request.setUrl(imageUrl);

            this.urls.add(imageUrl);
            this.requests.add(request);
            // Started only after both lists hold the entry, so the response lookup finds it.
            request.request();
        }
    }

    @Override
    public synchronized void onHttpResponsed(HttpEngine request, HttpResponseData data) {
        int index = this.requests.indexOf(request);
        String url = this.urls.get(index);
        this.requests.remove(index);
        this.urls.remove(index);

        String filePath = null;
        // An empty response writes nothing and reports a null path.
        if (data.getBytesSize() > 0) {
            filePath = ImageLoaderHelper.getImageCachePathName(url);
            FileUtil.write(filePath, data.bytes, data.getBytesSize(), false);
        }

        if (this.imageRequestInterface != null) {
            this.imageRequestInterface.onImageRequestFinished(url, filePath);
        }
    }
}
