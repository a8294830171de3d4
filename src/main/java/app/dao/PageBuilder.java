/*
 * Turns a Car2 and a DistanceFormatter into PageContent; getPage returns a Car2.
 */
package app.dao;

import app.route.DistanceFormatter;
import car.Car2;

public interface PageBuilder {
    PageContent build(Car2 car, DistanceFormatter formatter);
    Car2 getPage();
}
