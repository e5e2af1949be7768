/*
 * Holds a DICOM Person Name as three component groups (alphabetic, ideographic, phonetic) of five
 * components each. It parses and rebuilds the '='/'^'-delimited string, formats one group for
 * display, and encodes the whole value into bytes that switch character set as needed. The parsing
 * constructor, the three group setters and extractComponent share the cursor
 * currentGroupBeginIndex: extractComponent reads from it and moves it past each '^', and every
 * parse path resets it to 0 so the next parse starts at the front. toDICOMString joins the strings
 * built by the three *ComponentGroup methods, and getDicomBytes encodes that result.
 */
package com.ge.med.terra.tap.util.dicom;

import com.ge.med.terra.tap.Tap;

import java.nio.charset.CharsetEncoder;

public class PersonName {
	/**
	 * These are the character codes of '=', '^' and space; the methods below use the literals 61,
	 * 94, 32 or the chars themselves instead of these constants.
	 */
	public static final int GROUP_DELIM = 61;
	public static final int COMP_DELIM = 94;
	public static final int SPC = 32;
	/**
	 * Every component starts as "" and parsing only ever stores substrings or "", so parsing never
	 * stores null here; equals and hashCode call methods on every one of these fields.
	 */
	public String familyName = "";
	public String givenName = "";
	public String middleName = "";
	public String prefix = "";
	public String suffix = "";
	public String familyNameIdeographic = "";
	public String givenNameIdeographic = "";
	public String middleNameIdeographic = "";
	public String prefixIdeographic = "";
	public String suffixIdeographic = "";
	public String familyNamePhonetic = "";
	public String givenNamePhonetic = "";
	public String middleNamePhonetic = "";
	public String prefixPhonetic = "";
	public String suffixPhonetic = "";
	/**
	 * Index where the next component starts in the string being parsed; it is only meaningful
	 * during a parse and is 0 between parses.
	 */
	private int currentGroupBeginIndex;
	/**
	 * When true, trailing '^' are trimmed from the alphabetic group only; the ideographic and
	 * phonetic groups are always trimmed.
	 */
	private boolean clearTrailingCompDelims;
	/**
	 * When true, trailing '=' are trimmed from the full value built by toDICOMString.
	 */
	private boolean clearTrailingGroupDelims;
	
	public PersonName() {
		// Trimming stays on when a property is missing or equals "false" in any case; any other
		// value, such as "true", keeps the delimiters.
		this.clearTrailingCompDelims = Tap.getProperty("tap.dicom.pn.keepcompdelims", "false").equalsIgnoreCase("false");
		this.clearTrailingGroupDelims = Tap.getProperty("tap.dicom.pn.keepgroupdelims", "false").equalsIgnoreCase("false");
	}

	/**
	 * Each group ends at the next '=' or at the string end, and five extractComponent calls fill
	 * its fields, leaving missing components "". Example: "Doe^John=^=X" gives family "Doe" and
	 * given "John", an ideographic group that is all "", and phonetic family "X". A null value
	 * leaves every field "".
	 */
	public PersonName(String dicomValue) {
		this();
		if (null == dicomValue) {
			return;
		}
		int begin = 0;
		int end = 0;
		begin = end;
		end = indexOfEndGroup(begin, dicomValue);
		// The first group relies on the cursor still being 0 from construction; a value that
		// starts with '=' gives end == begin, so the alphabetic group is skipped.
		if (end > begin) {
			this.familyName = this.extractComponent(dicomValue, end);
			this.givenName = this.extractComponent(dicomValue, end);
			this.middleName = this.extractComponent(dicomValue, end);
			this.prefix = this.extractComponent(dicomValue, end);
			this.suffix = this.extractComponent(dicomValue, end);
		}
		// No '=' was found, so there are no further groups; for example, "Doe^John" stops here
		// with all ideographic and phonetic fields "".
		if (dicomValue.length() <= end) {
			this.currentGroupBeginIndex = 0;
			return;
		}
		// Step past the '=' and point the cursor at the next group, because extractComponent reads
		// from the cursor and not from begin.
		begin = end + 1;
		this.currentGroupBeginIndex = begin;
		end = this.indexOfEndGroup(begin, dicomValue);
		if (end > begin) {
			this.familyNameIdeographic = this.extractComponent(dicomValue, end);
			this.givenNameIdeographic = this.extractComponent(dicomValue, end);
			this.middleNameIdeographic = this.extractComponent(dicomValue, end);
			this.prefixIdeographic = this.extractComponent(dicomValue, end);
			this.suffixIdeographic = this.extractComponent(dicomValue, end);
		}
		if (dicomValue.length() <= end) {
			this.currentGroupBeginIndex = 0;
			return;
		}
		begin = end + 1;
		this.currentGroupBeginIndex = begin;
		end = this.indexOfEndGroup(begin, dicomValue);
		if (end > begin) {
			this.familyNamePhonetic = this.extractComponent(dicomValue, end);
			this.givenNamePhonetic = this.extractComponent(dicomValue, end);
			this.middleNamePhonetic = this.extractComponent(dicomValue, end);
			this.prefixPhonetic = this.extractComponent(dicomValue, end);
			this.suffixPhonetic = this.extractComponent(dicomValue, end);
		}
		// Text after a third '=' is ignored, because only three groups are read.
		this.currentGroupBeginIndex = 0;
	}

	/**
	 * This overrides the property for this instance only; neither keep method can turn trimming
	 * back on.
	 */
	public void keepTrailingComponentDelimiters() {
		this.clearTrailingCompDelims = false;
	}

	public void keepTrailingGroupDelimiters() {
		this.clearTrailingGroupDelims = false;
	}

	/**
	 * For example, "Doe", "John", "", "", "" gives "Doe^John^^^", which trims to "Doe^John";
	 * all-empty components give "^^^^", which trims to "".
	 */
	public String alphabeticComponentGroup() {
		StringBuffer buffy = new StringBuffer();
		buffy.append(this.familyName);
		buffy.append('^');
		buffy.append(this.givenName);
		buffy.append('^');
		buffy.append(this.middleName);
		buffy.append('^');
		buffy.append(this.prefix);
		buffy.append('^');
		buffy.append(this.suffix);
		if (this.clearTrailingCompDelims) {
			this.removeTrailingDelims(94, buffy);
		}
		return buffy.toString();
	}

	/**
	 * The whole argument is treated as one '^'-delimited group; components past the fifth are
	 * dropped. This needs the cursor at 0 on entry, which every parse path leaves, and a null
	 * argument throws NullPointerException.
	 */
	public void setAlphabeticComponentGroup(String ditString) {
		int endGroup = ditString.length();
		this.familyName = this.extractComponent(ditString, endGroup);
		this.givenName = this.extractComponent(ditString, endGroup);
		this.middleName = this.extractComponent(ditString, endGroup);
		this.prefix = this.extractComponent(ditString, endGroup);
		this.suffix = this.extractComponent(ditString, endGroup);
		this.currentGroupBeginIndex = 0;
	}

	/**
	 * The join matches alphabeticComponentGroup, but trailing '^' are removed whatever
	 * clearTrailingCompDelims says.
	 */
	public String ideographicComponentGroup() {
		StringBuffer buffy = new StringBuffer();
		buffy.append(this.familyNameIdeographic);
		buffy.append('^');
		buffy.append(this.givenNameIdeographic);
		buffy.append('^');
		buffy.append(this.middleNameIdeographic);
		buffy.append('^');
		buffy.append(this.prefixIdeographic);
		buffy.append('^');
		buffy.append(this.suffixIdeographic);
		this.removeTrailingDelims(94, buffy);
		return buffy.toString();
	}

	public void setIdeographicComponentGroup(String ditString) {
		int endGroup = ditString.length();
		this.familyNameIdeographic = this.extractComponent(ditString, endGroup);
		this.givenNameIdeographic = this.extractComponent(ditString, endGroup);
		this.middleNameIdeographic = this.extractComponent(ditString, endGroup);
		this.prefixIdeographic = this.extractComponent(ditString, endGroup);
		this.suffixIdeographic = this.extractComponent(ditString, endGroup);
		this.currentGroupBeginIndex = 0;
	}

	public String phoneticComponentGroup() {
		StringBuffer buffy = new StringBuffer();
		buffy.append(this.familyNamePhonetic);
		buffy.append('^');
		buffy.append(this.givenNamePhonetic);
		buffy.append('^');
		buffy.append(this.middleNamePhonetic);
		buffy.append('^');
		buffy.append(this.prefixPhonetic);
		buffy.append('^');
		buffy.append(this.suffixPhonetic);
		this.removeTrailingDelims(94, buffy);
		return buffy.toString();
	}

	public void setPhoneticComponentGroup(String ditString) {
		int endGroup = ditString.length();
		this.familyNamePhonetic = this.extractComponent(ditString, endGroup);
		this.givenNamePhonetic = this.extractComponent(ditString, endGroup);
		this.middleNamePhonetic = this.extractComponent(ditString, endGroup);
		this.prefixPhonetic = this.extractComponent(ditString, endGroup);
		this.suffixPhonetic = this.extractComponent(ditString, endGroup);
		this.currentGroupBeginIndex = 0;
	}

	/**
	 * Each char the alpha charset's encoder can represent goes in alpha; any other char goes in
	 * beta, or in gamma from the phonetic group on. Consecutive chars with the same set form one
	 * run, and each run is passed to DicomBytesBuilder together with its set.
	 */
	public byte[] getDicomBytes(DicomCharSet alpha, DicomCharSet beta, DicomCharSet gamma) throws IllegalStateException {
		String chunk;
		String thisString = this.toDICOMString();
		DicomBytesBuilder result = new DicomBytesBuilder();
		if (null != thisString && 0 < thisString.length()) {
			DicomCharSet defaultCS = alpha;
			DicomCharSet otherCS = beta;
			DicomCharSet lastCS = defaultCS;
			CharsetEncoder encoder = defaultCS.getJavaCharset().newEncoder();
			int begin = 0;
			int counter = 0;
			// groupCount starts at 1 and is incremented only when a '=' is met, so the second '='
			// is the one that pushes it above 2.
			int groupCount = 1;
			// The index advances by the code point's width, so a surrogate pair moves it by two.
			for (; counter < thisString.length(); counter += Character.charCount(Character.codePointAt(thisString, counter))) {
				int chr = thisString.charAt(counter);
				// from the third (phonetic) group on, gamma replaces beta
				if (61 == chr && ++groupCount > 2) {
					otherCS = gamma;
				}
				DicomCharSet thisCS;
				if (encoder.canEncode((char)chr)) {
					thisCS = defaultCS;
				} else {
					thisCS = otherCS;
				}
				// A run ends when the chosen set changes; for example, "Doe^John=" in alpha
				// followed by ideographic chars in beta produces two appends.
				if (0 < counter && lastCS != thisCS) {
					chunk = thisString.substring(begin, counter);
					result.append(chunk, lastCS, defaultCS, otherCS);
					begin = counter;
				}
				lastCS = thisCS;
			}
			// The last run is flushed here; the loop never flushes it itself, and the string is
			// non-empty inside this branch.
			chunk = thisString.substring(begin, counter);
			result.append(chunk, lastCS, defaultCS, otherCS);
			// Only when the value ends in the other set and DicomBytesBuilder reports that this
			// set needs an explicit switch back is an escape to the default set appended.
			if (lastCS == otherCS && DicomBytesBuilder.isSwitchToDefault(otherCS)) {
				result.append(DicomBytesBuilder.getEscapeSequence(otherCS, defaultCS));
			}
		}
		// DICOM values take an even number of bytes, so an odd length gets one trailing space; an
		// empty value stays at zero bytes.
		if ((result.length() & 1) != 0) {
			result.append(new byte[]{32});
		}
		return result.array();
	}

	/**
	 * For example, "Doe^John" + "=" + "" + "=" + "" gives "Doe^John==", which trims to "Doe^John"
	 * when group trimming is on.
	 */
	public String toDICOMString() {
		StringBuffer buffy = new StringBuffer();
		buffy.append(this.alphabeticComponentGroup());
		buffy.append('=');
		buffy.append(this.ideographicComponentGroup());
		buffy.append('=');
		buffy.append(this.phoneticComponentGroup());
		if (this.clearTrailingGroupDelims) {
			this.removeTrailingDelims(61, buffy);
		}
		return buffy.toString();
	}

	/**
	 * By default this builds "Family, Given Middle, Suffix (Prefix)"; for example, Doe, John, A,
	 * Dr, Jr gives "Doe, John A, Jr (Dr)". When the usespace property is "true", parts are joined
	 * by spaces.
	 */
	public static String toFormattedString(String family, String given, String middle, String prefix, String suffix) {
		StringBuffer buffy = new StringBuffer();
		if (Tap.getProperty("tap.dicom.pn.format.usespace", "false").equalsIgnoreCase("true")) {
			String delim = " ";
			// With no middle, prefix or suffix, family and given are joined by one space even if
			// one is empty, and the final trim removes the space left over, so given "John" with
			// family "" gives "John".
			if ("".equals(middle) && "".equals(prefix) && "".equals(suffix)) {
				if (Tap.getProperty("tap.dicom.pn.format.usespace.familyfirst", "false").equalsIgnoreCase("true")) {
					buffy.append(family);
					buffy.append(delim);
					buffy.append(given);
				} else {
					buffy.append(given);
					buffy.append(delim);
					buffy.append(family);
				}
			} else {
				// Each non-empty part is preceded by a space, so empty parts leave no double
				// spaces, and the single leading space is removed by the final trim.
				if (!"".equals(prefix)) {
					buffy.append(delim);
					buffy.append(prefix);
				}
				if (!"".equals(given)) {
					buffy.append(delim);
					buffy.append(given);
				}
				if (!"".equals(middle)) {
					buffy.append(delim);
					buffy.append(middle);
				}
				if (!"".equals(family)) {
					buffy.append(delim);
					buffy.append(family);
				}
				if (!"".equals(suffix)) {
					buffy.append(delim);
					buffy.append(suffix);
				}
			}
		} else {
			String delim = ", ";
			buffy.append(family);
			if (!"".equals(given)) {
				buffy.append(delim);
				buffy.append(given);
				if (!"".equals(middle)) {
					buffy.append(" ");
					buffy.append(middle);
				}
			} else if (!"".equals(middle)) {
				buffy.append(delim);
				buffy.append(middle);
			}
			if (!"".equals(suffix)) {
				buffy.append(delim);
				buffy.append(suffix);
			}
			if (!"".equals(prefix)) {
				buffy.append(" (");
				buffy.append(prefix);
				buffy.append(")");
			}
		}
		return buffy.toString().trim();
	}

	public String toFormattedStringAlphabetic() {
		return PersonName.toFormattedString(this.familyName, this.givenName, this.middleName, this.prefix, this.suffix);
	}

	public String toFormattedStringIdeographic() {
		return PersonName.toFormattedString(this.familyNameIdeographic, this.givenNameIdeographic, this.middleNameIdeographic, this.prefixIdeographic, this.suffixIdeographic);
	}

	public String toFormattedStringPhonetic() {
		return PersonName.toFormattedString(this.familyNamePhonetic, this.givenNamePhonetic, this.middleNamePhonetic, this.prefixPhonetic, this.suffixPhonetic);
	}

	/**
	 * The first group with any non-empty component wins, tried in the order ideographic, phonetic,
	 * alphabetic; if none has content the result is "".
	 */
	public String toFormattedString() {
		if (this.ideographicHasContent()) {
			return this.toFormattedStringIdeographic();
		}
		if (this.phoneticHasContent()) {
			return this.toFormattedStringPhonetic();
		}
		if (this.alphabeticHasContent()) {
			return this.toFormattedStringAlphabetic();
		}
		return "";
	}

	public static String toFormattedString(String dicomString) {
		return new PersonName(dicomString).toFormattedString();
	}

	/**
	 * Returns the index of the next '=' at or after begin, or the string length when there is
	 * none; callers use this as the group end.
	 */
	private int indexOfEndGroup(int begin, String searchIn) {
		return PersonName.indexOf(61, begin, searchIn.length(), searchIn);
	}

	private int indexOfCompDelim(int begin, int end, String searchIn) {
		return PersonName.indexOf(94, begin, end, searchIn);
	}

	/**
	 * Returns end when nothing is found, so callers treat "no delimiter" and "stops at the
	 * boundary" the same way.
	 */
	private static int indexOf(int searchFor, int begin, int end, String searchIn) {
		for (int index = begin; index < end; ++index) {
			int chr = searchIn.charAt(index);
			if (searchFor == chr) {
				return index;
			}
		}
		return end;
	}

	/**
	 * For example, with group "A^B" and end 3, the first call gives "A" and leaves the cursor at
	 * 2; the second finds no '^' and gets index 3, giving "B" and cursor 4. The remaining three
	 * calls see cursor >= end and return "" without moving it.
	 */
	private String extractComponent(String dicomString, int end) {
		String result = "";
		if (this.currentGroupBeginIndex >= end) {
			return result;
		}
		int begin = this.currentGroupBeginIndex;
		int index = this.indexOfCompDelim(begin, end, dicomString);
		if (index > begin) {
			result = dicomString.substring(begin, index);
		}
		this.currentGroupBeginIndex = index + 1;
		return result;
	}

	/**
	 * Callers always pass a buffer that contains delimiters, so it is non-empty on entry, and the
	 * break stops the loop once everything has been deleted. The returned count is not used by any
	 * caller.
	 */
	private int removeTrailingDelims(int thisDelim, StringBuffer buffy) {
		int delimCount = 0;
		while (thisDelim == buffy.charAt(buffy.length() - 1)) {
			++delimCount;
			buffy.deleteCharAt(buffy.length() - 1);
			if (0 == buffy.length()) {
				break;
			}
		}
		return delimCount;
	}

	public boolean alphabeticHasContent() {
		return this.groupHasContent(this.familyName, this.givenName, this.middleName, this.prefix, this.suffix);
	}

	public boolean ideographicHasContent() {
		return this.groupHasContent(this.familyNameIdeographic, this.givenNameIdeographic, this.middleNameIdeographic, this.prefixIdeographic, this.suffixIdeographic);
	}

	public boolean phoneticHasContent() {
		return this.groupHasContent(this.familyNamePhonetic, this.givenNamePhonetic, this.middleNamePhonetic, this.prefixPhonetic, this.suffixPhonetic);
	}

	private boolean groupHasContent(String family, String given, String middle, String prefix, String suffix) {
		return !"".equals(family) || !"".equals(given) || !"".equals(middle) || !"".equals(prefix) || !"".equals(suffix);
	}

	/**
	 * All fifteen components are compared; the two trimming flags are not, so names that differ
	 * only in those flags are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (null == obj || this.getClass() != obj.getClass()) {
			return false;
		}
		PersonName that = (PersonName) obj;
		if (!this.familyName.equals(that.familyName)) {
			return false;
		}
		if (!this.familyNameIdeographic.equals(that.familyNameIdeographic)) {
			return false;
		}
		if (!this.familyNamePhonetic.equals(that.familyNamePhonetic)) {
			return false;
		}
		if (!this.givenName.equals(that.givenName)) {
			return false;
		}
		if (!this.givenNameIdeographic.equals(that.givenNameIdeographic)) {
			return false;
		}
		if (!this.givenNamePhonetic.equals(that.givenNamePhonetic)) {
			return false;
		}
		if (!this.middleName.equals(that.middleName)) {
			return false;
		}
		if (!this.middleNameIdeographic.equals(that.middleNameIdeographic)) {
			return false;
		}
		if (!this.middleNamePhonetic.equals(that.middleNamePhonetic)) {
			return false;
		}
		if (!this.prefix.equals(that.prefix)) {
			return false;
		}
		if (!this.prefixIdeographic.equals(that.prefixIdeographic)) {
			return false;
		}
		if (!this.prefixPhonetic.equals(that.prefixPhonetic)) {
			return false;
		}
		if (!this.suffix.equals(that.suffix)) {
			return false;
		}
		if (!this.suffixIdeographic.equals(that.suffixIdeographic)) {
			return false;
		}
		if (!this.suffixPhonetic.equals(that.suffixPhonetic)) {
			return false;
		}
		return true;
	}

	/**
	 * The hash uses the same fifteen fields as equals, so equal names always have equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = this.familyName.hashCode();
		result = 31 * result + this.givenName.hashCode();
		result = 31 * result + this.middleName.hashCode();
		result = 31 * result + this.prefix.hashCode();
		result = 31 * result + this.suffix.hashCode();
		result = 31 * result + this.familyNameIdeographic.hashCode();
		result = 31 * result + this.givenNameIdeographic.hashCode();
		result = 31 * result + this.middleNameIdeographic.hashCode();
		result = 31 * result + this.prefixIdeographic.hashCode();
		result = 31 * result + this.suffixIdeographic.hashCode();
		result = 31 * result + this.familyNamePhonetic.hashCode();
		result = 31 * result + this.givenNamePhonetic.hashCode();
		result = 31 * result + this.middleNamePhonetic.hashCode();
		result = 31 * result + this.prefixPhonetic.hashCode();
		result = 31 * result + this.suffixPhonetic.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return this.toDICOMString();
	}
}
