/*
 * Looks up a stored file hash by file name and saves updated ones.
 */
package repository;

import com.dravavik.logbook.entities.FileHash;

public interface FileHashRepository {
    FileHash findFileHash(String fileName);
    FileHash updateFileHash(FileHash fileHash);
}
