/*
 * Declares a narrower vehicle view than Car2, on top of LogbookEntity and Identified: name,
 * colours, thumbnail, key, deleted flag and image URL, with no plate, device or mileage accessors.
 */
package car;

import android.content.Context;
import android.graphics.Bitmap;

import entity.LogbookEntity;
import schedule.Identified;

public abstract interface CarSummary extends LogbookEntity,
		Identified {

	@Override
	public abstract String getName();

	public abstract void setName(String name);

	public abstract Integer getColor();

	public abstract void setColor(Integer i);

	/**
	 * Primitive int, so no null colour can be passed here, unlike setColor.
	 */
	abstract public void setHighContrastColor(int color);

	abstract public void setDarkerColor(int darkerColor);

	abstract public Bitmap getThumb(Context context);

	@Override
	public Long getPrimeKey();

	@Override
	void setPrimeKey(Long l);

	public Boolean getIsDeleted();

	void setIsDeleted(Boolean isDeleted);

	@Override
	public String getImageUrl();

	@Override
	public void setImageUrl(String url);
}
