/*
 * Builds the fixed list of five radio stations in display order, each a fresh Station filled in
 * field by field. Every stream URL is composed from StreamsDomain at call time, so changing that
 * property affects lists built afterward but not ones already returned. All stations start out
 * neither current nor playing.
 */
package com.brarilix.app.util

import android.content.Context
import com.brarilix.app.model.Station

object StationHelper {
    /**
     * Not const, so a run can point the stations at another server, such as this machine's.
     */
    var StreamsDomain = "https://streams.station.example"

    /**
     * Each call returns a new list of new Station objects, so mutating one result does not affect
     * another call's result.
     */
    fun getStations(context: Context): ArrayList<Station> {
        val stations = ArrayList<Station>()


        var station: Station = Station()
        // index matches the station's position in the returned list, running 0 to 4 in the order
        // stations are added.
        station.index = 0
        station.title = "Instrumental"
        station.description = "Instrumental-only Hymns of the Faith"
        station.username = "instrumental"
        station.port = "7800"
        station.stream = "${StreamsDomain}:${station.port}/3"
        station.current = false
        station.playing = false
        // searchString holds space-separated lowercase keywords, some beyond the title, such as
        // children for Kids.
        station.searchString = "instrumental"
        station.shortCode = "abiding_radio_-_instrumental"
        stations.add(station)

        station = Station()
        station.index = 1
        station.title = "Sacred"
        station.description = "Traditional Christian Vocals"
        station.username = "sacred"
        station.port = "7820"
        station.stream = "${StreamsDomain}:${station.port}/3"
        station.current = false
        station.playing = false
        station.searchString = "sacred"
        station.shortCode = "abiding_radio_-_sacred"
        stations.add(station)

        station = Station()
        station.index = 2
        station.title = "Kids"
        station.description = "Bible Songs for Children"
        station.username = "kids"
        // Ports do not follow index order: Kids uses 7810 even though it comes third.
        station.port = "7810"
        station.stream = "${StreamsDomain}:${station.port}/3"
        station.current = false
        station.playing = false
        station.searchString = "kids children"
        station.shortCode = "abiding_radio_-_kids"
        stations.add(station)

        station = Station()
        station.index = 3
        station.title = "Bluegrass Hymns"
        station.description = "Bluegrass Style Hymns"
        station.username = "bluegrass"
        station.port = "7840"
        station.stream = "${StreamsDomain}:${station.port}/3"
        station.current = false
        station.playing = false
        station.searchString = "bluegrass hymns"
        station.shortCode = "abiding_radio_-_bluegrass_hymns"
        stations.add(station)

        station = Station()
        station.index = 4
        station.title = "Seasonal"
        station.description = "Christmas, Easter, or Patriotic music"
        station.username = "seasonal"
        station.port = "7830"
        station.stream = "${StreamsDomain}:${station.port}/3"
        station.current = false
        station.playing = false
        station.searchString = "seasonal christmas easter"
        station.shortCode = "abiding_radio_-_seasonal"
        stations.add(station)

        return stations
    }

}
