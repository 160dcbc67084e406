/*
 * Checked exception that only carries a message, passed to super.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

public class RentCafeCertificateException extends Exception {
	public RentCafeCertificateException(String message) {
		super(message);
	}
}
