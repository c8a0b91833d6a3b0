package lib.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class PinyinUtils {

	public static boolean isChinese(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
	}

	/**
	 * First reading of the character without tone, first letter upper-case ("中" gives "Zhong");
	 * the character itself when pinyin4j has no reading.
	 */
	public static String toPinyin(char c) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (readings != null && readings.length > 0) {
				return Character.toUpperCase(readings[0].charAt(0)) + readings[0].substring(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return String.valueOf(c);
	}
}
