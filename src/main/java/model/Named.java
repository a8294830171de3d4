package model;

/**
 * Common methods to access names of models.
 */
public interface Named {

	/**
	 * Only the code is a plain String; the other three accessors return any CharSequence.
	 */
	public CharSequence getTitle();

	public String getCode();

	public CharSequence getDescription();

	public CharSequence getName();
}
