/*
 * Holds the fields of one RSS item with plain setters and getters, except setDate, which turns a
 * date string in one of several ISO-like or RFC-style forms into a Date. A string that cannot be
 * parsed leaves the earlier date in place.
 */
package org.welrazo.v2c;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CRSSEntry
{
	static Pattern pDZ = Pattern.compile("\\dZ$");
	static Pattern pTZ = Pattern.compile("([+-][01]\\d):(\\d0)$");

	/**
	 * Chosen by the length left after any zone suffix is removed (10, 16, 19 or 23 characters),
	 * while sdfDCDate20 is tried when the fifth character is not '-'.
	 */
	static SimpleDateFormat sdfDCDate0 = new SimpleDateFormat("yyyy-MM-dd");
	static SimpleDateFormat sdfDCDate1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
	static SimpleDateFormat sdfDCDate2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static SimpleDateFormat sdfDCDate3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	static SimpleDateFormat sdfDCDate20 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");

	String sTitle;
	String sURL;
	String sSubject;
	Date dDate;
	String sOther;
	boolean bNew;

	void setTitle(String title)
	{
		sTitle = title;
	}

	String getTitle()
	{
		return sTitle;
	}

	void setURL(String url)
	{
		sURL = url;
	}

	String getURLString()
	{
		return sURL;
	}

	void setSubject(String subject)
	{
		sSubject = subject;
	}

	String getSubject()
	{
		return sSubject;
	}

	void setDate(String date)
	{
		if (date == null) {
			return;
		}

		int timeZoneShift = 0;

		// A trailing Z after a digit is cut off with no shift, and a trailing ±hh:m0 suffix is
		// removed and turned into a millisecond shift.
		if (pDZ.matcher(date).find()) {
			date = date.substring(0, date.length() - 1);
		} else {
			Matcher m = pTZ.matcher(date);
			if (m.find()) {
				// The shift is measured from 540 minutes: "+09:00" gives 9*60+0-540 = 0 and no
				// shift, while "+00:00" gives -540 minutes, i.e. -32,400,000 ms, which is
				// subtracted later and so adds nine hours.
				timeZoneShift = (V2CMiscUtil.parseInt(m.group(1)) * 60 + V2CMiscUtil.parseInt(m.group(2)) - 540) * 60 * 1000;
				date = date.substring(0, m.start());
			}
		}

		int dateLength = date.length();

		Date d = null;

		if (dateLength >= 10 && date.charAt(4) == '-') {
			if (dateLength == 10) {
				try {
					d = sdfDCDate0.parse(date);
				} catch (ParseException ex) {
				}
			} else if (dateLength == 16) {
				try {
					d = sdfDCDate1.parse(date);
				} catch (ParseException ex1) {
				}
			} else if (dateLength == 19) {
				try {
					d = sdfDCDate2.parse(date);
				} catch (ParseException ex2) {
				}
			} else if (dateLength == 23) {
				try {
					d = sdfDCDate3.parse(date);
				} catch (ParseException ex3) {
				}
			}
		} else {
			try {
				d = sdfDCDate20.parse(date);
			} catch (ParseException ex10) {
			}
		}
		// A length with no matching format or a failed parse returns here, and dDate keeps its
		// previous value.
		if (d == null) {
			return;
		}

		if (timeZoneShift != 0) {
			d.setTime(d.getTime() - timeZoneShift);
		}

		dDate = d;

		// A further check reads a sign at index 19 and a two-digit hour at 20–21 of the remaining
		// string; for '+' and 05 it adds 9-5 = 4 hours, while hour 9 and values outside ±11 are
		// left alone.
		if (dateLength < 22) {
			return;
		}
		char cPM = date.charAt(19);
		int iPM = 0;
		if (cPM == '+') {
			iPM = 1;
		} else if (cPM == '-') {
			iPM = -1;
		} else {
			return;
		}

		int offset;
		try {
			offset = Integer.parseInt(date.substring(20, 22));
		} catch (NumberFormatException ex11) {
			return;
		}

		if (offset != 9 && offset >= -11 && offset <= 11) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(dDate);
			cal.add(Calendar.HOUR, 9 - iPM * offset);
			dDate = cal.getTime();
		}
	}

	Date getDate()
	{
		return dDate;
	}

	void setOther(String s)
	{
		sOther = s;
	}

	String getOther()
	{
		return sOther;
	}

	void setNew(boolean b)
	{
		bNew = b;
	}

	boolean isNew()
	{
		return bNew;
	}
}
