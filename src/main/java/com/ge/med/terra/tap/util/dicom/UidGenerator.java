package com.ge.med.terra.tap.util.dicom;

import java.math.BigInteger;
import java.util.UUID;

/**
 * Makes new DICOM UIDs.
 */
public class UidGenerator {

    private static final BigInteger MASK64 = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

    /**
     * A new unique UID under the UUID-derived root "2.25" (a random UUID as one decimal number).
     */
    public static String newInstanceUID() {
        UUID uuid = UUID.randomUUID();
        BigInteger msb = BigInteger.valueOf(uuid.getMostSignificantBits()).and(MASK64);
        BigInteger lsb = BigInteger.valueOf(uuid.getLeastSignificantBits()).and(MASK64);
        return "2.25." + msb.shiftLeft(64).or(lsb).toString();
    }
}
