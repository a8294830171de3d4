/*
 * Binds SyncBase's download-then-upload cycle to cost categories, which are Category rows locally
 * and CostCategoryData on the wire. It supplies the DAO, the list type for Gson, the URL entity
 * name and the conversions. Unlike the car and driver syncs, it sets no messages of its own and
 * its hooks do nothing, so a category sync reports no progress to the listener.
 */
package app.sync;

import android.content.Context;

import entity.LogbookEntity;
import repository.DataAccess;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dravavik.logbook.entities.Category;
import com.dravavik.logbook.net.DTOs.CostCategoryData;
import com.dravavik.logbook.net.DTOs.CostCategoryDataList;
import com.dravavik.logbook.net.DTOs.DtoBase;

import java.lang.reflect.Type;

public class CostCategorySync extends SyncBase {

    public CostCategorySync(Context context,DataAccess data,String prefix) {
        super(context,data,prefix);
    }

    @Override
    protected DtoBase toDto(LogbookEntity item){
        return toCostCategoryData((Category)item);
    }

    @Override
    protected LogbookEntity fromDto(DtoBase dto){
        return toCostCategory((CostCategoryData) dto);
    }

    @Override
    protected RuntimeExceptionDao getDao(){
        return dataHelper.getWarningRepository().getCategoryDao();
    }

    @Override
    public Type getListType() {
        return CostCategoryDataList.class;
    }

    @Override
    protected String getEntityName(){
        return "CostCategory";
    }

    /**
     * Empty, so no importing message is sent for categories.
     */
    @Override
    protected void beforeSync() {

    }
    
    @Override
    protected void beforeCreate(LogbookEntity item) {
        notifyCreated((Category)item);
    }   
    
    @Override
    protected void beforeUpdate(LogbookEntity item){
        notifyUpdated((Category)item);

    }
    
    protected Category toCostCategory(CostCategoryData data){
        return CostCategoryData.convert(data);
    }
        
    protected CostCategoryData toCostCategoryData(Category category){
        return CostCategoryData.convert(category);
    }

    /**
     * A null result makes SyncBase insert the downloaded category as new; a non-null one is
     * replaced only when the server version is newer than the last synced one.
     */
    @Override
    protected Category findById(Long remoteId){
        return (Category) dataHelper.getNoteDao().findByRemoteId(remoteId);
    }

    /**
     * Left empty, so beforeCreate and beforeUpdate raise no messages for categories.
     */
    protected void notifyCreated(Category category) {     

    }
    
    protected void notifyUpdated(Category category) {
       
    }

}
