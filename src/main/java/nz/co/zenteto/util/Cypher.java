/*
 * Provides two reversible text transforms. cipher_it replaces each character found in a fixed
 * alphabet with a character from a second alphabet, shifted by a rolling offset seeded from a
 * timestamp. geo_cipher and geo_decipher turn a coordinate into a 13-character code and back,
 * using the alphaconvert table. In that table each digit of the scaled, fixed-width number picks a
 * character from the row for its position. Decoding with cipher_it only works with the same
 * timestamp that was used to encode.
 */
package nz.co.zenteto.util;

import java.util.Locale;

public class Cypher {

	/**
	 * Values for the direction argument of cipher_it: false looks up in the full alphabet and
	 * writes from the part after index 195, true swaps the two.
	 */
	public final static boolean ENCODE = false;
    public final static boolean DECODE = true;
	
	private long id;

    //------------------------------------------------------------------------------------
    public void setId ( long id ) {
    	this.id = id;
    }

    //------------------------------------------------------------------------------------
    public long getId () {
    	return this.id;
    }
    
	
	
	/**
	 * Row r holds the ten characters for the r-th digit of a geo code, indexed by digit value 0-9;
	 * geo_cipher and geo_decipher must read the same rows, so editing a row makes existing codes
	 * decode wrongly.
	 */
	String alphaconvert[] =
		{
			"17>HIMNT]{", ",4<>HOU_kx", "$)014689^~", "#%/0BKLhtv",
			",PTVX[dv|~", "*1=HMVXino", "*1;<V]^bew", "*;AEUVfm|}",
			"!#()2<Ckxz", "*@GVYfgpr}", ",9HIReijs|", "!./0=CDGLe",
			"%+1<CNPQis", ")7DHJSTej{", "$%)C[invx}"
		};

//--------------------------------------------------------------------------------------------------------
	public String cipher_it ( String ciphertext, long timestamp, boolean direction ) {

		// Null or empty input yields an empty string rather than an exception.
		if ( ciphertext == null || ciphertext.length () < 1 )
			return "";

		String alpha =
			"z/>\u0101\u4E00\u00E9\u0113\u201C\u201D\u4E8B\u751F\u53EF\u5C0F" +
			"\u90E8\u5176\u53D1\u9762\u73B0\u4E4B\u90A3\u6765\u5F00\u5929\u5E74" +
			"\u5230\u5979\u5206\u770B\u014D\u5B9E\u4EEC\u5FC3\u5B9A\u5730\u8FC7" +
			"\u4EBA\u79CD\u5BF9\u4ECE\u80FD\u7406\u548C\u662F\u7740\u53BB\u4F46" +
			"\u51FA\u7136\u65B9\u5F97\u591A\u4E86\u012B\u5B66\u7528\u5927\u6211" +
			"\u5F53\u4E2A\u60F3\u016B\u800C\u4ED6\u65F6\u4F5C\u5C31\u6CD5\u4E3B" +
			"\u5728\u56FD\u4E0A\u6210\u4E48\u540E\u8FD9\u8FDB\u4E2D\u4E0D\u4F60" +
			"\u2019\u6CA1\u4F1A\u56E0\u6837\u7684\u8D77\u7ECF\u5B50\u4E9B\u8FD8" +
			"\u672C\u884C\u52A8\u4EE5\u81EA\u8981\u53EA\u5BB6\u8BF4\u4E8E\u524D" +
			"\u6709\u4E0B\u597D\u5982\u90FD\u2018\u91CC\u4E5F\u540C\u4E3A\u9053" +
			"\u6240"
			
			+ "15*mfHZDbjuv%6I@-VWBq&Ch\":YR]?S2yrcdl'GLONn(,P=Kk$!0FxMT8 Jo"
					+
						".UpX^t<eAga7QE)ws3i94["
			+ "[Vve\u016B\u014D\u4E00\u2019\u201D\u5176\u884C\u4E0D\u7406\u8FC7\u52A8\u8FD8" +
			"\u00E9\u548C\u5230\u597D\u8981\u5F00\u4E2A\u540E\u8BF4\u2018\u012B\u5728" +
			"\u4E48\u65B9\u5B9A\u5BB6\u5982\u5929\u53EA\u5BF9\u4F46\u4E0A\u0101\u6765" +
			"\u4E86\u6211\u90FD\u91CC\u5B9E\u81EA\u201C\u6210\u591A\u4E3A\u53EF\u51FA" +
			"\u79CD\u4F5C\u662F\u80FD\u6837\u4E8B\u4E8E\u5F53\u5927\u53BB\u7684\u4ED6" +
			"\u4E4B\u5730\u7136\u53D1\u56E0\u65F6\u4E2D\u5B66\u4F60\u5979\u5F97\u6240" +
			"\u4E3B\u90A3\u770B\u540C\u751F\u60F3\u4EE5\u672C\u6CD5\u524D\u9762\u5B50" +
			"\u8FD9\u5E74\u5C0F\u9053\u4EEC\u4ECE\u4EBA\u0113\u5FC3\u7528\u90E8\u5C31" +
			"\u6CA1\u4F1A\u5206\u8D77\u7ECF\u8FDB\u4E9B\u6709\u56FD\u800C\u73B0\u4E0B" +
			"\u7740\u4E5F" +
			"\"5&UD0Fn2'uEC->cH%K/kwIXZ4bGN1 YQOP@W(t]S,y=mAl7fzRh9sqxJ3^r*<?jp$agTB.6diM8!oL):";

			// The first 195 characters form the lookup alphabet, the rest the substitution alphabet
		int alpha_len = 195;
		String alpha1 = alpha;
		String alpha2 = alpha.substring ( alpha_len );

		// DECODE swaps the alphabets so the lookup runs over the substitution alphabet and output
		// comes from the start of the full string, which inverts the encode mapping.
		if ( direction ) {
			String temp = alpha1;
			alpha1 = alpha2;
			alpha2 = temp;
		}

		int ct_len =  ciphertext.length ();
		String usethis =  ciphertext;
		// Starting shift in 0..8 for a non-negative timestamp, e.g. timestamp 20 gives 2.
		float move = timestamp%9;	// mod 9 of the timestamp
		float fmove = move;
		String returnthis = "";

		for ( int i = 0; i < ct_len; i++ ) {
			char here = usethis.charAt ( i );
			boolean foundchar = false;

			for ( int j = 0; j < alpha_len; j++ ) {
				char c = alpha1.charAt ( j );

				if ( c == here ) {
					foundchar = true;
					// Encoding adds the shift and decoding subtracts it: with shift 2, index 5
					// encodes to alpha2[7], and decoding finds that character at index 7 and
					// subtracts 2 to get back 5.
					fmove = ( j + ( direction ? -move : move ) );

					// A single wrap is enough because the shift stays below 9 while j stays below
					// 195.
					if ( fmove < 0 )
						fmove += alpha_len;
					else
						if ( fmove >= alpha_len )
							fmove = fmove - alpha_len;

					char newchar = alpha2.charAt ( (int) fmove );
					returnthis += newchar;
					// The shift advances only for substituted characters and cycles through 0..8,
					// so encode and decode stay in step while both see the same sequence of
					// substitutable characters.
					move ++;

					if ( move == 9 )
						move = 0;

					break;
				}
			}

			// Characters outside the lookup alphabet are copied unchanged and do not advance the
			// shift.
			if ( ! foundchar )
				returnthis += here;

		}

		StringBuilder sb = new StringBuilder ( returnthis );
		return sb.toString ();
	}

    //--------------------------------------------------------------------------------------------------------
	public String geo_cipher ( double co_ords )
		throws CypherException {

			/*  converts a latitude or longitude into an encrypted string
			*/
			double lat_long = ( 207.123456789 + co_ords ) * 2.38;

			String geoID = "";
			String converted_lat_long = "";

			try {
				// A result of 1000 or more moves the point past index 3, and a negative one starts
				// with '-'; in both cases parseInt meets a non-digit and the error becomes a
				// CypherException.
				converted_lat_long = String.format ( Locale.US, "%014.10f", lat_long );
				// 3 digits before decimal point, 10 digits after = 14

				char[] decimal_string = converted_lat_long.toCharArray ();
				int position_in_string = 0;
				int position_in_alphabet = 0;

				for ( char character: decimal_string ) {
					// Skip the decimal point
					if ( position_in_string != 3 ) {
						// Each digit picks the character at that index in the row for its
						// position; position_in_alphabet advances only for digits, so rows 0 to 12
						// are used.
						geoID += alphaconvert[position_in_alphabet].substring (
								Integer.parseInt ( ( "" + character ) ),
								Integer.parseInt ( ( "" + character ) ) + 1
							);
						position_in_alphabet += 1;
					}

					position_in_string += 1;
				}
			}
			catch ( NumberFormatException e) {
				throw new CypherException ( "NumberFormatException when ciphering", e, converted_lat_long );
			}
	
			return geoID;
	}

    //--------------------------------------------------------------------------------------------------------
	public double geo_decipher ( String geo_id ) {
		// The literal "0.0" is treated as a zero coordinate without any lookup.
		if ( geo_id.equalsIgnoreCase ( "0.0" ) )
			return 0.0;

		char[] string_geo_id = geo_id.toCharArray ();
		String new_decimal_string = "";
		int position_in_alphabet = 0;

		for ( char here : string_geo_id ) {
			// Puts the point back before the fourth character, mirroring the index geo_cipher
			// skipped.
			if ( position_in_alphabet == 3 )	// Position of the decimal point
				new_decimal_string += ".";

			// indexOf recovers the digit; a character missing from its row appends "-1" instead.
			new_decimal_string += alphaconvert[position_in_alphabet].indexOf ( here );
			position_in_alphabet ++;
		}

		double result = 0.0;

		try {
			// Undoes the scaling in geo_cipher; an unparseable string leaves the result at 0.0,
			// the same value the "0.0" shortcut returns.
			result = Double.parseDouble ( new_decimal_string ) / 2.38 - 207.123456789;
		}
		catch ( NumberFormatException nfe ) {
			// not a valid geo id
		}

		return result;
	}
}
