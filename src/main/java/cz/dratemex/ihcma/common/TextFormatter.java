package cz.dratemex.ihcma.common;

import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class TextFormatter {

	/**
	 * One shared formatter whose pattern is reset on every call, so these methods are not safe to
	 * call from several threads at once.
	 */
	private static DecimalFormat numberFormat = new DecimalFormat();
	
	private static final String	LESS_TEN			= "#0.00";
	private static final String	LESS_HUNDRED			= "#00.0";
	private static final String	LESS_THOUSAND			= "#000";
	private static final String	THOUSAND		= "#0000";

	static {
		// format the double value
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// A fixed '.' separator keeps the output the same in every locale, for example 3.5 rather
		// than 3,5.
		symbols.setDecimalSeparator('.');
		numberFormat.setDecimalFormatSymbols(symbols);
	}
	
	/**
	 * Decimals are clamped to 0..5, so -1 gives "#0" and 7 gives five places; 2.345 with 1 gives
	 * "2.3" under HALF_EVEN rounding.
	 */
	public static String formatValueVariable(double value, int decimals){
		if(decimals <= 0)
			numberFormat.applyPattern("#0");
		else if(decimals == 1)
			numberFormat.applyPattern("#0.0");
		else if(decimals == 2)
			numberFormat.applyPattern("#0.00"); 
		else if(decimals == 3)
			numberFormat.applyPattern("#0.000");
		else if(decimals == 4)
			numberFormat.applyPattern("#0.0000");
		else if(decimals >= 5)
			numberFormat.applyPattern("#0.00000");
		
		return numberFormat.format(value);
	}

	/**
	 * Fewer decimals as the value grows: 3.14159 gives "3.14", 42.17 gives "42.2", 512.6 gives
	 * "513", 1234.5 gives "1234"; negative values take the two-decimal branch.
	 */
	public static String formatValue(double value){
		// set pattern according to the magnitude of the value
		if (value < 10) {
			numberFormat.applyPattern(LESS_TEN);
		} else if (value < 100) {
			numberFormat.applyPattern(LESS_HUNDRED);
		} else if (value < 1000) {
			numberFormat.applyPattern(LESS_THOUSAND);
		} else {
			numberFormat.applyPattern(THOUSAND);
		}
		return numberFormat.format(value);
	}
	
	public static String formatSimpleValue(double value){
		numberFormat.applyPattern("#0");
		return numberFormat.format(value);
	}
	
	/**
	 * Formats values like thermal or meter values with one decimal place.
	 * For degrees, a "+" sign is prepended to non-negative values and the
	 * degree Celsius suffix is appended. Integer.MAX_VALUE is shown as "--".
	 */
	public static String formatValueExtended(boolean isDegree, double value) {
		String prefix = "";
		if (isDegree) {
			if (value >= 0)
				prefix += "+";
		}
		numberFormat.applyPattern("#0.0");
		String text_value = prefix + numberFormat.format(value);
		if (isDegree)
			text_value += "\u2103";
		// Integer.MAX_VALUE marks a missing reading, so the formatted text is discarded and "--"
		// is shown.
		if(value == Integer.MAX_VALUE)
			return "--";
		return text_value;
	}
	
	/**
	 * Applies the styles to the text between the first two occurrences of token and removes both
	 * tokens; "a*b*c" with "*" gives a styled "b" in "abc".
	 */
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token,
	        CharacterStyle... cs)  {
	    int startIndexOfToken = -1;
	    int endIndexOfToken = -1;

	    // If token is absent, indexOf gives -1 and the start becomes token.length() - 1 rather
	    // than -1, so this check does not catch a missing first token.
	    startIndexOfToken = text.toString().indexOf(token) + token.length();
	    endIndexOfToken = text.toString().indexOf(token, startIndexOfToken);
	    if (!(startIndexOfToken == -1 || endIndexOfToken == -1)) {
	        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

	        // Put in the span before deleting the tokens, so it shifts with the text
	        for (CharacterStyle characterStyle : cs)
	        {
	            ssb.setSpan(characterStyle,startIndexOfToken ,
	                    endIndexOfToken, 0);
	        }

	        // Delete second token
	        ssb.delete(endIndexOfToken, endIndexOfToken + token.length());
	        // Delete beginning token
	        ssb.delete(startIndexOfToken - token.length(), startIndexOfToken);

	        text = ssb;
	    }
	    
	    return text;
	}
}
