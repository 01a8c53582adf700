/*
 * Declares static native methods, each returning a String produced by the native library; the Java
 * side holds no values of its own. The library "hello-jni" is loaded in the static block when the
 * class is initialized, which happens on the first call to any of these methods. Every getter
 * therefore depends on that load succeeding, and if it fails, class initialization throws and none
 * of them can be used.
 */
package wwk.read.it.engine;

public class HelloJni {
    /**
     * Each native method must match a function exported by the library under the JNI naming scheme
     * for this package and class, so renaming or moving the class breaks the link.
     */
    public static native String getYoumiId();
    public static native String getYoumiSecret();
    public static native String getServer();
    public static native String getResourceUrlformat();

    public static native String getOfferUrlformat();
    public static native String getArticleListUrlformat();
    public static native String getArticleListBatchUrlformat();
    public static native String getArticleUrlformat();
    public static native String getArticleInfoUrlformat();
    public static native String getHotReadArticleListUrlformat();
    public static native String getHotCommentArticleListUrlformat();

    public static native String getNetSearchArticleListUrlformat();

    public static native String getSubmitDeviceUrlformat();
    public static native String getSubmitLocationUrlformat();
    public static native String getListNewCountUrlFormat();
    public static native String getVerifyTokenUrlformat();
    public static native String getConfigDataUrlformat();

    public static native String getSubmitCommentUrlformat();
    public static native String getCommentItemListUrlformat();
    public static native String getUserCommentItemListUrlformat();
    public static native String getSubmitReadTimesUrlformat();
    public static native String getSubmitShareUrlformat();
    public static native String getSurroundingUserListUrlformat();
    public static native String getSubmitCollectUrlformat();
    public static native String getCollectItemListUrlformat();
    public static native String getExtractItemListUrlformat();
    public static native String getSubmitExtractUrlformat();
    public static native String getSubmitPayOfferUrlformat();
    public static native String getSubmitDiffOfferUrlformat();

    public static native String getSubmitRegisterUrlformat();
    public static native String getSubmitEditRegisterUrlformat();
    public static native String getSubmitLoginUrlformat();
    public static native String getSubmitBuyAdExpireUrlformat();

    public static native String getAdminPushArticleUrlformat();
    public static native String getAdminUpdateArticleCategoryUrlformat();
    public static native String getAdminDeleteArticleUrlformat();

    static {
        // System.loadLibrary maps the name to the platform's library file, libhello-jni.so on
        // Android, and throws UnsatisfiedLinkError if it cannot be found.
        System.loadLibrary("hello-jni");
    }
}
