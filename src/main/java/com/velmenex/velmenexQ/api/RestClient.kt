/*
 * Sends the app's server calls as POST requests through ViseHttp and hands each parsed reply to a
 * KCallback. Each public method builds a form-parameter map, or a multipart body for photo
 * uploads, and passes it with a path constant to request or requestWithBody. Those helpers make a
 * unique tag, register a KApiCallbackSubscriber under it with ApiManager, and map the raw String
 * response to the callback's classType. ApiResultCacheFunc does this mapping when a CacheMode is
 * given, ApiResultFunc otherwise. The tag is returned to the caller. The class is used through a
 * lazily built singleton; its only mutable state is the counter behind the tags.
 */
package com.velmenex.velmenexQ.api

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.api.ApiResultCacheFunc
import com.ixvoro.dating.apps.crush.api.ApiResultFunc
import com.ixvoro.dating.apps.crush.api.KApiCallbackSubscriber
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.ui.answer.TopicBean
import com.ixvoro.dating.apps.crush.ui.profile.model.UserProfileBean
import com.vise.xsnow.http.ViseHttp
import com.vise.xsnow.http.core.ApiManager
import com.vise.xsnow.http.mode.CacheMode
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Des ApiClient
 *
 */
class RestClient {

    /**
     * Path constants passed to ViseHttp.POST as the request URL suffix; each also becomes the
     * prefix of the request tag and, for cached calls, of the cache key.
     */
    companion object {

        /**
         * Sent as "app_type" by most calls; logout, both photo uploads and addTopics do not send
         * it.
         */
        private const val APP_TYPE: String = "1"

        const val URL_CAN_CHAT_WITH = "/can_chat_with"

        //fb登录
        const val URL_FB_LOGIN = "/fb_login"

        //AccountKit登录
        const val URL_ACCOUNT_KIT_REG = "/account_kit_reg"

        //更新定位
        const val URL_USER_UPDATE_LOCATION = "/user/update_location"

        const val URL_USER_UPDATE = "/user/update"

        const val URL_USER_SETTINGS = "/user/settings"

        // 用户资料
        const val URL_USER_PROFILE = "/user/profile"

        // 用户刷新
        const val URL_USER_REFRESH = "/user/refresh"

        // device_token
        const val URL_USER_DEVICE_TOKEN = "/user/device_token"

        // delete
        const val URL_USER_DELETE = "/user/delete"

        // disable
        const val URL_USER_DISABLE = "/user/disable"
        // logout
        const val URL_USER_LOGOUT = "/user/logout"

        // 匹配用户
        const val URL_MATCH_USERS = "/match_users"

        // 聊天列表
        const val URL_CHATTED_LIST = "/chatted_list"

        const val URL_MATCHED_LIST = "/matched_list"

        // 删除图片
        const val URL_REMOVE_PHOTO = "/remove_photo"


        // 设置头像
        const val URL_SET_PROFILE_PHOTO = "/set_profile_photo"

        const val URL_LIKE_USER = "/like_user"

        const val URL_DISLIKE_USER = "/dislike_user"

        //上传照片
        const val URL_UPLOAD_PHOTO = "/upload_photo"

        //上传照片
        const val URL_UPLOAD_PRIVATE_PHOTO = "/upload_private_photo"

        //举报
        const val URL_REPORT_ABUSE = "/report_abuse"


        // 添加询问列表
        const val URL_PROMPT_TOPIC_ADD = "/prompt_topic/add"
        // 获取询问列表
        const val URL_QUESTION_LIST = "/question/questions_list"

        // 添加问题
        const val URL_ADD_QUESTION = "/question/add_user_question"

        // 回答
        const val URL_ANSWER_USER_QUESTION = "/question/answer_user_question"

        const val URL_APPROVE_QUESTION_ANSWER = "/question/approve_question_answer"
        // 审核问题状态
        const val URL_CHECK_QUESTION_STATUS = "/question/check_question_status"




        //单例
        @get:JvmName("instance")
        val instance: RestClient by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            RestClient()
        }
        @JvmStatic fun getInstance() = instance
    }

    /**
     * Same as requestAndHeaders with no extra headers; a null mode means the reply is fetched
     * without the local cache.
     */
    private fun <T> request(suffixUrl: String, parames: Map<String, String>?, mode: CacheMode?, callBack: KCallback<T>): String {
        return requestAndHeaders(suffixUrl, parames, null, mode, callBack)
    }

    /**
     * The subscriber is created and added to ApiManager under the tag before the request is
     * subscribed, so it is registered by the time the reply arrives.
     */
    private fun <T> requestAndHeaders(suffixUrl: String, parames: Map<String, String>?, headers: Map<String, String>?, mode: CacheMode?, callBack: KCallback<T>): String {
        val requestTag = getRequestTag(suffixUrl)
        val postRequest = ViseHttp.POST(suffixUrl)
                .addParams(parames)
                .addHeaders(headers)
                .tag(requestTag)

        val kApiCallbackSubscriber = KApiCallbackSubscriber<T>(requestTag, callBack)
        ApiManager.get().add(requestTag, kApiCallbackSubscriber)

        // The let block runs only when mode is non-null, and the elvis branch covers null. The
        // cache key is given to both the subscriber and the request so they refer to the same
        // stored entry.
        mode?.let {
            val cacheKey = getCacheKey(suffixUrl, parames)
            kApiCallbackSubscriber.setCacheKey(cacheKey)
            postRequest.setLocalCache(true)
                    .cacheMode(it)
                    .cacheKey(cacheKey)
                    .cacheRequest(String::class.java)
                    .map(ApiResultCacheFunc<T>(callBack.classType))
                    .subscribe(kApiCallbackSubscriber)
        }?:postRequest.request(String::class.java)
                .map(ApiResultFunc<T>(callBack.classType))
                .subscribe(kApiCallbackSubscriber)

        // Callers keep this tag to tell their callbacks apart, as the comment above fbLogin says.
        return requestTag
    }

    /**
     * Used for multipart uploads: the body replaces form parameters, no headers are added and no
     * cache mode is possible, so the reply always goes through ApiResultFunc.
     */
    private fun <T> requestWithBody(suffixUrl: String, requestBody: RequestBody, callBack: KCallback<T>): String {
        val requestTag = getRequestTag(suffixUrl)
        val postRequest = ViseHttp.POST(suffixUrl)
                .setRequestBody(requestBody)
                .tag(requestTag)

        val kApiCallbackSubscriber = KApiCallbackSubscriber<T>(requestTag, callBack)
        ApiManager.get().add(requestTag, kApiCallbackSubscriber)

        postRequest.request(String::class.java)
                .map(ApiResultFunc<T>(callBack.classType))
                .subscribe(kApiCallbackSubscriber)

        return requestTag
    }

    /**
     * Map hashCode is the sum of its entry hashes, so maps with equal content give the same key
     * regardless of insertion order. For example, getQuestionList always sends {app_type=1}, so
     * its key is the same on every call. Different maps can share a hash and therefore a key. With
     * null params the key is the bare path.
     */
    private fun getCacheKey(suffixUrl: String, parames: Map<String, String>?): String {
        return if (parames != null) {
            suffixUrl + "_" + parames.hashCode()
        } else suffixUrl
    }

    /**
     * Atomic so that calls from several threads still get distinct counts; it only grows for the
     * life of the singleton.
     */
    private val requestCount = java.util.concurrent.atomic.AtomicLong()

    private fun getRequestTag(suffixUrl: String): String {
        // The tag is the path, the current epoch milliseconds and a running count, e.g. "/fb_login_"
        // followed by the time and "_1"; the count keeps two calls to one path in one millisecond apart.
        return suffixUrl + "_" + System.currentTimeMillis() + "_" + requestCount.incrementAndGet()
    }

    // tag 允许用户自己管理，避免方法回调中无法标识回调
    fun fbLogin(paramMap: MutableMap<String, String>, callBack: KCallback<JSONObject>): String {
        // The caller's map is changed in place: after this call it contains app_type, which
        // matters if the caller reuses it.
        paramMap["app_type"] = APP_TYPE
        return request(URL_FB_LOGIN, paramMap, null, callBack)
    }

    fun accountKitReg(paramMap: MutableMap<String, String>, callBack: KCallback<JSONObject>): String {
        paramMap["app_type"] = APP_TYPE
        return request(URL_ACCOUNT_KIT_REG, paramMap, null, callBack)
    }


    /**
     * Builds its own map, so unlike fbLogin nothing the caller passes in is modified.
     */
    fun getUserProfile(prof_id:String,callBack: KCallback<UserProfileBean>): String {
         val params = mutableMapOf<String, String>().apply {
                     put("prof_id",prof_id)
                     put("app_type",APP_TYPE)
                }
        return request(URL_USER_PROFILE, params, null, callBack)
    }

    fun changeSettings(paramMap: MutableMap<String, String>, callBack: KCallback<JSONObject>): String {
        paramMap["app_type"] = APP_TYPE
        return request(URL_USER_SETTINGS, paramMap, null, callBack)
    }

    fun updateLocation(paramMap: MutableMap<String, String>, callBack: KCallback<JSONObject>): String {
        paramMap["app_type"] = APP_TYPE
        return request(URL_USER_UPDATE_LOCATION, paramMap, null, callBack)
    }

    fun userUpdate(paramMap: MutableMap<String, String>, callBack: KCallback<JSONObject>): String {
        paramMap["app_type"] = APP_TYPE
        return request(URL_USER_UPDATE, paramMap, null, callBack)
    }

    fun refresh(callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("app_type", APP_TYPE)
        }
        return request(URL_USER_REFRESH, params, null, callBack)
    }

    fun deviceToken(token: String, callBack: KCallback<String>): String {
        val params = mutableMapOf<String, String>().apply {
            put("app_type", APP_TYPE)
            put("device_token", token)
        }
        return request(URL_USER_DEVICE_TOKEN, params, null, callBack)
    }

    /**
     * Sends the same three fields as disable and differs only in the path; the Int type is sent as
     * its decimal string in reason_id.
     */
    fun delete(reason: String, type: Int, callBack: KCallback<String>): String {
        val params = mutableMapOf<String, String>().apply {
            put("reason", reason)
            put("reason_id", type.toString())
            put("app_type", APP_TYPE)
        }
        return request(URL_USER_DELETE, params, null, callBack)
    }

    fun disable(reason: String, type: Int, callBack: KCallback<String>): String {
        val params = mutableMapOf<String, String>().apply {
            put("reason", reason)
            put("reason_id", type.toString())
            put("app_type", APP_TYPE)
        }
        return request(URL_USER_DISABLE, params, null, callBack)
    }



    /**
     * Every argument is forwarded unchanged as a string; only the age bounds are renamed, to
     * match_min_age and match_max_age. from and offset page the results.
     */
    fun matchUsers(min_age:String,max_age:String,match_gender:String,
                   latitude:String,longitude:String,search_distance:String,from:String,offset:String,callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("match_min_age", min_age)
            put("match_max_age", max_age)
            put("match_gender", match_gender)
            put("latitude", latitude)
            put("longitude", longitude)
            put("search_distance", search_distance)
            put("from", from)
            put("offset", offset)
            put("app_type", APP_TYPE)

        }

        return request(URL_MATCH_USERS, params, null, callBack)
    }

    /**
     * with_chat is always "0" here, whereas matchedList lets the caller choose it.
     */
    fun chattedList(from:String,offset:String,callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("from", from)
            put("offset", offset)
            put("with_chat", "0")
            put("app_type", APP_TYPE)
        }

        return request(URL_CHATTED_LIST, params, null, callBack)
    }

    fun matchedList(from:String,offset:String,chat:Boolean,callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("from", from)
            put("offset", offset)
            // The Boolean is sent as "1" for true and "0" for false.
            put("with_chat", if (chat) "1" else "0")
            put("app_type", APP_TYPE)
        }

        return request(URL_MATCHED_LIST, params, null, callBack)
    }

    fun removePhoto(photo_id:String,callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("photo_id", photo_id)
            put("app_type", APP_TYPE)
        }

        return request(URL_REMOVE_PHOTO, params, null, callBack)
    }

    fun likeUser(prof_id:String,callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("prof_id", prof_id)
            put("app_type", APP_TYPE)
        }

        return request(URL_LIKE_USER, params, null, callBack)
    }

    fun dislikeUser(prof_id:String,callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("prof_id", prof_id)
            put("app_type", APP_TYPE)
        }

        return request(URL_DISLIKE_USER, params, null, callBack)
    }

    /**
     * Sends one multipart form part named "file" that carries the file's name and contents with
     * the media type shown; the reply is parsed as a JSONObject.
     */
    fun uploadPhoto(localFile: File,callBack: KCallback<JSONObject>): String {
        val builder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)

        builder.addFormDataPart("file", localFile.name,
                RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), localFile))

        return requestWithBody(URL_UPLOAD_PHOTO, builder.build(), callBack)
    }

    /**
     * Identical to uploadPhoto except for the upload path.
     */
    fun uploadPrivatePhoto(localFile: File,callBack: KCallback<JSONObject>): String {
        val builder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)

        builder.addFormDataPart("file", localFile.name,
                RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), localFile))

        return requestWithBody(URL_UPLOAD_PRIVATE_PHOTO, builder.build(), callBack)
    }

    fun setProfilePhoto(photo_id:String,callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("photo_id", photo_id)
            put("app_type", APP_TYPE)
        }

        return request(URL_SET_PROFILE_PHOTO, params, null, callBack)
    }

    /**
     * No parameters at all are sent, not even app_type, and with no cache mode there is no cache
     * key to build.
     */
    fun logout(callBack: KCallback<JSONObject>): String {
        return request(URL_USER_LOGOUT, null, null, callBack)
    }

    fun reportAbuse(prof_id:String,reason:String,reason_id:String,callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("prof_id", prof_id)
            put("reason", reason)
            put("reason_id", reason_id)
            put("app_type", APP_TYPE)
        }
        return request(URL_REPORT_ABUSE, params, null, callBack)
    }

    fun addQuestion(question: String, callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("question", question)
            put("app_type", APP_TYPE)
        }
        return request(URL_ADD_QUESTION, params, null, callBack)
    }

    fun getQuestionList(callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("app_type", APP_TYPE)
        }
        // The only call here that passes a CacheMode, so its reply goes through ApiResultCacheFunc
        // and is stored under the key from getCacheKey.
        return request(URL_QUESTION_LIST, params, CacheMode.FIRST_CACHE, callBack)
    }

    fun answerUserQuestion(prof_id: String, question: String, answer: String, callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("prof_id", prof_id)
            put("question", question)
            put("answer", answer)
            put("app_type", APP_TYPE)
        }
        return request(URL_ANSWER_USER_QUESTION, params, null, callBack)
    }

    /**
     * status is passed through as given, with no check of its value.
     */
    fun approveQuestionAnswer(prof_id: String, status: String, callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("prof_id", prof_id)
            put("status", status)
            put("app_type", APP_TYPE)
        }
        return request(URL_APPROVE_QUESTION_ANSWER, params, null, callBack)
    }

    fun checkQuestionStatus(prof_id: String, callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("prof_id", prof_id)
            put("app_type", APP_TYPE)
        }
        return request(URL_CHECK_QUESTION_STATUS, params, null, callBack)
    }

    /**
     * The whole list is serialized by fastjson into a single JSON string under "topics"; unlike
     * the other form calls, app_type is not added.
     */
    fun addTopics(list : List<TopicBean>, callBack: KCallback<JSONObject>): String {
        val params = mutableMapOf<String, String>().apply {
            put("topics", JSON.toJSONString(list))
        }
        return request(URL_PROMPT_TOPIC_ADD, params, null, callBack)
    }


}
