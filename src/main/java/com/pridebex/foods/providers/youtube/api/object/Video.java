package com.pridebex.foods.providers.youtube.api.object;

/**
 * A video of a returned YouTube page (ReturnItem); no member is read.
 */
public class Video {
}
