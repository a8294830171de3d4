/*
 * Persists one vehicle as an ORMLite row and exposes it through Car2. The row holds identity and
 * display data, sync counters, a paired Bluetooth device and an OBD-II adapter, mileage correction
 * values and the OBD-II command setup. Supported commands arrive as a hex bitfield string.
 * getSupportedCommands parses that string through anaylzeCommandBitfields against the commands
 * from ObdCommandRegistry, and caches the list until setAvailableCommands replaces the string. The
 * desired commands are a comma-separated list of class names: getSupportedCommandsString writes
 * that format from the cache, and two methods turn such a list back into new command instances by
 * reflection.
 */
package com.dravavik.logbook.entities;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.github.pires.obd.commands.engine.EngineRuntime;
import com.j256.ormlite.field.DatabaseField;

import app.route.CrashHandler;

import app.obd.ObdCommandRegistry;

import car.Car2;

import device.DeviceInfo;
import device.DeviceInfo.ConnectionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Fahrzeug
 */
public class Car extends ImageBaseObject implements Car2 {

	// ************************************************************************
	// Prime
	@DatabaseField(generatedId = true)
	private Long _primeKey;

	// ************************************************************************
	// Eigenschaften

	@DatabaseField
	private String _driver;

	@DatabaseField
	private String _brand;

	@DatabaseField
	private String _licencePlate;

	@DatabaseField
	private String _imageUrl;

	@DatabaseField
	private Integer _color;

	@DatabaseField
	private Integer _darkerColor;

	@DatabaseField
	private Integer _highContrastColor;

	@DatabaseField
	private Integer _fuelType;

	/**
	 * Filled through setFuleTypeFromOBbdii and stored apart from _fuelType; neither fuel setter
	 * touches the other's field.
	 */
	@DatabaseField
	private Integer _fuelTypeReadFromObdii;

	@DatabaseField
	private String _vin;

	@DatabaseField
	private String _remoteImageUrl;

	@DatabaseField
	private Long _remoteId;

	@DatabaseField
	public Boolean _isDeleted = false;

	@DatabaseField
	public Long _version;

	/**
	 * The chained assignment starts both _version and this counter at 0 for a new object.
	 */
	@DatabaseField
	public Long _dataVersionSinceLastSync = _version = 0L;

	// ************************************************************************
	// Fahrzeug gekoppelt

	@DatabaseField
	private String _btAdress;

	@DatabaseField
	private String _btInfo;

	// ************************************************************************
	// OBDii gekoppelt

	@DatabaseField
	private String _obdiiInfo;

	@DatabaseField
	private String _obdiiAdress;

	public Car() {
	}

	/**
	 * Copies only the key, driver, brand, plate, sync counter, remote id, version and delete flag
	 * into a new Car. Colors, devices, mileage and OBD-II fields keep their defaults in the copy.
	 * The key is copied, so the copy carries the same row id.
	 */
	@Override
	public Car clone() {
		Car from = this;
		Car target = new Car();

		target._primeKey = from._primeKey;
		target._driver = from._driver;
		target._brand = from._brand;
		target._licencePlate = from._licencePlate;
		target._dataVersionSinceLastSync = from._dataVersionSinceLastSync;
		target._remoteId = from._remoteId;
		target._version = from._version;
		target.setIsDeleted(from.getIsDeleted());
		return target;
	}

	// ************************************************************************
	// Getter und Setter

	@Override
	public Long getPrimeKey() {
		return _primeKey;
	}

	/**
	 * Liefert Fahrer
	 * 
	 * @return String
	 */
	public String getDriver() {
		return _driver;
	}

	/**
	 * Liefert Marke
	 * 
	 * @return String
	 */
	@Override
	public String getBrand() {
		return _brand;
	}

	@Override
	public String getName() {
		return _brand;
	}

	/**
	 * Liefert Nummerfernschild
	 * 
	 * @return String
	 */
	@Override
	public String getLicencePlate() {
		return _licencePlate;
	}

	/**
	 * Liefert URL des Bilds
	 * 
	 * @return String
	 */
	@Override
	public String getImageUrl() {
		return _imageUrl;
	}

	@Override
	public Integer getColor() {
		return _color;
	}

	@Override
	public Integer getDarkerColor() {
		return _darkerColor;
	}

	@Override
	public Integer getHighContrastColor() {
		return _highContrastColor;
	}

	@Override
	public Integer getFuelType() {
		return _fuelType;
	}

	@Override
	public Integer getFuleTypeFromOBbdii() {
		return _fuelTypeReadFromObdii;
	}

	@Override
	public void setPrimeKey(Long primeKey) {
		_primeKey = primeKey;
	}

	/**
	 * Setzt Fahrer
	 */
	public void setDriver(String driver) {
		_driver = driver;
	}

	/**
	 * Setzt Marke
	 */
	@Override
	public void setBrand(String brand) {
		_brand = brand;
	}

	/**
	 * Setzt Nummerfernschild
	 */
	@Override
	public void setLicencePlate(String licencePlate) {
		_licencePlate = licencePlate;
	}

	/**
	 * Setzt URL des Bilds
	 */
	@Override
	public void setImageUrl(String imageUrl) {
		_imageUrl = imageUrl;
	}

	@Override
	public void setColor(Integer color) {
		_color = color;
	}

	@Override
	public void setDarkerColor(Integer color) {
		_darkerColor = color;
	}

	@Override
	public void setHighContrastColor(Integer color) {
		_highContrastColor = color;
	}

	@Override
	public void setFuleType(Integer fuelType) {
		_fuelType = fuelType;
	}

	public void setFuleTypeFromOBbdii(Integer fuelType) {
		_fuelTypeReadFromObdii = fuelType;
	}

	@Override
	public String getVin() {
		return _vin;
	}

	public void setVin(String vin) {
		_vin = vin;
	}

	@Override
	public String getBtInfo() {
		return _btInfo;
	}

	@Override
	public String getBtAdress() {
		return _btAdress;
	}

	@Override
	public void setBtInfo(String btInfo) {
		_btInfo = btInfo;
	}

	@Override
	public void setBtAdress(String btAdress) {
		_btAdress = btAdress;
	}

	@Override
	public String getOBDIIInfo() {
			return _obdiiInfo;
	}

	@Override
	public String getOBIIAdress() {
		return _obdiiAdress;
	}

	@Override
	public void setOBDIIInfo(String obdiiInfo) {
		_obdiiInfo = obdiiInfo;
	}

	@Override
	public void setOBDIIAdress(String obdiiAdress) {
		_obdiiAdress = obdiiAdress;
	}

    @Override
    public DeviceInfo getDeviceInfo() {
        // Returns null unless both Bluetooth strings are non-null and non-empty. The connection
        // type here is always None, while getObdDeviceInfo uses the stored device type.
        DeviceInfo devInfo = null;
        if (_btInfo != null && _btAdress != null
                && !_btInfo.isEmpty() && !_btAdress.isEmpty()) {
            devInfo = new DeviceInfo();
            devInfo.setAddress(_btInfo);
            devInfo.setName(_btAdress);
            // TODO, Discriminator auch speichern
            devInfo.setConnectionType(ConnectionType.None);
        }
        return devInfo;
    }

    @Override
    public ConnectionType getDeviceType() {
        return ConnectionType.fromCode(_deviceType);
    }

    @Override
    public void setDeviceType(ConnectionType type){
        // A null type is stored as the code of None, so setting through this method only writes
        // ConnectionType codes.
        _deviceType=(type==null?ConnectionType.None:type).getCode();
    }

	/**
	 * Code of a ConnectionType, read back through ConnectionType.fromCode in getDeviceType.
	 */
	@DatabaseField
	private Integer _deviceType;

	@Override
	public DeviceInfo getObdDeviceInfo() {
		// Same non-empty rule as getDeviceInfo, but for the OBD-II pair; a new DeviceInfo is built
		// on each call.
		DeviceInfo devInfo = null;
		if (_obdiiInfo != null && _obdiiAdress != null
				&& !_obdiiInfo.isEmpty() && !_obdiiAdress.isEmpty()) {
			devInfo = new DeviceInfo();
			devInfo.setAddress(_obdiiInfo);
			devInfo.setName(_obdiiAdress);
			devInfo.setConnectionType(getDeviceType());
		}
		return devInfo;
	}

	/**
	 * Liefert String zur Repräsentation des Fahrzeugs
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		// Plate, then " - " and the brand when present. Plate "AB 123" and brand "VW" give "AB 123
		// - VW". With no plate the result starts with " - ", and with neither it is empty.
		StringBuilder sbReturn = new StringBuilder();
		if (_licencePlate != null)
			sbReturn.append(_licencePlate);
		if (_brand != null) {
			sbReturn.append(" - ");
			sbReturn.append(_brand);
		}
		return sbReturn.toString();
	}

	/**
	 * Liefert Löschflag
	 * 
	 * @return Boolean
	 */
	@Override
	public Boolean getIsDeleted() {
		return _isDeleted;
	}

	/**
	 * Setzt Löschflag
	 * 
	 * @param isDirty
	 */
	@Override
	public void setIsDeleted(Boolean isDirty) {
		this._isDeleted = isDirty;
	}

	@Override
	public Long getDataVersionSinceLastSync() {
		return _dataVersionSinceLastSync;
	}

	@Override
	public void setDataVersionSinceLastSync(Long dataVersionSinceLastSync) {
		this._dataVersionSinceLastSync = dataVersionSinceLastSync;
	}

	@Override
	public Long getRemoteId() {
		return _remoteId;
	}

	@Override
	public void setRemoteId(Long remoteId) {
		this._remoteId = remoteId;
	}

	@Override
	public Long getVersion() {
		return _version;
	}

	@Override
	public void setVersion(Long version) {
		this._version = version;
	}

	@Override
	public String getRemoteImageUrl() {
		return _remoteImageUrl;
	}

	@Override
	public void setRemoteImageUrl(String remoteImageUrl) {
		this._remoteImageUrl = remoteImageUrl;
	}

	public String get_0100() {
		return _0100;
	}

	public String get_0120() {
		return _0120;
	}

	public String get_0140() {
		return _0140;
	}

	public String get_0160() {
		return _0160;
	}

	public String get_0180() {
		return _0180;
	}

	public void set_0100(String s) {
		_0100 = s;
	}

	public void set_0120(String s) {
		_0120 = s;
	}

	public void set_0140(String s) {
		_0140 = s;
	}

	public void set_0160(String s) {
		_0160 = s;
	}

	public void set_0180(String s) {
		_0180 = s;
	}

	/**
	 * Not persisted; when non-null, dtcSupported returns this value instead of scanning the
	 * supported commands.
	 */
	Boolean _dtcSupported = null;
	
	/**
	 * Used together with _mileageSinceCodesCleared to form the offset that calculateReal adds to a
	 * read mileage.
	 */
	@DatabaseField
	private Integer _referenceMileage = null;

	/**
	 * Mileage read since the trouble codes were cleared; together with the
	 * reference mileage it gives the real mileage
	 */
	@DatabaseField
	private Integer _mileageSinceCodesCleared = null;
	
	@Override
	public void setReferenceMileage(Integer mileage) {
		_referenceMileage=mileage;
	}

	@Override
	public void setMileageSinceCodesCleared(Integer mileage) {
		_mileageSinceCodesCleared=mileage;
	}
	
	@Override
	public Integer getReferenceMileage() {
		return _referenceMileage;
	}
	
	public Integer getMileageSinceCodesCleared() {
		return _mileageSinceCodesCleared;
	}

	/**
	 * returns null if one of the stored values or the given mileage is null
	 */
	public Float calculateReal(Float fMileage) {
		if(_referenceMileage==null||_mileageSinceCodesCleared==null||fMileage==null)
			return null;
		// The offset is reference minus distance since codes cleared, computed in Integer before
		// the cast. Reference 120000, since-cleared 500 and given 700 give 119500 + 700 = 120200.
		Float f2 = (float) (_referenceMileage - _mileageSinceCodesCleared);
		return f2 + fMileage;
	}
	
	/**
	 * returns null if one of the stored values or the given mileage is null
	 */
	@Override
	public Integer calculateReal(Integer iMileage) {
		if(_referenceMileage==null||_mileageSinceCodesCleared==null||iMileage==null)
			return null;
		// Same offset as the Float overload, kept in Integer arithmetic.
		Integer i2 = _referenceMileage - _mileageSinceCodesCleared;
		return i2 + iMileage;
	}

        /**
         * Turns a hex string of support flags into the registry commands whose PIDs are flagged.
         * Each full group of 8 hex digits becomes 32 flags, read from the highest bit down, and a
         * trailing group shorter than 8 digits is ignored. Flags are numbered from PID 1 without
         * restarting per group, so the first flag of the second group is PID 33. Non-hex input, or
         * a command PID that is not hex, throws NumberFormatException.
         */
        public static List<ObdCommand> anaylzeCommandBitfields(String availableCommands) {
        // one list of 32 support flags per 8 hex digits
        List<List<Boolean>> lstSupportedRangeList = new ArrayList<List<Boolean>>();

        for (int iReadIndex = 0; iReadIndex < availableCommands.length()
                && iReadIndex + 8 <= availableCommands.length(); iReadIndex += 8) {
            String sSub = availableCommands
                    .substring(iReadIndex, iReadIndex + 8);
            // Parsed as Long because 8 hex digits can exceed Integer.MAX_VALUE, for example
            // "80000000".
            Long iValue = Long.parseLong(sSub, 16);
            List<Boolean> lstLokalSupported = new ArrayList<Boolean>();

            int iExponent = 31;
            for (int i = 0; i < 32; i++) {
                // i = 0 tests bit 31, so the leftmost hex digit holds the lowest PIDs: "C0000000"
                // sets flags for PIDs 1 and 2 only.
                long bitmask = (long) 1 << (iExponent - i);
                lstLokalSupported.add((iValue & bitmask) != 0);
            }

            lstSupportedRangeList.add(lstLokalSupported);
        }

        List<ObdCommand> lstSupported = new ArrayList<ObdCommand>();
        int iCommandParameter = 1;
        List<ObdCommand> lstActualMoreValuedCommands = ObdCommandRegistry
                .createCommands();
        for (List<Boolean> lstLokalList : lstSupportedRangeList) {
            for (Boolean commandAvailable : lstLokalList) {
                // The first registry command whose hex PID equals the flag's number decides. A
                // flag with no matching command adds nothing, and the result follows PID order,
                // not registry order.
                for (ObdCommand command : lstActualMoreValuedCommands) {
                    if (Integer.parseInt(command.getCommandPID(), 16) == iCommandParameter) {
                        if (commandAvailable)
                            lstSupported.add(command);
                        break;
                    }
                }
                // Advances for every flag, set or not, so each position maps to one PID across all
                // groups.
                ++iCommandParameter;
            }
        }

        return lstSupported;

    }

	@Override
	public void clearSupportedObdiiCommands() {
		// Nulls the stored strings. getSupportedCommands then returns null because it checks
		// _availableCommands before its cache.
		_0100=_0120=_0140=_0160=_0180=_availableCommands=_desiredCommands=null;
	}
	
	@Override
	public boolean supportedCommandsAlreadyRead() {
		// Also false when parsing the available commands failed, because getSupportedCommands
		// returns null then.
		return getSupportedCommands()!=null;
	}

	/**
	 * DTC counts as supported if the supported commands contain the distance since codes cleared
	 */
	@Override
	public boolean dtcSupported() {
		// A preset _dtcSupported wins. Otherwise the answer comes from the parsed list, and a null
		// string or a failed parse gives false.
		if(_dtcSupported!=null)
			return _dtcSupported;
		List<ObdCommand> lstCommandsForms = getSupportedCommands();
		if (lstCommandsForms != null) {
			for (ObdCommand command : lstCommandsForms) {
				if (command instanceof DistanceSinceCCCommand) {
					return true;
				}
			}
		}
		return false;
	}

	@DatabaseField
	private String _0100;

	@DatabaseField
	private String _0120;

	@DatabaseField
	private String _0140;

	@DatabaseField
	private String _0160;

	@DatabaseField
	private String _0180;

	/**
	 * supported PIDs as hex bitfields, 8 digits per range
	 */
	@DatabaseField
	public String _availableCommands;

	@Override
	public void setAvailableCommands(String availableCommands) {
		this._availableCommands = availableCommands;
		// Drops the cached parse so the next getSupportedCommands reads the new string.
		this._lstSupported = null;
	}

	@Override
	public String getAvailableCommands() {
		return this._availableCommands;
	}

    /* cache of the commands parsed from _availableCommands */
    private List<ObdCommand> _lstSupported;

    /**
     * liefert gelesene Forms
     */
    public List<ObdCommand> getSupportedCommands() {
        // The null check comes before the cache check, so a cleared string hides any cached list.
        try {
            if (_availableCommands == null)
                return null;
            if (_lstSupported != null)
                return _lstSupported;
            List<ObdCommand> lstCommandsForms = anaylzeCommandBitfields(this._availableCommands);
            _lstSupported = lstCommandsForms;
            return lstCommandsForms;
        } catch (Exception ex) {
            // A parse error is logged and yields null; the cache stays empty, so the next call
            // tries again.
            CrashHandler.logException(ex);
            return null;
        }

    }

	public String getSupportedCommandsString() {
		// Reads only the cache, so it returns null until getSupportedCommands has parsed
		// successfully. Otherwise it joins the class names with commas, the format the
		// desired-command parsers split.
		List<ObdCommand> commands = _lstSupported;
		String result = "";
		if (commands == null) {
			return null;
		}
		for (ObdCommand cmd : commands) {
			result += cmd.getClass().getName() + ",";
		}
		// only if bigger than zero
		if (!result.isEmpty())
			result = result.substring(0, result.length() - 1);
		return result;
	}
	
	public boolean getTriggerByLe() {
		// True only when the OBD-II device info exists and its stored connection type is LE.
		// getObdDeviceInfo builds a new object on each of its two calls.
		return getObdDeviceInfo()!=null&&getObdDeviceInfo().getConnectionType().equals(ConnectionType.LE);
	}
	
	@DatabaseField
	private boolean _triggerByOdbiiDevice;
	
	@Override
	public boolean getTriggerByObdiiDevice() {
		// True when both device infos exist and match. Given how they are built, that means
		// _btInfo equals _obdiiInfo and _btAdress equals _obdiiAdress, all non-empty.
		DeviceInfo btgeneral = getDeviceInfo();
		DeviceInfo btodbii = getObdDeviceInfo();
		return btgeneral!=null&&btodbii!=null
				&& btgeneral.getAddress().equals(btodbii.getAddress())
				&& btgeneral.getName().equals(btodbii.getName());
	}

	@DatabaseField
	public String _desiredCommands;

	@Override
	public void setDesiredCommands(String desiredCommands) {
		_desiredCommands = desiredCommands;

	}

	@Override
	public String getDesiredCommands() {
		return _desiredCommands;
	}

    /**
     * Builds one new command per class name in _desiredCommands, skipping distance since codes
     * cleared, engine runtime and trouble codes. Each class needs a no-arg constructor. A name
     * that fails to load or instantiate is logged and left out, so an empty string gives an empty
     * list.
     */
    public List<ObdCommand> getDesiredCommandObjectsForGraphAndDisplays() {
        String desiredCommandsString = _desiredCommands;
        if (desiredCommandsString == null)
            return null;

        String[] arrDesired = desiredCommandsString.split(",");
        List<ObdCommand> lstCommandsForms = new ArrayList<ObdCommand>();
        for (String sCommandform : arrDesired) {
            if (sCommandform.equals(DistanceSinceCCCommand.class.getName())
                    || sCommandform.equals(EngineRuntime.class.getName())
                    || sCommandform.equals(TroubleCodesCommand.class.getName()))
                continue;
            try {
                @SuppressWarnings("unchecked")
                Class<ObdCommand> classCommand = (Class<ObdCommand>) Class
                        .forName(sCommandform);
                ObdCommand stateCommand = classCommand.newInstance();
                lstCommandsForms.add(stateCommand);
            } catch (Exception e) {
                e.printStackTrace();
                CrashHandler.logException(e);
            }

        }
        return lstCommandsForms;
    }

	/**
	 * Counterpart to the method above: it keeps only the distance-since-codes-cleared and
	 * engine-runtime entries and instantiates them the same way, with the same logging on failure.
	 */
	public List<ObdCommand> getDesirtedTextFields() {
		String desiredCommandsString = _desiredCommands;
		if (desiredCommandsString == null)
			return null;

		String[] arrDesired = desiredCommandsString.split(",");
		List<ObdCommand> lstCommandsForms = new ArrayList<ObdCommand>();
		for (String sCommandform : arrDesired) {
			if (!sCommandform.equals(DistanceSinceCCCommand.class.getName())
					&& !sCommandform.equals(EngineRuntime.class.getName()))
				continue;
			try {
				@SuppressWarnings("unchecked")
				Class<ObdCommand> classCommand = (Class<ObdCommand>) Class
						.forName(sCommandform);
				ObdCommand stateCommand = classCommand.newInstance();
				lstCommandsForms.add(stateCommand);
			} catch (Exception e) {
				e.printStackTrace();
				CrashHandler.logException(e);
			}

		}
		return lstCommandsForms;
	}

}
