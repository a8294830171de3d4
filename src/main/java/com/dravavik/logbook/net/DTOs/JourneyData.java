/*
 * Maps journeys between the Journey entity and a DTO whose start and end times are strings made
 * and parsed by TripData's helpers. Outbound conversion sets Id from the remote id, and inbound
 * conversion ignores Id. convert2 turns a whole list into entities in the same order.
 */
package com.dravavik.logbook.net.DTOs;

import com.dravavik.logbook.entities.Journey;

import java.util.ArrayList;
import java.util.List;

public class JourneyData extends DtoBase {
    public String Title;
    public String Description;
    public String StartTime;
    public String EndTime;



    public static JourneyData convert(Journey journey) {
        JourneyData journeyData = new JourneyData();
        journeyData.Id = journey.getRemoteId();
        journeyData.Title = journey.getTitle();
        journeyData.Description = journey.getDescription();
        journeyData.StartTime = TripData.convertToMyTimeFormat(journey.getStart());
        journeyData.EndTime = TripData.convertToMyTimeFormat(journey.getEnd());

        // The deletion flag and version are read from the entity's fields directly, and inbound
        // conversion writes them back the same way.
        journeyData.IsDeleted = journey._isDeleted;
        journeyData.Version = journey._version;

        return journeyData;
    }

    public static Journey convert(JourneyData journeyData) {
        Journey journey = new Journey();

        journey.setTitle(journeyData.Title);
        journey.setDescription(journeyData.Description);
        journey.setStart(TripData.convertStringToLocalDateTime(journeyData.StartTime));
        journey.setEnd(TripData.convertStringToLocalDateTime(journeyData.EndTime));

        journey._isDeleted = journeyData.IsDeleted;
        journey._version = journeyData.Version;

        return journey;
    }

    public static List<Journey> convert2(JourneyDataList journeyDataList) {
        List<Journey> list = new ArrayList<>();

        // A null list throws NullPointerException here; an empty one returns an empty list.
        for (JourneyData journeyData : journeyDataList) {
            list.add(convert(journeyData));
        }

        return list;
    }
}
