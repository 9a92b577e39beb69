package com.kakao.kakaolink.v2;

/** Stand-in for the Kakao Link SDK (not served): the answer to a message that KakaoTalk took. */
public class KakaoLinkResponse {
}
