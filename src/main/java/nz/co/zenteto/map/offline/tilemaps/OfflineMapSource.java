/*
 * Groups one country's downloadable tile regions, built from a single catalogue JSON object. The
 * constructor reads the country name and id, then turns each entry of regions into a TilePackage
 * stamped with the country and the two zoom values. It asks OfflineMapDAO for any stored save
 * time, so each package can later report whether an update exists.
 */
package nz.co.zenteto.map.offline.tilemaps;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.GeoZoneApplication;
import nz.co.zenteto.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMapSource {

    private String country;
    private int countryId;

    private List<TilePackage> resource = new ArrayList<>();

    public OfflineMapSource() {

    }

    public OfflineMapSource(JSONObject source, int recommendedMaxZoom, int fullCoverageZoom) throws JSONException {
        this.country = JSONHelper.getStringSafe(source, "name");
        this.countryId = JSONHelper.getIntSafe(source, "id");

        // Without a regions key the resource list stays empty rather than null.
        if (source.has("regions")) {
            JSONArray resources = JSONHelper.getArraySafe(source, "regions");
            for (int i = 0; i < resources.length(); i++) {
                TilePackage tilePackage = new TilePackage(resources.getJSONObject(i));
                tilePackage.setCountryName(this.country);
                tilePackage.setCountryId(this.countryId);
                tilePackage.setRecommendedMaxZoom(recommendedMaxZoom);
                tilePackage.setFullCoverageZoom(fullCoverageZoom);

                // Runs one database query per region on the calling thread, using the application
                // context because none is passed in.
                TilePackage result = new OfflineMapDAO(GeoZoneApplication.getAppContext()).getTileSource(tilePackage);

                this.resource.add(result);
            }
        }
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public List<TilePackage> getResource() {
        return resource;
    }

    public void setResource(List<TilePackage> resource) {
        this.resource = resource;
    }
}
