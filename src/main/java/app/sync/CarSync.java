/*
 * Adapts the generic sync in SyncBase to car records: it supplies the ORMLite DAO, the CarDataList
 * type that Gson parses the server list into, the name appended to the URL prefix, and conversions
 * between Car and CarData. During a sync, SyncBase calls beforeSync once before the download, then
 * beforeCreate or beforeUpdate for each car it pushes. These hooks send progress messages, built
 * from localized strings, through the shared listener.
 */
package app.sync;

import android.content.Context;

import entity.LogbookEntity;
import repository.DataAccess;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.net.DTOs.CarData;
import com.dravavik.logbook.net.DTOs.CarDataList;
import com.dravavik.logbook.net.DTOs.DtoBase;

import java.lang.reflect.Type;

public class CarSync extends SyncBase {

    /**
     * The three messages replace SyncBase's English defaults, so they must be set here, before any
     * sync call reads them.
     */
    public CarSync(Context context,DataAccess data,String prefix) {
        super(context,data,prefix);
        importingMessage= context.getString(R.string.importing_cars);
        uploadingMessage=context.getString(R.string.uploading_cars);
        updatingMessage=context.getString(R.string.updating_cars);
    }

    /**
     * The cast is unchecked, so the item must be a Car; SyncBase only passes rows read through
     * getDao.
     */
    @Override
    protected DtoBase toDto(LogbookEntity item){
        return toCarData((Car)item);
    }

    @Override
    protected LogbookEntity fromDto(DtoBase dto){
        return toCar((CarData) dto);
    }

    @Override
    protected RuntimeExceptionDao getDao(){
        return dataHelper.getWarningRepository().getCarDao();
    }

    @Override
    public Type getListType() {
        return CarDataList.class;
    }

    /**
     * Used as the last segment of the GET, POST and PUT URLs and, lowercased, as the blob
     * container name for car images.
     */
    @Override
    protected String getEntityName(){
        return "Car";
    }

    @Override
    protected void beforeSync() {
        notifyListener(importingMessage);
    }

    @Override
    protected void beforeCreate(LogbookEntity item) {
        notifyCreated((Car)item);
    }   
    
    @Override
    protected void beforeUpdate(LogbookEntity item){
        notifyUpdated((Car)item);

    }
    
    protected Car toCar(CarData data){
        return (Car) CarData.convert(data);
    }
        
    protected CarData toCarData(Car car){
        return CarData.convert(car);
    }

    /**
     * Returns null when no local car matches the remote id, which makes SyncBase create a new row
     * instead of updating one.
     */
    @Override
    protected Car findById(Long remoteId){
        return (Car) dataHelper.getSettings().findById(remoteId);
    }

    /**
     * The message is the localized prefix followed directly by car.toString(), with no separator
     * added.
     */
    protected void notifyCreated(Car car) {
        notifyListener(uploadingMessage+car.toString());
    }
    
    protected void notifyUpdated(Car car) {
        notifyListener(updatingMessage+car.toString());
    }
}
