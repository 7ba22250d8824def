package com.pridebex.foods.swim

import com.pridebex.foods.model.Post

/**
 * One cell of the explore grid: a photo post (type "post") or an explore entry ("video", "link").
 */
class Swim {
    var id: String = ""
    var imageurl: String = ""
    var link: String = ""
    var type: String = ""
    var post: Post? = null
}
