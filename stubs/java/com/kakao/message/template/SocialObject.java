package com.kakao.message.template;

/** Stand-in for the Kakao Link SDK (not served): the social counts shown under a feed. */
public class SocialObject extends TemplateObject<SocialObject> {

    public static SocialObject newBuilder() {
        return new SocialObject();
    }

    public SocialObject setLikeCount(int likeCount) {
        return put("like_count", likeCount);
    }

    public SocialObject setCommentCount(int commentCount) {
        return put("comment_count", commentCount);
    }

    public SocialObject setSharedCount(int sharedCount) {
        return put("shared_count", sharedCount);
    }

    public SocialObject setViewCount(int viewCount) {
        return put("view_count", viewCount);
    }
}
