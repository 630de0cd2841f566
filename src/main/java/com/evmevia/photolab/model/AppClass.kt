package com.evmevia.photolab.model

/**
 * One app of the cross-promotion feed.
 */
class AppClass {
    var app_id: String? = null
    var app_name: String? = null
    var app_video: String? = null
    var app_logo: String? = null
    var app_url: String? = null
    var app_desc: String? = null
}
