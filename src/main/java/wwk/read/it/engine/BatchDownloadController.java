/*
 * Downloads articles for a chosen set of categories in one batch request and stores them in the
 * local database. requestUpdateArticles builds a request string from each category's top and
 * bottom article ids and keeps the returned HttpEngine, which isBusy reports as an outstanding
 * request. onHttpResponsed clears it and writes the returned articles. For each category it also
 * resets the new-article count and records the update time, then reports the outcome to
 * batchDownloadInterface. clearAndCancel abandons a pending request.
 */
package wwk.read.it.engine;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONArray;
import wwk.common.json.JSONObject;
import wwk.common.util.DateTimeUtil;
import wwk.common.util.FileUtil;
import wwk.common.util.JsonUtil;
import wwk.read.it.data.Article;
import wwk.read.it.data.Constant;

public class BatchDownloadController implements HttpResponseInterface {

    private TheApplication theApp;
    private HttpEngine httpEngine;
    private List<Integer> selectedCategoryCodeArray;

    /**
     * Optional listener, called at the end of every response, successful or not, whenever it is
     * set.
     */
    public BatchDownloadInterface batchDownloadInterface;


    public BatchDownloadController(TheApplication theApp) {
        this.theApp = theApp;
    }

    /**
     * True from requestUpdateArticles until the response arrives or clearAndCancel runs.
     */
    public boolean isBusy() {
        return httpEngine != null;
    }

    public void clearAndCancel() {
        if (httpEngine != null) {
            httpEngine.clearAndCancel();
            httpEngine = null;
        }
    }

    public void requestUpdateArticles(List<Integer> categoryCodeArray) {
        this.selectedCategoryCodeArray = categoryCodeArray;

        Map<String, String> topBottomDic = Article.queryCategoryCodeTopBottomArticleIdDic(
                this.selectedCategoryCodeArray,
                this.theApp.sqliteUtil);
        // Each map entry becomes "key,value;", so an entry 5 -> "A" adds "5,A;", with entries in
        // the map's own key order.
        String categoryCodeTopBottom = "";
        for (String key: topBottomDic.keySet()) {
            categoryCodeTopBottom += String.format("%s,%s;", key, topBottomDic.get(key));
        }
        httpEngine = RequestManager.requestArticleListBatch(
                this.theApp,
                this.theApp.appData, categoryCodeTopBottom, this);
    }

    @Override
    public void onHttpResponsed(HttpEngine request, HttpResponseData data) {
        // Cleared first so isBusy turns false again even when the response cannot be used.
        httpEngine = null;
        boolean success = false;

        String resultString = data.getString();
        // A null body skips all storing and reports false, while a true success flag with no
        // dataArray still reports true.
        if (resultString != null) {
            JSONObject jsonObject = JsonUtil.createJsonObject(resultString);
            success = JsonUtil.getBoolean(jsonObject, "success", false);
            if (success) {
                JSONObject dataArray = JsonUtil.getJsonObject(jsonObject, "dataArray");
                if (dataArray != null) {
                    // Each key is a category code as text; its value is an array whose element 0
                    // is the top list and whose optional element 1 is the bottom list.
                    Iterator<String> iterator = dataArray.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        JSONArray topBottomHTItems = JsonUtil.getJsonArray(dataArray, key);

                        JSONArray topList = JsonUtil.getJsonArray(topBottomHTItems, 0);
                        if (topList != null) {
                            // The top list is written from its last item back to its first, while
                            // the bottom list below is written first to last.
                            for (int index = topList.length() - 1; index >= 0; --index) {
                                JSONObject item = JsonUtil.getJsonObject(topList, index);
                                new Article(item).insertOrUpdate(this.theApp.sqliteUtil);
                            }
                        }

                        if (topBottomHTItems.length() > 1) {
                            JSONArray bottomList = JsonUtil.getJsonArray(topBottomHTItems, 1);
                            if (bottomList != null) {
                                for (int index = 0; index < bottomList.length(); ++index) {
                                    JSONObject item = JsonUtil.getJsonObject(bottomList, index);
                                    new Article(item).insertOrUpdate(this.theApp.sqliteUtil);
                                }
                            }
                        }

                        // Integer.valueOf throws NumberFormatException if a key is not a decimal
                        // integer.
                        Integer categoryCode = Integer.valueOf(key);
                        this.theApp.categoryNewCountMap.delete(categoryCode);

                        // The preference name combines Constant.KLastUpdateKeyFormat with the
                        // category code, so each category keeps its own last-update time in
                        // DateFormatMMddHHmm form.
                        String updateTimeSettingName = String.format(Constant.KLastUpdateKeyFormat, categoryCode);
                        String nowString = DateTimeUtil.getNow(DateTimeUtil.DateFormatMMddHHmm);

                        FileUtil.savePreference(theApp, updateTimeSettingName, nowString);
                    }
                }
            }
        }

        if (this.batchDownloadInterface != null) {
            this.batchDownloadInterface.onBatchDownloadFinished(success);
        }
    }
}
