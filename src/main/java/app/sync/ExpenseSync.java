/*
 * Syncs expense records and, unlike the simpler entity syncs, translates foreign keys between
 * local primary keys and server ids. On download, setForeignKeys maps the car, category and
 * journey ids in ExpenseData to local prime keys; on upload, setDtoForeignKeys does the reverse.
 * The car is resolved in both directions, while category and journey are filled only when found or
 * set. needsUpload keeps expenses without a category out of the push phase, and the progress hooks
 * are empty.
 */
package app.sync;

import android.content.Context;

import app.data2.ListItem;
import entity.LogbookEntity;
import repository.DataAccess;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.Category;
import com.dravavik.logbook.entities.Expenses;
import com.dravavik.logbook.entities.Journey;
import com.dravavik.logbook.net.DTOs.DtoBase;
import com.dravavik.logbook.net.DTOs.ExpenseData;
import com.dravavik.logbook.net.DTOs.ExpenseDataList;

import java.lang.reflect.Type;

public class ExpenseSync extends SyncBase {

    public ExpenseSync(Context context,DataAccess data,String prefix) {
        super(context,data,prefix);
    }

    @Override
    protected DtoBase toDto(LogbookEntity item){
        return toExpenseData((Expenses)item);
    }

    @Override
    protected LogbookEntity fromDto(DtoBase dto){
        return toExpense((ExpenseData) dto);
    }

    @Override
    protected RuntimeExceptionDao getDao(){
        return dataHelper.getWarningRepository().getExpensesDao();
    }

    @Override
    public Type getListType() {
        return ExpenseDataList.class;
    }

    @Override
    protected String getEntityName(){
        return "Expense";
    }

    @Override
    protected void beforeSync() {

    }
    
    /**
     * Delegates to notifyCreated, which is empty, so no uploading message is sent for expenses.
     */
    @Override
    protected void beforeCreate(LogbookEntity item) {
        notifyCreated((Expenses)item);
    }   
    
    @Override
    protected void beforeUpdate(LogbookEntity item){
        notifyUpdated((Expenses)item);

    }
    
    protected Expenses toExpense(ExpenseData data){
        return ExpenseData.convert(data);
    }
        
    protected ExpenseData toExpenseData(Expenses Expenses){
        return ExpenseData.convert(Expenses);
    }

    /**
     * Resolves the server id through getItemDao; null makes SyncBase insert the downloaded expense
     * as a new row.
     */
    @Override
    protected Expenses findById(Long remoteId){
        return (Expenses) dataHelper.getItemDao().findByRemoteId(remoteId);
    }

    protected void notifyCreated(Expenses Expenses) {     

    }
    
    protected void notifyUpdated(Expenses Expenses) {
       
    }

    /**
     * SyncBase calls this right after fromDto and before the row is created or updated, so local
     * keys must be set here to be stored.
     */
    @Override
    protected void applyRelationsFromDto(LogbookEntity item,DtoBase dto) {
        setForeignKeys((Expenses)item,(ExpenseData) dto);
    }

    @Override
    protected void applyRelationsToDto(DtoBase dto,LogbookEntity item) {
        setDtoForeignKeys((ExpenseData)dto,(Expenses)item);
    }

    /**
     * Example: if data.CarId is 12 and the local car with that remote id has prime key 3, the
     * expense gets car id 3. That car must already exist locally for the lookup to return it.
     */
    protected void setForeignKeys(Expenses expenses,ExpenseData data) {
        Car car = (Car) dataHelper.getSettings().findById(data.CarId);
        expenses.setCarId(car.getPrimeKey());

        // category is optional
        ListItem listItem = dataHelper.getNoteDao().findByRemoteId(data.CategoryId);
        // An unknown CategoryId leaves the expense's category unset, which later keeps that
        // expense out of the upload phase through needsUpload.
        if(listItem != null) {
            expenses.setCagegoryId(listItem.getPrimeKey());
        }

        // journey is optional
        Journey journey = (Journey) dataHelper.getTripDao().findByRemoteId(data.JourneyId);
        if (journey != null) {
            expenses.setJourneyId(journey.getPrimeKey());
        }
    }

    /**
     * Converts local keys back to server ids after toDto, so the values set here replace any the
     * DTO already held for these fields.
     */
    protected void setDtoForeignKeys(ExpenseData data,Expenses expenses) {
        Car car = (Car) dataHelper.getSettings().loadById(expenses.getCarId());
        data.CarId = car.getRemoteId();

        // category is optional
        if (expenses.getCategoryId() != null) {
            Category category = (Category) dataHelper.getNoteDao().findByKey(expenses.getCategoryId());
            data.CategoryId = category.getRemoteId();
        }

        // journey is optional
        if (expenses.getJourneyId() != null) {
            Journey journey = (Journey) dataHelper.getTripDao().findById(expenses.getJourneyId());
            data.JourneyId = journey.getRemoteId();
        }
    }

    /**
     * SyncBase skips any item for which this returns false, before any create or update request is
     * built.
     */
    @Override
    protected boolean needsUpload(LogbookEntity item) {
        boolean needsToBeUploaded = true;
        Expenses expense = (Expenses) item;

        // expenses without a category are not uploaded
        if(!hasCategory(expense)) {
            needsToBeUploaded = false;
        }
        
        return needsToBeUploaded;
    }

    /**
     * True when the local category key is non-null.
     */
    protected boolean hasCategory(Expenses expense) {
        return !(expense.getCategoryId() == null);
    }
}
