package org.zkoss.pivot.impl.calc;

/**
 * A collection of numeric function utilities.
 */
public class Numbers {

	/**
	 * An object with no type.
	 */
	public static final byte NULL = -1;

	/**
	 * An object is an integer type (class {@link java.lang.Byte}, 
	 * {@link java.lang.Short}, and {@link java.lang.Integer},
	 * or {@code int}).
	 * The value at most {@code Integer.MAX_VALUE}.
	 */
	public static final byte INTEGER = 0;

	/**
	 * An object is a {@code long} type.
	 * The value at most {@code Long.MAX_VALUE}.
	 */
	public static final byte LONG = 1;

	/**
	 * An object is a floating point number, or beyond the value range of
	 * a {@code long} number.
	 */
	public static final byte DOUBLE = 2;


	/** Returns the minimal number type to hold the given number.
	 */
	public static byte getTypeBound(Number n) {
		// Type codes are ordered NULL < INTEGER < LONG < DOUBLE, and upType relies on that order.
		if (n == null) return NULL;
		if (n instanceof Byte
		|| n instanceof Short || n instanceof Integer)
			return INTEGER;
		if (n instanceof Long)
			return LONG;
		// Any other Number subclass, such as Float or BigDecimal, is treated as DOUBLE.
		return DOUBLE;
	}
	
	/** Divides a number by an integer, and then turns the result into a number.
	 */
	public static Number divide(Number n, int divisor) {
		if (n == null) return null;
		// A null number returns null before the divisor is checked. Only a zero divisor throws.
		if (divisor == 0) throw new ArithmeticException("Division by zero");
		switch (Numbers.getTypeBound(n)) {
		case Numbers.INTEGER:
			final int in = n.intValue();
			// Exact division keeps the integer type, e.g. 9 / 3 gives Integer 3.
			if (in % divisor == 0) return in / divisor;
			break;
		case Numbers.LONG:
			final long ln = n.longValue();
			if (ln % divisor == 0) return ln / divisor;
			break;
		}
		// Inexact or floating-point input falls back to double, e.g. Long 7 / 2 gives 3.5.
		return n.doubleValue() / divisor;
	}
	/** An abstract mixed typed number class for supporting arithmetic operations.
	 */
	abstract public static class MixedTypedNumber {
		/**
		 * _type selects which of the three fields holds the value. The other fields are not kept
		 * in sync.
		 */
		public byte _type = NULL;
		public int _int = 0;
		public long _long = 0;
		public double _double = 0;

		public MixedTypedNumber() {
			this(0);
		}

		public MixedTypedNumber(int initValue) {
			this(NULL, initValue, initValue, initValue);
			init();
		}

		/**
		 * Constructs a mix typed number with initial value.
		 */
		public MixedTypedNumber(byte initType, int initInt, long initLong, double initDouble) {
			this._type = initType;
			this._int = initInt;
			this._long = initLong;
			this._double = initDouble;
			init();
		}

		protected void init() {}

		/**
		 * The type only ever widens. Overflow never widens it; only the operand's class does.
		 */
		public void upType(byte newType) {
			if (newType > _type) {
				// When widening from NULL, nothing is copied, so the target field keeps its
				// constructor seed.
				if (_type > NULL) {
					if (newType == LONG) {
						_long = _int;
					} else if (newType == DOUBLE) {
						_double = _type == INTEGER ? _int : _long;
					}
				}
				_type = newType;
			}
		}

		public void upTypeFor(Number n) {
			upType(getTypeBound(n));
		}

		public byte getType() {
			return _type;
		}

		/**
		 * NULL means no number has been operated on yet.
		 */
		public Number getValue() {
			switch (_type) {
			case NULL:
				return null;
			case INTEGER:
				return _int;
			case LONG:
				return _long;
			default:
				return _double;
			}
		}

		public void operate(MixedTypedNumber mtn) {
			operate(mtn, true);
		}
		public void operate(MixedTypedNumber mtn, boolean autoUpType) {
			if (autoUpType) upType(mtn.getType());
			// The type is already widened here, so the value is applied without re-deriving it.
			operate(mtn.getValue(), false);
		}
		public void operate(Number n) {
			operate(n, true);
		}
		/**
		 * With autoUpType false, n is read at the current type through intValue or longValue.
		 */
		public void operate(Number n, boolean autoUpType) {
			if (autoUpType) upTypeFor(n);
			switch (_type) {
			case NULL:
				break;
			case INTEGER:
				// A null operand comes from merging an empty value and goes to operateNull*.
				_int = n == null ? operateNullInt(_int) : operateInt(_int, n.intValue());
				break;
			case LONG:
				_long = n == null ? operateNullLong(_long) : operateLong(_long, n.longValue());
				break;
			default:
				_double = n == null ? operateNullDouble(_double) :
					operateDouble(_double, n.doubleValue());
			}
		}

		abstract protected int operateInt(int operand1, int operand2);
		abstract protected long operateLong(long operand1, long operand2);
		abstract protected double operateDouble(double operand1, double operand2);

		/**
		 * By default, a null operand leaves the current value unchanged.
		 */
		protected int operateNullInt(int operand1) {
			return operand1;
		}
		protected long operateNullLong(long operand1) {
			return operand1;
		}
		protected double operateNullDouble(double operand1) {
			return operand1;
		}
	}
}
