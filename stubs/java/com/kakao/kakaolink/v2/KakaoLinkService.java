package com.kakao.kakaolink.v2;

import android.content.Context;
import android.content.Intent;

import com.kakao.message.template.TemplateObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the Kakao Link SDK (not served): hands the template's JSON message, with the server
 * callback arguments, to KakaoTalk with an Intent; fails when no app takes it.
 */
public class KakaoLinkService {
    private static final String KAKAO_TALK_PACKAGE = "com.kakao.talk";
    private static final KakaoLinkService instance = new KakaoLinkService();

    public static KakaoLinkService getInstance() {
        return instance;
    }

    public void sendDefault(Context context, TemplateObject<?> template, Map<String, String> serverCallbackArgs,
                            ResponseCallback<KakaoLinkResponse> callback) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(KAKAO_TALK_PACKAGE)
                .setType("application/json")
                .putExtra(Intent.EXTRA_TEXT, template.toJson().toString())
                .putExtra("server_callback_args", new JSONObject(serverCallbackArgs).toString());
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            callback.onFailure(new ErrorResult("KakaoTalk is not installed"));
        } else {
            context.startActivity(intent);
            callback.onSuccess(new KakaoLinkResponse());
        }
    }
}
