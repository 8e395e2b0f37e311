package cz.dratemex.ihcma.common;

/**
 * Kind of a climate unit row; the ordinal is stored in the type1 column.
 */
public enum ClimmType {
	/**
	 * Reordering these changes the meaning of stored type1 values.
	 */
	menu, temp, attrs, mode
}
