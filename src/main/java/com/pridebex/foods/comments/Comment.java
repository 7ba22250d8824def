package com.pridebex.foods.comments;

/**
 * A comment on a post.
 */
public class Comment {
    public String profileImageUrl;
    public String username;
    public String text;
    public String profileId;
    public String receiverToken;
}
