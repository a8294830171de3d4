/*
 * Syncs refuel records and maps their references between local prime keys and server ids.
 * setForeignKeys resolves the DTO's CarId and JourneyId to local keys on download; the journey is
 * optional, and its key is set only when a matching local journey exists. setDtoForeignKeys turns
 * the local keys back into remote ids on upload. Its progress hooks are empty, so refuel sync
 * sends no listener messages.
 */
package app.sync;

import android.content.Context;

import entity.LogbookEntity;
import repository.DataAccess;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.Journey;
import com.dravavik.logbook.entities.Refuel;
import com.dravavik.logbook.net.DTOs.DtoBase;
import com.dravavik.logbook.net.DTOs.RefuelData;
import com.dravavik.logbook.net.DTOs.RefuelDataList;

import java.lang.reflect.Type;

public class RefuelSync extends SyncBase {

    public RefuelSync(Context context,DataAccess data,String prefix) {
        super(context,data,prefix);
    }

    @Override
    protected DtoBase toDto(LogbookEntity item){
        return toRefuelData((Refuel)item);
    }

    @Override
    protected LogbookEntity fromDto(DtoBase dto){
        return toRefuel((RefuelData) dto);
    }

    @Override
    protected RuntimeExceptionDao getDao(){
        return dataHelper.getWarningRepository().getRefuelDao();
    }

    @Override
    public Type getListType() {
        return RefuelDataList.class;
    }

    @Override
    protected String getEntityName(){
        return "Refuel";
    }

    @Override
    protected void beforeSync() {

    }
    
    @Override
    protected void beforeCreate(LogbookEntity item) {
        notifyCreated((Refuel)item);
    }   
    
    @Override
    protected void beforeUpdate(LogbookEntity item){
        notifyUpdated((Refuel)item);

    }
    
    protected Refuel toRefuel(RefuelData data){
        return RefuelData.convert(data);
    }
        
    protected RefuelData toRefuelData(Refuel Refuel){
        return RefuelData.convert(Refuel);
    }

    /**
     * Looks up by remote id through getTimeDao; null sends the downloaded refuel down SyncBase's
     * create path.
     */
    @Override
    protected Refuel findById(Long remoteId){
        return (Refuel) dataHelper.getTimeDao().findByRemoteId(remoteId);
    }

    protected void notifyCreated(Refuel Refuel) {     

    }
    
    protected void notifyUpdated(Refuel Refuel) {
       
    }

    /**
     * Runs after fromDto and before the row is saved, so the keys set by setForeignKeys are stored
     * with the new or updated row.
     */
    @Override
    protected void applyRelationsFromDto(LogbookEntity item,DtoBase dto) {
        setForeignKeys((Refuel)item,(RefuelData) dto);
    }

    @Override
    protected void applyRelationsToDto(DtoBase dto,LogbookEntity item) {
        setDtoForeignKeys((RefuelData)dto,(Refuel)item);
    }
    
    /**
     * Example: a DTO with CarId 7 and JourneyId 20 gets the prime keys of the local car with
     * remote id 7 and the local journey with remote id 20. If no journey has remote id 20, the
     * journey key is left as fromDto produced it.
     */
    protected void setForeignKeys(Refuel refuel,RefuelData data) {
        Car car = (Car) dataHelper.getSettings().findById(data.CarId);
        refuel.setCarId(car.getPrimeKey());
        Journey journey = (Journey) dataHelper.getTripDao().findByRemoteId(data.JourneyId);
        if(journey != null) {
            refuel.setJourneyId(journey.getPrimeKey());
        }
    }

    /**
     * Upload direction: the car's remote id always replaces data.CarId, while JourneyId is set
     * only when the refuel has a local journey key.
     */
    protected void setDtoForeignKeys(RefuelData data,Refuel refuel) {
        Car car = (Car) dataHelper.getSettings().loadById(refuel.getCarId());
        data.CarId = car.getRemoteId();
        if(refuel.getJourneyId() != null) {
            Journey journey = (Journey) dataHelper.getTripDao().findById(refuel.getJourneyId());
            data.JourneyId = journey.getRemoteId();
        }
    }
}
