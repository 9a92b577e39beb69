package com.kakao.message.template;

/** Stand-in for the Kakao Link SDK (not served): where a click on the message goes. */
public class LinkObject extends TemplateObject<LinkObject> {

    public static LinkObject newBuilder() {
        return new LinkObject();
    }

    public LinkObject setWebUrl(String webUrl) {
        return put("web_url", webUrl);
    }

    public LinkObject setMobileWebUrl(String mobileWebUrl) {
        return put("mobile_web_url", mobileWebUrl);
    }
}
