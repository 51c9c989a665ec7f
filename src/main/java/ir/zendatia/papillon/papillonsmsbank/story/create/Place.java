/*
 * Plain holder for one suggested place, with the defaults GetSuggestedPlaces fills in for missing
 * fields.
 */
package ir.zendatia.papillon.papillonsmsbank.story.create;

class Place {
    String title, address, uuid, pic;
    double lat, lon;
    int source;

    Place(String title, String address, double lat, double lon, String uuid, int source, String pic) {
        this.title = title;
        this.address = address;
        this.lat = lat;
        this.lon = lon;
        this.source = source;
        this.uuid = uuid;
        this.pic = pic;
    }
}
