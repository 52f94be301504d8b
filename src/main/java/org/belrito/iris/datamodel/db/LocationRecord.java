/*
 * A Location extended with a label field of its own.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.attachment.Location;

public class LocationRecord  extends Location{

    public  LocationRecord(){
    }

    public  LocationRecord(Location location){
        // The label is not taken from the Location and stays null.
        super(location);
    }

    public LocationRecord(String label,
                          String category,
                          String latitude,
                          String longitude,
                          String translation) {
        // The label is set here only; the other four values go to the Location constructor in this
        // order.
        super(category, latitude, longitude, translation);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    private String label;

}
