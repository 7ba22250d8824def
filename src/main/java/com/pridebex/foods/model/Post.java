/*
 * A serializable holder for one feed post, filled and read through plain getters and setters.
 * Every string field starts empty, ratings starts as an empty list and the numbers start at zero,
 * so an unset field reads as empty rather than null. A setter can still store null. compareTo
 * orders posts by rawDate alone, oldest first, so two posts with the same rawDate compare as
 * equal.
 */
package com.pridebex.foods.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A post of the feed. rawDate is the post date in epoch milliseconds; posts order by it.
 */
public class Post implements Serializable, Comparable<Post> {

    private String id = "";
    private String profile = "";
    private String profileImageUrl = "";
    private String imageUrl = "";
    private String caption = "";
    private String firstName = "";
    private String lastName = "";
    private String userName = "";
    private String type = "";
    private String receiverToken = "";
    /**
     * Typed as Number so the list can hold whole and decimal values alike.
     */
    private ArrayList<Number> ratings = new ArrayList<>();
    /**
     * Text form of the date, kept apart from rawDate. Only rawDate affects ordering.
     */
    private String date = "";
    private long rawDate;
    private double rating;
    private int likes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getReceiverToken() {
        return receiverToken;
    }

    public void setReceiverToken(String receiverToken) {
        this.receiverToken = receiverToken;
    }

    public ArrayList<Number> getRatings() {
        return ratings;
    }

    public void setRatings(ArrayList<Number> ratings) {
        // The list is stored as given, so later changes through the caller's reference show
        // through getRatings.
        this.ratings = ratings;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getRawDate() {
        return rawDate;
    }

    public void setRawDate(long rawDate) {
        this.rawDate = rawDate;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    @Override
    public int compareTo(Post other) {
        // Long.compare never overflows the way a subtraction could. For example, posts at 1000 and
        // 3000 give -1, so the one at 1000 sorts first.
        return Long.compare(rawDate, other.rawDate);
    }
}
