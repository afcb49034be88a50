package com.brarilix.app.service

import android.content.Context
import android.content.res.XmlResourceParser
import android.os.Process
import androidx.annotation.XmlRes

/**
 * Tells the media-browser clients that may see the stations (this app, the system and the
 * packages listed in the given xml resource) from all others.
 */
class PackageValidator(context: Context, @XmlRes xmlResId: Int) {
    private val packageName = context.packageName
    private val allowedPackages = HashSet<String>()

    init {
        val parser = context.resources.getXml(xmlResId)
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            if (parser.eventType == XmlResourceParser.START_TAG && parser.name == "caller") {
                allowedPackages.add(parser.getAttributeValue(null, "package"))
            }
        }
        parser.close()
    }

    fun isKnownCaller(callingPackage: String, callingUid: Int): Boolean {
        return callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID ||
                callingPackage == packageName || allowedPackages.contains(callingPackage)
    }
}
