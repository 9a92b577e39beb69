package com.kakao.message.template;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Kakao Link SDK (not served): a feed message of content, social counts and buttons. */
public class FeedTemplate extends TemplateObject<FeedTemplate> {
    private final List<Object> buttons = new ArrayList<>();

    public static FeedTemplate newBuilder(ContentObject content) {
        FeedTemplate template = new FeedTemplate().put("object_type", "feed").put("content", content.params);
        return template.put("buttons", template.buttons);
    }

    public FeedTemplate setSocial(SocialObject social) {
        return put("social", social.params);
    }

    public FeedTemplate addButton(ButtonObject button) {
        buttons.add(button.params);
        return this;
    }
}
