/*
 * Keeps one hash record per file name in the helper's file-hash table, replacing older records for
 * that name on each update.
 */
package app.data;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dravavik.logbook.entities.FileHash;

import repository.FileHashRepository;
import logbook.db.LogbookDatabaseHelper;

import java.util.List;

public class FileHashDao extends DbRepository implements FileHashRepository {

    public FileHashDao(LogbookDatabaseHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Returns the first stored row for the name, or null when there is none.
     */
    @Override
    public FileHash findFileHash(String fileName) {
        List<FileHash> hashes = dbHelper.getFileHashDao().queryForEq("_fileName", fileName);
        if (hashes != null && hashes.size()>0) return hashes.get(0);
        return null;
    }

    @Override
    public FileHash updateFileHash(FileHash fileHash) {

        // Every row with this file name is removed first, so at most one row for it remains. A
        // keyed hash whose row was among them is written again by createOrUpdate.
        deleteFileHashesByName(fileHash);

        RuntimeExceptionDao<FileHash,Long> fileHashDao = dbHelper.getFileHashDao();


        // A null or 0 key inserts; any other key is written back with createOrUpdate.
        if (fileHash.getPrimeKey() == null || fileHash.getPrimeKey().equals(0L)) {
            fileHash = fileHashDao.createIfNotExists(fileHash);
        } else {
            fileHashDao.createOrUpdate(fileHash);
        }
        return fileHash;

    }

    public void deleteFileHashesByName(FileHash fileHash) {
        RuntimeExceptionDao<FileHash,Long> fileHashDao = dbHelper.getFileHashDao();

        List<FileHash> fileHashes = fileHashDao.queryForEq("_fileName", fileHash.getFileName());

        fileHashDao.delete(fileHashes);
    }


}
