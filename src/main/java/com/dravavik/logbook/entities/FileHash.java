/*
 * Persists a file name together with a byte-array hash, and hands the hash to DocumentUploader
 * through the StoredHash interface.
 */
package com.dravavik.logbook.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import app.trip.report.DocumentUploader;

public class FileHash
        implements
        DocumentUploader.StoredHash
{

    // ************************************************************************
    // Prime

    @DatabaseField(generatedId = true)
    private Long           _primeKey;

    // ************************************************************************
    // Eigenschaften

    @DatabaseField
    private String         _fileName;

    /**
     * Stored as a BYTE_ARRAY column. The getter and setter pass the array reference itself without
     * copying.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[]         _timeHash;

    // ************************************************************************
    // Getter und Setter

    /**
     * Liefert Dateiname
     * 
     * @return String
     */
    public String getFileName()
    {
        return _fileName;
    }

    @Override
    public byte[] getHash()
    {
        return _timeHash;
    }

    public Long getPrimeKey()
    {
        return _primeKey;
    }

    /**
     * Setzt Dateiname
     */
    public void setFileName(String name)
    {
        _fileName = name;
    }

    public void setHash(byte[] hash)
    {
        _timeHash = hash;
    }

    public void setPrimeKey(Long primeKey)
    {
        _primeKey = primeKey;
    }

    @Override
    public String toString()
    {
        // Key and name joined by " - ", each left out when null. Key 5 and name "report.pdf" give
        // "5 - report.pdf", and a new object gives " - ".
        StringBuilder sbReturn = new StringBuilder();
        if (_primeKey != null)
            sbReturn.append(_primeKey);
        sbReturn.append(" - ");
        if (_fileName != null)
            sbReturn.append(_fileName);
        return sbReturn.toString();
    }

}
