package com.kakao.message.template;

/** Stand-in for the Kakao Link SDK (not served): a button of a feed. */
public class ButtonObject extends TemplateObject<ButtonObject> {

    public ButtonObject(String title, LinkObject link) {
        put("title", title).put("link", link.params);
    }
}
