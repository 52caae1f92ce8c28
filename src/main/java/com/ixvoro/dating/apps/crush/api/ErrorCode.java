/*
 * Holds the integer codes a response body can carry in its error_code field and maps them to
 * localized messages. ApiResultFunc.parseApiResult calls parseErrorCodeToString when the body has
 * that key, and KApiCallbackSubscriber calls it again to build the text it hands to onFail. Two
 * codes are set locally rather than read from the body: 0 for success and -1 for any parse
 * failure.
 */
package com.ixvoro.dating.apps.crush.api;

import com.ixvoro.dating.apps.crush.R;
import com.quavimex.common.ui.BaseApp;

public class ErrorCode {

    /**
     * onNext only calls onSuccess for this value, and parseApiResult assigns it whenever the body
     * has no error_code key.
     */
    public final static int ErrorCode_0 = 0;// 0,"成功"
    public final static int ErrorCode_100 = 100;
    public final static int ErrorCode_101 = 101;// 101,"邮箱格式错误"
    public final static int ErrorCode_102 = 102;// 102,"用户名不符合规则"
    public final static int ErrorCode_103 = 103;// 103,"性别错误"
    public final static int ErrorCode_104 = 104;// 104,"出生日期错误"
    public final static int ErrorCode_105 = 105;// 105,"邮箱已经存在"
    public final static int ErrorCode_106 = 106;// 106,"邮箱不存在"
    public final static int ErrorCode_107 = 107;// 107,"邮箱和密码不匹配"
    public final static int ErrorCode_108 = 108;// 108,"密码不符合要求"
    public final static int ErrorCode_109 = 109;// 109,"账户被禁用"
    /**
     * Has no comment above, but it still has a message: it maps to the same-username string.
     */
    public final static int ErrorCode_110 = 110;
    public final static int ErrorCode_111 = 111;
    public final static int ErrorCode_112 = 112;// 112,"支付失败，请重试",
    public final static int ErrorCode_115 = 115;// 115,"公开图片超过允许的数量",
    public final static int ErrorCode_116 = 116;// 116,"私有图片超过允许的数量",
    /**
     * Shares the payment_system_error text with 111 through a case fall-through.
     */
    public final static int ErrorCode_118 = 118;
    public final static int ErrorCode_119 = 119;// 119,"手机号不合法",
    /**
     * Has no case in parseErrorCodeToString, so it renders as "unknown error 120".
     */
    public final static int ErrorCode_120 = 120;
    public final static int ErrorCode_121 = 121;// 121,"您的对象已拉黑或对其拉黑"
    public final static int ErrorCode_122 = 122;// 122,"您的对象已被停用，您不能对其进行打招呼、送金币或送礼物等操作！"
    /**
     * KApiCallbackSubscriber treats this code as an expired login, and its message here reuses the
     * network_error text.
     */
    public final static int ErrorCode_99 = 99;// "用户未登录"

    public final static int ErrorCode_201 = 201;
    /**
     * parseApiResult sets this as the default and on any parse or binding failure, and it has no
     * case below, so its text is "unknown error -1".
     */
    public final static int ErrorCode__1 = -1;

    /**
     * 将ErrorCode转换为相应的文字描述
     */
    public static final String parseErrorCodeToString(int error_code) {
        // 0 serves as the "no message" marker, because Android never assigns 0 as a resource id.
        int result = 0;
        switch (error_code) {
            case ErrorCode_100:
                result = R.string.network_error;
                break;
            case ErrorCode_101:
                result = R.string.email_is_invaild;
                break;
            case ErrorCode_102:
                result = R.string.username_is_invaild;
                break;
            case ErrorCode_103:
                result = R.string.gender_is_invaild;
                break;
            case ErrorCode_104:
                result = R.string.birthday_is_invaild;
                break;
            case ErrorCode_105:
                result = R.string.exsits_same_email;
                break;
            case ErrorCode_106:
                result = R.string.email_not_exsits;
                break;
            case ErrorCode_107:
                result = R.string.email_and_password_not_match;
                break;
            case ErrorCode_108:
                result = R.string.password_is_invaild;
                break;
            case ErrorCode_109:
                result = R.string.account_is_deactive;
                break;
            case ErrorCode_110:
                result = R.string.exsits_same_username;
                break;
            // Both payment codes fall through to one message.
            case ErrorCode_118:
            case ErrorCode_111:
                result = R.string.payment_system_error;
                break;
            case ErrorCode_112:
                result = R.string.payment_is_invaild;
                break;
            case ErrorCode_115:
                result = R.string.public_photos_exceed_the_number;
                break;
            case ErrorCode_116:
                result = R.string.private_photos_exceed_the_number;
                break;
            case ErrorCode_119:
                result = R.string.phone_number_invaild;
                break;
            case ErrorCode_121:
                result = R.string.blocked_by_other;
                break;
            case ErrorCode_122:
                result = R.string.blocked_by_system;
                break;
            case ErrorCode_99:
                result = R.string.network_error;
                break;
            default:
                result = 0;
                break;
        }

        // Example: code 120 matches no case, so result stays 0 and the text is "unknown error
        // 120". Code 107 is looked up through the application instance, so BaseApp must be
        // initialised before any known code is converted.
        return result == 0 ? "unknown error " + error_code : BaseApp.getInstance().getString(result);
    }
}
