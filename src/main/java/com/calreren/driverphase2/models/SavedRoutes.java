/*
 * Maps a trip id to a stored route number in a HashMap. Every method guards against routes being
 * null, since the field is public.
 */
package com.calreren.driverphase2.models;

import java.util.HashMap;

public class SavedRoutes {
    public HashMap<Long, Integer> routes;

    public SavedRoutes(){
        this.routes = new HashMap<>();
    }

    /**
     * Returns 0 for an unknown trip, so a stored 0 looks the same as a missing entry.
     */
    public int getRoute(long tripId){
        if(this.routes != null && this.routes.containsKey(tripId)){
            return this.routes.get(tripId);
        }

        return 0;
    }

    public void addRoute(long tripId, int route){
        if(this.routes != null)
            this.routes.put(tripId, route);
    }

    public void removeRoute(long tripId){
        if(this.routes != null && this.routes.containsKey(tripId)){
            this.routes.remove(tripId);
        }
    }
}
