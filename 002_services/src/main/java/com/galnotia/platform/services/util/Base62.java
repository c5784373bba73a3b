/*
 * Converts between hexadecimal strings and a base-62 text form in both directions, writing and
 * reading digits least significant first. encode parses hex into a BigInteger and repeatedly takes
 * remainders by 62, while decode sums each character's digit index times a growing power of 62 and
 * renders the total back as hex, left-padded to 32 characters.
 */
package com.galnotia.platform.services.util;

import java.math.BigInteger;

final class Base62
{

  /** Digits for encoding. */
  private static final char[] DIGITS =
    "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".
    toCharArray();

  /** 62 as a BigInteger. */
  private static final BigInteger BASE = BigInteger.valueOf(62);

  protected static String encode(String hexString) {
	  return encode(new BigInteger(hexString,16));
  }

  protected static String decode(String base62Val) {
	  BigInteger tempInt = BigInteger.ZERO;
	  BigInteger decodeCalc = BigInteger.ONE;
	  for(int valPos = 0 ; valPos < base62Val.length(); valPos++) {
		  char tempChar = base62Val.charAt(valPos);
		  boolean charDecoded = false;
		  for(int baseValPos = 0; baseValPos < DIGITS.length; baseValPos++) {
			  if(DIGITS[baseValPos] == tempChar) {
				  // The weight starts at 1 for the first character, so "01" decodes to 0*1 + 1*62
				  // = 62, matching the order encode writes digits in.
				  tempInt = tempInt.add(decodeCalc.multiply(BigInteger.valueOf(baseValPos)));
				  decodeCalc = decodeCalc.multiply(BASE);
				  charDecoded = true;
				  break;
			  }
		  }
		  if(!charDecoded) throw new NumberFormatException("Invalid base 62 character: "+tempChar);
	  }
	  String hexVal = null;
	  // BigInteger drops leading zeros, so 62 gives "3e"; padding to 32 hex digits restores the
	  // width of a 128-bit value, and longer results are left as they are.
	  if((hexVal = tempInt.toString(16)).length() < 32) {
		  StringBuilder strBuilder = new StringBuilder(32);
		  int prefixZeroes = 32 - hexVal.length();
		  for(int idx = 0;idx < prefixZeroes ; idx++) {
			  strBuilder.append('0');
		  }
		  strBuilder.append(hexVal);
		  hexVal = strBuilder.toString();
	  }
	  return hexVal;
  }

  /**
   * Encode, least significant digit first.
   * @param number BigInteger
   * @return String
   */
  private static String encode(BigInteger number)
  {
    StringBuilder result = new StringBuilder();

    // Separate the sign from the value, if negative.
    if (number.signum() < 0)
    {
      result.append('-');
    }
    number = number.abs();

    // The loop stops while one digit is still left, so an input of zero still yields "0".
    while (number.compareTo(BASE) >= 0)
    {
      int digit = (number.mod(BASE)).intValue();
      result.append(DIGITS[digit]);
      number = number.divide(BASE);
    }
    int digit = (number.mod(BASE)).intValue();
    result.append(DIGITS[digit]);
    return result.toString();
  }
}
