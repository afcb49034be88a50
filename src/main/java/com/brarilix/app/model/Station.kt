/*
 * Holds a station's fields as mutable properties with empty or false defaults. writeToParcel
 * flattens them and the secondary constructor reads them back, both in the same field order, with
 * booleans stored as the ints 1 or 0. CREATOR is what Android looks up to rebuild one.
 */
package com.brarilix.app.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One radio station, as StationHelper lists it. Parcelable, so it travels in intents and bundles.
 */
class Station() : Parcelable {
    var index: Int = 0
    var title: String = ""
    var description: String = ""
    var username: String = ""
    var port: String = ""
    var stream: String = ""
    var current: Boolean = false
    var playing: Boolean = false
    var searchString: String = ""
    var shortCode: String = ""

    /**
     * Reads must follow writeToParcel's order exactly; a new field has to go in at the same place
     * on both sides.
     */
    constructor(parcel: Parcel) : this() {
        index = parcel.readInt()
        // A null string from the parcel becomes empty, keeping every property non-null.
        title = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        username = parcel.readString() ?: ""
        port = parcel.readString() ?: ""
        stream = parcel.readString() ?: ""
        current = parcel.readInt() != 0
        playing = parcel.readInt() != 0
        searchString = parcel.readString() ?: ""
        shortCode = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(index)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(username)
        parcel.writeString(port)
        parcel.writeString(stream)
        parcel.writeInt(if (current) 1 else 0)
        parcel.writeInt(if (playing) 1 else 0)
        parcel.writeString(searchString)
        parcel.writeString(shortCode)
    }

    /**
     * No file descriptors among the fields, so no special contents flag.
     */
    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<Station> {
        override fun createFromParcel(parcel: Parcel): Station = Station(parcel)

        override fun newArray(size: Int): Array<Station?> = arrayOfNulls(size)
    }
}
