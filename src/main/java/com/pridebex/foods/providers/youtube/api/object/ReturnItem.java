/*
 * Holds one page of Video results together with its page token; the getters hand back the stored
 * references unchanged.
 */
package com.pridebex.foods.providers.youtube.api.object;

import java.util.ArrayList;

public class ReturnItem {

    private ArrayList<Video> list;
    private String pageToken;

    public ReturnItem(ArrayList<Video> list, String pageToken) {
        this.list = list;
        this.pageToken = pageToken;
    }

    public String getPageToken() {
        return this.pageToken;
    }

    public ArrayList<Video> getList() {
        return this.list;
    }

}
