/*
 * Static helpers for handling pivot values. They provide a null-last comparison grouped by type, a
 * sum whose result type follows the first element, and filters that drop nulls or keep only
 * numbers.
 */
package org.zkoss.pivot.impl.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class Calculations {
	/**
	 * Two values of the same listed type compare naturally. When o1 is a listed type and o2 is not
	 * that same type, the result is -1 whatever o2 is: compare(1, "a") gives -1, and so does
	 * compare(1, null).
	 */
	public static int compare(Object o1, Object o2) {//null last
		if (o1 == null)
			return o2 == null ? 0 : 1;
		if (o1 instanceof String) {
			if (o2 instanceof String)
				return ((String) o1).compareTo((String) o2);
			return -1;
		}
		if (o1 instanceof Date) {
			if (o2 instanceof Date)
				return ((Date) o1).compareTo((Date) o2);
			return -1;
		}
		if (o1 instanceof Float) {
			if (o2 instanceof Float)
				return ((Float) o1).compareTo((Float) o2);
			return -1;
		}
		if (o1 instanceof Double) {
			if (o2 instanceof Double)
				return ((Double) o1).compareTo((Double) o2);
			return -1;
		}
		if (o1 instanceof Integer) {
			if (o2 instanceof Integer)
				return ((Integer) o1).compareTo((Integer) o2);
			return -1;
		}
		if (o1 instanceof Long) {
			if (o2 instanceof Long)
				return ((Long) o1).compareTo((Long) o2);
			return -1;
		}
		if (o1 instanceof Short) {
			if (o2 instanceof Short)
				return ((Short) o1).compareTo((Short) o2);
			return -1;
		}
		if (o1 instanceof Byte) {
			if (o2 instanceof Byte)
				return ((Byte) o1).compareTo((Byte) o2);
			return -1;
		}
		if (o1 instanceof Calendar) {
			if (o2 instanceof Calendar)
				return ((Calendar) o1).compareTo((Calendar) o2);
			return -1;
		}
		if (o1 instanceof Boolean) {
			if (o2 instanceof Boolean)
				return ((Boolean) o1).compareTo((Boolean) o2);
			return -1;
		}
		// Reached only when o1 is none of the listed types; a null o2 still sorts last.
		if (o2 == null)
			return -1;

		return o1.toString().compareTo(o2.toString());
	}

	/**
	 * The first element picks the accumulator type and every element is cast to it, so data must
	 * be non-empty, free of nulls and all of that one type. Any other first type, such as a
	 * String, returns the element count instead of a sum.
	 */
	public static Number sum(Collection<Object> data) {
		Object n = data.iterator().next();
		if (n instanceof Double) {
			double total = 0;
			for (Object o : data)
				total += (Double) o;
			return total;
		}
		if (n instanceof Float) {
			float total = 0;
			for (Object o : data)
				total += (Float) o;
			return total;
		}
		if (n instanceof Integer) {
			int total = 0;
			for (Object o : data)
				total += (Integer) o;
			return total;
		}
		if (n instanceof Long) {
			long total = 0;
			for (Object o : data)
				total += (Long) o;
			return total;
		}
		if (n instanceof Short) {
			// The short and byte totals wrap on overflow because compound assignment narrows; Byte
			// values 100 and 100 give -56.
			short total = 0;
			for (Object o : data)
				total += (Short) o;
			return total;
		}
		if (n instanceof Byte) {
			byte total = 0;
			for (Object o : data)
				total += (Byte) o;
			return total;
		}
		return data.size();//count
	}

	public static Collection<Object> getNonNullValues(Collection<Object> data) {
		List<Object> list = new ArrayList<Object>();
		for (Object o : data) {
			if (o != null)
				list.add(o);
		}
		return list;
	}

	/**
	 * With strict, any non-null value that is not a Number makes the whole result null; without
	 * it, such values are skipped. Nulls are always skipped, so an all-null input gives an empty
	 * list.
	 */
	public static List<Number> getNumericValues(Collection<Object> data, boolean strict) {
		List<Number> list = new ArrayList<Number>();
		for (Object o : data) {
			if (o != null) {
				if (o instanceof Number) {
					list.add((Number)o);
				} else if (strict) {
					return null;
				}
			}
		}
		return list;
	}
}
