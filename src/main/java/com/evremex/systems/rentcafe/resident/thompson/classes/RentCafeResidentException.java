/*
 * Checked exception with only a message; callers must catch or declare it.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

public class RentCafeResidentException extends Exception {
	public RentCafeResidentException(String message) {
		super(message);
	}
}
