/*
 * Specializes SyncBase for drivers, which are stored locally as AppUser rows and exchanged as
 * DriverData. It provides the DAO, the DriverDataList type that Gson parses the downloaded JSON
 * into, the name appended to the URL prefix, and casts between the generic LogbookEntity and the
 * driver types. Progress goes through the listener: one importing message before the download,
 * then one uploading or updating message, followed by the driver's toString, for each driver
 * pushed.
 */
package app.sync;

import android.content.Context;

import entity.LogbookEntity;
import repository.DataAccess;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.net.DTOs.DriverData;
import com.dravavik.logbook.net.DTOs.DriverDataList;
import com.dravavik.logbook.net.DTOs.DtoBase;

import java.lang.reflect.Type;

public class DriverSync extends SyncBase {

    /**
     * The localized texts overwrite the base defaults; they must be set before sync runs, because
     * beforeSync reads importingMessage first.
     */
    public DriverSync(Context context,DataAccess data,String prefix) {
        super(context,data,prefix);
        importingMessage= context.getString(R.string.importing_drivers);
        uploadingMessage=context.getString(R.string.uploading_driver);
        updatingMessage=context.getString(R.string.updading_driver);
    }

    @Override
    protected DtoBase toDto(LogbookEntity item){
        return toDriverData((AppUser)item);
    }

    @Override
    protected LogbookEntity fromDto(DtoBase dto){
        return toDriver((DriverData) dto);
    }

    @Override
    protected RuntimeExceptionDao getDao(){
        return dataHelper.getWarningRepository().getAppUserDao();
    }

    /**
     * Gson needs this concrete type to turn the JSON array into DriverData objects; SyncBase then
     * reads each entry only through DtoBase.
     */
    @Override
    public Type getListType() {
        return DriverDataList.class;
    }

    @Override
    protected String getEntityName(){
        return "Driver";
    }

    @Override
    protected void beforeSync() {
        notifyListener(importingMessage);
    }

    @Override
    protected void beforeCreate(LogbookEntity item) {
        notifyCreated((AppUser)item);
    }

    @Override
    protected void beforeUpdate(LogbookEntity item){
        notifyUpdated((AppUser)item);

    }
    
    protected AppUser toDriver(DriverData data){
        return (AppUser) DriverData.convert(data);
    }

    protected DriverData toDriverData(AppUser driver){
        return DriverData.convert(driver);
    }

    /**
     * Looks a driver up by server id; null means the downloaded driver is new on this device.
     */
    @Override
    protected AppUser findById(Long remoteId){
        return (AppUser) dataHelper.getSettingsRepository().findByRemoteId(remoteId);
    }

    protected void notifyCreated(AppUser driver) {
        notifyListener(uploadingMessage+driver.toString());
    }

    protected void notifyUpdated(AppUser driver) {
        notifyListener(updatingMessage+driver.toString());
    }

}
