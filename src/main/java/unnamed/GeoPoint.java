package unnamed;

/**
 * A geographic point: longitude and latitude in degrees. The constructor takes the longitude
 * first, as TileMap.mercatorToGeo builds it.
 */
public final class GeoPoint {
    public double longitude;
    public double latitude;

    public GeoPoint(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
