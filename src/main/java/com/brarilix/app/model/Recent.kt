package com.brarilix.app.model

/**
 * One track of a station's recent-tracks feed; image is the address of its art.
 */
class Recent(
    var title: String? = null,
    var artist: String? = null,
    var album: String? = null,
    var image: String? = null
)
