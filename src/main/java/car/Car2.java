/*
 * Declares the contract for a vehicle record in the logbook. It covers identifying text such as
 * licence plate, VIN and brand, three colour values and a thumbnail, device addresses and info
 * strings, OBD-II command lists and flags, fuel type, a reference mileage and a deleted flag. The
 * prime key and image URL accessors are re-declared from the extended LogbookEntity or Identified
 * interfaces.
 */
package car;

import android.content.Context;
import android.graphics.Bitmap;

import device.DeviceInfo;
import entity.LogbookEntity;
import schedule.Identified;

public interface Car2 extends LogbookEntity, Identified {

	String getLicencePlate();

	String getVin();

	String getBtAdress();

	/**
	 * Colours here are boxed Integers and may be null, whereas CarSummary's setters for the
	 * contrast and darker colours take a primitive int.
	 */
	Integer getColor();

	Integer getHighContrastColor();

	Integer getDarkerColor();

	void setDarkerColor(Integer darkerColor);

	void setHighContrastColor(Integer highContrastColor);

	void setColor(Integer color);

	void setBtAdress(String uri);

	void setLicencePlate(String licencePlate);

	public Bitmap getThumb(Context context);

	void setBrand(String brand);

	String getOBIIAdress();

	void setOBDIIAdress(String oBDIIAdress);

	DeviceInfo getDeviceInfo();

	Integer calculateReal(Integer reference);

	String getOBDIIInfo();

	void setOBDIIInfo(String info);

	DeviceInfo.ConnectionType getDeviceType();

	void setDeviceType(DeviceInfo.ConnectionType deviceType);

	String getDesiredCommands();

	void setDesiredCommands(String desiredCommands);

	String getAvailableCommands();

	void setAvailableCommands(String availableCommands);

	@Override
	public Long getPrimeKey();

	void clearSupportedObdiiCommands();

	boolean supportedCommandsAlreadyRead();

	boolean dtcSupported();

	DeviceInfo getObdDeviceInfo();

	Integer getFuelType();

	boolean getTriggerByObdiiDevice();

	void setMileageSinceCodesCleared(Integer mileage);

	Integer getFuleTypeFromOBbdii();

	void setFuleType(Integer fuleType);

	String getBtInfo();

	void setBtInfo(String btInfo);

	String getBrand();

	@Override
	public String getImageUrl();

	@Override
	public void setImageUrl(String url);

	@Override
	void setRemoteImageUrl(String url);

	@Override
	void setPrimeKey(Long l);

	Integer getReferenceMileage();

	void setReferenceMileage(Integer mileage);

	/**
	 * Boxed Boolean, so callers must handle a null result as well as true and false.
	 */
	Boolean getIsDeleted();

	void setIsDeleted(Boolean isDeleted);

}
