/*
 * Runs a two-way sync of one entity type against a REST server, with images kept in a blob
 * container. sync builds a Basic auth header from the credentials, GETs the full list for the
 * entity and merges it into the local table by remote id and version. It then calls pushChanges,
 * which POSTs local rows that have no remote id and PUTs rows whose version is past the last
 * synced one. Subclasses supply the DAO, DTO conversions, lookup by remote id and the notification
 * hooks, while authHeader is state that sync sets before pushChanges uses it.
 */
package app.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import entity.LogbookEntity;
import app.retry.StorageAccount;
import app.retry.StorageException;
import blob.BlobContainer;
import blob.BlockBlob;
import http.HttpException;
import http.HttpHelper;
import app.route.BitmapUtils;
import app.route.CrashHandler;
import app.route.StorageDirs;
import repository.DataAccess;

import com.google.gson.Gson;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dravavik.logbook.entities.ImageBaseObject;
import com.dravavik.logbook.net.DTOs.DtoBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public abstract class SyncBase {

    protected Context context;
    protected DataAccess dataHelper;
    protected String urlPrefix;
    public interface SyncListener {
        void onMessage(String msg);
    }

    /**
     * Folder under the app's storage where downloaded images are saved as temp files.
     */
    final String picsFolder = "Pics";
    /**
     * Optional: notifyListener does nothing while this is null.
     */
    public SyncListener listener;
    public String importingMessage="Importing";
    public String uploadingMessage="Uploading";
    public String updatingMessage="Updating";

    public SyncBase(Context context,DataAccess dataHelper,String urlPrefix) {
        this.context=context;
        this.dataHelper = dataHelper;
        this.urlPrefix = urlPrefix;
    }
    protected abstract DtoBase toDto(LogbookEntity item);
    protected abstract LogbookEntity fromDto(DtoBase dto);
    protected abstract RuntimeExceptionDao getDao();
    public abstract Type getListType();
    protected abstract String getEntityName();
    protected abstract void beforeSync();
    protected abstract void beforeCreate(LogbookEntity item);
    protected abstract void beforeUpdate(LogbookEntity item);
    protected abstract LogbookEntity findById(Long remoteId);

    protected void applyRelationsFromDto(LogbookEntity item,DtoBase dto) {

    }
    protected void applyRelationsToDto(DtoBase dto,LogbookEntity item) {

    }

    /**
     * Set at the start of each sync and reused by every GET, POST and PUT in that run.
     */
    String authHeader;

    // Imports the remote items into the local database, then uploads local changes.
    public void sync(String username,String password) throws StorageException,IOException,URISyntaxException,
            HttpException {
        beforeSync();

        // Example: user "user" and password "pass" become "user:pass", which is Base64-encoded
        // without line breaks and prefixed with "Basic ".
        String usernameAndPassword = String.format("%s:%s",username,password);
        String base64EncodedCredentials = Base64.encodeToString(usernameAndPassword.getBytes(),Base64.NO_WRAP);
        authHeader = "Basic "+base64EncodedCredentials;

        String json;
        // The entity name is appended directly, so urlPrefix must already end with whatever
        // separator the server expects.
        String getUrl = urlPrefix+getEntityName();
        
        HttpURLConnection urlConnection = HttpHelper.createGetConnection(getUrl,authHeader);
        HttpHelper.checkResponse(urlConnection);
        StringBuilder stringBuilder = HttpHelper.readResponse(urlConnection);
        json = stringBuilder.toString();
        Type listType = getListType();
        
        Gson jsonMap = new Gson();
        // Gson fills the subclass's concrete list type; entries are then used only as DtoBase,
        // whose Id, Version and ImageUrl drive the merge.
        ArrayList<DtoBase> list = jsonMap.fromJson(json,listType);
        for (DtoBase dto : list) {
            // The server id decides the path: no local match means insert, and a match means
            // update only when the server copy is newer.
            LogbookEntity existingItem = findById(dto.Id);
            if (existingItem == null) {
                LogbookEntity item = fromDto(dto);
                applyRelationsFromDto(item,dto);
                
                item.setRemoteId(dto.Id);
                item.setRemoteImageUrl(dto.ImageUrl);
                // Marks the new row as synced at its own version, so pushChanges sees no unsynced
                // change and does not send it straight back.
                item.setDataVersionSinceLastSync(item.getVersion());
                // A failed download returns null, so the row is still created, with no local image
                // path.
                if(item.getRemoteImageUrl() != null ) {
                    item.setImageUrl(downloadImage(item.getRemoteImageUrl()));
                }                
                getDao().create(item);
            } else {
                // Example: a local row last synced at version 4 is replaced by a DTO with Version
                // 5, including any local edits; a DTO with Version 4 or lower is ignored.
                if (dto.Version > existingItem.getDataVersionSinceLastSync()) {
                    LogbookEntity item = fromDto(dto);
                    applyRelationsFromDto(item,dto);                    
                    
                    // Keeping the local prime key makes update overwrite the same row rather than
                    // add one.
                    item.setPrimeKey(existingItem.getPrimeKey());
                    item.setRemoteId(existingItem.getRemoteId());
                    item.setDataVersionSinceLastSync(item.getVersion());

                    item.setRemoteImageUrl(dto.ImageUrl);
                    // An image is downloaded if the row has no local image but the server has one,
                    // if the server's image name differs from the one last stored, or if a remote
                    // name appears where none was stored; otherwise the existing local path is
                    // kept.
                    boolean downloadImg= false;
                    if(existingItem.getImageUrl()==null && item.getRemoteImageUrl()!=null){
                        downloadImg=true;
                    }
                    else if(existingItem.getRemoteImageUrl()!=null){
                        if(!existingItem.getRemoteImageUrl().equals(dto.ImageUrl)){
                            downloadImg=true;
                        }
                    }
                    else if(item.getRemoteImageUrl()!=null){
                        downloadImg=true;
                    }
                    if(downloadImg){
                        item.setImageUrl(downloadImage(item.getRemoteImageUrl()));
                    } else {
                        item.setImageUrl(existingItem.getImageUrl());
                    }

                    getDao().update(item);
                }
            }
        }

        // Upload runs only after all downloads are merged, so rows just imported are already
        // marked synced and are skipped.
        this.pushChanges();
    }

    /**
     * Saves the blob into a new temp file under Pics and returns its absolute path; any failure is
     * logged and null is returned, so one bad image does not stop the sync.
     */
    private String downloadImage(String imageName){
        try{
                BlockBlob cont = getStorageEndpoint().getBlob(imageName);
                File imgFile=createTempImageFile(picsFolder);
                String imgFileName= imgFile.getAbsolutePath();
                cont.downloadToFile(imgFileName);
                return imgFileName;
        }catch (Exception e){
            e.printStackTrace();
            CrashHandler.logException(e);
        }

        return null;
    }

    /**
     * Cached container, built on first use by getStorageEndpoint and reused for every later
     * download and upload on this instance.
     */
    BlobContainer storageEndpoint=null;

    // Lazily creates the blob container named after the entity.
    private BlobContainer getStorageEndpoint() throws URISyntaxException {
        if( this.storageEndpoint!=null)
            return  this.storageEndpoint;

        // The container name is the entity name lowercased, for example "Refuel" becomes "refuel",
        // and the blob endpoint is urlPrefix followed by "blob".
        storageEndpoint= StorageAccount.parse( "DefaultEndpointsProtocol=https;" +
                "AccountName=YOUR_ACCOUNT_NAME;" +
                "AccountKey=YOUR_ACCOUNT_KEY;" +
                "BlobEndpoint=" + urlPrefix + "blob").createBlobClient().getContainer(this.getEntityName().toLowerCase());
        return storageEndpoint;
    }

    /**
     * Walks every local row, including ones just imported; rows rejected by needsUpload, or with
     * no unsynced changes, are skipped with continue.
     */
    private void pushChanges() throws StorageException,IOException,URISyntaxException, HttpException {
        String postUrl = urlPrefix + getEntityName();
        List<LogbookEntity> items = getDao().queryForAll();
        for (LogbookEntity item : items) {
            boolean needsToBeUploaded = needsUpload(item);
            if (!needsToBeUploaded) {
                continue;
            }
            DtoBase dto=null;
            Long version;
            // No remote id means the server has never received the row, so it is created with POST
            // and the Id from the reply is stored.
            if (item.getRemoteId() == null) {
                beforeCreate(item);
                // An image is uploaded only when the row has a local file but no remote name yet,
                // so each image is sent once.
                if (item.getRemoteImageUrl() == null && item.getImageUrl() != null) {
                    item.setRemoteImageUrl(uploadImage(item.getImageUrl()));
                }
                dto = toDto(item);
                this.applyRelationsToDto(dto,item);
                dto.ImageUrl = item.getRemoteImageUrl();
                HttpURLConnection createConn = HttpHelper.createPostConnection(postUrl,dto,authHeader);
                HttpHelper.checkResponse(createConn);
                StringBuilder resp = HttpHelper.readResponse(createConn);
                Gson jm = new Gson();
                // Only the DtoBase fields of the reply are read: Id becomes the remote id and
                // Version the synced version.
                dto = jm.fromJson(resp.toString(),DtoBase.class);

                item.setRemoteId(dto.Id);
                version = dto.Version;
            } else {
                // Rows with a null version are not sent again once they have a remote id.
                if (item.getVersion() != null) {
                    // Example: version 6 against a last synced version of 5 is sent; 5 against 5
                    // is skipped.
                    if (item.getVersion().compareTo(item.getDataVersionSinceLastSync()) > 0) {
                        beforeUpdate(item);
                        if (item.getRemoteImageUrl() == null && item.getImageUrl() != null) {
                            item.setRemoteImageUrl(uploadImage(item.getImageUrl()));
                        }
                        dto = toDto(item);
                        this.applyRelationsToDto(dto,item);

                        dto.Id = item.getRemoteId();
                        dto.ImageUrl = item.getRemoteImageUrl();
                        HttpURLConnection updateConn = HttpHelper.createPutConnection(postUrl,dto,authHeader);
                        HttpHelper.checkResponse(updateConn);
                        StringBuilder resp = HttpHelper.readResponse(updateConn);
                        Gson jm = new Gson();
                        dto = jm.fromJson(resp.toString(),DtoBase.class);
                        // For updates the local version is recorded rather than the reply's, so
                        // the row counts as synced at the version just sent.
                        version = item.getVersion();
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }
            // Both paths meet here: the synced version, along with any new remote id and remote
            // image name, is saved in one update.
            item.setDataVersionSinceLastSync(version);
            getDao().update(item);
        }
    }

    /**
     * The default uploads every row; ExpenseSync overrides it to filter rows.
     */
    protected boolean needsUpload(LogbookEntity item) {
        return true;
    }

    private void uploadImageFile(String imgFileName,String fileName,BlobContainer cont) throws StorageException,
            IOException,URISyntaxException {
        FileInputStream imgFileStream;
        // The source file is decoded with 400 and 300 passed as target dimensions; if decoding
        // yields null, no blob is written.
        Bitmap resampledBitmap = BitmapUtils.decodeScaled(fileName,400,300);

        if(resampledBitmap!=null){
            // The scaled copy goes to a fixed file name beside the source, overwritten on each
            // upload, and its length is passed so the blob size is known before upload.
            File fileDestination = new File(new File(fileName).getParent()+"/tempForAzure.jpg");
            ImageBaseObject.writeExternalToCache(resampledBitmap,fileDestination);

            imgFileStream = new FileInputStream(fileDestination);
            try {
                BlockBlob imgBlob = cont.getBlob(imgFileName);
                imgBlob.upload(imgFileStream,fileDestination.length());
            } finally {
                // Closing in finally releases the file even when the upload throws.
                imgFileStream.close();
            }
        }
    }

    private String uploadImage(String fileName) throws StorageException,IOException,URISyntaxException {
        // A random UUID name keeps blob names unique; the caller stores it as the row's remote
        // image URL.
        String imgFileName = UUID.randomUUID().toString()+".jpg";
        this.uploadImageFile(imgFileName,fileName,this.getStorageEndpoint());
        return imgFileName;
    }

    public File createTempImageFile(String folder) throws IOException {
        // The timestamp prefix plus createTempFile's random suffix keep names unique, even for two
        // images created in the same second.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "jpg-"+timeStamp+"_";
        File storageDir= StorageDirs.getStorageDir(folder,context);
        File image = File.createTempFile(fileName,".jpg",storageDir);
        return image;
    }

    /**
     * Lets subclasses report progress without checking whether a listener is attached.
     */
    protected void notifyListener(String msg) {
        if(this.listener!=null) {
            this.listener.onMessage(msg);
        }
    }
}
