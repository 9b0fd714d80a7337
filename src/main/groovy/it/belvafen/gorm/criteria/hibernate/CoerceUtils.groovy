/*
 * Normalizes loosely typed query arguments into String, Integer or Long; the strict variants
 * reject other types with IllegalArgumentException, while the lenient one only renders GString
 * into String.
 */
package it.belvafen.gorm.criteria.hibernate

/**
 * utilities per fare il coerce dei valori in {@link String}, {@link Integer} e {@link Long}.
 */
class CoerceUtils {

    /**
     * torna il valore dopo averlo convertito in {@link String}.
     *
     * @param value il value
	 * @return il value convertito in String
	 * @throws IllegalArgumentException se il value non è una String o un GString
     */
	static String coerceToString(def value) {
		// GString is tested first because it is not a String subtype; for example "id ${x}" with x
		// = 5 becomes the plain String "id 5".
		if (value instanceof GString) {
			value.toString()
		} else if (value instanceof String) {
			value
		} else {
			throw new IllegalArgumentException("Non è possibile convertire ${value} in String")
		}
	}
	
	/**
	 * torna il value convertito in {@link String} se è un {@link GString}, altrimenti il value invariato.
	 * 
	 * @param value il value
	 * @return il value convertito oppure invariato
	 */
	static def coerceToStringIfNeeded(def value) {
        // Any other value, including null, passes through unchanged.
        if (value instanceof GString) {
			value.toString()
		} else {
			value
		}
    }


    /**
     * torna il valore dopo averlo convertito in {@link java.lang.Integer}.
     *
     * @param value il value
     * @return il value convertito
     * @throws IllegalArgumentException se il value non è un Number o una String
     */
    static Integer coerceToInt(def value) {
        if (value instanceof Number) {
            // toInteger truncates fractions, so 3.9 gives 3, and a Long outside Integer range
            // wraps silently.
            value.toInteger()
        } else if (value instanceof String) {
            // A non-numeric String such as "abc" makes this cast throw NumberFormatException
            // instead of reaching the else branch.
            value as Integer
        } else {
            // null also lands here, since null is an instance of no type.
            throw new IllegalArgumentException("Non è possibile convertire ${value} in Integer")
        }
    }

    /**
     * torna il valore dopo averlo convertito in {@link java.lang.Long}.
     *
     * @param value il value
	 * @return value dopo averlo convertito in long
	 * @throws IllegalArgumentException se il value non è un Number o una String
     */
	static Long coerceToLong(def value) {
        if (value instanceof Number) {
            // Decimals truncate here as well, so 7.8 gives 7.
            value.toLong()
        } else if (value instanceof String) {
            // Like the Integer case, a non-numeric String throws NumberFormatException from the
            // cast.
            value as Long
        } else {
            throw new IllegalArgumentException("Non è possibile convertire ${value} in Long")
        }
    }
}
