/* Natives of wwk.read.it.engine.HelloJni: the server address and the URL formats of the protocol. */
#include <jni.h>

/* host:port from the system property readit.server, else 127.0.0.1:8080 */
JNIEXPORT jstring JNICALL Java_wwk_read_it_engine_HelloJni_getServer(JNIEnv *env, jclass cls)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
		"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
		(*env)->NewStringUTF(env, "readit.server"), (*env)->NewStringUTF(env, "127.0.0.1:8080"));
}

/* The first %s is the server. */
#define FORMAT(name, path) \
	JNIEXPORT jstring JNICALL Java_wwk_read_it_engine_HelloJni_##name(JNIEnv *env, jclass cls) \
	{ \
		return (*env)->NewStringUTF(env, "http://%s" path); \
	}

FORMAT(getArticleListUrlformat, "/articleList?%s")
FORMAT(getArticleListBatchUrlformat, "/articleListBatch?%s")
FORMAT(getListNewCountUrlFormat, "/listNewCount?categoryCodeTopLastItemIds=%s")
FORMAT(getHotReadArticleListUrlformat, "/hotRead?%s")
FORMAT(getHotCommentArticleListUrlformat, "/hotComment?%s")
FORMAT(getNetSearchArticleListUrlformat, "/search?%s")
FORMAT(getCollectItemListUrlformat, "/collectList?%s")
FORMAT(getExtractItemListUrlformat, "/extractList?%s")
FORMAT(getArticleUrlformat, "/article?%s")
FORMAT(getArticleInfoUrlformat, "/articleInfo?%s")
FORMAT(getCommentItemListUrlformat, "/commentList?%s")
FORMAT(getUserCommentItemListUrlformat, "/userCommentList?userId=%s")
FORMAT(getConfigDataUrlformat, "/configData?%s")
FORMAT(getResourceUrlformat, "/resource?name=%s")
FORMAT(getVerifyTokenUrlformat, "/verifyToken")
FORMAT(getSurroundingUserListUrlformat, "/surroundingUsers")
FORMAT(getAdminDeleteArticleUrlformat, "/admin/deleteArticle?url=%s")
FORMAT(getSubmitReadTimesUrlformat, "/submitReadTimes")
FORMAT(getSubmitDiffOfferUrlformat, "/submitDiffOffer")
FORMAT(getOfferUrlformat, "/offer")
FORMAT(getSubmitPayOfferUrlformat, "/submitPayOffer")
FORMAT(getSubmitBuyAdExpireUrlformat, "/buyAdExpire")
FORMAT(getSubmitLocationUrlformat, "/submitLocation")
FORMAT(getSubmitLoginUrlformat, "/login")
FORMAT(getSubmitRegisterUrlformat, "/register")
FORMAT(getSubmitEditRegisterUrlformat, "/editRegister")
FORMAT(getSubmitCollectUrlformat, "/submitCollect")
FORMAT(getSubmitShareUrlformat, "/submitShare")
FORMAT(getSubmitCommentUrlformat, "/submitComment")
FORMAT(getSubmitDeviceUrlformat, "/submitDevice")
FORMAT(getAdminUpdateArticleCategoryUrlformat, "/admin/updateCategory")
FORMAT(getAdminPushArticleUrlformat, "/admin/pushArticle")
FORMAT(getSubmitExtractUrlformat, "/submitExtract")
