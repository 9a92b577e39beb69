package com.kakao.message.template;

/** Stand-in for the Kakao Link SDK (not served): the title, image, link and description of a feed. */
public class ContentObject extends TemplateObject<ContentObject> {

    public static ContentObject newBuilder(String title, String imageUrl, LinkObject link) {
        return new ContentObject().put("title", title).put("image_url", imageUrl).put("link", link.params);
    }

    public ContentObject setDescrption(String description) {
        return put("description", description);
    }
}
