/*
 * Adapts SyncBase to journeys, pairing Journey entities with JourneyData DTOs and using
 * JourneyDataList to parse the downloaded list. ExpenseSync and RefuelSync also look journeys up
 * by remote id through the same trip DAO, to map their journey references. The relation hooks are
 * overridden but empty, so journeys carry no foreign keys through sync. The constructor sets
 * localized importing, uploading and updating messages, which the listener receives before the
 * download and for each journey pushed.
 */
package app.sync;

import android.content.Context;

import entity.LogbookEntity;
import repository.DataAccess;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Journey;
import com.dravavik.logbook.net.DTOs.DtoBase;
import com.dravavik.logbook.net.DTOs.JourneyData;
import com.dravavik.logbook.net.DTOs.JourneyDataList;

import java.lang.reflect.Type;

public class JourneySync extends SyncBase {

    /**
     * These strings replace the base defaults; notifyCreated and notifyUpdated put them in front
     * of the journey's toString.
     */
    public JourneySync(Context context,DataAccess data,String prefix) {
        super(context,data,prefix);
        importingMessage= context.getString(R.string.importing_journeyss);
        uploadingMessage=context.getString(R.string.uploading_journey);
        updatingMessage=context.getString(R.string.updading_journey);
    }

    @Override
    protected DtoBase toDto(LogbookEntity item){
        return toJourneyData((Journey)item);
    }

    @Override
    protected LogbookEntity fromDto(DtoBase dto){
        return toJourney((JourneyData) dto);
    }

    @Override
    protected RuntimeExceptionDao getDao(){
        return dataHelper.getWarningRepository().getJourneyDao();
    }

    @Override
    public Type getListType() {
        return JourneyDataList.class;
    }

    /**
     * Appended to urlPrefix for every request, and lowercased to name the journey image container.
     */
    @Override
    protected String getEntityName(){
        return "Journey";
    }

    @Override
    protected void beforeSync() {
        notifyListener(importingMessage);
    }

    @Override
    protected void beforeCreate(LogbookEntity item) {
        notifyCreated((Journey)item);
    }

    @Override
    protected void beforeUpdate(LogbookEntity item){
        notifyUpdated((Journey)item);

    }
    
    protected Journey toJourney(JourneyData data){
        return JourneyData.convert(data);
    }

    protected JourneyData toJourneyData(Journey journey){
        return JourneyData.convert(journey);
    }

    /**
     * A null return sends the downloaded journey down SyncBase's create path; otherwise the local
     * row is replaced only when the server version is newer.
     */
    @Override
    protected Journey findById(Long remoteId){
        return (Journey) dataHelper.getTripDao().findByRemoteId(remoteId);
    }

    protected void notifyCreated(Journey journey) {
        notifyListener(uploadingMessage+journey.toString());
    }

    protected void notifyUpdated(Journey journey) {
        notifyListener(updatingMessage+journey.toString());
    }

    /**
     * Both relation hooks delegate to empty methods, so they behave like the base class's no-op
     * defaults.
     */
    @Override
    protected void applyRelationsFromDto(LogbookEntity item,DtoBase dto) {
        setForeignKeys((Journey)item,(JourneyData) dto);
    }

    @Override
    protected void applyRelationsToDto(DtoBase dto,LogbookEntity item) {
        setDtoForeignKeys((JourneyData)dto,(Journey)item);
    }

    /**
     * Empty: no local keys are derived from the DTO, so a downloaded journey keeps whatever
     * fromDto produced.
     */
    protected void setForeignKeys(Journey journey,JourneyData data) {

    }

    protected void setDtoForeignKeys(JourneyData data,Journey journey) {

    }
}
